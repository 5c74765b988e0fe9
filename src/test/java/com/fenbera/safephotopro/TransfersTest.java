package com.fenbera.safephotopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.ListView;

import backend.CloudStore;
import backend.Store;

import com.fenbera.safephotopro.jactivity.MainTabActivity;
import com.fenbera.safephotopro.jactivity.PrivacyPicDetailActivity;
import com.fenbera.safephotopro.jactivity.TransmitActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.FileInfo;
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
import java.util.Arrays;
import java.util.Random;

public class TransfersTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A signed-in user, as the calculator leaves the app, with the upload tokens the folder tab fetched. */
    private Store.User user;

    private Store.User signIn() {
        user = server.store.newUser(true);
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
        AppConstants.isVipDialogShown = false;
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
    public void uploadsTwoAlbumPhotosThenDownloadsOneBack() throws Exception {
        signIn();
        byte[][] photos = {Files.readAllBytes(host.photo("one").toPath()), Files.readAllBytes(host.photo("two").toPath())};
        host.launch(MainTabActivity.class, new Intent());
        host.tap("ll_upload");
        host.tap("Upload photos");
        host.tap("tv_choose_folder");
        host.waitFor(() -> host.texts().contains("Default"), 5000);
        host.tap("Default");
        host.item("myGrid", 0, false);
        host.item("myGrid", 1, false);
        host.tap("Upload (2)");
        host.tap("Continue");
        host.launch(TransmitActivity.class, new Intent());
        host.waitFor(() -> host.texts().contains("Done (2)"), 20000);

        Store.Folder folder = null;
        for (String name : new String[]{"one.jpg", "two.jpg"}) {
            LoadInfoForDB up = row(name);
            byte[] photo = photos[name.equals("one.jpg") ? 0 : 1];
            assertFalse(Arrays.equals(photo, Files.readAllBytes(CloudStore.object(server.store, up.getQiuNiuKey()).toPath())));
            assertArrayEquals(photo, stored(up));
            assertArrayEquals(photo, Files.readAllBytes(new File(up.getFilePath()).toPath())); // the local copy
            assertTrue(new File(host.photo("x").getParent(), name).exists()); // the original stays
            FileInfo info = DataSupport.where("localname = ?", name).findFirst(FileInfo.class);
            assertEquals(server.url() + "file/" + up.getQiuNiuKey(), info.getFileNameNew());
            folder = server.store.folders.stream().filter(f -> f.id == info.getFolderID()).findFirst().get();
        }
        assertEquals(1024 * 1024 - photos[0].length / 1024 - photos[1].length / 1024, user.availableKb);
        assertEquals(user.availableKb, DataSupport.findFirst(UserInfo.class).getAvailable());

        // the app's local copies are cleared (as Settings' clear cache does): the file comes from the cloud
        for (LoadInfoForDB up : DataSupport.where("loadtype = 1").find(LoadInfoForDB.class)) {
            assertTrue(new File(up.getFilePath()).delete());
        }
        host.launch(PrivacyPicDetailActivity.class, new Intent().putExtra("intent_title", folder.name)
                .putExtra("intent_folderid", folder.id).putExtra("intent_type", 0));
        host.waitFor(() -> host.find("gv_pic_detail") != null
                && ((GridView) host.find("gv_pic_detail")).getAdapter().getCount() == 2, 5000);
        host.tap("toolbar_iv_right");
        host.item("gv_pic_detail", 0, false);
        host.tap("Download");
        host.tap("Keep in the app only"); // mobile data was accepted for this run already
        host.waitFor(() -> DataSupport.where("loadtype = 2 and status = 6").find(LoadInfoForDB.class).size() == 1, 20000);
        LoadInfoForDB down = DataSupport.where("loadtype = 2").findFirst(LoadInfoForDB.class);
        assertTrue(down.getFilePath().startsWith(app.getFilesDir() + "/" + user.id + "/"));
        assertArrayEquals(photos[down.getFileName().equals("one.jpg") ? 0 : 1],
                Files.readAllBytes(new File(down.getFilePath()).toPath()));
    }

    @Test
    public void takesAPhotoIntoTheUploadQueue() throws Exception {
        signIn();
        app.getSharedPreferences("pre_calc", Context.MODE_PRIVATE).edit().putBoolean("is_open_shoot", true).commit();
        host.launch(MainTabActivity.class, new Intent());
        host.tap("ll_upload");
        host.tap("Take a photo or video");
        host.tap("Take a photo");
        byte[] shot = Host.jpeg("shot");
        host.answerOutside(Activity.RESULT_OK, shot);
        LoadInfoForDB queued = row("1.jpg");
        File taken = new File(queued.getFilePath());
        assertEquals(AppConstants.imageDir, taken.getParent() + "/");
        assertEquals(shot.length, queued.getSize());
        assertTrue(queued.isMustDelLocalPath());

        host.leaveAndReturn(); // the main screen starts the upload service on resume
        host.waitFor(() -> row("1.jpg").getStatus() == 6, 20000);
        assertArrayEquals(shot, stored(row("1.jpg")));
        assertFalse(taken.exists());
    }

    @Test
    public void recordsAVideoIntoTheUploadQueue() {
        signIn();
        app.getSharedPreferences("pre_calc", Context.MODE_PRIVATE).edit().putBoolean("is_open_shoot", true).commit();
        host.launch(MainTabActivity.class, new Intent());
        host.tap("ll_upload");
        host.tap("Take a photo or video");
        host.tap("Record a video");
        host.tap("recorder_start");
        host.tap("recorder_stop");
        host.tap("tv_video_use");
        LoadInfoForDB queued = row("1.mp4");
        assertEquals(1, queued.getPicType());
        assertEquals(1000, queued.getDuration());
        assertTrue(queued.getFilePath().startsWith(AppConstants.videoDir + "video_"));
    }

    @Test
    public void deletesOneTransferAndClearsTheLists() throws Exception {
        signIn();
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = folder.newFile(i + ".jpg");
            LoadInfoForDB queued = new LoadInfoForDB();
            queued.setFileName(i + ".jpg");
            queued.setFilePath(files[i].getPath());
            queued.setLoadType(1);
            queued.setStatus(i == 2 ? 6 : 3);
            queued.setIsMustDelLocalPath(true);
            queued.save();
        }
        host.launch(MainTabActivity.class, new Intent());
        host.launch(TransmitActivity.class, new Intent()); // the transfer tab, here over the main screen
        host.item("lv_load", 0, true);
        tapInPopup(R.id.ll_delete_row);
        assertEquals(null, row("0.jpg"));
        assertFalse(files[0].exists());
        assertTrue(host.texts().contains("In progress (1) | Start all | 1.jpg"));

        host.item("lv_complete", 0, true);
        host.tap("OK");
        assertEquals(null, row("2.jpg"));
        assertTrue(files[2].exists());
        host.item("lv_load", 0, true);
        tapInPopup(R.id.ll_clear);
        assertEquals(0, DataSupport.where("id > 0").find(LoadInfoForDB.class).size());
        assertFalse(host.texts().contains("1.jpg"));
    }

    /** The popup the transfer tab opens belongs to the main screen, which the host shows behind this one. */
    private void tapInPopup(int id) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        host.pump();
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
