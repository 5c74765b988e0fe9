/*
 * LitePal row for one folder, holding its server id, name, file count, cover picture, two integer
 * flags and the media kind. setPicNew applies the same decrypt-then-trim steps as
 * FileInfo.setPicNew, so getPicNew returns the processed value rather than the raw input.
 */
package com.fenbera.safephotopro.jdata;

import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.StringDecryptor;

import org.litepal.crud.DataSupport;

public class FolderInfo extends DataSupport {

    private int ID; //本地数据库自增
    private int FolderID;
    private String FolderName;
    private int Count;
    private String PicNew;
    private int IsDefault;
    private int Used;
    /**
     * This coding (0 for photos, 1 for video) differs from FileInfo.Type (1 for images, 2 for
     * video), so values must be mapped, not copied, between the two.
     */
    private int PicType;   //0 默认照片文件  1 视频文件


    public FolderInfo() {

    }

    public int getFolderID() {
        return FolderID;
    }

    public void setFolderID(int folderID) {
        FolderID = folderID;
    }

    public String getFolderName() {
        return FolderName;
    }

    public void setFolderName(String folderName) {
        FolderName = folderName;
    }

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        Count = count;
    }

    public String getPicNew() {
        return PicNew;
    }

    public void setPicNew(String picNew) {
        PicNew = AppUtils.trimUrlSuffix(StringDecryptor.decrypt(picNew));
    }

    public int getIsDefault() {
        return IsDefault;
    }

    public void setIsDefault(int isDefault) {
        IsDefault = isDefault;
    }

    public int getUsed() {
        return Used;
    }

    public void setUsed(int used) {
        Used = used;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getPicType() {
        return PicType;
    }

    public void setPicType(int picType) {
        PicType = picType;
    }
}
