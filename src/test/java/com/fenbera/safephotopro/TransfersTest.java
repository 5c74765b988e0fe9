package com.fenbera.safephotopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import backend.CloudStore;
import backend.Store;

import com.fenbera.safephotopro.jactivity.PrivacyPicDetailActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.FileInfo;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.fenbera.safephotopro.jutil.FileCrypto;

import org.junit.After;
import org.junit.Test;
import org.litepal.crud.DataSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

/** J10 upload from the album, J11 take a photo / record a video, J13 the transfer list and the download service. */
public class TransfersTest extends AppTest {

    private Store.User user;

    /** A new user in the vault, once the photo tab has fetched the upload tokens. */
    private void signIn() {
        user = server.store.users.get(signUp("1234"));
        host.waitFor(() -> !prefs().getString(AppConstants.uploadTokenPicKey, "").isEmpty(), 10000);
        AppConstants.isVipDialogShown = false; // mobile data is asked about once per run of the app
    }

    @After
    public void forgetMobileDataAnswer() {
        AppConstants.isVipDialogShown = false; // for the next test, a new run of the app
    }

    private LoadInfoForDB row(String name) {
        return DataSupport.where("filename = ?", name).findFirst(LoadInfoForDB.class);
    }

    /** The object the cloud store holds for an upload row, decrypted. */
    private byte[] stored(LoadInfoForDB row) throws Exception {
        File copy = folder.newFile();
        Files.copy(CloudStore.object(server.store, row.getQiuNiuKey()).toPath(), copy.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        assertTrue(FileCrypto.decryptFile(copy));
        return Files.readAllBytes(copy.toPath());
    }

    /** Picks the album's first n photos and the default folder for an upload. */
    private void pickFromAlbum(int n) {
        host.tap("ll_upload");
        host.tap("Upload photos");
        host.tap("tv_choose_folder");
        host.waitFor(() -> host.texts().contains("Default"), 5000);
        host.tap("Default");
        for (int i = 0; i < n; i++) {
            host.item("myGrid", i, false);
        }
    }

    private void upload() {
        host.tap("tv_upload");
        host.tap("Continue");
    }

    @Test
    public void uploadsTwoAlbumPhotosThenDownloadsOneBack() throws Exception {
        byte[][] photos = {Files.readAllBytes(host.photo("one").toPath()), Files.readAllBytes(host.photo("two").toPath())};
        signIn();
        pickFromAlbum(2);
        upload();
        host.waitFor(() -> host.texts().contains("Done (2)"), 20000);

        Store.Folder folder = null;
        for (String name : new String[]{"one.jpg", "two.jpg"}) {
            LoadInfoForDB up = row(name);
            byte[] photo = photos[name.equals("one.jpg") ? 0 : 1];
            assertFalse(Arrays.equals(photo, Files.readAllBytes(CloudStore.object(server.store, up.getQiuNiuKey()).toPath())));
            assertArrayEquals(photo, stored(up));
            assertArrayEquals(photo, Files.readAllBytes(new File(up.getFilePath()).toPath())); // the app's own copy
            assertTrue(new File(host.photo("x").getParent(), name).exists()); // the original stays
            FileInfo info = DataSupport.where("localname = ?", name).findFirst(FileInfo.class);
            assertEquals(server.url() + "file/" + up.getQiuNiuKey(), info.getFileNameNew());
            folder = server.store.folders.stream().filter(f -> f.id == info.getFolderID()).findFirst().get();
        }
        assertEquals(1024 * 1024 - photos[0].length / 1024 - photos[1].length / 1024, user.availableKb);
        assertEquals(user.availableKb, DataSupport.findFirst(UserInfo.class).getAvailable());
        host.tap("one.jpg"); // a done photo opens in the viewer
        assertArrayEquals(new String[]{row("one.jpg").getFilePath()},
                host.top().getIntent().getStringArrayExtra("intent_images"));
        host.back();

        // the app's own copies are cleared (as Settings' clear cache does): the file comes from the cloud
        for (LoadInfoForDB up : DataSupport.where("loadtype = 1").find(LoadInfoForDB.class)) {
            assertTrue(new File(up.getFilePath()).delete());
        }
        host.launch(PrivacyPicDetailActivity.class, new Intent().putExtra("intent_title", folder.name)
                .putExtra("intent_folderid", folder.id).putExtra("intent_type", 0));
        host.waitFor(() -> ((GridView) host.find("gv_pic_detail")).getAdapter().getCount() == 2, 5000);
        host.tap("toolbar_iv_right");
        host.item("gv_pic_detail", 0, false);
        host.tap("Download");
        host.tap("Keep in the app only"); // mobile data was accepted for this run already
        host.waitFor(() -> DataSupport.where("loadtype = 2 and status = 6").find(LoadInfoForDB.class).size() == 1, 20000);
        LoadInfoForDB down = DataSupport.where("loadtype = 2").findFirst(LoadInfoForDB.class);
        assertTrue(down.getFilePath().startsWith(host.top().getFilesDir() + "/" + user.id + "/"));
        assertArrayEquals(photos[down.getFileName().equals("one.jpg") ? 0 : 1],
                Files.readAllBytes(new File(down.getFilePath()).toPath()));
    }

    @Test
    public void refusesUploadsBeyondTheCloudSpace() throws Exception {
        host.photo("one");
        signIn();
        UserInfo info = DataSupport.findFirst(UserInfo.class); // the account page last reported 1 KB left
        info.setAvailable(1);
        info.update(info.getID());
        pickFromAlbum(1);
        upload();
        host.waitFor(() -> row("one.jpg").getStatus() == 4, 5000);
        assertEquals("Not enough cloud space", row("one.jpg").getFailedReason());
        assertTrue(host.texts().contains("Not enough cloud space: uploads stopped. Tap to get more space."));
        host.tap("one.jpg");
        assertTrue(host.texts().contains("Your cloud space is full. Upgrade to get more."));
        assertTrue(server.store.files.isEmpty());
    }

    @Test
    public void failsTheDownloadOfAFileTheCloudLacks() {
        signIn();
        Store.Folder folder = server.store.folders.stream().filter(f -> f.userId.equals(user.id) && f.type == 0).findFirst().get();
        Store.FileEntry lost = new Store.FileEntry();
        lost.id = server.store.nextId();
        lost.userId = user.id;
        lost.folderId = folder.id;
        lost.key = "DD.0123456789abcdef0123456789abcdef.jpg";
        lost.localName = "lost.jpg";
        server.store.files.add(lost);
        host.launch(PrivacyPicDetailActivity.class, new Intent().putExtra("intent_title", folder.name)
                .putExtra("intent_folderid", folder.id).putExtra("intent_type", 0));
        host.waitFor(() -> ((GridView) host.find("gv_pic_detail")).getAdapter().getCount() == 1, 5000);
        host.tap("toolbar_iv_right");
        host.item("gv_pic_detail", 0, false);
        host.tap("Download");
        host.tap("Keep in the app only");
        host.tap("Continue");
        host.waitFor(() -> row("lost.jpg").getStatus() == 4, 10000);
        assertEquals("Download failed", row("lost.jpg").getFailedReason());
    }

    @Test
    public void pausesAndResumesARunningUpload() throws Exception {
        byte[] photo = new byte[9_000_000];
        new Random(1).nextBytes(photo);
        Files.write(new File(host.photo("big").getPath()).toPath(), photo);
        signIn();
        pickFromAlbum(1);
        ListView list;
        synchronized (server.store) { // the cloud store holds its replies: the upload is under way
            upload();
            host.waitFor(() -> host.texts().contains("↑2.00MB /8.58MB"), 20000); // its first 2 MB are sent
            list = (ListView) host.find("lv_load");
            list.getChildAt(0).findViewById(R.id.fl_pause_panel).performClick();
            host.pump();
        }
        host.waitFor(() -> host.texts().contains("↑Paused"), 5000);
        host.pass(1000); // the service stops itself
        assertEquals(3, row("big.jpg").getStatus());
        assertNull(CloudStore.object(server.store, row("big.jpg").getQiuNiuKey()));

        list.getChildAt(0).findViewById(R.id.fl_pause_panel).performClick();
        host.pump();
        host.waitFor(() -> row("big.jpg").getStatus() == 6, 20000);
        assertArrayEquals(photo, stored(row("big.jpg")));
        assertTrue(host.texts().contains("Done (1)"));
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
        host.tap("Transfers");
        host.item("lv_load", 0, true);
        host.tap("Delete this transfer");
        assertNull(row("0.jpg"));
        assertFalse(files[0].exists());
        assertTrue(host.texts().contains("In progress (1) | Start all | 1.jpg"));
        assertTrue(host.texts().contains("Transfers | 1 | Me")); // the badge

        host.item("lv_complete", 0, true);
        host.tap("OK");
        assertNull(row("2.jpg"));
        assertTrue(files[2].exists());
        host.item("lv_load", 0, true);
        host.tap("Clear all transfers in progress");
        assertTrue(DataSupport.where("id > 0").find(LoadInfoForDB.class).isEmpty());
        assertFalse(host.texts().contains("1.jpg"));
        assertTrue(host.texts().contains("Transfers | Me"));
    }

    @Test
    public void takesAPhotoIntoTheUploadQueue() throws Exception {
        signIn();
        prefs().edit().putBoolean("is_open_shoot", true).commit();
        host.tap("ll_upload");
        host.tap("Take a photo or video");
        host.tap("Take a photo");
        File taken = new File(AppConstants.imageDir).listFiles()[0]; // where the camera is to write
        byte[] shot = Host.jpeg("shot");
        host.answerOutside(Activity.RESULT_OK, shot);
        host.pass(600); // the lock, off while the camera was in front, is back on after 500 ms
        host.waitFor(() -> row("1.jpg").getStatus() == 6, 20000); // the main screen, back, starts the upload
        LoadInfoForDB queued = row("1.jpg");
        assertEquals(shot.length, queued.getSize());
        assertTrue(queued.isMustDelLocalPath());
        assertArrayEquals(shot, stored(queued));
        assertFalse(taken.exists());
    }

    @Test
    public void recordsAVideoIntoTheUploadQueue() throws Exception {
        signIn();
        prefs().edit().putBoolean("is_open_shoot", true).commit();
        host.tap("ll_upload");
        host.tap("Take a photo or video");
        host.tap("Record a video");
        host.tap("recorder_start");
        host.tap("recorder_stop");
        host.tap("tv_video_use");
        host.waitFor(() -> row("1.mp4").getStatus() == 6, 20000); // the recorder's take uploads
        LoadInfoForDB queued = row("1.mp4");
        assertEquals(1, queued.getPicType());
        assertEquals(1000, queued.getDuration());
        assertTrue(new String(stored(queued)).startsWith("placeholder video video_"));
    }
}
