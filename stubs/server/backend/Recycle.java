/*
 * Part of the backend stand-in (see BackendServer): the cloud recycle bin. Files that XMDelFile
 * put in the bin (Store.FileEntry.recycled) are listed by DDXMGetPicRecycle (photos) and
 * DDXMGetVideoRecycle (videos and recordings), put back in their folder by XMRestRecycle, and
 * deleted for good by XMDelRecycle, which frees their space and their stored objects.
 */
package backend;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Recycle {

    static void register(BackendServer server) {
        server.add("DDXMGetPicRecycle.ashx", call -> list(call, 0));
        server.add("DDXMGetVideoRecycle.ashx", call -> list(call, 1));
        server.add("XMRestRecycle.ashx", Recycle::restore);
        server.add("XMDelRecycle.ashx", Recycle::delete);
    }

    /** Type 0 is the photo bin, 1 the bin of videos and recordings. */
    private static boolean inBin(Store.FileEntry file, Store.User user, int type) {
        return file.recycled && file.userId.equals(user.id) && (type == 0) == (file.kind == 0);
    }

    private static Object list(Call call, int type) throws Call.ApiError {
        Store.User user = call.user();
        List<Object> result = new ArrayList<>();
        for (Store.FileEntry f : call.store.files) {
            if (inBin(f, user, type)) {
                result.add(Folders.fileRow(call, f));
            }
        }
        return result;
    }

    /** The user's files in the bin of "type" that "id" (a comma list) names. */
    private static List<Store.FileEntry> chosen(Call call, Store.User user) throws Call.ApiError {
        int type = call.needInt("type");
        List<String> ids = Arrays.asList(call.need("id").split(","));
        List<Store.FileEntry> chosen = new ArrayList<>();
        for (Store.FileEntry f : call.store.files) {
            if (inBin(f, user, type) && ids.contains(String.valueOf(f.id))) {
                chosen.add(f);
            }
        }
        if (chosen.isEmpty()) {
            throw new Call.ApiError(-1, "no such file in the recycle bin");
        }
        return chosen;
    }

    private static Object restore(Call call) throws Call.ApiError {
        Store.User user = call.user();
        for (Store.FileEntry f : chosen(call, user)) {
            f.recycled = false;
            Store.Folder home = null;
            for (Store.Folder folder : call.store.folders) {
                boolean sameType = folder.userId.equals(user.id) && folder.type == (f.kind == 0 ? 0 : 1);
                if (sameType && (folder.id == f.folderId || home == null && folder.isDefault)) {
                    home = folder;
                }
            }
            // its folder, or the default one when its folder is gone
            f.folderId = home == null ? f.folderId : home.id;
        }
        return Json.map("Available", user.availableKb,
                "AvailableToken", user.availableToken());
    }

    private static Object delete(Call call) throws Call.ApiError {
        Store.User user = call.user();
        for (Store.FileEntry f : chosen(call, user)) {
            call.store.files.remove(f);
            user.availableKb += f.sizeKb;
            for (String key : new String[]{f.key, f.thumbKey}) {
                File object = CloudStore.object(call.store, key);
                if (object != null) {
                    object.delete();
                }
            }
        }
        return null;
    }
}
