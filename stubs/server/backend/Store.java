/*
 * Part of the backend stand-in (see BackendServer): the data every endpoint shares, kept in
 * memory; uploaded objects are files under the server's folder.
 */
package backend;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Store {

    public static class User {
        public String id;
        public String pwd = "";
        public String imei = "";
        public String phone = "";
        public boolean real = true;
        public String fakeId = "";
        public int vip;
        public long vipEnd;
        public long availableKb = 1024 * 1024;

        public boolean expired() {
            return vipEnd > 0 && vipEnd < System.currentTimeMillis();
        }

        /** The signature of the free space that the app checks before it trusts the figure. */
        public String availableToken() {
            return Call.token(id, String.valueOf(availableKb));
        }
    }

    public static class Folder {
        public int id;
        public String userId;
        public int type;
        public String name;
        public String coverKey = "";
        public boolean isDefault;
    }

    public static class FileEntry {
        public int id;
        public String userId;
        public int folderId;
        /** 0 photo, 1 video, 2 audio */
        public int kind;
        public String key;
        public String thumbKey = "";
        public long sizeKb;
        public String sec = "";
        public String localName = "";
        public boolean recycled;
    }

    public final File dataDir;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Folder> folders = new ArrayList<>();
    public final List<FileEntry> files = new ArrayList<>();
    /** The SMS codes last issued, by "otype:phone". */
    public final Map<String, String> smsCodes = new LinkedHashMap<>();
    private int nextId = 1000;
    private final Random random = new Random();

    public Store(File dataDir) {
        this.dataDir = dataDir;
        dataDir.mkdirs();
    }

    public synchronized int nextId() {
        return nextId++;
    }

    public synchronized User newUser(boolean real) {
        User user = new User();
        user.id = String.valueOf(nextId());
        user.real = real;
        users.put(user.id, user);
        for (int type = 0; type < 2; type++) {
            Folder folder = new Folder();
            folder.id = nextId();
            folder.userId = user.id;
            folder.type = type;
            folder.name = type == 0 ? "Default" : "Default videos";
            folder.isDefault = true;
            folders.add(folder);
        }
        return user;
    }

    /** Random letters and digits, as the filler the app cuts out of tokens and addresses. */
    public String filler(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        }
        return sb.toString();
    }

    /** An upload token as the app receives it: 10 filler characters at index 10 (TokenUtil.trimKey). */
    public String padToken(String token) {
        return token.length() < 10 ? token : token.substring(0, 10) + filler(10) + token.substring(10);
    }

    /**
     * The address of a stored object as the app receives it: Base64 (StringDecryptor) of the
     * address with the suffix that AppUtils.trimUrlSuffix cuts out.
     */
    public String encodeUrl(String base, String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        int at = key.contains("DD.320") ? 19 : 16;
        String url = key.length() < at ? base + "file/" + key
                : base + "file/_" + key.substring(0, at) + filler(16) + key.substring(at);
        return Base64.getEncoder().encodeToString(url.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Notes, message board, feedback and crash reports (Notes). */
    public final Notes.Data notes = new Notes.Data();

    /** The latest release of the app (Version); BACKEND_VERSION sets its number for the start command. */
    public int versionNum = Integer.parseInt(System.getenv().getOrDefault("BACKEND_VERSION", "1"));
    public List<String> versionNotes = new ArrayList<>(List.of("Faster uploads", "Fixes"));

    /** A VIP order (Vip.java): made by AXMAddVipOrder; nothing in the stand-in marks one paid. */
    public static class Order {
        public String id;
        public String userId;
        public String itemId;
        /** 1 Alipay, 2 WeChat Pay */
        public int payType;
        public String price;
        /** set by WeChat Pay's unified order */
        public String prepayId = "";
    }

    public final List<Order> orders = new ArrayList<>();
}
