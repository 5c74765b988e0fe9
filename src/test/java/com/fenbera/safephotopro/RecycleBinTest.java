package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import backend.Store;

import com.fenbera.safephotopro.jactivity.PicRecoverActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.FileInfo;
import com.fenbera.safephotopro.jdata.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecycleBinTest extends AppTest {

    private Store.User user;

    /** A new user in the vault whom the server makes VIP (in the tests alone); the account page learns it. */
    @Before
    public void signInAsVip() {
        user = server.store.users.get(signUp("1234"));
        user.vip = 1;
        prefs().edit().putBoolean("show_bind_phone_dialog", false).commit();
        host.tap("Me");
        host.waitFor(() -> host.texts().contains("Advanced functions") && prefs().getInt(AppConstants.userVip, 0) == 1, 20000);
    }

    /** The user's default photo (0) or video (1) folder. */
    private int home(int type) {
        for (Store.Folder f : server.store.folders) {
            if (f.userId.equals(user.id) && f.type == type && f.isDefault) {
                return f.id;
            }
        }
        throw new AssertionError();
    }

    /** A file of the user's in a folder, put in the bin (as XMDelFile does) or not. */
    private Store.FileEntry file(int kind, int folderId, boolean recycled, String localName) {
        Store.FileEntry f = new Store.FileEntry();
        f.id = server.store.nextId();
        f.userId = user.id;
        f.kind = kind;
        f.folderId = folderId;
        f.key = "k" + f.id;
        f.sizeKb = 100;
        f.localName = localName;
        f.recycled = recycled;
        server.store.files.add(f);
        return f;
    }

    private int shown() {
        return ((GridView) host.find("gv_pic_detail")).getAdapter().getCount();
    }

    private void openBin(String which) {
        host.tap("Advanced functions");
        host.tap("Recycle bin");
        host.tap(which);
        assertTrue(host.top() instanceof PicRecoverActivity);
    }

    private GridView folderFiles() {
        host.tap("Photos");
        host.waitFor(() -> ((ListView) host.find("lv_folder")).getAdapter().getCount() > 1, 20000);
        host.item("lv_folder", 1, false);
        return (GridView) host.find("gv_pic_detail");
    }

    @Test
    public void photosDeletedInAFolderAreRecoveredToItDeletedForGoodOrCleared() {
        List<Store.FileEntry> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            photos.add(file(0, home(0), false, ""));
        }
        GridView grid = folderFiles();
        host.waitFor(() -> grid.getAdapter().getCount() == 3, 20000);
        host.tap("toolbar_iv_right");
        for (int i = 0; i < 3; i++) {
            host.item("gv_pic_detail", i, false);
        }
        host.tap("Delete");
        host.tap("Delete");
        host.waitFor(() -> grid.getAdapter().getCount() == 0, 20000);
        host.back();
        host.back();

        host.tap("Me");
        openBin("Photo recycle bin");
        host.waitFor(() -> shown() == 3, 20000);
        user.availableKb = 777;
        host.item("gv_pic_detail", 0, false);
        assertTrue(host.texts().contains("1 photos chosen"));
        host.tap("Recover");
        host.tap("Recover the chosen files to their folders");
        host.waitFor(() -> shown() == 2, 20000);
        Store.FileEntry recovered = photos.get(0);
        assertFalse(recovered.recycled);
        assertEquals(777, DataSupport.findFirst(UserInfo.class).getAvailable());

        host.item("gv_pic_detail", 0, false);
        host.tap("Delete");
        host.tap("Delete the chosen files for good");
        host.waitFor(() -> shown() == 1, 20000);
        assertEquals(2, server.store.files.size());
        assertEquals(777 + 100, user.availableKb);
        host.tap("Clear");
        host.tap("Delete everything in the recycle bin for good");
        host.waitFor(() -> shown() == 0, 20000);
        assertEquals(Collections.singletonList(recovered), server.store.files);

        host.back();
        host.back();
        GridView again = folderFiles();
        host.waitFor(() -> again.getAdapter().getCount() == 1, 20000);
        assertEquals(recovered.id, ((FileInfo) again.getAdapter().getItem(0)).getFileID());
    }

    @Test
    public void theVideoBinHoldsVideosAndRecordingsAndRecoversAllChosen() {
        Store.FileEntry video = file(1, home(1), true, "");
        Store.FileEntry recording = file(2, home(1), true, "memo.mp3");
        file(0, home(0), true, "");
        openBin("Video recycle bin");
        host.waitFor(() -> shown() == 2, 20000);
        assertTrue(host.texts().contains("memo"));
        host.tap("Select all");
        assertTrue(host.texts().contains("2 videos chosen"));
        host.tap("Recover");
        host.tap("Recover the chosen files to their folders");
        host.waitFor(() -> shown() == 0, 20000);
        assertFalse(video.recycled || recording.recycled);
    }
}
