/*
 * Part of the backend stand-in (see BackendServer): the app's releases. XMGetVersion.ashx answers
 * the latest release (Store.versionNum, Store.versionNotes) as the app's VersionInfo; its package
 * file is <folder>/releases/<VersionNum>.apk, served at GET <base>releases/<VersionNum>.apk.
 */
package backend;

import java.io.File;
import java.nio.file.Files;

class Version {

    static void register(BackendServer server) {
        server.add("XMGetVersion.ashx", Version::getVersion);
        File releases = new File(server.store.dataDir, "releases");
        server.addContext("/releases/", exchange -> {
            File file = new File(releases, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                BackendServer.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
            } else {
                BackendServer.send(exchange, 404, "text/plain", "no such release");
            }
        });
    }

    private static Object getVersion(Call call) throws Call.ApiError {
        call.user();
        Store store = call.store;
        return Json.map("VersionNum", store.versionNum, "VersionName", store.versionNum + ".0",
                "PhoneType", call.needInt("phonetype"), "Expression", store.versionNotes,
                "DownUrl", call.base + "releases/" + store.versionNum + ".apk");
    }
}
