/*
 * Describes one local media item for a selectable list: its path, a file name derived from it, an
 * ID, a size, a duration and a selection flag that starts false.
 */
package com.fenbera.safephotopro.jdata;

public class PicInfo {

  private boolean isSelect;
  private String LocalPath;
  private String FileName;
  private int ID;
  private long Size;
  private int Duration;

  /**
   * Leaves every field at its default (null strings, zero numbers, false flag), so FileName stays
   * null unless it is set explicitly.
   */
  public PicInfo() {

  }

  /**
   * FileName is the text after the last slash: "/sd/p/a.jpg" gives "a.jpg"; with no slash
   * lastIndexOf returns -1, so "a.jpg" stays whole; a null localPath throws.
   */
  public PicInfo(int Id, String localPath, long size, int duration) {
    this.LocalPath = localPath;
    this.FileName = localPath.substring(localPath.lastIndexOf("/") + 1);
    this.ID = Id;
    this.Size = size;
    this.Duration = duration;
  }

  public boolean isSelect() {
    return isSelect;
  }

  public void setSelect(boolean select) {
    isSelect = select;
  }

  public String getLocalPath() {
    return LocalPath;
  }

  public void setLocalPath(String localPath) {
    LocalPath = localPath;
  }

  public String getFileName() {
    return FileName;
  }

  public void setFileName(String fileName) {
    FileName = fileName;
  }

  public int getID() {
    return ID;
  }

  public void setID(int ID) {
    this.ID = ID;
  }

  public long getSize() {
    return Size;
  }

  public void setSize(long size) {
    Size = size;
  }

  public int getDuration() {
    return Duration;
  }

  public void setDuration(int duration) {
    Duration = duration;
  }
}
