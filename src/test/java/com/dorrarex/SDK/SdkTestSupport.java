package com.dorrarex.SDK;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * Robolectric keeps static state between tests, so each test that starts the SDK first puts its
 * singletons back to the state of a fresh process.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static void resetSdk() throws Exception {
        Dorrarex sdk = Dorrarex.sharedInstance();
        if (field(Dorrarex.class, "configLoaded").getBoolean(sdk)) {
            // A started SDK's first preload check runs 1 s after its config arrived. One left from
            // the last test runs now, against that test's state and closed server, and its failed
            // requests are handled before the state is renewed, so none reaches this test.
            Thread.sleep(1500);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("preload")) {
                    thread.join(10000);
                }
            }
            finishQueuedRequests();
            shadowOf(Looper.getMainLooper()).idle();
        }
        renew(Dorrarex.sharedInstance());
        setStatic(Dorrarex.class, "countdownFinished", false);
        renew(AdCacheManager.getInstance());
        setStatic(AdCacheManager.class, "cacheDirPath", null);
        renew(AppConfig.getInstance());
        renew(AppInfoManager.getInstance());
        renew(ClientSettings.getInstance());
        setStatic(NetworkUtil.class, "connectivityReceiver", null);
        setStatic(EventSubmitTask.class, "connectTimeoutMs", 10000);
        setStatic(EventSubmitTask.class, "readTimeoutMs", 10000);
        setStatic(EventSubmitTask.class, "maxRetries", 3);
        Dorrarex.publicKeyPinCertificates = null;
    }

    /** Renews the SDK and starts an ad-server stand-in that the SDK's requests go to. */
    public static AdServer startServer() throws Exception {
        resetSdk();
        AdServer server = AdServer.start();
        Dorrarex.serverUrl = server.baseUrl();
        return server;
    }

    /** Starts the SDK and sends the sticky connectivity broadcast that Android would deliver. */
    public static void startSdk(Activity activity, String appKey, String userKey) {
        Dorrarex.sharedInstance().startWithAppID(activity, appKey, userKey);
        activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper's due work, without moving its clock, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the request thread has run every request queued so far, with its attempts. */
    public static void finishQueuedRequests() throws Exception {
        Object requestClient = field(Dorrarex.class, "requestClient").get(Dorrarex.sharedInstance());
        ExecutorService requests = (ExecutorService) field(AdRequestManager.class, "scheduler").get(requestClient);
        if (requests != null) {
            requests.submit(() -> { }).get(20, TimeUnit.SECONDS);
        }
    }

    /** Lets a browser answer ACTION_VIEW for url, so the SDK's openUrl finds something to start. */
    public static void installBrowser(Activity activity, String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    /** Waits for the next screen that activity starts; the SDK starts its ad screens from worker threads. */
    public static Intent nextStartedActivity(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Copies every instance field of a newly constructed object into the singleton. */
    private static void renew(Object singleton) throws Exception {
        Class<?> type = singleton.getClass();
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(singleton, field.get(fresh));
                }
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
