package com.fenbera.safephotopro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric as Android would: activities that the app starts are created and
 * stacked, finished ones are destroyed and hand their result back, started services run. The
 * start command (AppHost) and the tests drive the app through it as a user would.
 */
public class Host {

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent requestIntent;
        ShadowActivity.PermissionsRequest answered;
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int screenNumber;
    private Intent outside;
    private Activity outsideCaller;

    /**
     * The device: the app is installed with this build's own signing certificate; the phone has a
     * front and a back camera and an accelerometer.
     */
    public Host() {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // its storage is mounted, at one place for the whole run (the app keeps its folders in static finals)
        // and empty at each start
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        clear(STORAGE);
        // a service the app binds to is created and bound as on Android (Robolectric's real bound services)
        System.setProperty("robolectric.bindRealServices", "true");
        setProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        for (int facing = 0; facing < 2; facing++) {
            android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
            camera.facing = facing;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, camera);
        }
        shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        try (java.io.InputStream in = Host.class.getResourceAsStream("/debug-cert.der")) {
            android.content.pm.PackageInfo info = shadowOf(app.getPackageManager())
                    .getInternalMutablePackageInfo(app.getPackageName());
            info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature(in.readAllBytes())};
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        DeviceMedia.install();
        // a view's animation runs as the screen is drawn (at the clock's time), not all at once
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
    }

    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "device-storage-" + ProcessHandle.current().pid());

    private static void clear(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            clear(files[i]);
            files[i].delete();
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        return type.cast(top());
    }

    /** Launches an activity (or what the intent resolves to) as the launcher would, then lets the app settle. */
    public Activity launch(Class<? extends Activity> type, Intent intent) {
        open(type == null ? intent : intent.setComponent(new ComponentName(app, type)), null);
        pump();
        return top();
    }

    /** Runs the main looper and hands on what the app started or finished, until nothing is left. */
    public void pump() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!step()) {
                return;
            }
        }
    }

    /** Pumps until the condition holds, giving background threads (network, encoders) time; the screen is drawn meanwhile. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on " + describe());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
            draw();
        }
    }

    /**
     * Lets ms of time pass as on a device: background threads run, the main clock and its timers
     * move on, and the screen is drawn as its refresh would, which runs scrolling animations (a
     * pager's page change) and view animations.
     */
    public void pass(long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        pump();
        while (last < end) {
            try {
                Thread.sleep(Math.min(20, end - last));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            pump();
        }
        draw();
        draw();
    }

    /** Draws the screen in front at the clock's time, as a device's refresh does, then pumps. */
    private void draw() {
        if (top() != null) {
            View root = top().getWindow().getDecorView();
            Object attachInfo = org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo");
            if (attachInfo != null) {
                org.robolectric.util.ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
            }
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888)));
        }
        pump();
    }

    private boolean step() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                close(i);
                return true;
            }
            // a permission request is answered as a user tapping "Allow"
            ShadowActivity.PermissionsRequest request = shadowOf(entry.controller.get()).getLastRequestedPermission();
            if (request != null && request != entry.answered) {
                entry.answered = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                entry.controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                return true;
            }
        }
        ShadowActivity.IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            if (forResult != null && forResult.intent == next) {
                shadowOf(app).getNextStartedActivityForResult();
                open(next, next);
            } else {
                open(next, null);
            }
            return true;
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            startService(service);
            return true;
        }
        for (Map.Entry<String, ServiceController<? extends Service>> running : services.entrySet()) {
            if (shadowOf(running.getValue().get()).isStoppedBySelf()) {
                services.remove(running.getKey()).destroy();
                return true;
            }
        }
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (stopped != null) {
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Intent requestIntent) {
        Class<? extends Activity> type = resolve(intent);
        if (type == null) {
            System.out.println("[host] intent for another app: " + intent);
            if (intent.getComponent() != null && WECHAT.equals(intent.getComponent().getPackageName())
                    && intent.getIntExtra("_wxapi_command_type", 0) == com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_PAY_BY_WX) {
                System.out.println("[host] WeChat: the user cancels the payment");
                open(weChatAnswer(com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL), null);
                return;
            }
            // (permission requests are answered above)
            if (requestIntent != null && !android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                outside = intent;
                outsideCaller = top();
                stack.get(stack.size() - 1).controller.pause().stop(); // the other app covers the screen
            }
            return;
        }
        Activity top = top();
        if (top != null && top.getClass() == type && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || top != null && top.getClass() == type && type.getSimpleName().equals("CalcActivity")) {
            stack.get(stack.size() - 1).controller.newIntent(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == type) {
                    while (stack.size() > i) {
                        stack.get(stack.size() - 1).controller.get().finish();
                        close(stack.size() - 1);
                    }
                    break;
                }
            }
        }
        if (top != null && !top.isFinishing()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        Entry entry = new Entry();
        entry.requestIntent = requestIntent;
        entry.controller = Robolectric.buildActivity(type, intent);
        stack.add(entry);
        entry.controller.setup();
        if (top != null && !top.isFinishing() && stack.contains(entry)) {
            for (Entry e : stack) {
                if (e.controller.get() == top) {
                    e.controller.stop();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            component = new ComponentName(app, info.activityInfo.name);
        }
        String name = component.getClassName();
        try {
            if (!name.startsWith(app.getPackageName()) && !name.startsWith("com.mylhyl")) {
                return null;
            }
            ResolveInfo info = app.getPackageManager().resolveActivity(new Intent().setComponent(component), 0);
            if (info != null && info.activityInfo.targetActivity != null) {
                name = info.activityInfo.targetActivity;
            }
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void close(int index) {
        Entry entry = stack.remove(index);
        Activity activity = entry.controller.get();
        boolean wasTop = index == stack.size();
        entry.controller.pause().stop().destroy();
        if (entry.requestIntent != null && index > 0) {
            ShadowActivity shadow = shadowOf(activity);
            Map.Entry<Activity, Integer> tab = TabHostShadows.TabResults.requests.remove(new Intent.FilterComparison(entry.requestIntent));
            if (tab != null) {
                // a tab asked: its group hands the result to it (ActivityGroup.dispatchActivityResult)
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(tab.getKey(), "onActivityResult",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, tab.getValue()),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, shadow.getResultCode()),
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, shadow.getResultIntent()));
            } else {
                shadowOf(stack.get(index - 1).controller.get())
                        .receiveResult(entry.requestIntent, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        if (wasTop && !stack.isEmpty()) {
            Entry now = stack.get(stack.size() - 1);
            if (!now.controller.get().isFinishing()) {
                now.controller.restart().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no such service: " + name);
        }
    }

    /**
     * Answers the outside app (e.g. the camera) that the app last opened for a result, as that app
     * would: writes output (if any) to the intent's EXTRA_OUTPUT uri, hands the result back and
     * closes, so the screen behind it comes back.
     */
    public void answerOutside(int resultCode, byte[] output) throws java.io.IOException {
        if (outside == null) {
            throw new AssertionError("no outside app waits for an answer");
        }
        Uri uri = outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null && uri != null) {
            try (java.io.OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                out.write(output);
            }
        }
        Intent request = outside;
        outside = null;
        for (Entry entry : stack) {
            if (entry.controller.get() == outsideCaller) {
                entry.controller.restart();
                shadowOf(outsideCaller).receiveResult(request, resultCode, new Intent());
                entry.controller.resume();
            }
        }
        pump();
    }

    private static final String WECHAT = "com.tencent.mm";

    /**
     * Installs WeChat, signed as Tencent signs it and naming its pay screen as the WeChat SDK looks
     * it up. It answers every pay request as a user who cancels it.
     */
    public void installWeChat() throws ReflectiveOperationException {
        java.lang.reflect.Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        android.content.pm.PackageInfo weChat = new android.content.pm.PackageInfo();
        weChat.packageName = WECHAT;
        weChat.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature((String) cert.get(null))};
        weChat.applicationInfo = new android.content.pm.ApplicationInfo();
        weChat.applicationInfo.packageName = WECHAT;
        weChat.applicationInfo.metaData = new android.os.Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WECHAT + ".plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** WeChat's answer to a pay request, for the app's WXPayEntryActivity, as WeChat sends it. */
    public Intent weChatAnswer(int errCode) {
        com.tencent.mm.opensdk.modelpay.PayResp resp = new com.tencent.mm.opensdk.modelpay.PayResp();
        resp.errCode = errCode;
        android.os.Bundle bundle = new android.os.Bundle();
        resp.toBundle(bundle);
        return new Intent().setComponent(new ComponentName(app, com.fenbera.safephotopro.wxapi.WXPayEntryActivity.class))
                .putExtras(bundle).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", WECHAT).putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, 1, WECHAT));
    }

    /** Sends the app to the background (home key) and brings it back, as a user switching apps. */
    public void leaveAndReturn() {
        Entry entry = stack.get(stack.size() - 1);
        setProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        entry.controller.pause().stop();
        pump();
        setProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        entry.controller.restart().resume();
        pump();
    }

    /** The app's process as the device's activity manager reports it. */
    private void setProcess(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Presses the back key: a showing popup or dialog takes it first, as on a device. */
    public void back() {
        PopupWindow popup = popup();
        Dialog dialog = dialog();
        if (popup != null) {
            popup.dismiss();
        } else if (dialog != null) {
            dialog.onBackPressed();
        } else {
            Activity top = top();
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        pump();
    }

    private PopupWindow popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() && owner(popup.getContentView().getContext()) ? popup : null;
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && owner(dialog.getContext()) ? dialog : null;
    }

    /** Whether a window made with this context belongs to the screen in front (or its tabs). */
    private boolean owner(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Activity activity = context instanceof Activity ? (Activity) context : null;
        while (activity != null && activity != top()
                && activity.getWindow().getDecorView().getRootView() != top().getWindow().getDecorView()) {
            activity = activity.getParent();
        }
        return activity != null;
    }

    /** Shakes the phone: two accelerometer readings far apart, as a hand jerking it. */
    public void shake() throws InterruptedException {
        android.hardware.SensorManager manager = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (float x : new float[]{0, 40}) {
            android.hardware.SensorEvent event = org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(manager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{x, 0, 0}).build();
            shadowOf(manager).sendSensorEventToListeners(event);
            Thread.sleep(150);
        }
        pump();
    }

    /** The roots a user sees, front first: a showing popup, a showing dialog, the screen. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (popup() != null) {
            roots.add(popup().getContentView());
        }
        if (dialog() != null) {
            roots.add(dialog().getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** The visible view showing this text, or with this id name; front roots first. */
    public View find(String what) {
        for (View root : roots()) {
            View v = find(root, what);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("nothing shows \"" + what + "\" on " + describe());
    }

    private View find(View view, String what) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                if (what.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    return view;
                }
            } catch (RuntimeException ignored) {
                // an id without a name
            }
        }
        if (view instanceof TextView && what.equals(((TextView) view).getText().toString().trim())
                || what.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = offScreen(group, group.getChildAt(i)) ? null : find(group.getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps what shows this text or has this id: the view, or the row or button it sits in. */
    public void tap(String what) {
        View v = find(what);
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (!v.isEnabled()) {
            System.out.println("[host] \"" + what + "\" is not enabled: the tap does nothing");
        } else if (v.getParent() instanceof AdapterView && !v.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        pump();
    }

    /** Taps each character's key in turn, as on the calculator. */
    public void keys(String text) {
        for (char c : text.toCharArray()) {
            tap(c == '(' || c == ')' ? "( )" : c == '-' ? "−" : String.valueOf(c));
        }
    }

    /** Types text into the field with this id (or showing this text or hint). */
    public void type(String what, String text) {
        EditText field = (EditText) find(what);
        field.setText(text);
        pump();
    }

    /** Drags the seek bar with this id to progress, as a finger would. */
    public void seek(String what, int progress) {
        SeekBar bar = (SeekBar) find(what);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        pump();
    }

    /** Taps row n (from 0) of the list or grid with this id. */
    public void item(String listId, int position, boolean longPress) {
        AdapterView<?> list = (AdapterView<?>) find(listId);
        View row = list.getAdapter().getView(position, null, list);
        if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        } else {
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        pump();
    }

    /** Scrolls the list or grid with this id until row n (from 0) is in sight, as a user's swipe would. */
    public void scroll(String listId, int position) {
        ((AdapterView<?>) find(listId)).setSelection(position);
        pump();
    }

    /**
     * Calls a method of the JavaScript object the app gave the web page on the screen, as the
     * page's script would (WebView runs no script here): "Name.method" or "Name.method a,b".
     */
    public void js(String call) throws Exception {
        String[] parts = call.trim().split(" ", 2);
        String[] name = parts[0].split("\\.");
        Object[] args = parts.length > 1 ? parts[1].split(",") : new Object[0];
        Object bridge = shadowOf(webView(top().getWindow().getDecorView())).getJavascriptInterface(name[0]);
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name[1]) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                pump();
                return;
            }
        }
        throw new AssertionError("no " + call + " on the page");
    }

    private WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts a user sees, front root first, one root a line. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) {
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            out.append(String.join(" | ", texts)).append('\n');
        }
        return out.toString();
    }

    private void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (text.isEmpty() && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!offScreen(group, group.getChildAt(i))) {
                    collect(group.getChildAt(i), texts);
                }
            }
        }
    }

    /** A child scrolled sideways out of its laid-out parent, as a pager's other pages: a user doesn't see it. */
    private static boolean offScreen(ViewGroup group, View child) {
        int left = child.getLeft() - group.getScrollX();
        return group.getWidth() > 0 && (left >= group.getWidth() || left + child.getWidth() <= 0);
    }

    public String describe() {
        return (top() == null ? "no screen" : top().getClass().getSimpleName()) + ": " + texts();
    }

    /** Takes a photo with the phone's camera app: a JPEG in the gallery (Pictures), which the media store lists. */
    public File photo(String name) throws java.io.IOException {
        return gallery(Environment.DIRECTORY_PICTURES, name + ".jpg", jpeg(name));
    }

    /** Records a video with the phone's camera app: the recorder's take in the gallery (Movies), which the media store lists. */
    public File video(String name) throws java.io.IOException {
        return gallery(Environment.DIRECTORY_MOVIES, name + ".mp4", DeviceMedia.video(name));
    }

    private static File gallery(String type, String name, byte[] data) throws java.io.IOException {
        File dir = Environment.getExternalStoragePublicDirectory(type);
        dir.mkdirs();
        File file = new File(dir, name);
        java.nio.file.Files.write(file.toPath(), data);
        return file;
    }

    /** A JPEG picture as a camera takes it, its colour from the name. */
    public static byte[] jpeg(String name) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(name.hashCode()));
        g.fillRect(0, 0, 640, 480);
        g.setColor(java.awt.Color.WHITE);
        g.fillOval(220, 140, 200, 200);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The device's media store as far as the app asks it: the files in Pictures (images) and Movies (videos). */
    public static class Gallery extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean video = uri.getPath().contains("/video/");
            File[] files = Environment.getExternalStoragePublicDirectory(
                    video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES).listFiles();
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_id", "title",
                    "_display_name", "_data", "_size", "duration", "date_modified", "mime_type"});
            for (int i = 0; files != null && i < files.length; i++) {
                cursor.addRow(new Object[]{i + 1, files[i].getName(), files[i].getName(), files[i].getPath(),
                        files[i].length(), 0, files[i].lastModified() / 1000, video ? "video/mp4" : "image/jpeg"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes the screen in front, with a showing popup or dialog over it, to dir/NN-Name.png. */
    public File screenshot(File dir) {
        List<View> roots = roots();
        View root = roots.get(roots.size() - 1);
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (int i = roots.size() - 2; i >= 0; i--) {
            View front = roots.get(i);
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate((root.getWidth() - front.getWidth()) / 2f,
                    i == 0 && popup() != null ? root.getHeight() - front.getHeight() : (root.getHeight() - front.getHeight()) / 2f);
            front.draw(canvas);
            canvas.restore();
        }
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++screenNumber, top().getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return null;
        }
        return file;
    }
}
