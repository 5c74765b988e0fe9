/*
 * Records a new voice clip or plays an existing one, then on save queues the clip for upload. The
 * intent's record type picks the mode: 0 opens idle in record mode, 1 plays the intent's file at
 * once. One record button drives the `state` field, and the recorder and player callbacks move it
 * back to 2 once a clip is ready to play. Saving opens a name dialog that stores a `LoadInfoForDB`
 * row, starts `UploadService`, sends a local broadcast and closes the screen. In record mode,
 * leaving by back or close deletes the unsaved file.
 */
package com.fenbera.safephotopro.jactivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jservice.UploadService;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.AudioPlayer;
import com.fenbera.safephotopro.jutil.AudioRecorder;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.Date;
import java.util.List;

public class RecordSoundActivity extends BaseActivityForPrivacy {


    private ImageView closeButton;
    private TextView titleView;
    private ImageView recordButton;
    private LinearLayout recordPanel;
    private LinearLayout playPanel;
    private TextView recordTimeView;
    private TextView playCurrentTimeView;
    private TextView playTotalTimeView;
    private SeekBar progressBar;
    private TextView deleteView;
    private TextView saveView;

    /**
     * Both helpers are created in `initViews` before `setListeners` attaches their callbacks, so
     * that order must be kept.
     */
    private AudioRecorder recorder;
    private AudioPlayer player;
    /**
     * Returned by `player.prepare` and replaced on every prepare; used for total length, seeking
     * and progress percentages.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Transitions: 0 to 1 on a successful start, 1 to 2 in `onRecordingFinished`, 2 or 4 to 3 on
     * play, 3 to 4 on pause, completion back to 2, delete back to 0.
     */
    private int state = 0;//0:未录制，1：录制中，2：录制完成，3：播放中，4：播放暂停
    /**
     * Length of the finished recording in milliseconds, set only in `onRecordingFinished`, so in
     * playback mode it stays 0 when saved.
     */
    private int duration;
    /**
     * Starts as the intent's path, is replaced by the recorder's output path and becomes empty
     * after a delete.
     */
    private String filePath;

