/*
 * Part of the backend stand-in (see BackendServer): the notepad (DDXMGetNoteList, DDXMAddNote,
 * DDXMEditNote, XMDelNote), the message board (XMGetMessageList, XMAddMessage, XMDelMsgAdmin),
 * feedback (XMAddUserAdvice, XMGetMyAdvice), the help page (GET /help.html, whose links call the
 * app's JavaScript object TDYYWebView) and the crash log (XMELog: kept in memory and appended
 * to crash.log in the server's folder). Lists are newest first, PAGE rows a page; an empty
 * page answers code 0. Board admins are the user ids in Data.admins, at first those in the
 * system property backend.admins (comma-separated).
 */
package backend;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Notes {

    static final int PAGE = 20;

    /** One note, board message or piece of feedback. */
    public static class Entry {
        public int id;
        public String userId;
        public String content;
        public String postTime;
        public String clientName = "";
        public String reply = "";
        public String replyColor = "";
        public String contact = "";
    }

    public static class Data {
        public final List<Entry> notes = new ArrayList<>();
        public final List<Entry> messages = new ArrayList<>();
        public final List<Entry> advice = new ArrayList<>();
        public final List<String> crashReports = new ArrayList<>();
        public final Set<String> admins = new HashSet<>(Arrays.asList(System.getProperty("backend.admins", "").split(",")));
    }

    static void register(BackendServer server) {
        server.add("DDXMGetNoteList.ashx", call -> {
            Store.User user = call.user();
            return page(call, mine(call.store.notes.notes, user), Notes::note);
        });
        server.add("DDXMAddNote.ashx", call -> {
            Entry note = entry(call, call.user(), noteText(call));
            call.store.notes.notes.add(0, note);
            return note(note);
        });
        server.add("DDXMEditNote.ashx", call -> {
            Store.User user = call.user();
            String content = noteText(call);
            Entry note = find(mine(call.store.notes.notes, user), call.needInt("recid"));
            note.content = content;
            note.postTime = now();
            return note(note);
        });
        server.add("XMDelNote.ashx", call -> {
            Store.User user = call.user();
            call.store.notes.notes.remove(find(mine(call.store.notes.notes, user), call.needInt("recid")));
            return null;
        });
        server.add("XMGetMessageList.ashx", call -> {
            Store.User user = call.user();
            Object rows = page(call, call.store.notes.messages, Notes::message);
            return new BackendServer.Reply("result", rows, "ext", call.store.notes.admins.contains(user.id) ? 1 : 0);
        });
        server.add("XMAddMessage.ashx", call -> {
            Entry message = entry(call, call.user(), call.need("content"));
            message.clientName = (call.get("clientBrand") + " " + call.get("clientModel")).trim();
            call.store.notes.messages.add(0, message);
            return message(message);
        });
        server.add("XMDelMsgAdmin.ashx", call -> {
            Store.User user = call.user();
            if (!call.store.notes.admins.contains(user.id)) {
                throw new Call.ApiError(-4, "only an admin may delete messages");
            }
            call.store.notes.messages.remove(find(call.store.notes.messages, call.needInt("recid")));
            return new BackendServer.Reply("des", "Deleted");
        });
        server.add("XMAddUserAdvice.ashx", call -> {
            Entry advice = entry(call, call.user(), unescape(call.need("content")));
            advice.contact = unescape(call.get("phone"));
            call.store.notes.advice.add(0, advice);
            return new BackendServer.Reply("des", "Thank you, we have your feedback.");
        });
        server.add("XMGetMyAdvice.ashx", call -> {
            List<Entry> rows = mine(call.store.notes.advice, call.user());
            if (rows.isEmpty()) {
                throw new Call.ApiError(0, "");
            }
            List<Object> out = new ArrayList<>();
            for (Entry e : rows) {
                out.add(message(e));
            }
            return out;
        });
        server.addContext("/help.html", exchange -> BackendServer.send(exchange, 200, "text/html; charset=utf-8",
                "<html><head><title>Help</title></head><body><h3>Help and feedback</h3>"
                        + "<p><a href=\"javascript:TDYYWebView.MsBoard()\">Message board</a></p>"
                        + "<p><a href=\"javascript:TDYYWebView.MsSend()\">Send us advice</a></p>"
                        + "<p><a href=\"javascript:TDYYWebView.MsVip()\">VIP centre</a></p>"
                        + "<p><a href=\"javascript:TDYYWebView.MsShare('Safe Photo','A vault for photos')\">Share</a></p>"
                        + "</body></html>"));
        server.add("XMELog.ashx", call -> {
            call.checkToken("timestamp", "userid");
            String report = "[" + now() + "] user " + call.get("userid") + "\n" + call.need("error") + "\n";
            call.store.notes.crashReports.add(report);
            try (FileWriter out = new FileWriter(new File(call.store.dataDir, "crash.log"), true)) {
                out.write(report);
            } catch (IOException e) {
                throw new Call.ApiError(-1, "crash log not written: " + e.getMessage());
            }
            return null;
        });
    }

    interface Row {
        Map<String, Object> of(Entry e);
    }

    static Map<String, Object> note(Entry e) {
        String title = e.content.split("\n", 2)[0];
        return Json.map("RecID", e.id, "Content", e.content,
                "Title", title.length() > 30 ? title.substring(0, 30) + "…" : title, "PostTime", e.postTime);
    }

    static Map<String, Object> message(Entry e) {
        return Json.map("RecID", e.id, "ClientID", 2, "ClientName", e.clientName, "Content", e.content,
                "PostTime", e.postTime, "ReplyContent", e.reply, "ReplyColor", e.replyColor);
    }

    /** Page "pagenum" (from 0) of the rows; code 0 when it is empty. */
    static List<Object> page(Call call, List<Entry> rows, Row row) throws Call.ApiError {
        int from = Math.max(0, call.get("pagenum").isEmpty() ? 0 : call.needInt("pagenum")) * PAGE;
        if (from >= rows.size()) {
            throw new Call.ApiError(0, "");
        }
        List<Object> out = new ArrayList<>();
        for (Entry e : rows.subList(from, Math.min(rows.size(), from + PAGE))) {
            out.add(row.of(e));
        }
        return out;
    }

    static List<Entry> mine(List<Entry> rows, Store.User user) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : rows) {
            if (e.userId.equals(user.id)) {
                out.add(e);
            }
        }
        return out;
    }

    static Entry find(List<Entry> rows, int id) throws Call.ApiError {
        for (Entry e : rows) {
            if (e.id == id) {
                return e;
            }
        }
        throw new Call.ApiError(-1, "no such record");
    }

    static String noteText(Call call) throws Call.ApiError {
        if (call.get("content").trim().isEmpty()) {
            throw new Call.ApiError(-1, "A note can't be empty");
        }
        return unescape(call.get("content"));
    }

    static Entry entry(Call call, Store.User user, String content) {
        Entry e = new Entry();
        e.id = call.store.nextId();
        e.userId = user.id;
        e.content = content;
        e.postTime = now();
        return e;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** Undoes UnicodeEscaper.escapeSurrogates: "\ud83d\ude00" back to the characters. */
    static String unescape(String text) {
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(out).toString();
    }
}
