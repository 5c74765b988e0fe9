/*
 * Plain holder for account and storage details: VIP level and flags, used, total and available
 * storage, a percentage, descriptive texts, links, sharing fields, a phone number and an end
 * string. There is no logic here; each setter stores its value unchanged. The flags are ints
 * rather than booleans, so any value, not only 0 or 1, passes through as set.
 */
package com.fenbera.safephotopro.jdata;

public class MyInfo {

    private int UserVip;
    /**
     * Used and TotalStorage are ints while Available is a long, so arithmetic mixing them widens
     * to long; units are not defined in this class.
     */
    private int Used;
    private int TotalStorage;
    private String UserVipDes;

    private int IsVip;

    private int IsExpand;

    private int IsRenew;     //是否赠送时自定义期限

    private String Des1,Des2;   //自定义时使用

    private String PhoneNumber;

    private long Available;
    private String AvailableToken;
    /**
     * Stored exactly as set; nothing here computes it from Used or TotalStorage.
     */
    private double Percent;
    /**
     * Url1 and Url2 are declared together, as are the four sharing and link fields below, and each
     * has its own getter and setter.
     */
    private String Url1,Url2;

    private int UserID2;

    private String ShareTitle,ShareUrl,Pic,Url;

    private String ExpiredDes;
    private String BuyDes;

    private int IsExpired;  //是否过期了

    /**
     * Kept as a string and never parsed here, so any comparison with expiry must convert it first.
     */
    private String UserVipEnd;

    public MyInfo(){

    }

    public String getUserVipDes() {
        return UserVipDes;
    }

    public void setUserVipDes(String userVipDes) {
        UserVipDes = userVipDes;
    }

    public int getUserVip() {
        return UserVip;
    }

    public void setUserVip(int userVip) {
        UserVip = userVip;
    }

    public int getIsVip() {
        return IsVip;
    }

    public void setIsVip(int isVip) {
        IsVip = isVip;
    }

    public int getIsRenew() {
        return IsRenew;
    }

    public void setIsRenew(int isRenew) {
        IsRenew = isRenew;
    }

    public int getIsExpand() {
        return IsExpand;
    }

    public void setIsExpand(int isExpand) {
        IsExpand = isExpand;
    }

    public String getDes1() {
        return Des1;
    }

    public void setDes1(String des1) {
        Des1 = des1;
    }

    public String getDes2() {
        return Des2;
    }

    public void setDes2(String des2) {
        Des2 = des2;
    }

    public long getAvailable() {
        return Available;
    }

    public void setAvailable(long available) {
        Available = available;
    }

    public String getAvailableToken() {
        return AvailableToken;
    }

    public void setAvailableToken(String availableToken) {
        AvailableToken = availableToken;
    }

    public double getPercent() {
        return Percent;
    }

    public void setPercent(double percent) {
        Percent = percent;
    }

    public String getUrl1() {
        return Url1;
    }

    public void setUrl1(String url1) {
        Url1 = url1;
    }

    public String getUrl2() {
        return Url2;
    }

    public void setUrl2(String url2) {
        Url2 = url2;
    }

    public String getShareTitle() {
        return ShareTitle;
    }

    public void setShareTitle(String shareTitle) {
        ShareTitle = shareTitle;
    }

    public String getShareUrl() {
        return ShareUrl;
    }

    public void setShareUrl(String shareUrl) {
        ShareUrl = shareUrl;
    }

    public String getExpiredDes() {
        return ExpiredDes;
    }

    public void setExpiredDes(String expiredDes) {
        ExpiredDes = expiredDes;
    }

    public String getBuyDes() {
        return BuyDes;
    }

    public void setBuyDes(String buyDes) {
        BuyDes = buyDes;
    }

    public int getIsExpired() {
        return IsExpired;
    }

    public void setIsExpired(int isExpired) {
        IsExpired = isExpired;
    }

    public int getUsed() {
        return Used;
    }

    public void setUsed(int used) {
        Used = used;
    }

    public int getTotalStorage() {
        return TotalStorage;
    }

    public void setTotalStorage(int totalStorage) {
        TotalStorage = totalStorage;
    }

    public int getIsReal() {
        return IsReal;
    }

    public void setIsReal(int isReal) {
        IsReal = isReal;
    }

    /**
     * Declared after its accessors; Java field order does not affect access, and it defaults to 0
     * like the other int flags.
     */
    private int IsReal;

    public int getUserID2() {
        return UserID2;
    }

    public void setUserID2(int userID2) {
        UserID2 = userID2;
    }

    public String getUserVipEnd() {
        return UserVipEnd;
    }

    public void setUserVipEnd(String userVipEnd) {
        UserVipEnd = userVipEnd;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getPic() {
        return Pic;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }
}