    /**
     * Holds the suggested default name, so confirm can tell whether the user kept it.
     */
    private String audioName= "";
    private int recordType;
    /**
     * Kept in a field because the dialog's own buttons dismiss it through this reference.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_sound);
        // Both extras are read before `initViews`, which branches on `recordType`.
        filePath = getIntent().getStringExtra("intent_path");
        recordType = getIntent().getIntExtra("intent_record_type",0);
        initViews();
        setListeners();
    }

    private void initViews() {
        closeButton = findViewById(R.id.iv_close);
        titleView = findViewById(R.id.toolbar_title);
        recordPanel = findViewById(R.id.ll_record_panel);
        playPanel = findViewById(R.id.ll_play_panel);
        recordTimeView = findViewById(R.id.tv_record_time);
        progressBar = findViewById(R.id.sb_record);
        playCurrentTimeView = findViewById(R.id.tv_play_current_time);
        playTotalTimeView = findViewById(R.id.tv_play_total_time);
        deleteView = findViewById(R.id.tv_record_del);
        saveView = findViewById(R.id.tv_record_save);
        recordButton = findViewById(R.id.iv_record);
        recorder = new AudioRecorder();
        player = new AudioPlayer();
        // Any type other than 0 or 1 leaves `state` at 0 and the panels as the layout defines
        // them.
        if (recordType == 0){
            state = 0;
            titleView.setText(R.string.start_record);
            recordPanel.setVisibility(View.VISIBLE);
            playPanel.setVisibility(View.GONE);
            recordTimeView.setText("00:00:00");
        }else if (recordType == 1){
            state = 3;
            recordButton.setImageResource(R.drawable.i_pause);
            titleView.setText(R.string.record_play);
            recordPanel.setVisibility(View.GONE);
            playPanel.setVisibility(View.VISIBLE);
            // Playback mode prepares and starts at once; the player's listener is attached
            // afterwards in `setListeners`.
            mediaPlayer = player.prepare(filePath);
            player.start();
            playCurrentTimeView.setText("00:00");
            // Duration is in milliseconds, so 83500 becomes 83 seconds before formatting.
            playTotalTimeView.setText(AppUtils.formatDuration(mediaPlayer.getDuration()/1000));
        }
    }

    private void setListeners(){
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic back press with repeat count 0, so the cleanup in `onKeyDown` runs
                // just as for the hardware key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK,keyEvent);
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state == 0){
                    // `state` moves to 1 only after `startRecording` returns; a thrown exception
                    // shows a toast and leaves it at 0. A denial does nothing, so the user can tap
                    // again.
                    Acp.getInstance(mContext).request(new AcpOptions.Builder().setPermissions(Manifest.permission.RECORD_AUDIO)
                            .setDeniedMessage(mContext.getString(R.string.denied_msg_audio))
                            .setRationalMessage(mContext.getString(R.string.ration_msg_audio)).build(),
                            new AcpListener() {
                                @Override
                                public void onGranted() {
                                    try {
                                        recorder.startRecording();
                                    } catch (Exception e) {
                                        AppUtils.showToastResource(mContext, R.string.denied_msg_audio);
                                        return;
                                    }
                                    state = 1;
                                    titleView.setText(R.string.be_recording);
                                    recordButton.setImageResource(R.drawable.i_record_ok);
                                }
                                @Override
                                public void onDenied(List<String> permissions) {

                                }
                            });

                }else if (state == 1){
                    // Only stops; the move to state 2 and the UI switch happen in
                    // `onRecordingFinished`.
                    recorder.stopRecording();
                }else if (state == 2){
                    // First play of a ready clip uses the same path as resuming from pause.
                    recordButton.setImageResource(R.drawable.i_pause);
                    titleView.setText(R.string.record_play);
                    state = 3;
                    player.start();
                }else if (state == 3){
                    recordButton.setImageResource(R.drawable.i_play);
                    titleView.setText(R.string.record_play_pause);
                    state = 4;
                    player.pause();
                }else if (state == 4){
                    recordButton.setImageResource(R.drawable.i_pause);
                    titleView.setText(R.string.record_play);
                    state = 3;
                    player.start();
                }
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // Progress is a 0–100 percent mapped onto milliseconds: 40 of a 90000 ms clip
                    // gives 36000, shown as 36 seconds. Any exception, such as `mediaPlayer` still
                    // being null before a clip exists, is only printed.
                    int position = seekBar.getProgress()*mediaPlayer.getDuration()/100;
                    playCurrentTimeView.setText(AppUtils.formatDuration(position/1000));
                    mediaPlayer.seekTo(position);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the screen to the idle record layout. The file is removed and `filePath`
                // cleared only when the file exists on disk.
                state = 0;
                player.release();
                if (new File(filePath).exists()){
                    new File(filePath).delete();
                    filePath = "";
                }
                duration = 0;
                playPanel.setVisibility(View.GONE);
                progressBar.setProgress(0);
                playCurrentTimeView.setText("00:00");
                playTotalTimeView.setText("");
                recordButton.setImageResource(R.drawable.i_record);
                recordPanel.setVisibility(View.VISIBLE);
                recordTimeView.setText("00:00:00");
                titleView.setText(R.string.start_record);
                deleteView.setVisibility(View.GONE);
                saveView.setVisibility(View.GONE);
            }
        });

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The suggestion is the stored counter plus one, e.g. a counter of 4 suggests
                // number 5. The counter itself only rises on confirm.
                int nameNum = mPreferences.getInt("audio_name_num",0);
                audioName = mContext.getResources().getString(R.string.audio_name_with_num, nameNum +1);
                showSaveDialog();
            }
        });

        recorder.setListener(new AudioRecorder.VolumeListener() {
            @Override
            public void onVolume(double volume, int duration) {
                // Whole seconds are formatted, then hundredths are appended: 65430 ms gives
                // `formatDuration(65)` plus ":43", and a value of 7 is padded to "07".
                String recordTime = AppUtils.formatDuration((int) duration/1000);
                int decimalDuration = duration%1000/10;
                recordTime += ":";
                recordTime += (decimalDuration<10?"0"+decimalDuration:""+decimalDuration);
                recordTimeView.setText(recordTime);
            }

            @Override
            public void onRecordingFinished(String path, int duration) {
                // The file is prepared here to read its real length, which the save dialog later
                // stores.
                state = 2;
                filePath = path;
                mediaPlayer = player.prepare(filePath);
                RecordSoundActivity.this.duration = mediaPlayer.getDuration();
                recordButton.setImageResource(R.drawable.i_play);
                titleView.setText(R.string.record_wait_play);
                recordTimeView.setText("00:00:00");
                recordPanel.setVisibility(View.GONE);
                playPanel.setVisibility(View.VISIBLE);
                deleteView.setVisibility(View.VISIBLE);
                saveView.setVisibility(View.VISIBLE);
                playCurrentTimeView.setText("00:00");
                playTotalTimeView.setText(AppUtils.formatDuration(RecordSoundActivity.this.duration/1000));
            }
        });

        player.setListener(new AudioPlayer.PlaybackListener() {
            @Override
            public void onProgress(int progress) {
                playCurrentTimeView.setText(AppUtils.formatDuration(progress/1000));
                // Integer percent of the total: 45000 of 90000 ms gives 50.
                progressBar.setProgress(progress*100/mediaPlayer.getDuration());
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onComplete() {
                // Re-prepares the same file so the next press, from state 2, starts a freshly
                // prepared player.
                state = 2;
                mediaPlayer = player.prepare(filePath);
                recordButton.setImageResource(R.drawable.i_play);
                titleView.setText(R.string.record_wait_play);
                progressBar.setProgress(0);
                playCurrentTimeView.setText("00:00");
            }
        });
    }

    private void showSaveDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(mContext);
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.view_custom_dlg,null);
        builder.setView(dialogView);
        // Not cancelable, so only the cancel and confirm buttons close it.
        builder.setCancelable(false);
        TextView titleText = dialogView.findViewById(R.id.tv_title);
        EditText nameEdit = dialogView.findViewById(R.id.et);
        TextView cancelView = dialogView.findViewById(R.id.tv_cancel);
        TextView confirmView = dialogView.findViewById(R.id.tv_confirm);

        // Confirm starts disabled; the watcher turns it on for any non-blank text. It is added
        // before `setText`, so the prefilled default name enables it right away.
        confirmView.setEnabled(false);
        confirmView.setTextColor(getResources().getColor(R.color.text_color_gray));
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString().trim())) {
                    confirmView.setEnabled(false);
                    confirmView.setTextColor(getResources().getColor(R.color.text_color_gray));
                } else {
                    confirmView.setEnabled(true);
                    confirmView.setTextColor(getResources().getColor(R.color.main_text_color));
                }
            }
        });


        nameEdit.setText(audioName);
        // Puts the cursor after the prefilled name so it can be edited or extended.
        nameEdit.setSelection(nameEdit.length());
        titleText.setText(R.string.audio_name);
        nameEdit.setHint(R.string.audio_name_hint);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)){
                    AppUtils.showToastResource(mContext,R.string.please_input_audio_name_name);
                }else {
                    // The counter is bumped only when the suggested name is kept, so the next
                    // suggestion moves on; a custom name leaves it unchanged.
                    if (name.equals(audioName)) {
                        int nameNum = mPreferences.getInt("audio_name_num", 0);
                        mPreferences.edit().putInt("audio_name_num", nameNum + 1).commit();
                    }
                    audioName = name;
                    LoadInfoForDB loadInfo = new LoadInfoForDB();
                    // The record's name is the typed name plus ".mp3"; size comes from the file's
                    // byte length, and creation time is the current epoch milliseconds.
                    loadInfo.setFileName(audioName + ".mp3");
                    loadInfo.setFolderID(0);
                    loadInfo.setFilePath(filePath);
                    loadInfo.setLoadType(1);
                    loadInfo.setPicType(2);
                    loadInfo.setStatus(1);
                    loadInfo.setSize(new File(filePath).length());
                    loadInfo.setDuration(duration);
                    loadInfo.setCreateTime(new Date().getTime());
                    loadInfo.setIsMustDelLocalPath(true);
                    // Each stored upload token falls back to an empty string when the preference
                    // is absent.
                    loadInfo.setUpTokenPic(mPreferences.getString(AppConstants.uploadTokenPicKey,""));
                    loadInfo.setUpTokenVideo(mPreferences.getString(AppConstants.uploadTokenVideoKey,""));
                    loadInfo.setUpTokenID(mPreferences.getString(AppConstants.uploadTokenIdKey,""));
                    // The row is saved first; then the transfer tab is selected, the upload
                    // service started and the load broadcast sent.
                    loadInfo.save();
                    // The main tab screen is switched only when its instance is available.
                    if (MainTabActivity.getInstance()!=null){
                        MainTabActivity.getInstance().selectTransmitTab();
                    }
                    Intent uploadService = new Intent(mContext, UploadService.class);
                    startService(uploadService);
                    Intent broadcastIntent = new Intent("com.fenbera.safephotopro.load");
                    // Extra value 0 goes out with the load broadcast.
                    broadcastIntent.putExtra("intent_broadcast",0);
                    LocalBroadcastManager.getInstance(mContext)
                            .sendBroadcast(broadcastIntent);
                    // Saving finishes directly rather than through `onKeyDown`, so the recorded
                    // file is not deleted.
                    dialog.dismiss();
                    finish();
                }
            }
        });

        // Assigned before `show`, so the field is set by the time either dialog button can be
        // pressed.
        dialog = builder.create();
        dialog.show();
        AppUtils.showKeyboard(nameEdit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled; key repeats fall straight through
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Record mode discards everything: any recording in progress is cancelled, the player
            // released and any file at `filePath` deleted.
            if (recordType == 0){
                recorder.cancelRecording();
                player.release();
                if (!TextUtils.isEmpty(filePath)){
                    try {
                        new File(filePath).delete();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }else if (recordType == 1){
                // Playback mode only releases the player and keeps the file.
                player.release();
            }
            finish();
        }
        // Super still receives the event even after `finish` was called above.
        return super.onKeyDown(keyCode, event);
    }
}
