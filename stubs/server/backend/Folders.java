/*
 * Part of the backend stand-in (see BackendServer): a user's photo and video folders and the files
 * in them. Lists folders (DDAXMGetFolderList), adds, renames, sets a cover and deletes them (the
 * default folder stays); lists a folder's files (DDAXMGetPicList, DDAXMGetVideoList), moves them
 * (XMMoveFile) and deletes them into the recycle bin (XMDelFile). File addresses are those of the
 * cloud store (CloudStore); a photo's grid picture is its thumbnail, "DD.320<rest of key>".
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Folders {

    private static final int PAGE_SIZE = 100;

    static void register(BackendServer server) {
        server.add("DDAXMGetFolderList.ashx", Folders::list);
        server.add("XMAddFolder.ashx", Folders::add);
        server.add("XMEditFolder.ashx", Folders::edit);
        server.add("XMDelFolder.ashx", Folders::delete);
        server.add("DDAXMGetPicList.ashx", call -> files(call, false));
        server.add("DDAXMGetVideoList.ashx", call -> files(call, true));
        server.add("XMDelFile.ashx", Folders::deleteFiles);
        server.add("XMMoveFile.ashx", Folders::moveFiles);
    }

    /** The user's folder of this id, of the given type unless type < 0. */
    static Store.Folder folder(Call call, Store.User user, String field, int type) throws Call.ApiError {
        int id = call.needInt(field);
        for (Store.Folder f : call.store.folders) {
            if (f.id == id && f.userId.equals(user.id) && (type < 0 || f.type == type)) {
                return f;
            }
        }
        throw new Call.ApiError(-6, "no such folder");
    }

    private static int type(Call call) throws Call.ApiError {
        int type = call.needInt("type");
        if (type != 0 && type != 1) {
            throw new Call.ApiError(-1, "bad field: type");
        }
        return type;
    }

    /** The folder's files that are not in the recycle bin. */
    private static List<Store.FileEntry> filesIn(Store store, Store.Folder folder) {
        List<Store.FileEntry> files = new ArrayList<>();
        for (Store.FileEntry f : store.files) {
            if (f.folderId == folder.id && f.userId.equals(folder.userId) && !f.recycled) {
                files.add(f);
            }
        }
        return files;
    }

    private static Object list(Call call) throws Call.ApiError {
        Store.User user = call.user();
        int type = type(call);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Store.Folder f : call.store.folders) {
            if (f.userId.equals(user.id) && f.type == type) {
                long used = 0;
                List<Store.FileEntry> files = filesIn(call.store, f);
                for (Store.FileEntry file : files) {
                    used += file.sizeKb;
                }
                result.add(Json.map("FolderID", f.id, "FolderName", f.name, "Count", files.size(),
                        "PicNew", call.store.encodeUrl(call.base, f.coverKey), "IsDefault", f.isDefault ? 1 : 0,
                        "Used", used));
            }
        }
        return new BackendServer.Reply("result", result, "ext5", user.expired() ? 1 : 0);
    }

    /** The name as typed: the app sends characters outside the BMP as "\\uXXXX" (UnicodeEscaper). */
    private static String name(Call call, String field) throws Call.ApiError {
        return Notes.unescape(call.need(field));
    }

    private static Object add(Call call) throws Call.ApiError {
        Store.User user = call.user();
        Store.Folder folder = new Store.Folder();
        folder.type = type(call);
        folder.name = name(call, "foldername");
        folder.id = call.store.nextId();
        folder.userId = user.id;
        call.store.folders.add(folder);
        return Json.map("FolderID", folder.id);
    }

    private static Object edit(Call call) throws Call.ApiError {
        Store.User user = call.user();
        Store.Folder folder = folder(call, user, "folderid", type(call));
        String key = call.need("key");
        if (key.equals("foldername")) {
            folder.name = name(call, "value1");
        } else if (key.equals("pic")) {
            String cover = call.need("value1");
            if (CloudStore.object(call.store, cover) == null) {
                throw new Call.ApiError(-7, "the cover was not uploaded");
            }
            folder.coverKey = cover;
        } else {
            throw new Call.ApiError(-1, "bad field: key");
        }
        return "";
    }

    private static Object delete(Call call) throws Call.ApiError {
        Store.User user = call.user();
        Store.Folder folder = folder(call, user, "folderid", type(call));
        if (folder.isDefault) {
            throw new Call.ApiError(-8, "The default folder can't be deleted");
        }
        for (Store.FileEntry f : filesIn(call.store, folder)) {
            f.recycled = true;
        }
        call.store.folders.remove(folder);
        return "";
    }

    private static Object files(Call call, boolean videos) throws Call.ApiError {
        Store.User user = call.user();
        Store.Folder folder = folder(call, user, "folderid", videos ? 1 : 0);
        List<Store.FileEntry> files = filesIn(call.store, folder);
        files.sort((a, b) -> Integer.compare(b.id, a.id));
        if (call.get("ispage").equals("1")) {
            int from = Math.min(files.size(), Math.max(0, call.needInt("pagenum")) * PAGE_SIZE);
            files = files.subList(from, Math.min(files.size(), from + PAGE_SIZE));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Store.FileEntry f : files) {
            result.add(fileRow(call, f));
        }
        return result;
    }

    /** A file as the app's FileInfo reads it (a folder's list and the recycle bin). */
    static Map<String, Object> fileRow(Call call, Store.FileEntry f) {
        String shown = f.kind == 0 && !f.thumbKey.isEmpty() ? f.thumbKey : f.key;
        return Json.map("FileID", f.id, "FileNameNew", call.store.encodeUrl(call.base, shown),
                "FileSize", f.sizeKb, "FolderID", f.folderId, "FileSec", f.sec,
                "PicNew", call.store.encodeUrl(call.base, f.thumbKey), "LocalName", f.localName,
                "Type", f.kind == 2 ? 1 : 0);
    }

    /** The user's files named by the comma-separated "id" field, all in this folder. */
    private static List<Store.FileEntry> chosen(Call call, Store.Folder folder) throws Call.ApiError {
        List<Store.FileEntry> chosen = new ArrayList<>();
        for (String id : call.need("id").split(",")) {
            Store.FileEntry found = null;
            for (Store.FileEntry f : filesIn(call.store, folder)) {
                if (String.valueOf(f.id).equals(id.trim())) {
                    found = f;
                }
            }
            if (found == null) {
                throw new Call.ApiError(-9, "no such file: " + id);
            }
            chosen.add(found);
        }
        return chosen;
    }

    private static Object deleteFiles(Call call) throws Call.ApiError {
        Store.User user = call.user();
        for (Store.FileEntry f : chosen(call, folder(call, user, "folderid", type(call)))) {
            f.recycled = true;
        }
        return Json.map("Available", user.availableKb,
                "AvailableToken", user.availableToken());
    }

    private static Object moveFiles(Call call) throws Call.ApiError {
        Store.User user = call.user();
        int type = type(call);
        Store.Folder from = folder(call, user, "idfrom", type);
        Store.Folder to = folder(call, user, "idto", type);
        for (Store.FileEntry f : chosen(call, from)) {
            f.folderId = to.id;
        }
        return "";
    }
}
