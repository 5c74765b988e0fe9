package com.fenbera.safephotopro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import backend.BackendServer;

import com.fenbera.safephotopro.jactivity.CalcActivity;
import com.fenbera.safephotopro.jactivity.PhoneNumActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The start command: starts the backend stand-in, then runs the app in Robolectric from its
 * launcher entry, and lets a user drive it with commands read from standard input (see README).
 * After each command it prints the texts on the screen and writes a PNG to target/screens/.
 */
public class AppHost {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("backend.port", "8080"));
        BackendServer server = new BackendServer(port, new File("target/backend-data")).start();
        System.setProperty("backend.url", server.url());
        System.out.println("backend stand-in on " + server.url());
        org.junit.runner.Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {

        private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.fenbera.safephotopro");
        private Host host;
        private int toastsShown;

        @Test
        public void run() throws Exception {
            File[] old = new File("target/screens").listFiles();
            for (File f : old == null ? new File[0] : old) {
                f.delete();
            }
            host = new Host();
            // The device's owner has allowed what the app's manifest asks for (microphone, camera, storage).
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            host.launch(null, LAUNCHER);
            show();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.equals("quit")) {
                    break;
                }
                System.out.println("> " + line);
                try {
                    command(line);
                } catch (Throwable e) {
                    System.out.println("[host] " + e);
                }
                show();
            }
        }

        /** Closes the app and clears its preferences (passwords, account ids), as a fresh install, then starts it. */
        private void reinstall(boolean login) {
            for (int i = 0; i < 50 && host.top() != null; i++) {
                host.top().finish();
                host.pump();
            }
            Application app = RuntimeEnvironment.getApplication();
            String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
            for (String name : prefs == null ? new String[0] : prefs) {
                app.deleteSharedPreferences(name.replace(".xml", ""));
            }
            host.launch(null, LAUNCHER);
            if (login && host.top() == null) {
                System.out.println("[host] the start screen finished (its signature check fails here);"
                        + " going on behind it as its \"login\" button does");
                host.launch(PhoneNumActivity.class, new Intent().putExtra("intent_type", 2));
            }
        }

        private void command(String line) throws Exception {
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "tap":
                    host.tap(rest);
                    break;
                case "keys":
                    host.keys(rest.replace(" ", ""));
                    break;
                case "type": {
                    String[] parts = rest.split(" ", 2);
                    host.type(parts[0], parts.length > 1 ? parts[1] : "");
                    break;
                }
                case "item":
                case "longitem": {
                    String[] parts = rest.split(" ");
                    host.item(parts[0], Integer.parseInt(parts[1]), words[0].equals("longitem"));
                    break;
                }
                case "scroll": {
                    String[] parts = rest.split(" ");
                    host.scroll(parts[0], Integer.parseInt(parts[1]));
                    break;
                }
                case "js":
                    host.js(rest);
                    break;
                case "seek": {
                    String[] parts = rest.split(" ");
                    host.seek(parts[0], Integer.parseInt(parts[1]));
                    break;
                }
                case "back":
                    host.back();
                    break;
                case "away":
                    host.leaveAndReturn();
                    break;
                case "shake":
                    host.shake();
                    break;
                case "wait":
                    settle(Long.parseLong(rest.isEmpty() ? "1000" : rest));
                    break;
                case "photo":
                    System.out.println("[host] took a photo: " + host.photo(rest.isEmpty() ? "photo" : rest));
                    break;
                case "video":
                    System.out.println("[host] recorded a video: " + host.video(rest.isEmpty() ? "video" : rest));
                    break;
                case "wechat":
                    host.installWeChat();
                    System.out.println("[host] WeChat is installed; it answers every pay request as a user who cancels it");
                    break;
                case "screen":
                    break;
                case "camera":
                    host.answerOutside(Activity.RESULT_OK, Host.jpeg("camera"));
                    break;
                case "reinstall":
                    reinstall(rest.equals("login"));
                    break;
                default:
                    System.out.println("[host] commands: tap <text|id>, keys <calculator keys>, type <id> <text>,"
                            + " item <list id> <n>, longitem <list id> <n>, scroll <list id> <n>, js <object.method> [a,b], seek <id> <n>, back, away, shake, wait [ms], photo [name],"
                            + " video [name], camera, wechat, screen, reinstall [login], quit");
            }
        }

        /** Lets time pass: replies from the network and background threads arrive, timers run. */
        private void settle(long ms) throws InterruptedException {
            host.pass(ms);
        }

        private void show() throws InterruptedException {
            settle(500);
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toastsShown < toasts.size(); toastsShown++) {
                System.out.println("[toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
            }
            if (host.top() == null) {
                System.out.println("[host] the app has no screen: the start screen finished (its signature check fails"
                        + " here); going on behind it as its \"new user\" button does");
                host.launch(CalcActivity.class, new Intent().putExtra("intent_type", 0));
            }
            System.out.print("[screen] " + host.describe());
            File png = host.screenshot(new File("target/screens"));
            if (png != null) {
                System.out.println("[png] " + png.getPath());
            }
        }
    }
}
