/*
 * LitePal row describing one upload or download task and its progress. It holds the task kind and
 * status, the source and encrypted paths, keys and tokens, and the sizes. LoadType takes the
 * LOADTYPE_* values and Status takes the STATUS_* values. setDuration also derives DurationStr.
 * getFilePath and getFileEncryptPath replace null with "" and write it back, so a saved row holds
 * "" rather than null.
 */
package com.fenbera.safephotopro.jdata;

import android.text.TextUtils;

import com.fenbera.safephotopro.jutil.AppUtils;

import org.litepal.crud.DataSupport;

public class LoadInfoForDB extends DataSupport {

    public final static int LOADTYPE_UPLOAD = 1; //上传任务
    public final static int LOADTYPE_DOWN = 2;   //下载任务

    public final static int STATUS_WAITTING = 1;   //等待中
    public final static int STATUS_LOADING = 2;   //上传中
    public final static int STATUS_PAUSE = 3;      //暂停
    public final static int STATUS_FAILED = 4;     //失败
    /**
     * No constant uses the value 5, so the status codes are not contiguous; compare against these
     * names rather than a numeric range.
     */
    public final static int STATUS_COMPLETE = 6;   //完成

    public final static int STATUS_ENCRYPTING = 7;   //加密中
    public final static int STATUS_DECRYPTING = 8;     //下载解密中

    private int Id;   //本地数据库自增
    private int FileID;
    /**
     * Uses 0 for photo and 1 for video, the same as FolderInfo.PicType but unlike FileInfo.Type.
     */
    private int PicType; //0：照片 1：视频
    private int LoadType; //1：上传 2：下载

    private int FolderID;

    private String FileName;

    private String FilePath = "";
    private String FileEncryptPath = ""; //上传文件加密后路径
    private String QiuNiuKey;
    private String UploadSpeed;    //当前上传速度
    private int Duration;
    /**
     * Derived by setDuration; setDurationStr can overwrite it, and a later setDuration replaces it
     * again.
     */
    private String DurationStr;   //转换后的时长字符串
    private String Thumb_QiuNiuKey;  //视频缩略图
    private boolean Thumb_Success;
    private String UpTokenPic;//上传图片的Token
    private String UpTokenVideo;//上传视频的Token
    private String upTokenID;   //相册更新文件的Token

    /**
     * Size is the total, while CurrentSize and Progress are kept separately; none of these setters
     * derives one value from another.
     */
    private long CurrentSize; //当前已经完成的进度
    private String VideoPicPath;  //视频第一帧图片path

    private String FailedReason;    //失败原因

    private int Progress;

    private long Size;

    private int Status;

    private long CreateTime;

    private boolean IsDelLocalPic;  //文件加锁成功时通删除本地文件

    private boolean IsOnlyAppCache; //软件内部缓存目录
    private boolean IsMustDelLocalPath;  //软件内部缓存目录下加锁成功时，立刻删除本文件

    public LoadInfoForDB() {

    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getPicType() {
        return PicType;
    }

    public void setPicType(int picType) {
        PicType = picType;
    }

    public int getLoadType() {
        return LoadType;
    }

    public void setLoadType(int loadType) {
        LoadType = loadType;
    }

    public long getSize() {
        return Size;
    }

    public void setSize(long size) {
        Size = size;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String filename) {
        FileName = filename;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getProgress() {
        return Progress;
    }

    public void setProgress(int progress) {
        Progress = progress;
    }

    public int getFolderID() {
        return FolderID;
    }

    public void setFolderID(int folderID) {
        FolderID = folderID;
    }

    public String getFilePath() {
        // Normalizes null to "" so callers can build paths or check emptiness without a null
        // check.
        if (TextUtils.isEmpty(FilePath)) {
            FilePath = "";
        }
        return FilePath;
    }

    public void setFilePath(String filePath) {
        FilePath = filePath;
    }

    public String getQiuNiuKey() {
        return QiuNiuKey;
    }

    public void setQiuNiuKey(String qiuNiuKey) {
        QiuNiuKey = qiuNiuKey;
    }

    public String getUploadSpeed() {
        return UploadSpeed;
    }

    public void setUploadSpeed(String uploadSpeed) {
        UploadSpeed = uploadSpeed;
    }

    public int getDuration() {
        return Duration;
    }

    public void setDuration(int duration) {
        Duration = duration;
        // The argument is divided by 1000 with integer division before formatting, so 90500
        // becomes 90 and any remainder under 1000 is dropped; Duration itself keeps the unreduced
        // value.
        DurationStr = AppUtils.formatDuration(duration / 1000);
    }

    public String getThumb_QiuNiuKey() {
        return Thumb_QiuNiuKey;
    }

    public void setThumb_QiuNiuKey(String thumb_QiuNiuKey) {
        Thumb_QiuNiuKey = thumb_QiuNiuKey;
    }


    public long getCurrentSize() {
        return CurrentSize;
    }

    public void setCurrentSize(long currentSize) {
        CurrentSize = currentSize;
    }

    public String getDurationStr() {
        return DurationStr;
    }

    public void setDurationStr(String durationStr) {
        DurationStr = durationStr;
    }

    public String getVideoPicPath() {
        return VideoPicPath;
    }

    public void setVideoPicPath(String videoPicPath) {
        VideoPicPath = videoPicPath;
    }

    public String getFailedReason() {
        return FailedReason;
    }

    public void setFailedReason(String failedReason) {
        FailedReason = failedReason;
    }

    public long getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(long createTime) {
        CreateTime = createTime;
    }

    public int getFileID() {
        return FileID;
    }

    public void setFileID(int fileID) {
        FileID = fileID;
    }

    public boolean isDelLocalPic() {
        return IsDelLocalPic;
    }

    public void setDelLocalPic(boolean delLocalPic) {
        IsDelLocalPic = delLocalPic;
    }

    public boolean isMustDelLocalPath() {
        return IsMustDelLocalPath;
    }

    /**
     * The setter is named setIsMustDelLocalPath while the getter is isMustDelLocalPath; both act
     * on the field IsMustDelLocalPath.
     */
    public void setIsMustDelLocalPath(boolean mustDelLocalPath) {
        IsMustDelLocalPath = mustDelLocalPath;
    }

    public boolean isOnlyAppCache() {
        return IsOnlyAppCache;
    }

    public void setOnlyAppCache(boolean onlyAppCache) {
        IsOnlyAppCache = onlyAppCache;
    }

    public String getFileEncryptPath() {
        // Same null-to-"" rule as getFilePath, so an encrypted path that was never set reads back
        // as "".
        if (TextUtils.isEmpty(FileEncryptPath)) {
            FileEncryptPath = "";
        }
        return FileEncryptPath;
    }

    public void setFileEncryptPath(String fileEncryptPath) {
        FileEncryptPath = fileEncryptPath;
    }

    public boolean isThumb_Success() {
        return Thumb_Success;
    }

    public void setThumb_Success(boolean thumb_Success) {
        Thumb_Success = thumb_Success;
    }

    public String getUpTokenPic() {
        return UpTokenPic;
    }

    public void setUpTokenPic(String upTokenPic) {
        UpTokenPic = upTokenPic;
    }

    public String getUpTokenVideo() {
        return UpTokenVideo;
    }

    public void setUpTokenVideo(String upTokenVideo) {
        UpTokenVideo = upTokenVideo;
    }

    public String getUpTokenID() {
        return upTokenID;
    }

    public void setUpTokenID(String upTokenID) {
        this.upTokenID = upTokenID;
    }
}
