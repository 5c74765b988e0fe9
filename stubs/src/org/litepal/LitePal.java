/*
 * Stand-in for LitePal's LitePal: switches the database in use and opens it on Android's own
 * SQLiteDatabase. The default name comes from assets/litepal.xml (<dbname value="..."/>).
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LitePal {

    private static String current;
    private static Context openedFor;
    private static final Map<String, SQLiteDatabase> open = new HashMap<>();
    private static final Map<String, Set<String>> tables = new HashMap<>();

    public static synchronized void use(LitePalDB db) {
        sameApplication();
        current = db.dbName;
    }

    /** A new application (process) starts with no database chosen. */
    private static void sameApplication() {
        if (openedFor != LitePalApplication.getContext()) {
            openedFor = LitePalApplication.getContext();
            open.clear();
            current = null;
        }
    }

    /** The database in use, with the table of the given model made when first asked for. */
    public static synchronized SQLiteDatabase getDatabase(String table, String columns) {
        sameApplication();
        if (current == null) {
            current = defaultName();
        }
        SQLiteDatabase db = open.get(current);
        if (db == null || !db.isOpen()) {
            db = LitePalApplication.getContext().openOrCreateDatabase(current + ".db", Context.MODE_PRIVATE, null);
            open.put(current, db);
            tables.put(current, new HashSet<String>());
        }
        if (tables.get(current).add(table)) {
            db.execSQL("create table if not exists " + table + " (id integer primary key autoincrement" + columns + ")");
        }
        return db;
    }

    private static String defaultName() {
        try (InputStream in = LitePalApplication.getContext().getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "dbname".equals(parser.getName())) {
                    return parser.getAttributeValue(null, "value");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("assets/litepal.xml has no dbname", e);
        }
        throw new IllegalStateException("assets/litepal.xml has no dbname");
    }
}
