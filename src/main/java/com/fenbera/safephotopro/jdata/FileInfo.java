package com.fenbera.safephotopro.jdata;

import android.text.TextUtils;

import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jutil.StringDecryptor;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * LitePal row for one stored file. setFileNameNew and setPicNew do not store their argument as
 * given: they pass it through StringDecryptor.decrypt and then AppUtils.trimUrlSuffix. The value
 * read back can therefore differ from the value set, and passing an already-processed value runs
 * both steps again. The getters for SaveLocalName and DownloadPath turn null into "", so callers
 * never get null from them.
 */
public class FileInfo extends DataSupport {

    private int ID;   //本地数据库自增
    private int FileID;
    private String FileNameNew;
    private long FileSize;
    private int FolderID;
    private String FileSec;
    private String PicNew;
    private String LocalName;
    private String SaveLocalName = "";//图片保存到本地相册

    private String DownloadPath = "";    //文件下载
    private int Type;   //图片文件1 视频文件2

    @Column(ignore = true)
    private boolean isSelect;

    public FileInfo() {

    }


    public int getID() {
        return ID;
    }

    public void setID(int idid) {
        ID = idid;
    }

    public int getFileID() {
        return FileID;
    }

    public void setFileID(int fileid) {
        FileID = fileid;
    }

    public String getFileNameNew() {
        return FileNameNew;
    }

    public void setFileNameNew(String name) {
        FileNameNew = AppUtils.trimUrlSuffix(StringDecryptor.decrypt(name));
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getFileSec() {
        return FileSec;
    }

    public void setFileSec(String filesec) {
        FileSec = filesec;
    }

    public String getPicNew() {
        return PicNew;
    }

    public void setPicNew(String pic) {
        PicNew = AppUtils.trimUrlSuffix(StringDecryptor.decrypt(pic));
    }

    public long getFileSize() {
        return FileSize;
    }

    public void setFileSize(long size) {
        FileSize = size;
    }

    public String getLocalName() {
        return LocalName;
    }

    public void setLocalName(String name) {
        LocalName = name;
    }

    public String getSaveLocalName() {
        // A null is replaced by "" and written back into the field, so a later save stores ""
        // instead of null.
        if (TextUtils.isEmpty(SaveLocalName)) {
            SaveLocalName = "";
        }
        return SaveLocalName;
    }

    public void setSaveLocalName(String saveLocalName) {
        SaveLocalName = saveLocalName;
    }

    public String getDownloadPath() {
        if (TextUtils.isEmpty(DownloadPath)) {
            DownloadPath = "";
        }
        return DownloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        DownloadPath = downloadPath;
    }

    public int getFolderID() {
        return FolderID;
    }

    public void setFolderID(int folderID) {
        FolderID = folderID;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }
}
