/*
 * Plain holder for a note record: an integer record ID plus content, title and post time kept as
 * strings, each read and written through a matching getter and setter with no checks.
 */
package com.fenbera.safephotopro.jdata;

public class NoteInfo {

  private int RecID;
  private String Content;
  private String Title;
  private String PostTime;

  public int getRecID() {
    return RecID;
  }

  public void setRecID(int recID) {
    RecID = recID;
  }

  public String getContent() {
    return Content;
  }

  public void setContent(String content) {
    Content = content;
  }

  public String getTitle() {
    return Title;
  }

  public void setTitle(String title) {
    Title = title;
  }

  public String getPostTime() {
    return PostTime;
  }

  public void setPostTime(String postTime) {
    PostTime = postTime;
  }
}
