/*
 * User account state persisted through LitePal, since the class extends DataSupport: user ID,
 * available amount, the real, expired and VIP flags, an ID and two word fields become table
 * columns. The three token fields are marked ignore, so they exist only on the object in memory
 * and come back null when a record is loaded from the database. Both upload-token setters pass
 * their input through TokenUtil.trimKey before storing it, while the available token is stored
 * unchanged.
 */
package com.fenbera.safephotopro.jdata;

import com.fenbera.safephotopro.jutil.TokenUtil;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class UserInfo extends DataSupport {

  private String UserID;
  private long Available;
  private int IsReal;
  /**
   * Ignored columns are skipped by save and update, so these tokens have to be set again after
   * every load.
   */
  @Column(ignore = true)
  private String AvailableToken;
  @Column(ignore = true)
  private String UpTokenVideo;
  @Column(ignore = true)
  private String UpTokenPic;
  private int ID;
  private int IsExpired;
  private int UserVip;
  private String Word1;
  private String Word2;

  public String getUserID() {
    return UserID;
  }

  public void setUserID(String userID) {
    UserID = userID;
  }

  public long getAvailable() {
    return Available;
  }

  public void setAvailable(long available) {
    Available = available;
  }

  public String getUpTokenVideo() {
    return UpTokenVideo;
  }

  public void setUpTokenVideo(String UpTokenVideo) {
    // The getter returns the trimmed value, so it can differ from the string that was passed in.
    this.UpTokenVideo = TokenUtil.trimKey(UpTokenVideo);
  }

  public String getUpTokenPic() {
    return UpTokenPic;
  }

  public void setUpTokenPic(String UpTokenPic) {
    this.UpTokenPic = TokenUtil.trimKey(UpTokenPic);
  }

  public int getID() {
    return ID;
  }

  public void setID(int ID) {
    this.ID = ID;
  }

  public String getWord2() {
    return Word2;
  }

  public void setWord2(String word2) {
    Word2 = word2;
  }

  public int getIsExpired() {
    return IsExpired;
  }

  public void setIsExpired(int isExpired) {
    IsExpired = isExpired;
  }

  public String getWord1() {
    return Word1;
  }

  public void setWord1(String word1) {
    Word1 = word1;
  }

  public String getAvailableToken() {
    return AvailableToken;
  }

  public void setAvailableToken(String availableToken) {
    AvailableToken = availableToken;
  }

  public int getIsReal() {
    return IsReal;
  }

  public void setIsReal(int isReal) {
    IsReal = isReal;
  }

  public int getUserVip() {
    return UserVip;
  }

  public void setUserVip(int userVip) {
    UserVip = userVip;
  }
}
