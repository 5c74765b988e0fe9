/*
 * Extra settings for a VIP purchase screen: four description strings, a default ID and two integer
 * flags, WXPay and IsSVIP. The int fields read as 0 until they are set.
 */
package com.fenbera.safephotopro.jdata;

public class VipBuyExtInfo {

  private String Des1;
  private String Des2;
  /**
   * DefaultID is an int while VipBuyInfo keeps VipID as a String, so matching the two needs a
   * conversion.
   */
  private int DefaultID;
  private String Des3;
  private String Des4;
  private int WXPay;
  private int IsSVIP;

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

  public int getDefaultID() {
    return DefaultID;
  }

  public void setDefaultID(int defaultID) {
    DefaultID = defaultID;
  }

  public String getDes3() {
    return Des3;
  }

  public void setDes3(String des3) {
    Des3 = des3;
  }

  public String getDes4() {
    return Des4;
  }

  public void setDes4(String des4) {
    Des4 = des4;
  }

  public int getWXPay() {
    return WXPay;
  }

  public void setWXPay(int WXPay) {
    this.WXPay = WXPay;
  }

  public int getIsSVIP() {
    return IsSVIP;
  }

  public void setIsSVIP(int isSVIP) {
    IsSVIP = isSVIP;
  }
}
