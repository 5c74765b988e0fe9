/*
 * Plain holder that pairs an activity class name, stored as a string, with a display name and a
 * picture resource id. The constructor sets all three and the setters can replace them. It does
 * not extend DataSupport, so it is not persisted.
 */
package com.fenbera.safephotopro.jdata;

public class ChangeAppInfo {

    private String ActivityClassName;
    private String name;
    private int PicResId;

    public ChangeAppInfo(String activityClassName, String name, int picResId) {
        ActivityClassName = activityClassName;
        this.name = name;
        PicResId = picResId;
    }

    public void setActivityClassName(String activityClassName) {
        ActivityClassName = activityClassName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicResId(int picResId) {
        PicResId = picResId;
    }

    public String getActivityClassName() {
        return ActivityClassName;
    }

    public String getName() {
        return name;
    }

    public int getPicResId() {
        return PicResId;
    }
}
