/*
 * Part of the backend stand-in (see BackendServer): the reports of uploads. Once the app has put
 * a file (and its thumbnail) into the cloud store, DDAXMAddPic, DDAXMAddVideo and DDAXMAddAudio
 * record it in its folder (folder 0: the default one) and take its size from the user's space.
 */
package backend;

class Uploads {

    static void register(BackendServer server) {
        server.add("DDAXMAddPic.ashx", call -> add(call, 0, "key", "picsize", ""));
        server.add("DDAXMAddVideo.ashx", call -> add(call, 1, "key2", "videosize", "videosec"));
        server.add("DDAXMAddAudio.ashx", call -> add(call, 2, "key3", "audiosize", "audiosec"));
    }

    /** kind: 0 photo (key), 1 video (key2, its thumbnail in key), 2 audio (key3) */
    private static Object add(Call call, int kind, String keyField, String sizeField, String secField)
            throws Call.ApiError {
        Store.User user = call.user();
        String key = call.need(keyField);
        if (CloudStore.object(call.store, key) == null) {
            throw new Call.ApiError(-1, "the file is not in the cloud store");
        }
        int folderId = call.needInt("folderid");
        Store.Folder folder = null;
        for (Store.Folder f : call.store.folders) {
            if (f.userId.equals(user.id) && f.type == (kind == 0 ? 0 : 1) && (f.id == folderId || folderId == 0 && f.isDefault)) {
                folder = f;
            }
        }
        if (folder == null) {
            throw new Call.ApiError(-1, "no such folder");
        }
        long sizeKb;
        try {
            sizeKb = Long.parseLong(call.need(sizeField));
        } catch (NumberFormatException e) {
            throw new Call.ApiError(-1, "bad field: " + sizeField);
        }
        if (sizeKb > user.availableKb) {
            throw new Call.ApiError(-4, "not enough cloud space");
        }
        Store.FileEntry file = new Store.FileEntry();
        file.id = call.store.nextId();
        file.userId = user.id;
        file.folderId = folder.id;
        file.kind = kind;
        file.key = key;
        file.thumbKey = kind == 0 ? key.replace("DD.", "DD.320") : kind == 1 ? call.get("key") : "";
        file.sizeKb = sizeKb;
        if (!secField.isEmpty()) {
            int sec = call.needInt(secField);
            file.sec = String.format("%02d:%02d", sec / 60, sec % 60);
        }
        file.localName = call.get("key1");
        call.store.files.add(file);
        user.availableKb -= sizeKb;
        return Json.map("Available", user.availableKb,
                "AvailableToken", user.availableToken(),
                "FileID", file.id, "FolderID", folder.id, "FileName", call.store.encodeUrl(call.base, file.key),
                "Pic", call.store.encodeUrl(call.base, file.thumbKey));
    }
}
