package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;

import backend.CloudStore;
import backend.Store;

import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jactivity.GestureImagePagerActivity;
import com.fenbera.safephotopro.jactivity.PrivacyFolderActivity;
import com.fenbera.safephotopro.jactivity.PrivacyPicDetailActivity;
import com.fenbera.safephotopro.jdata.FolderInfo;
import com.fenbera.safephotopro.jdata.FileInfo;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jutil.FileCrypto;
import com.fenbera.safephotopro.jactivity.RecordSoundActivity;
import com.fenbera.safephotopro.jview.jcvideoplayer.JCFullScreenActivity;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J07 folders, J08 the upload token, J09 a folder's files: list, view, play, select, move, delete, download. */
public class FoldersTest extends AppTest {

    private Store.User user;

    /** A signed-in user, as the calculator leaves the prefs, for a tab's screen launched alone. */
    private void signIn() {
        user = server.store.newUser(true);
        prefs().edit().putString(AppConstants.userId, user.id).commit();
        AppConstants.isAppLocked = true;
    }

    private Store.Folder folder(int type, String name) {
        for (Store.Folder f : server.store.folders) {
            if (f.userId.equals(user.id) && f.type == type && (name == null ? f.isDefault : f.name.equals(name))) {
                return f;
            }
        }
        Store.Folder f = new Store.Folder();
        f.id = server.store.nextId();
        f.userId = user.id;
        f.type = type;
        f.name = name;
        server.store.folders.add(f);
        return f;
    }

    /** A file the user has on the server (kind 0 photo, 1 video), as an upload leaves it. */
    private Store.FileEntry file(Store.Folder folder, int kind, String key) {
        Store.FileEntry f = new Store.FileEntry();
        f.id = server.store.nextId();
        f.userId = user.id;
        f.folderId = folder.id;
        f.kind = kind;
        f.key = key;
        f.thumbKey = kind == 0 ? key.replace("DD.", "DD.320") : key.replace(".mp4", ".jpg");
        f.sizeKb = 120;
        f.localName = key;
        f.sec = kind == 1 ? "00:05" : "";
        server.store.files.add(f);
        return f;
    }

    /** The photo (0) or video (1) tab's folder list. */
    private ListView folders(int type) {
        host.launch(PrivacyFolderActivity.class, new Intent().putExtra("intent_type", type));
        return (ListView) host.find("lv_folder");
    }

