/*
 * Stand-in for LitePal's LitePalDB: names a database built from the default settings.
 */
package org.litepal;

public class LitePalDB {

    final String dbName;

    private LitePalDB(String dbName) {
        this.dbName = dbName;
    }

    public static LitePalDB fromDefault(String dbName) {
        return new LitePalDB(dbName);
    }
}
