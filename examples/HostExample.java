/*
 * Drives four ad adapters through a host's lifecycle under Robolectric and prints every callback
 * they make. run starts a local ad server and points the SDK at it. It then builds an activity
 * whose application becomes the SDK context, registers extra activities with the package manager,
 * and calls play once per adapter. play loads each adapter by reflection, registers its
 * parameters, attaches a Printer as its listener, and walks check, init, preload and show. Between
 * steps, idleUntil and nextScreen pump the main looper until the Printer's last callback or a
 * started activity appears, each giving up after 20 seconds.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.FullScreenADActivity;
import com.ixderia.sgsdk.adsdk.TGCPADActivity;
import com.ixderia.sgsdk.adsdk.TGSDKADSDKFactory;
import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig.TGAdType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;

/**
 * The example: does the mediation host's part for the four adapters and prints every callback.
 * Robolectric stands in for Android, so JUnit's runner only launches it (`mvn -B -Pexample test`);
 * it checks nothing and ends by itself. The ad server is the stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Set in run before any play call, because declare, play and nextScreen all read it.
     */
    private Activity activity;

    @Test
    public void run() throws Exception {
        try (AdServer server = AdServer.start()) {
            // Assigned before any adapter is loaded, so every server request of the run goes to
            // this local server.
            Dorrarex.serverUrl = server.baseUrl();
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            TGSDK.getInstance().context = activity.getApplication();
            // The game's manifest declares the ad networks' own screens.
            declare("com.chartboost.sdk.CBImpressionActivity");
            declare("com.tapjoy.TJAdUnitActivity");

            play("TGSDKADDorrarex", new TGSDKADConfig(TGAdType.TGAdType3rdAward, "reward"),
                    "DorrarexAppID", "demo-app", "DorrarexSecretKey", "demo-secret");
            play("TGSDKADChartboost", new TGSDKADConfig(TGAdType.TGAdType3rdAward, "reward"),
                    "ChartboostAppId", "cb-app", "ChartboostAppSignature", "cb-signature");
            play("TGSDKADTapjoy", new TGSDKADConfig(TGAdType.TGAdType3rdVideo, "video"),
                    "TapjoySDKKey", "tj-key", "TapjoyVideoPlacement", "video", "TapjoyInterstitialPlacement", "inter");
            // This adapter takes its image, link and show limit from the config and gets no
            // key-value parameters.
            TGSDKADConfig cp = new TGSDKADConfig(TGAdType.TGAdType3rdCP, "interstitial");
            cp.img = server.fileUrl("cpad.png");
            cp.hashimg = "cpad-image";
            cp.url = "http://127.0.0.1/cpad-link";
            cp.toappid = "other-game";
            cp.showlimit = 3;
            play("TGSDKADTgcpad", cp);
        }
    }

    /** Loads an adapter by name, as the host does, and takes it through check, init, preload and show. */
    private void play(String adapter, TGSDKADConfig config, String... params) throws Exception {
        // The class name is the package plus the adapter name, so "TGSDKADTapjoy" gives
        // com.ixderia.sgsdk.adsdk.TGSDKADTapjoy; setAccessible lets a non-public no-argument
        // constructor be called.
        Constructor<?> constructor = Class.forName("com.ixderia.sgsdk.adsdk." + adapter).getDeclaredConstructor();
        constructor.setAccessible(true);
        ITGSDKAD ad = (ITGSDKAD) constructor.newInstance();
        Map<String, String> map = new HashMap<>();
        // Parameters alternate key then value; an odd count makes the last key read past the array
        // and throw.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        TGSDKAD adInfo = new TGSDKAD(map);
        // Registered under the adapter's own name before its listeners are set and init runs.
        TGSDKADSDKFactory.setADSDKParams(ad.name(), adInfo);
        // One Printer serves as every listener kind and as the preload listener, so its last field
        // records whichever callback came most recently.
        Printer printer = new Printer(ad.name());
        ad.setADListener(printer);
        ad.setRewardVideoADListener(printer);
        ad.setADMonitorListener(printer);

        System.out.println("[" + ad.name() + "] checkParams: " + ad.checkParams(adInfo));
        ad.init(adInfo);
        ad.preload(activity, adInfo, config, printer);
        if (ad.name().equals("dorrarex")) {
            // Android sends this sticky broadcast when the SDK registers for it.
            activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // "Loaded" matches both onCPADLoaded and onVideoADLoaded; if loading fails, the wait runs
        // its full 20 seconds and show is still called.
        idleUntil(printer, "Loaded");
        System.out.println("[" + ad.name() + "] couldShow: " + ad.couldShow(config));
        ad.show(activity, adInfo, config);

        // Two of the adapters open their own screen on show; Robolectric records that intent
        // without creating the activity, so the example builds it itself.
        if (ad.name().equals("dorrarex")) {
            Intent screen = nextScreen();
            System.out.println("[dorrarex] ad screen started: " + screen.getComponent().getClassName());
            try {
                // Only create runs; anything thrown is caught so the remaining adapters still
                // play.
                Robolectric.buildActivity(FullScreenADActivity.class, screen).create();
            } catch (Throwable stopped) {
                System.out.println("[dorrarex] the ad screen's signature check stopped it: " + stopped);
            }
        } else if (ad.name().equals("tgcpad")) {
            Activity screen = Robolectric.buildActivity(TGCPADActivity.class, nextScreen()).setup().get();
            System.out.println("[tgcpad] the player taps the ad image");
            // The tapped view is the first child of the content view's first child, which relies
            // on the layout TGCPADActivity builds.
            ViewGroup content = screen.findViewById(android.R.id.content);
            ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
            idleUntil(printer, "onADClose");
        } else {
            // The other adapters are left to finish on their own, with the wait ending at
            // onADClose or after 20 seconds.
            idleUntil(printer, "onADClose");
        }
    }

    private void declare(String activityClass) {
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(activity, activityClass));
    }

    private Intent nextScreen() throws InterruptedException {
        Intent intent;
        long end = System.currentTimeMillis() + 20000;
        // getNextStartedActivity removes the intent it returns; each 20 ms pass idles the main
        // looper so posted work runs, and null comes back after 20 seconds with no start.
        while ((intent = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return intent;
    }

    private static void idleUntil(Printer printer, String callback) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Only the latest callback is checked, so a match overwritten by a later callback before
        // this poll is missed.
        while (!printer.last.get().contains(callback) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Prints each callback the host hears from an adapter. */
    private static class Printer implements ITGADListener, ITGPreloadListener, ITGRewardVideoADListener, ITGADMonitorListener {
        private final String name;
        /**
         * Starts empty so no contains check matches before the first callback; AtomicReference
         * makes a callback's write visible to the waiting thread.
         */
        final AtomicReference<String> last = new AtomicReference<>("");

        Printer(String name) {
            this.name = name;
        }

        private void print(String callback) {
            System.out.println("[" + name + "] " + callback);
            last.set(callback);
        }

        @Override public void onShowSuccess(String sdk) { print("onShowSuccess"); }
        @Override public void onShowFailed(String sdk, String error) { print("onShowFailed: " + error); }
        @Override public void onADComplete(String sdk) { print("onADComplete"); }
        @Override public void onADClick(String sdk) { print("onADClick"); }
        @Override public void onADClose(String sdk) { print("onADClose"); }
        @Override public void onCPADLoaded(String sdk) { print("onCPADLoaded"); }
        @Override public void onVideoADLoaded(String sdk) { print("onVideoADLoaded"); }
        @Override public void onADAwardSuccess(String sdk) { print("onADAwardSuccess"); }
        @Override public void onADAwardFailed(String sdk, String error) { print("onADAwardFailed: " + error); }
        @Override public void onADFetchFailed(String sdk, String error) { print("onADFetchFailed: " + error); }
    }
}
