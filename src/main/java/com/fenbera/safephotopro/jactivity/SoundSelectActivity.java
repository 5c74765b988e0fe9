/*
 * Lets the user choose one of eight feedback sounds (none or sounds 1 to 7) and turn vibration on
 * or off. Both choices are saved to the "pre_calc" preferences under "soundType" and "is_vibrate".
 * onCreate reads the stored values, binds the rows, paints the check marks, attaches the click
 * handlers and loads the clips into a SoundPool. Each sound row updates the shared soundType
 * field, previews its clip through playSound, repaints the marks and commits the choice. The
 * vibration row flips vibrateEnabled, pulses the vibrator and saves the flag, and every change
 * sets a result for the calling screen.
 */
package com.fenbera.safephotopro.jactivity;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenbera.safephotopro.R;

import java.util.HashMap;
import java.util.Map;

public class SoundSelectActivity extends BaseActivityForPrivacy {
    private RelativeLayout noneLayout, sound1Layout, sound2Layout, sound3Layout,
            sound4Layout, sound5Layout, sound6Layout, sound7Layout, vibrateLayout;
    private ImageView noneChecked, sound1Checked, sound2Checked, sound3Checked,
            sound4Checked, sound5Checked, sound6Checked, sound7Checked, vibrateIcon;
    private SoundPool soundPool;
    private static AudioManager audioManager;
    /**
     * Maps a raw resource id to the sample id that SoundPool.load returned for it; loadSounds
     * fills it and playSound looks clips up here.
     */
    private Map<Integer, Integer> soundIds;
    /**
     * 0 means no sound and 1 to 7 match the rows sound1 to sound7; this initial 0 is replaced in
     * onCreate by the stored value.
     */
    private int soundType = 0;
    private boolean vibrateEnabled;
    private SharedPreferences prefs;
    /**
     * Stream id returned by the last SoundPool.play, stopped before the next preview so a new tap
     * cuts off the previous clip; it stays 0 until the first play.
     */
    private int currentStreamId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_select);
        setToolBar();
        // Mode 0 is MODE_PRIVATE; this file holds the chosen sound and the vibration flag under
        // the keys read just below.
        prefs = getSharedPreferences("pre_calc", 0);
        // When nothing is stored yet, sound 1 is preselected and vibration starts off.
        soundType = prefs.getInt("soundType", 1);
        vibrateEnabled = prefs.getBoolean("is_vibrate", false);
        // Views must be bound before updateSoundIcons and setListeners touch them; loadSounds can
        // follow setListeners because clicks are only delivered after onCreate has returned.
        initViews();
        updateSoundIcons();
        setListeners();
        loadSounds();
        updateVibrateIcon();
    }

    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.sound_open);
        noneLayout = (RelativeLayout) findViewById(R.id.rl_sound_none);
        sound1Layout = (RelativeLayout) findViewById(R.id.rl_sound1);
        sound2Layout = (RelativeLayout) findViewById(R.id.rl_sound2);
        sound3Layout = (RelativeLayout) findViewById(R.id.rl_sound3);
        sound4Layout = (RelativeLayout) findViewById(R.id.rl_sound4);
        sound5Layout = (RelativeLayout) findViewById(R.id.rl_sound5);
        sound6Layout = (RelativeLayout) findViewById(R.id.rl_sound6);
        sound7Layout = (RelativeLayout) findViewById(R.id.rl_sound7);
        vibrateLayout = (RelativeLayout) findViewById(R.id.rl_vibrate);
        noneChecked = (ImageView) findViewById(R.id.iv_sound_none_checked);
        sound1Checked = (ImageView) findViewById(R.id.iv_sound1_checked);
        sound2Checked = (ImageView) findViewById(R.id.iv_sound2_checked);
        sound3Checked = (ImageView) findViewById(R.id.iv_sound3_checked);
        sound4Checked = (ImageView) findViewById(R.id.iv_sound4_checked);
        sound5Checked = (ImageView) findViewById(R.id.iv_sound5_checked);
        sound6Checked = (ImageView) findViewById(R.id.iv_sound6_checked);
        sound7Checked = (ImageView) findViewById(R.id.iv_sound7_checked);
        vibrateIcon = (ImageView) findViewById(R.id.iv_vibrate);
    }

    /**
     * Shows ico_checked on the one row matching soundType and ico_unchecked on the other seven, so
     * soundType 3 checks only sound3Checked; a value outside 0 to 7 matches no branch and leaves
     * every icon as it was.
     */
    private void updateSoundIcons() {
        if (soundType == 0) {
            noneChecked.setImageResource(R.drawable.ico_checked);
            sound1Checked.setImageResource(R.drawable.ico_unchecked);
            sound2Checked.setImageResource(R.drawable.ico_unchecked);
            sound3Checked.setImageResource(R.drawable.ico_unchecked);
            sound4Checked.setImageResource(R.drawable.ico_unchecked);
            sound5Checked.setImageResource(R.drawable.ico_unchecked);
            sound6Checked.setImageResource(R.drawable.ico_unchecked);
            sound7Checked.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 1) {
            noneChecked.setImageResource(R.drawable.ico_unchecked);
            sound1Checked.setImageResource(R.drawable.ico_checked);
            sound2Checked.setImageResource(R.drawable.ico_unchecked);
            sound3Checked.setImageResource(R.drawable.ico_unchecked);
            sound4Checked.setImageResource(R.drawable.ico_unchecked);
            sound5Checked.setImageResource(R.drawable.ico_unchecked);
            sound6Checked.setImageResource(R.drawable.ico_unchecked);
            sound7Checked.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 2) {
            noneChecked.setImageResource(R.drawable.ico_unchecked);
            sound1Checked.setImageResource(R.drawable.ico_unchecked);
            sound2Checked.setImageResource(R.drawable.ico_checked);
            sound3Checked.setImageResource(R.drawable.ico_unchecked);
            sound4Checked.setImageResource(R.drawable.ico_unchecked);
            sound5Checked.setImageResource(R.drawable.ico_unchecked);
            sound6Checked.setImageResource(R.drawable.ico_unchecked);
            sound7Checked.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 3) {
            noneChecked.setImageResource(R.drawable.ico_unchecked);
            sound1Checked.setImageResource(R.drawable.ico_unchecked);
            sound2Checked.setImageResource(R.drawable.ico_unchecked);
            sound3Checked.setImageResource(R.drawable.ico_checked);
            sound4Checked.setImageResource(R.drawable.ico_unchecked);
            sound5Checked.setImageResource(R.drawable.ico_unchecked);
            sound6Checked.setImageResource(R.drawable.ico_unchecked);
            sound7Checked.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 4) {
            noneChecked.setImageResource(R.drawable.ico_unchecked);
            sound1Checked.setImageResource(R.drawable.ico_unchecked);
            sound2Checked.setImageResource(R.drawable.ico_unchecked);
            sound3Checked.setImageResource(R.drawable.ico_unchecked);
            sound4Checked.setImageResource(R.drawable.ico_checked);
            sound5Checked.setImageResource(R.drawable.ico_unchecked);
            sound6Checked.setImageResource(R.drawable.ico_unchecked);
            sound7Checked.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 5) {
            noneChecked.setImageResource(R.drawable.ico_unchecked);
            sound1Checked.setImageResource(R.drawable.ico_unchecked);
            sound2Checked.setImageResource(R.drawable.ico_unchecked);
            sound3Checked.setImageResource(R.drawable.ico_unchecked);
            sound4Checked.setImageResource(R.drawable.ico_unchecked);
            sound5Checked.setImageResource(R.drawable.ico_checked);
            sound6Checked.setImageResource(R.drawable.ico_unchecked);
            sound7Checked.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 6) {
            noneChecked.setImageResource(R.drawable.ico_unchecked);
            sound1Checked.setImageResource(R.drawable.ico_unchecked);
            sound2Checked.setImageResource(R.drawable.ico_unchecked);
            sound3Checked.setImageResource(R.drawable.ico_unchecked);
            sound4Checked.setImageResource(R.drawable.ico_unchecked);
            sound5Checked.setImageResource(R.drawable.ico_unchecked);
            sound6Checked.setImageResource(R.drawable.ico_checked);
            sound7Checked.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 7) {
            noneChecked.setImageResource(R.drawable.ico_unchecked);
            sound1Checked.setImageResource(R.drawable.ico_unchecked);
            sound2Checked.setImageResource(R.drawable.ico_unchecked);
            sound3Checked.setImageResource(R.drawable.ico_unchecked);
            sound4Checked.setImageResource(R.drawable.ico_unchecked);
            sound5Checked.setImageResource(R.drawable.ico_unchecked);
            sound6Checked.setImageResource(R.drawable.ico_unchecked);
            sound7Checked.setImageResource(R.drawable.ico_checked);
        }
    }

    private void setListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a synthetic Back key-down and sends it through onKeyDown, so the toolbar
                // arrow follows the same path as the hardware Back key.
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, key);

            }
        });
        noneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Choosing none plays no preview. Every option handler sets soundType, repaints,
                // persists with a synchronous commit and then calls setResult(-1); -1 equals
                // RESULT_OK and tells the caller the settings changed.
                soundType = 0;
                updateSoundIcons();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(-1);
            }
        });
        sound1Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 1;
                // soundType is assigned before playSound because playSound reads it to pick the
                // playback rate.
                playSound(R.raw.tap);
                updateSoundIcons();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(-1);
            }
        });
        sound2Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 2;
                playSound(R.raw.touch);

                updateSoundIcons();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(-1);
            }
        });
        sound3Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 3;
                playSound(R.raw.one);
                updateSoundIcons();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(-1);
            }
        });
        sound4Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 4;
                playSound(R.raw.one);
                updateSoundIcons();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(-1);
            }
        });
        sound5Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 5;
                playSound(R.raw.dingding);
                updateSoundIcons();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(-1);
            }
        });
        sound6Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 6;
                playSound(R.raw.tata);
                updateSoundIcons();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(-1);
            }
        });
        sound7Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 7;
                playSound(R.raw.piano_0);
                updateSoundIcons();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(-1);
            }
        });
        sound7Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 7;
                playSound(R.raw.piano_0);
                updateSoundIcons();
                prefs.edit().putInt("soundType", soundType).commit();
                setResult(-1);
            }
        });
        vibrateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flipping first means the stored value is the new state; vibrate3 then gives a
                // pulse on every toggle, whether vibration was just turned on or off.
                vibrateEnabled = !vibrateEnabled;
                vibrate3();
                updateVibrateIcon();
                prefs.edit().putBoolean("is_vibrate", vibrateEnabled).commit();
                setResult(-1);
            }
        });
    }

    private void loadSounds() {
        // Kept in a static field and obtained here alongside the pool setup.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        soundIds = new HashMap<Integer, Integer>();
        // With at most one stream, a new play preempts any clip that is still sounding.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        // Each load starts decoding in the background and returns a sample id at once; a preview
        // tapped before its clip has finished loading may make no sound.
        soundIds.put(R.raw.tap,
                soundPool.load(SoundSelectActivity.this, R.raw.tap, 1));
        soundIds.put(R.raw.touch,
                soundPool.load(SoundSelectActivity.this, R.raw.touch, 1));
        soundIds.put(R.raw.one,
                soundPool.load(SoundSelectActivity.this, R.raw.one, 1));
        soundIds.put(R.raw.dingding,
                soundPool.load(SoundSelectActivity.this, R.raw.dingding, 1));
        soundIds.put(R.raw.tata,
                soundPool.load(SoundSelectActivity.this, R.raw.tata, 1));
        soundIds.put(R.raw.piano_0,
                soundPool.load(SoundSelectActivity.this, R.raw.piano_0, 1));
    }

    /**
     * The sound argument is a raw resource id, not a SoundPool sample id; the lookup through
     * soundIds converts it.
     */
    protected void playSound(int sound) {
        // Skips resource id 0 and any resource that was not loaded into soundIds, so passing an
        // unmapped id does nothing.
        if (sound != 0 && soundIds.get(sound) != null) {
            soundPool.stop(currentStreamId);
            int priority = 0;
            // 循环次数，0不循环，-1永远循环
            int loop = 0;
            // 播放速率，范围0.5-2，默认为1（正常播放）
            float rate = 1.0f;
            // Sound 3 and sound 4 share the clip "one", so tapping sound 3 plays it at 1.0 and
            // tapping sound 4 plays it at 1.5 times speed.
            if (soundType == 4) {
                rate = 1.5f;
            }
            // 播放音频
            currentStreamId = soundPool.play(soundIds.get(sound), 1.0f, 1.0f, priority, loop, rate);
        }
    }

    /**
     * Mirrors vibrateEnabled as a switch image: turn_on when true and turn_off when false.
     */
    private void updateVibrateIcon() {
        if (vibrateEnabled) {
            vibrateIcon.setImageResource(R.drawable.turn_on);
        } else {
            vibrateIcon.setImageResource(R.drawable.turn_off);
        }
    }

    private void vibrate3() {
        // Uses the base class's mContext. Vibrator.vibrate needs the VIBRATE permission, and its
        // argument is the pulse length in milliseconds.
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }
}
