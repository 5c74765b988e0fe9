package com.fenbera.safephotopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import backend.CloudStore;
import backend.Store;

import com.fenbera.safephotopro.jactivity.TransmitActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.fenbera.safephotopro.jservice.UploadService;
import com.fenbera.safephotopro.jutil.FileCrypto;

import org.junit.Test;
import org.litepal.LitePal;
import org.litepal.LitePalDB;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

public class TransfersTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A signed-in user, as the calculator leaves the app, with the upload tokens the folder tab fetched. */
    private Store.User signIn() {
        Store.User user = server.store.newUser(true);
        SharedPreferences prefs = app.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        prefs.edit().putString(AppConstants.userId, user.id).putString(AppConstants.userIdTrue, user.id)
                .putString(AppConstants.uploadTokenPicKey, CloudStore.upToken())
                .putString(AppConstants.uploadTokenVideoKey, CloudStore.upToken())
                .putString(AppConstants.uploadTokenIdKey, "safephoto").commit();
        LitePal.use(LitePalDB.fromDefault("xm_safe" + user.id));
        UserInfo info = new UserInfo();
        info.setUserID(user.id);
        info.setAvailable(user.availableKb);
        info.save();
        AppConstants.isAppLocked = true;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return user;
    }

    private static byte[] randomBytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private LoadInfoForDB row(String name) {
        return DataSupport.where("filename = ?", name).findFirst(LoadInfoForDB.class);
    }

    /** The decrypted object the cloud store holds under the row's key. */
    private byte[] stored(LoadInfoForDB row) throws Exception {
        File copy = folder.newFile();
        Files.copy(CloudStore.object(server.store, row.getQiuNiuKey()).toPath(), copy.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue(FileCrypto.decryptFile(copy));
        return Files.readAllBytes(copy.toPath());
    }

    @Test
    public void pausesAndResumesARunningUpload() throws Exception {
        signIn();
        byte[] photo = randomBytes(9_000_000, 1);
        File file = folder.newFile("big.jpg");
        Files.write(file.toPath(), photo);
        LoadInfoForDB queued = new LoadInfoForDB();
        queued.setFileName("big.jpg");
        queued.setFilePath(file.getPath());
        queued.setLoadType(1);
        queued.setStatus(1);
        queued.setSize(file.length());
        queued.save();
        host.launch(TransmitActivity.class, new Intent());
        ListView list = (ListView) host.find("lv_load");
        synchronized (server.store) { // the cloud store holds its replies: the upload is under way
            app.startService(new Intent(app, UploadService.class));
            host.waitFor(() -> host.texts().contains(" /8.58MB"), 20000);
            list.getChildAt(0).findViewById(R.id.fl_pause_panel).performClick();
            host.pump();
        }
        host.advance(1000);
        assertEquals(3, row("big.jpg").getStatus());
        assertTrue(host.texts().contains("↑Paused"));
        assertEquals(null, CloudStore.object(server.store, row("big.jpg").getQiuNiuKey()));

        list.getChildAt(0).findViewById(R.id.fl_pause_panel).performClick();
        host.pump();
        if (host.texts().contains("Continue")) {
            host.tap("Continue");
        }
        host.waitFor(() -> row("big.jpg").getStatus() == 6, 20000);
        assertArrayEquals(photo, stored(row("big.jpg")));
        assertTrue(host.texts().contains("Done (1)"));
    }
}
