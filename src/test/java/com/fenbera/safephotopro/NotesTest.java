package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import backend.Notes;
import backend.Store;

import com.fenbera.safephotopro.jactivity.HelpAndFeedbackActivity;
import com.fenbera.safephotopro.jactivity.MsgBoardActivity;
import com.fenbera.safephotopro.jactivity.MyFeedBackActivity;
import com.fenbera.safephotopro.jactivity.NotepadActivity;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.japplication.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

/** J21 notepad, J22 message board, J23 help and feedback, J25 crash reports. */
public class NotesTest extends AppTest {

    private Store.User user;

    @Before
    public void signIn() {
        user = server.store.newUser(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("pre_calc", Context.MODE_PRIVATE).edit()
                .putString(AppConstants.userId, user.id).commit();
        AppConstants.isAppLocked = true;
    }

    private int rows(String listId) {
        ListView list = (ListView) host.find(listId);
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private void waitRows(String listId, int n) {
        host.waitFor(() -> rows(listId) == n, 5000);
    }

    private void addNote(String text) {
        host.tap("toolbar_iv_right");
        host.type("et_content", text);
        host.tap("Done");
    }

    @Test
    public void notepadAddsEditsAndDeletes() {
        host.launch(NotepadActivity.class, new Intent());
        addNote("");
        addNote("Milk\nand bread");
        waitRows("lv_note", 1);
        addNote("Call Ann \ud83d\ude00");
        waitRows("lv_note", 2);
        assertEquals("Call Ann \ud83d\ude00", server.store.notes.notes.get(0).content);
        host.item("lv_note", 2, false);
        assertEquals("Milk\nand bread", ((EditText) host.find("et_content")).getText().toString());
        host.type("et_content", "Milk, eggs");
        host.tap("Done");
        host.waitFor(() -> host.texts().contains("Milk, eggs"), 5000);
        host.item("lv_note", 1, true);
        host.tap("OK");
        waitRows("lv_note", 1);
        List<Notes.Entry> notes = server.store.notes.notes;
        assertEquals(1, notes.size());
        assertEquals("Milk, eggs", notes.get(0).content);
        host.item("lv_note", 1, false);
        host.type("et_content", "");
        host.tap("Done");
        host.waitFor(() -> "A note can't be empty".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void messageBoardPostsPagesAndAdminDeletes() {
        Store.User other = server.store.newUser(true);
        for (int i = 0; i < 25; i++) {
            Notes.Entry e = new Notes.Entry();
            e.id = server.store.nextId();
            e.userId = other.id;
            e.content = "Message " + i;
            e.postTime = "2024-01-01 10:00";
            server.store.notes.messages.add(0, e);
        }
        server.store.notes.admins.add(user.id);
        host.launch(MsgBoardActivity.class, new Intent());
        waitRows("lv_msgboard", 20);
        host.scroll("lv_msgboard", 20);
        waitRows("lv_msgboard", 25);
        host.tap("toolbar_iv_right");
        assertFalse(host.find("tv_add_reply").isEnabled());
        host.type("et_reply_content", "Hello board");
        assertTrue(host.find("tv_add_reply").isEnabled());
        host.tap("tv_add_reply");
        waitRows("lv_msgboard", 26);
        assertEquals("Hello board", server.store.notes.messages.get(0).content);
        host.item("lv_msgboard", 2, true);
        host.tap("OK");
        waitRows("lv_msgboard", 25);
        assertEquals(25, server.store.notes.messages.size());
    }

    @Test
    public void onlyAnAdminGetsTheDeleteDialog() {
        host.launch(MsgBoardActivity.class, new Intent());
        host.tap("toolbar_iv_right");
        host.type("et_reply_content", "Mine");
        host.tap("tv_add_reply");
        waitRows("lv_msgboard", 1);
        host.item("lv_msgboard", 1, true);
        assertFalse(host.texts().contains("Delete it?"));
        assertEquals(1, server.store.notes.messages.size());
    }

    @Test
    public void helpPageBridgeAndFeedback() throws Exception {
        host.launch(HelpAndFeedbackActivity.class, new Intent().putExtra("intent_url", server.url() + "help.html"));
        host.js("TDYYWebView.MsBoard");
        assertTrue(host.top() instanceof MsgBoardActivity);
        host.back();
        host.tap("My feedback");
        assertTrue(host.top() instanceof MyFeedBackActivity);
        host.tap("toolbar_iv_right");
        assertFalse(host.find("Submit").isEnabled());
        host.type("et_content", "More skins please");
        host.type("et_contact", "ann@example.org");
        host.tap("Submit");
        host.waitFor(() -> host.texts().contains("Thank you"), 5000);
        host.tap("OK");
        host.waitFor(() -> host.top() instanceof MyFeedBackActivity && host.texts().contains("More skins please"), 5000);
        assertEquals("ann@example.org", server.store.notes.advice.get(0).contact);
    }

    @Test
    public void crashReachesTheCrashLog() throws Exception {
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        handle.setAccessible(true);
        handle.invoke(CrashHandler.getInstance(), new IllegalStateException("boom", new ArithmeticException("cause")));
        host.waitFor(() -> !server.store.notes.crashReports.isEmpty(), 10000);
        String report = server.store.notes.crashReports.get(0);
        assertTrue(report, report.contains("user " + user.id) && report.contains("IllegalStateException: boom")
                && report.contains("ArithmeticException: cause") && report.contains("versionName="));
    }
}
