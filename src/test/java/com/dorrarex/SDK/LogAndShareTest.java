package com.dorrarex.SDK;

import static com.dorrarex.SDK.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

import com.dorrarex.SDK.service.DorrarexService;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiImplV10;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

/**
 * The debug log hook (CentrixLogger lines reach the LogProcListener) and the endcard's WeChat
 * share through DorrarexService to the WeChat SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogAndShareTest {
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Dorrarex.sharedInstance().setDebugLogProc(null);
        server.close();
    }

    @Test
    public void loggedLinesReachListenerWithoutLoopingUntilLogProcIsCleared() throws Exception {
        // With the debug flag on, the handler logs each message it handles; a LOG message that
        // did so would bring about another, forever.
        ShadowLog.setLoggable("DorrarexDebug", Log.DEBUG);
        ShadowLog.setLoggable("Dorrarex", Log.DEBUG);
        start();
        List<String> lines = new ArrayList<>();
        Dorrarex.sharedInstance().setDebugLogProc((message, level) -> lines.add(level + " " + message));

        CentrixLogger.warn("LogTest", "line %d", 7);
        // Bounded, so a LOG message that posts another fails here instead of idling forever.
        for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(lines.contains(Log.WARN + " line 7"));
        for (String line : lines) {
            assertFalse(line, line.contains("DORRAREX_API_MODEL_LOG"));
        }

        Dorrarex.sharedInstance().setDebugLogProc(null);
        int count = lines.size();
        CentrixLogger.error("LogTest", "after");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, lines.size());
    }

    @Test
    public void endcardShareSendsWebPageOnlyWhenWeChatIsInstalledAndParamsAreValid() throws Exception {
        WXApiImplV10 api = new WXApiImplV10();
        Dorrarex.sharedInstance().setWXAPIObject(api);
        playAd();
        IAdService service = IAdService.Stub.asInterface(
                Robolectric.buildService(DorrarexService.class).create().get().onBind(new Intent()));
        String valid = "url=http://127.0.0.1/page&title=Title&desc=Desc&thumbImage=index.html";

        // WeChat is not installed yet: nothing is sent.
        service.sendShare(valid);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(api.getLastRequest());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        // A url that is not http, an empty title, and a lone flag, are refused.
        service.sendShare("url=ftp://127.0.0.1/page&title=Title&desc=Desc&thumbImage=index.html");
        service.sendShare("url=http://127.0.0.1/page&title=&desc=Desc&thumbImage=index.html");
        service.sendShare("flag");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(api.getLastRequest());

        service.sendShare(valid);
        shadowOf(Looper.getMainLooper()).idle();
        SendMessageToWX.Req req = (SendMessageToWX.Req) api.getLastRequest();
        assertNotNull(req);
        assertEquals(1, req.scene);
        assertTrue(req.transaction.startsWith("webPage"));
        assertEquals("Title", req.message.title);
        assertEquals("Desc", req.message.description);
        assertEquals("http://127.0.0.1/page", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // The thumbnail comes from the playing ad's endcard folder.
        assertNotNull(req.message.thumbData);
    }

    /** Plays an ad as the program does, so the share has the ad whose endcard it came from. */
    private void playAd() throws Exception {
        AtomicBoolean playable = new AtomicBoolean();
        Dorrarex.sharedInstance().addEventListeners(new EventListener() {
            public void onAdStart(String id) { }
            public void onAdEnd(String id, boolean completed, boolean skipped) { }
            public void onAdUnavailable(String id) { }
            public void onAdPlayableChanged(boolean adPlayable) {
                playable.set(adPlayable);
            }
        });
        start();
        await(playable::get);
        assertTrue(Dorrarex.sharedInstance().fetchAD());
        await(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && FullScreenADActivity.class.getName().equals(started.getComponent().getClassName());
        });
    }

    /** Starts the SDK and sends the sticky connectivity broadcast that Android would deliver. */
    private void start() {
        SdkTestSupport.startSdk(activity, "app-key-1", "user-key-1");
    }

}