    /** The folder names the list shows (after its header row). */
    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            names.add(((FolderInfo) list.getAdapter().getItem(i + 1)).getFolderName());
        }
        return names;
    }

    @Test
    public void listsTheCachedFoldersThenTheServerOnes() {
        signIn();
        FolderInfo cached = new FolderInfo();
        cached.setFolderID(1);
        cached.setFolderName("Cached");
        cached.save();
        Store.Folder trips = folder(0, "Trips");
        file(trips, 0, "DD.1111111111111111111.jpg");
        folder(1, "Clips");
        ListView list = folders(0);
        host.waitFor(() -> names(list).size() == 2, 5000);
        assertEquals(Arrays.asList("Default", "Trips"), names(list));
        assertEquals(1, ((FolderInfo) list.getAdapter().getItem(2)).getCount());
        assertEquals(folder(0, null).id, prefs().getInt("pic_folderid", 0));
        assertEquals("Default", prefs().getString("pic_foldername", ""));

        server.stop();
        host.back();
        assertEquals(Arrays.asList("Cached", "Default", "Trips"), names(folders(0)));
    }

    @Test
    public void fetchesAndStoresTheUploadTokens() {
        signIn();
        folders(0);
        host.waitFor(() -> !prefs().getString(AppConstants.uploadTokenPicKey, "").isEmpty(), 5000);
        assertEquals(null, CloudStore.checkToken(prefs().getString(AppConstants.uploadTokenPicKey, "")));
        assertEquals(null, CloudStore.checkToken(prefs().getString(AppConstants.uploadTokenVideoKey, "")));
        assertEquals("safephoto", prefs().getString(AppConstants.uploadTokenIdKey, ""));
    }

    @Test
    public void addsAFolder() {
        mainScreen();
        host.tap("Videos");
        ListView list = (ListView) host.find("lv_folder");
        host.waitFor(() -> names(list).size() == 1, 5000);
        addFolder(list, "Holiday \ud83c\udf34");
        assertEquals("Holiday \ud83c\udf34", names(list).get(1));
        assertEquals("Holiday \ud83c\udf34", folder(1, "Holiday \ud83c\udf34").name);
    }

    /** A new user, who allowed the app the storage, sets the password and the main screen opens on the photo folders. */
    private ListView mainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user = server.store.users.get(signUp("1234"));
        ListView list = (ListView) host.find("lv_folder");
        host.waitFor(() -> names(list).size() == 1, 5000);
        return list;
    }

    private void addFolder(ListView list, String name) {
        int count = names(list).size();
        host.tap("toolbar_iv_right");
        host.type("et", name);
        host.tap("OK");
        host.waitFor(() -> names(list).size() == count + 1, 5000);
    }

    @Test
    public void renamesAFolder() {
        ListView list = mainScreen();
        addFolder(list, "Trips");
        host.item("lv_folder", 2, true);
        host.tap("Rename folder");
        assertEquals("Trips", ((EditText) host.find("et")).getText().toString());
        host.type("et", "Beach");
        host.tap("OK");
        host.waitFor(() -> names(list).contains("Beach"), 5000);
        assertEquals("Beach", folder(0, "Beach").name);
    }

    @Test
    public void deletesAFolderButNotTheDefault() {
        ListView list = mainScreen();
        addFolder(list, "Trips");
        Store.FileEntry photo = file(folder(0, "Trips"), 0, "DD.1111111111111111111.jpg");
        host.item("lv_folder", 1, true);
        assertFalse(host.texts().contains("Delete the folder"));
        host.back();
        host.item("lv_folder", 2, true);
        host.tap("Delete the folder");
        host.waitFor(() -> names(list).size() == 1, 5000);
        assertEquals(Arrays.asList("Default"), names(list));
        assertEquals(2, server.store.folders.stream().filter(f -> f.userId.equals(user.id)).count());
        assertTrue(photo.recycled);
    }

    @Test
    public void setsAFolderCover() throws Exception {
        host.photo("beach");
        ListView list = mainScreen();
        host.item("lv_folder", 1, true);
        host.tap("Set the cover");
        host.item("myGrid", 0, false);
        host.tap("OK");
        Store.Folder folder = folder(0, null);
        host.waitFor(() -> !folder.coverKey.isEmpty(), 10000);
        File cover = CloudStore.object(server.store, folder.coverKey);
        File plain = new File(this.folder.getRoot(), "cover.jpg");
        Files.copy(cover.toPath(), plain.toPath());
        assertTrue(FileCrypto.decryptFile(plain));
        byte[] jpeg = Files.readAllBytes(plain.toPath());
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        host.waitFor(() -> !TextUtils.isEmpty(((FolderInfo) list.getAdapter().getItem(1)).getPicNew()), 5000);
        assertEquals(server.url() + "file/" + folder.coverKey, ((FolderInfo) list.getAdapter().getItem(1)).getPicNew());
    }

    /** Opens the default folder from the photo (0) or video (1) tab of the main screen. */
    private GridView open(int type) {
        if (type == 1) {
            host.tap("Videos");
        }
        ListView list = (ListView) host.find("lv_folder");
        host.waitFor(() -> names(list).size() > 0, 5000);
        host.item("lv_folder", 1, false);
        return (GridView) host.find("gv_pic_detail");
    }

    private void waitForCount(GridView grid, int count) {
        host.waitFor(() -> grid.getAdapter().getCount() == count, 5000);
    }

    @Test
    public void listsTheFolderFilesAndFallsBackToTheLocalRows() {
        mainScreen();
        Store.Folder folder = folder(0, null);
        file(folder, 0, "DD.1111111111111111111.jpg");
        file(folder, 0, "DD.2222222222222222222.jpg").recycled = true;
        Store.FileEntry newest = file(folder, 0, "DD.3333333333333333333.jpg");
        file(folder(0, "Trips"), 0, "DD.4444444444444444444.jpg");
        GridView grid = open(folder.type);
        waitForCount(grid, 2);
        FileInfo first = (FileInfo) grid.getAdapter().getItem(0);
        assertEquals(newest.id, first.getFileID());
        assertEquals(server.url() + "file/DD.3203333333333333333333.jpg", first.getFileNameNew());
        assertEquals(2, DataSupport.where("folderid = ?", "" + folder.id).find(FileInfo.class).size());

        server.stop();
        host.back();
        grid = open(folder.type);
        waitForCount(grid, 2);
        assertEquals(newest.id, ((FileInfo) grid.getAdapter().getItem(0)).getFileID());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsACloudThumbnailDecrypted() throws Exception {
        mainScreen();
        Store.Folder folder = folder(0, null);
        Store.FileEntry photo = file(folder, 0, "DD.1111111111111111111.jpg");
        File thumb = new File(server.store.dataDir, "objects/" + photo.thumbKey);
        thumb.getParentFile().mkdirs();
        Files.write(thumb.toPath(), FileCrypto.encrypt(Host.jpeg("beach")));
        GridView grid = open(folder.type);
        waitForCount(grid, 1);
        ImageView view = (ImageView) host.find("iv_pic");
        int colour = new java.awt.Color("beach".hashCode()).getRGB();
        host.waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && near(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(2, 2), colour), 10000);
    }

    private static boolean near(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 12) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void opensAPhotoInTheViewer() {
        mainScreen();
        Store.Folder folder = folder(0, null);
        file(folder, 0, "DD.1111111111111111111.jpg");
        file(folder, 0, "DD.3333333333333333333.jpg");
        GridView grid = open(folder.type);
        waitForCount(grid, 2);
        host.item("gv_pic_detail", 1, false);
        GestureImagePagerActivity viewer = host.top(GestureImagePagerActivity.class);
        String[] images = viewer.getIntent().getStringArrayExtra("intent_images");
        assertEquals(server.url() + "file/DD.1111111111111111111.jpg", images[1]);
        assertEquals(1, viewer.getIntent().getIntExtra("intent_position", 0));
        host.back();
        assertTrue(host.top() instanceof PrivacyPicDetailActivity);
    }

    @Test
    public void playsAVideoAndARecording() throws Exception {
        mainScreen();
        Store.Folder folder = folder(1, null);
        Store.FileEntry clip = file(folder, 1, "clip1234567890123456.mp4");
        GridView grid = open(folder.type);
        waitForCount(grid, 1);
        host.item("gv_pic_detail", 0, false);
        JCFullScreenActivity player = host.top(JCFullScreenActivity.class);
        assertEquals(server.url() + "file/clip1234567890123456.mp4", player.getIntent().getStringExtra("intent_url"));
        host.back();

        File local = this.folder.newFile("clip.mp4");
        FileInfo row = DataSupport.where("fileid = ?", "" + clip.id).findFirst(FileInfo.class);
        row.setDownloadPath(local.getPath());
        row.update(row.getID());
        host.item("gv_pic_detail", 0, false);
        assertEquals("file://" + local.getPath(), host.top().getIntent().getStringExtra("intent_url"));
        host.back();

        // a recording kept in the app plays on the recording screen
        file(folder, 2, "rec1234567890123456.mp3");
        File mp3 = this.folder.newFile("rec.mp3");
        host.back();
        grid = open(folder.type);
        waitForCount(grid, 2);
        row = DataSupport.where("fileid = ?", "" + server.store.files.get(server.store.files.size() - 1).id).findFirst(FileInfo.class);
        row.setDownloadPath(mp3.getPath());
        row.update(row.getID());
        host.item("gv_pic_detail", 0, false);
        assertTrue(host.top() instanceof RecordSoundActivity);
        assertEquals(mp3.getPath(), host.top().getIntent().getStringExtra("intent_path"));
    }

    @Test
    public void movesSelectedFilesToAnotherFolder() {
        mainScreen();
        Store.Folder folder = folder(0, null);
        Store.FileEntry photo = file(folder, 0, "DD.1111111111111111111.jpg");
        file(folder, 0, "DD.3333333333333333333.jpg");
        Store.Folder trips = folder(0, "Trips");
        GridView grid = open(folder.type);
        waitForCount(grid, 2);
        host.tap("toolbar_iv_right");
        host.item("gv_pic_detail", 1, false);
        host.tap("Move");
        host.waitFor(() -> host.texts().contains("Trips"), 5000);
        host.tap("Trips");
        waitForCount(grid, 1);
        assertEquals(trips.id, photo.folderId);
        assertEquals(trips.id, DataSupport.where("fileid = ?", "" + photo.id).findFirst(FileInfo.class).getFolderID());
    }

    @Test
    public void deletesSelectedFilesIntoTheRecycleBin() {
        mainScreen();
        Store.Folder folder = folder(0, null);
        Store.FileEntry photo = file(folder, 0, "DD.1111111111111111111.jpg");
        GridView grid = open(folder.type);
        waitForCount(grid, 1);
        host.tap("toolbar_iv_right");
        host.item("gv_pic_detail", 0, false);
        host.tap("Delete");
        host.tap("Delete");
        waitForCount(grid, 0);
        assertTrue(photo.recycled);
        assertEquals(0, DataSupport.where("fileid = ?", "" + photo.id).find(FileInfo.class).size());
    }

    @Test
    public void queuesSelectedFilesForDownload() {
        AppConstants.isVipDialogShown = false;
        mainScreen();
        Store.Folder folder = folder(0, null);
        Store.FileEntry photo = file(folder, 0, "DD.1111111111111111111.jpg");
        GridView grid = open(folder.type);
        waitForCount(grid, 1);
        for (int i = 0; i < 2; i++) {
            host.tap("toolbar_iv_right");
            host.item("gv_pic_detail", 0, false);
            host.tap("Download");
            host.tap("Keep in the app only");
            if (i == 0) {
                host.tap("Continue");
                assertEquals("Added to the transfer list", ShadowToast.getTextOfLatestToast());
            }
        }
        List<LoadInfoForDB> rows = DataSupport.where("fileid = ?", "" + photo.id).find(LoadInfoForDB.class);
        assertEquals(1, rows.size());
        assertEquals(server.url() + "file/DD.1111111111111111111.jpg", rows.get(0).getFilePath());
        assertEquals(2, rows.get(0).getLoadType());
        assertTrue(rows.get(0).isOnlyAppCache());
    }
}
