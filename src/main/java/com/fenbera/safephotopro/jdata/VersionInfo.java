/*
 * Carries version data: a download URL, a numeric version and a version name, a phone type code
 * and an array of expression strings.
 */
package com.fenbera.safephotopro.jdata;

public class VersionInfo {

  private String DownUrl;
  private int VersionNum;
  private int PhoneType;
  private String VersionName;
  private String[] Expression;

  public int getVersionNum() {
    return VersionNum;
  }

  public void setVersionNum(int versionNum) {
    VersionNum = versionNum;
  }

  public int getPhoneType() {
    return PhoneType;
  }

  public void setPhoneType(int phoneType) {
    PhoneType = phoneType;
  }

  public String getDownUrl() {
    return DownUrl;
  }

  public void setDownUrl(String downUrl) {
    DownUrl = downUrl;
  }

  /**
   * Returns the stored array itself, not a copy, so a caller that changes an element changes this
   * object too; the setter keeps the caller's array the same way.
   */
  public String[] getExpression() {
    return Expression;
  }

  public void setExpression(String[] expression) {
    Expression = expression;
  }

  public String getVersionName() {
    return VersionName;
  }

  public void setVersionName(String versionName) {
    VersionName = versionName;
  }
}
