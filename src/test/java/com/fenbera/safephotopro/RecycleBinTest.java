package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import backend.Store;

import com.fenbera.safephotopro.jactivity.PicRecoverActivity;
import com.fenbera.safephotopro.jactivity.PrivacyFolderActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;

public class RecycleBinTest extends AppTest {

    private Store.User user;
    private Store.Folder trip;

    /** A new user in the vault whom the server makes VIP (in the tests alone); the account page learns it. */
    @Before
    public void signInAsVip() {
        user = server.store.users.get(signUp("1234"));
        user.vip = 1;
        prefs().edit().putBoolean("show_bind_phone_dialog", false).commit();
        host.tap("Me");
        host.waitFor(() -> prefs().getInt(AppConstants.userVip, 0) == 1, 20000);
        trip = new Store.Folder();
        trip.id = server.store.nextId();
        trip.userId = user.id;
        trip.name = "Trip";
        server.store.folders.add(trip);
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

    @Test
    public void deletedPhotosAreRecoveredToTheirFolderDeletedForGoodOrCleared() {
        Store.FileEntry recover = file(0, trip.id, true, "");
        Store.FileEntry delete = file(0, trip.id, true, "");
        Store.FileEntry clear = file(0, trip.id, true, "");
        Store.FileEntry kept = file(0, trip.id, false, "");
        Store.FileEntry video = file(1, trip.id + 1, true, "");
        openBin("Photo recycle bin");
        host.waitFor(() -> shown() == 3, 20000);

        user.availableKb = 777;
        host.item("gv_pic_detail", 0, false);
        assertTrue(host.texts().contains("1 photos chosen"));
        host.tap("Recover");
        host.tap("Recover the chosen files to their folders");
        host.waitFor(() -> shown() == 2, 20000);
        assertFalse(recover.recycled);
        assertEquals(trip.id, recover.folderId);
        assertTrue(PrivacyFolderActivity.needRefreshPic);
        assertEquals(user.availableKb, DataSupport.findFirst(UserInfo.class).getAvailable());

        long available = user.availableKb;
        host.item("gv_pic_detail", 0, false);
        host.tap("Delete");
        host.tap("Delete the chosen files for good");
        host.waitFor(() -> shown() == 1, 20000);
        assertFalse(server.store.files.contains(delete));
        assertEquals(available + delete.sizeKb, user.availableKb);

        host.tap("Clear");
        host.tap("Delete everything in the recycle bin for good");
        host.waitFor(() -> shown() == 0, 20000);
        assertFalse(server.store.files.contains(clear));
        assertTrue(server.store.files.contains(kept) && server.store.files.contains(video));
    }

    @Test
    public void theVideoBinHoldsVideosAndRecordingsAndRecoversAllChosen() {
        Store.FileEntry video = file(1, trip.id + 1, true, "");
        Store.FileEntry recording = file(2, trip.id + 1, true, "memo.mp3");
        file(0, trip.id, true, "");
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
