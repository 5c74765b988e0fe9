package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.GridView;

import backend.CloudStore;
import backend.Store;

import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jactivity.GestureImagePagerActivity;
import com.fenbera.safephotopro.jactivity.PrivacyFolderActivity;
import com.fenbera.safephotopro.jactivity.PrivacyPicDetailActivity;
import com.fenbera.safephotopro.jdata.FolderInfo;
import com.fenbera.safephotopro.jdata.FileInfo;
import com.fenbera.safephotopro.jdata.LoadInfoForDB;
import com.fenbera.safephotopro.jservice.DownloadService;
import com.fenbera.safephotopro.jview.jcvideoplayer.JCFullScreenActivity;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J07 folders, J08 the upload token, J09 a folder's files: list, view, play, select, move, delete, download. */
public class FoldersTest extends AppTest {

    private Store.User user;

    /** A signed-in user, as the calculator leaves the prefs (MainTabActivity opens the folders). */
    private Store.User signIn() {
        user = server.store.newUser(true);
        prefs().edit()
                .putString(AppConstants.userId, user.id).commit();
        AppConstants.isAppLocked = true;
        return user;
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

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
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
        signIn();
        ListView list = folders(1);
        host.waitFor(() -> names(list).size() == 1, 5000);
        host.tap("toolbar_iv_right");
        host.type("et", "Holiday \ud83c\udf34");
        host.tap("OK");
        host.waitFor(() -> names(list).size() == 2, 5000);
        assertEquals("Holiday \ud83c\udf34", names(list).get(1));
        assertEquals("Holiday \ud83c\udf34", folder(1, "Holiday \ud83c\udf34").name);
    }

    private GridView open(Store.Folder folder) {
        host.launch(PrivacyPicDetailActivity.class, new Intent().putExtra("intent_title", folder.name)
                .putExtra("intent_folderid", folder.id).putExtra("intent_type", folder.type));
        return (GridView) host.find("gv_pic_detail");
    }

    private void waitForCount(GridView grid, int count) {
        host.waitFor(() -> grid.getAdapter().getCount() == count, 5000);
    }

    @Test
    public void listsTheFolderFilesAndFallsBackToTheLocalRows() {
        signIn();
        Store.Folder folder = folder(0, null);
        file(folder, 0, "DD.1111111111111111111.jpg");
        file(folder, 0, "DD.2222222222222222222.jpg").recycled = true;
        Store.FileEntry newest = file(folder, 0, "DD.3333333333333333333.jpg");
        file(folder(0, "Trips"), 0, "DD.4444444444444444444.jpg");
        GridView grid = open(folder);
        waitForCount(grid, 2);
        FileInfo first = (FileInfo) grid.getAdapter().getItem(0);
        assertEquals(newest.id, first.getFileID());
        assertEquals(server.url() + "file/DD.3203333333333333333333.jpg", first.getFileNameNew());
        assertEquals(2, DataSupport.where("folderid = ?", "" + folder.id).find(FileInfo.class).size());

        server.stop();
        host.back();
        grid = open(folder);
        waitForCount(grid, 2);
        assertEquals(newest.id, ((FileInfo) grid.getAdapter().getItem(0)).getFileID());
    }

    @Test
    public void opensAPhotoInTheViewer() {
        signIn();
        Store.Folder folder = folder(0, null);
        file(folder, 0, "DD.1111111111111111111.jpg");
        file(folder, 0, "DD.3333333333333333333.jpg");
        GridView grid = open(folder);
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
    public void playsAVideo() {
        signIn();
        Store.Folder folder = folder(1, null);
        file(folder, 1, "clip1234567890123456.mp4");
        GridView grid = open(folder);
        waitForCount(grid, 1);
        host.item("gv_pic_detail", 0, false);
        JCFullScreenActivity player = host.top(JCFullScreenActivity.class);
        assertEquals(server.url() + "file/clip1234567890123456.mp4", player.getIntent().getStringExtra("intent_url"));
    }

    @Test
    public void movesSelectedFilesToAnotherFolder() {
        signIn();
        Store.Folder folder = folder(0, null);
        Store.FileEntry photo = file(folder, 0, "DD.1111111111111111111.jpg");
        file(folder, 0, "DD.3333333333333333333.jpg");
        Store.Folder trips = folder(0, "Trips");
        GridView grid = open(folder);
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
        signIn();
        Store.Folder folder = folder(0, null);
        Store.FileEntry photo = file(folder, 0, "DD.1111111111111111111.jpg");
        GridView grid = open(folder);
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
        signIn();
        Store.Folder folder = folder(0, null);
        Store.FileEntry photo = file(folder, 0, "DD.1111111111111111111.jpg");
        GridView grid = open(folder);
        waitForCount(grid, 1);
        host.tap("toolbar_iv_right");
        host.item("gv_pic_detail", 0, false);
        host.tap("Download");
        host.tap("Keep in the app only");
        host.tap("Continue");
        List<LoadInfoForDB> rows = DataSupport.where("fileid = ?", "" + photo.id).find(LoadInfoForDB.class);
        assertEquals(1, rows.size());
        assertEquals(server.url() + "file/DD.1111111111111111111.jpg", rows.get(0).getFilePath());
        assertEquals(2, rows.get(0).getLoadType());
        assertTrue(rows.get(0).isOnlyAppCache());
        System.out.println(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        DownloadService.class.getName();
    }
}
