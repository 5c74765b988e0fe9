package com.fenbera.safephotopro;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The device runs a TabActivity's tabs for real: Robolectric's own shadows of TabActivity and
 * TabHost keep tabs apart from the layout, and its ActivityThread stops at a sandbox check when a
 * LocalActivityManager starts a tab's activity. These shadows let the real code run instead.
 */
public class TabHostShadows {

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SandboxAuthority {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Notes which tab asks for a result, so that the host hands the result back there, as ActivityGroup does. */
    @Implements(Instrumentation.class)
    public static class TabResults extends ShadowInstrumentation {
        static final Map<Intent.FilterComparison, Map.Entry<Activity, Integer>> requests = new HashMap<>();

        @Override
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            if (target != null && ReflectionHelpers.getField(target, "mParent") != null) {
                requests.put(new Intent.FilterComparison(intent), new AbstractMap.SimpleEntry<>(target, requestCode));
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }
}
