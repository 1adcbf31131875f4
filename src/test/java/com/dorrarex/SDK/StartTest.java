package com.dorrarex.SDK;

import static com.dorrarex.SDK.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

/**
 * startWithAppID against the ad-server stand-in: the signed active request, the config it brings
 * and caches, and the handler's answers to rejected and failed requests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String APP = "app-key-1";
    private static final String USER = "user-key-1";

    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void startActivatesWithSignedRequestAndNextLaunchReusesCachedConfig() throws Exception {
        start();
        await(() -> "true".equals(setting("firstLaunch")));

        AdServer.Received active = server.received("active").get(0);
        String signed = "POST" + "http://127.0.0.1:" + server.port() + active.path + active.body + USER;
        assertEquals("/api-rest/v1/active/" + APP, active.path);
        assertEquals("sign=" + md5(signed), active.query);
        assertEquals(APP, active.json().getString("appID"));
        assertEquals(APP, setting("appid"));
        assertNotNull(setting("udid"));
        // The config's values reach the request layer: maxRetries 2 instead of the default 3.
        assertEquals(2, EventSubmitTask.maxRetries);
        assertTrue(new File(activity.getCacheDir(), "config").exists());

        // A new launch: fresh SDK state, same settings and cache. The server cannot give a config
        // now, so only the cache can supply it.
        server.close();
        server = SdkTestSupport.startServer();
        server.reply("requestConfig", 500, "{\"status\":\"500\",\"message\":\"down\"}");
        start();
        await(() -> server.received("requestConfig").size() > 0);
        assertEquals(0, server.received("active").size());
        assertEquals(2, AppConfig.getInstance().getMaxRetries());
        assertEquals(3600, AppConfig.getInstance().getUpdateIntervalSeconds());
    }

    @Test
    public void statusEndingIn202IsRejectedAndAsksActiveAgainUntilAConfigComes() throws Exception {
        server.reply("active", 200, "{\"status\":\"1202\",\"message\":\"OK\"}");
        start();
        await(() -> server.received("active").size() >= 2);
        assertNull(setting("firstLaunch"));
        assertFalse(new File(activity.getCacheDir(), "config").exists());
        assertEquals(3, AppConfig.getInstance().getMaxRetries());

        // The config that follows leaves out maxRetries and sends periods that
        // scheduleAtFixedRate would refuse; the handler still starts its schedulers.
        server.reply("active", 200, "{\"status\":\"200\",\"message\":\"OK\","
                + "\"config\":{\"updateInterval\":0,\"preloadInterval\":-5,\"playInterval\":0}}");
        await(() -> "true".equals(setting("firstLaunch")));
        assertEquals(3, EventSubmitTask.maxRetries);
        assertTrue(new File(activity.getCacheDir(), "config").exists());
    }

    @Test
    public void failedAttemptsStopAtMaxRetries() throws Exception {
        // An error status and a 2xx without message OK both fail every attempt: 3 by default.
        server.reply("active", 500, "{\"status\":\"500\",\"message\":\"error\"}");
        start();
        awaitAttempts("active", 3);
        server.reply("active", 200, "{\"status\":\"200\",\"message\":\"busy\"}");
        Dorrarex.sharedInstance().startWithAppID(activity, APP, USER);
        awaitAttempts("active", 6);
        assertNull(setting("firstLaunch"));

        // After a config with maxRetries 2, a failing requestConfig is tried twice.
        server.reply("active", 200, null);
        Dorrarex.sharedInstance().startWithAppID(activity, APP, USER);
        await(() -> "true".equals(setting("firstLaunch")));
        server.reply("requestConfig", 404, "{\"status\":\"404\",\"message\":\"unknown\"}");
        Dorrarex.sharedInstance().startWithAppID(activity, APP, USER);
        awaitAttempts("requestConfig", 2);
    }

    @Test
    public void requestsQueuedWhenTheServerChangesClientSleepAreStillSent() throws Exception {
        start();
        await(() -> "true".equals(setting("firstLaunch")));
        int sent = server.received("active").size();
        // The request layer as startWithAppID builds it. Both requests wait 1 s; the first answer
        // sets the wait to 0, which puts the other one back in the queue with that wait.
        DeviceTracker store = new DeviceTracker(activity);
        store.setAppKey(APP);
        store.setUserKey(USER);
        AdRequestManager client = new AdRequestManager();
        client.setEventStore(store);
        client.setIdConfig(new DeviceIdInfo(DeviceIdInfo.IdType.ADVERTISING_ID));
        client.setServerUrl(server.baseUrl());
        ClientSettings.getInstance().setClientSleep(1);
        server.reply("requestConfig", 200, "{\"status\":\"200\",\"message\":\"OK\",\"clientSleep\":0}");
        RequestListener ignored = new RequestListener() {
            public void onSuccess(JSONObject response) {
            }

            public void onFailure(Error error) {
            }
        };
        client.requestConfig(ignored);
        client.sendActive(ignored);
        await(() -> server.received("active").size() == sent + 1);
    }

    /** Starts the SDK and sends the sticky connectivity broadcast that Android would deliver. */
    private void start() {
        SdkTestSupport.startSdk(activity, APP, USER);
    }

    private String setting(String key) {
        SharedPreferences prefs = activity.getSharedPreferences("Dorrarex_STORE", 0);
        return prefs.getString(key, null);
    }

    /**
     * Waits for the count, then for the request thread to finish its task, so a further attempt
     * would have arrived before the exact count is checked.
     */
    private void awaitAttempts(String type, int count) throws Exception {
        await(() -> server.received(type).size() >= count);
        SdkTestSupport.finishQueuedRequests();
        assertEquals(count, server.received(type).size());
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
