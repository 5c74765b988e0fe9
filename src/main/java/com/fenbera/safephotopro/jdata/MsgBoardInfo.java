/*
 * Plain holder for one message-board entry: the poster's id and name, the content, the post time,
 * a record id, and reply text with a reply colour. It is not a LitePal model, and each setter
 * stores its value without conversion.
 */
package com.fenbera.safephotopro.jdata;

public class MsgBoardInfo {

    private int ClientID;
    private String ClientName;
    private String Content;

    /**
     * Kept as a string and not parsed or checked here.
     */
    private String PostTime;
    private int RecID;

    private String ReplyContent;
    /**
     * A colour held as a string; this class does not validate its format.
     */
    private String ReplyColor;


    public MsgBoardInfo() {

    }


    public int getClientID() {
        return ClientID;
    }

    public void setClientID(int clientID) {
        ClientID = clientID;
    }

    public String getClientName() {
        return ClientName;
    }

    public void setClientName(String clientName) {
        ClientName = clientName;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getPostTime() {
        return PostTime;
    }

    public void setPostTime(String postTime) {
        PostTime = postTime;
    }

    public int getRecID() {
        return RecID;
    }

    public void setRecID(int recID) {
        RecID = recID;
    }

    public String getReplyContent() {
        return ReplyContent;
    }

    public void setReplyContent(String replyContent) {
        ReplyContent = replyContent;
    }

    public String getReplyColor() {
        return ReplyColor;
    }

    public void setReplyColor(String replyColor) {
        ReplyColor = replyColor;
    }
}
