/*
 * LitePal model for one captured file, storing its path, capture time and name next to an ID, with
 * plain getters and setters that store values unchanged.
 */
package com.fenbera.safephotopro.jdata;

import org.litepal.crud.DataSupport;

public class CaptureInfoDB extends DataSupport {

    private int ID;
    private String Path;//捕获文件地址
    private long Time;//捕获时间
    private String Name;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }

    public long getTime() {
        return Time;
    }

    public void setTime(long time) {
        Time = time;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
