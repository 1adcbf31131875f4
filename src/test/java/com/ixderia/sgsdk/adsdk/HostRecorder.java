package com.ixderia.sgsdk.adsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Plays the mediation host in the adapter tests: sets up an ad network's params as the host does
 * and records every callback an adapter sends, in order ("videoLoaded", "show", "award", ...).
 */
class HostRecorder implements ITGADListener, ITGPreloadListener, ITGRewardVideoADListener, ITGADMonitorListener {

    final List<String> events = new ArrayList<String>();

    /** Gives the host its context and the params (key, value, ...) of the ad network sdk. */
    static TGSDKAD params(String sdk, String... keyValues) {
        TGSDK.getInstance().context = RuntimeEnvironment.getApplication();
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        TGSDKAD adInfo = new TGSDKAD(map);
        TGSDKADSDKFactory.setADSDKParams(sdk, adInfo);
        return adInfo;
    }

    /** Sets this recorder as every listener of ad, as the host does before preload. */
    HostRecorder attach(ITGSDKAD ad) {
        ad.setADListener(this);
        ad.setRewardVideoADListener(this);
        ad.setADMonitorListener(this);
        return this;
    }

    /** Idles the main looper until the events recorded number at least count (30 s at most). */
    List<String> await(int count) throws InterruptedException {
        return await(e -> e.size() >= count);
    }

    /** Idles the main looper until event has been recorded (30 s at most). */
    List<String> await(String event) throws InterruptedException {
        return await(e -> e.contains(event));
    }

    private List<String> await(Predicate<List<String>> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.test(snapshot()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("events so far: " + snapshot(), done.test(snapshot()));
        return snapshot();
    }

    synchronized List<String> snapshot() {
        return new ArrayList<String>(events);
    }

    synchronized void clear() {
        events.clear();
    }

    private synchronized void add(String event) {
        events.add(event);
    }

    @Override public void onShowSuccess(String name) { add("show"); }
    @Override public void onShowFailed(String name, String error) { add("showFailed: " + error); }
    @Override public void onADComplete(String name) { add("complete"); }
    @Override public void onADClick(String name) { add("click"); }
    @Override public void onADClose(String name) { add("close"); }
    @Override public void onCPADLoaded(String name) { add("cpLoaded"); }
    @Override public void onVideoADLoaded(String name) { add("videoLoaded"); }
    @Override public void onADAwardSuccess(String name) { add("award"); }
    @Override public void onADAwardFailed(String name, String error) { add("awardFailed"); }
    @Override public void onADFetchFailed(String name, String error) { add("fetchFailed: " + error); }
}
