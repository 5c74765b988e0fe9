package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbera.safephotopro.jactivity.CalcActivity;
import com.fenbera.safephotopro.jactivity.MainTabActivity;
import com.fenbera.safephotopro.jactivity.RecordSoundActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class RecordSoundTest extends AppTest {

    private final File dir = new File(AppConstants.recordDir);
    private SharedPreferences prefs;

    @Before
    public void allowMicrophone() {
        // AppConstants keeps the first test's folder for all tests: start each with it empty.
        for (File file : recordings()) {
            file.delete();
        }
        dir.delete();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
    }

    /** A new user sets the password on the calculator, which opens the main screen; its upload menu opens the recorder. */
    private void openRecorder() {
        prefs.edit().putBoolean("is_open_shoot", true).commit();
        host.launch(CalcActivity.class, new Intent().putExtra("intent_type", 0));
        host.keys("1234=");
        host.keys("1234=");
        host.waitFor(() -> host.top() instanceof MainTabActivity, 5000);
        host.tap("ll_upload");
        host.tap("ll_record_sound");
        assertTrue(host.describe(), host.top() instanceof RecordSoundActivity);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private File[] recordings() {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /** Records about 1.5 s and stops; returns the finished file. */
    private File record() {
        host.tap("iv_record");
        assertEquals("Recording…", text("toolbar_title"));
        host.pass(1500);
        assertTrue(text("tv_record_time"), text("tv_record_time").startsWith("00:01:"));
        host.tap("iv_record");
        host.waitFor(() -> text("toolbar_title").equals("Ready to play"), 10000);
        assertEquals(1, recordings().length);
        return recordings()[0];
    }

    @Test
    public void recordsStopsAndSavesForUpload() {
        openRecorder();
        File file = record();
        // 1.5 s were recorded; the read under way at the stop still ends up in the file, and
        // Robolectric's smallest AudioRecord buffer makes each read 0.5 s long.
        int ms = DeviceMedia.decodedMs(file.getPath());
        assertTrue("decoded " + ms + " ms", ms >= 1450 && ms <= 2150);
        assertEquals("00:0" + ms / 1000, text("tv_play_total_time"));

        long size = file.length();
        host.tap("Save");
        assertEquals("audio 1", text("et"));
        host.tap("tv_confirm");
        assertTrue(host.top() instanceof MainTabActivity);
        assertEquals(1, prefs.getInt("audio_name_num", 0));
        List<LoadInfoForDB> rows = DataSupport.where("pictype = ?", "2").find(LoadInfoForDB.class);
        assertEquals(1, rows.size());
        LoadInfoForDB row = rows.get(0);
        assertEquals("audio 1.mp3", row.getFileName());
        assertEquals(size, row.getSize());
        assertEquals(1, row.getLoadType());
        assertEquals(2, row.getPicType());
        assertEquals(ms, row.getDuration());
    }

    @Test
    public void playsPausesSeeksAndDeletes() {
        openRecorder();
        File file = record();
        SeekBar bar = (SeekBar) host.find("sb_record");
        host.tap("iv_record");
        assertEquals("Play", text("toolbar_title"));
        host.pass(600);
        assertTrue(bar.getProgress() > 0);
        host.tap("iv_record");
        assertEquals("Pause", text("toolbar_title"));
        int paused = bar.getProgress();
        host.pass(400);
        assertEquals(paused, bar.getProgress());

        host.seek("sb_record", 50);
        assertEquals("00:0" + DeviceMedia.decodedMs(file.getPath()) / 2000, text("tv_play_current_time"));
        host.tap("iv_record");
        host.pass(300);
        assertTrue(bar.getProgress() > 50);
        host.pass(1500);
        assertEquals("Ready to play", text("toolbar_title"));
        assertEquals(0, bar.getProgress());

        host.tap("tv_record_del");
        assertEquals("Start recording", text("toolbar_title"));
        assertTrue(!file.exists());
    }

    @Test
    public void cancelledRecordingLeavesNoFile() {
        openRecorder();
        host.tap("iv_record");
        host.pass(700);
        assertEquals(1, recordings().length);
        host.back();
        host.pass(1500);
        assertTrue(host.top() instanceof MainTabActivity);
        assertEquals(0, recordings().length);
    }

    @Test
    public void playsAnExistingRecording() {
        openRecorder();
        File file = record();
        host.launch(RecordSoundActivity.class, new Intent()
                .putExtra("intent_record_type", 1).putExtra("intent_path", file.getPath()));
        assertEquals("Play", text("toolbar_title"));
        assertEquals("00:0" + DeviceMedia.decodedMs(file.getPath()) / 1000, text("tv_play_total_time"));
        host.pass(600);
        assertTrue(((SeekBar) host.find("sb_record")).getProgress() > 0);
        host.back();
        assertTrue(file.exists());
    }

    @Test
    public void aMicrophoneThatCantBeHadShowsTheDeniedMessage() throws Exception {
        openRecorder();
        // Nothing can be recorded into the recordings folder when a file stands in its place.
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());
        host.tap("iv_record");
        assertEquals("Microphone access was denied", ShadowToast.getTextOfLatestToast());
        assertEquals("Start recording", text("toolbar_title"));
    }
}
