/*
 * Runs an ad SDK as a single shared instance that talks to an ad server, caches ads and reports
 * playback events. startWithAppID builds the DeviceTracker, a main-looper Handler and the request
 * client; later calls only re-sync with the server. Requests run on short-lived worker threads,
 * and each result comes back as a Message whose ApiModel code the handler switches on to pick the
 * next step on the main thread. For example, the first successful config starts the periodic
 * preload and config timers, and a loaded preload list starts downloads and a playability check.
 * fetchAD or fetchInterstitialAD starts a play request; the player then calls adEventReport, which
 * records events and, on close, sends them or asks for an action URL. Splash ads take a parallel
 * path through requestPreloadSplashList, requestSplashAd and reportAdEvent, and flags such as
 * adPlaying, configLoaded and splashPreloaded are shared by the worker threads and the handler.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dorrarex.SDK.service.DorrarexService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引擎初始化以及管理类
 */
public class Dorrarex {
    public static List<String> publicKeyPinCertificates;
    /**
     * The ad server that requests go to; a run may point it elsewhere before startWithAppID.
     */
    public static String serverUrl = "https://api.sdk-host.example/api-rest/v1/";
    /**
     * SDK相关常量
     */
    public final static String Dorrarex_SDK_VERSION_STRING = "2.0";
    public final static int Dorrarex_SDK_VERSIONCODE = 163;
    public final static String TAG = "Dorrarex";
    /**
     * Static so the anonymous CountDownTimer can reach it. startCountdown clears it and the
     * timer's onFinish sets it, and the SPASHADPLAY case shows a splash only while it is false. A
     * splash response that arrives after the countdown has ended is therefore dropped.
     */
    private static boolean countdownFinished = false;
    /**
     * Built eagerly when the class loads. The constructor only sets fields and creates the request
     * client, so nothing here needs an Activity before startWithAppID.
     */
    private static final Dorrarex instance = new Dorrarex();

    /**
     * Set on each startSplashAD call and handed unchanged to SplashHelper.showSplash. It is null
     * when the two-argument startSplashAD overload is used.
     */
    private Integer splashAdSpeed;

    /**
     * Filled on each onResume by DeviceInfoUploader from isWeChatReady(), so it can change while
     * the SDK runs.
     */
    private boolean supportIECs;
    /**
     * A fresh id from SdkUtils.generateId() on every Play event, for both regular and splash ads.
     * Every later event carries it until the next Play.
     */
    private String playSessionId;
    /**
     * The progress value that came with the last Play event. Each later TrackingEvent sends it
     * next to that event's own progress.
     */
    private float playStartProgress;
    /**
     * muted and finishedPlaying describe the current playback only: a Play event resets both,
     * Mute, UnMute and Finished change them, and the close path reads finishedPlaying.
     */
    private boolean muted;
    private boolean finishedPlaying;
    /**
     * Shared by the splash path and the full-screen path. A Play event resets it and an Action
     * event sets it. At Close it decides whether adEventReport sends the queued events or first
     * asks for an action URL.
     */
    private boolean actionClicked;
    /**
     * Written on a worker thread by the requestActionUrl callback and read on the main thread when
     * the ACTION message arrives. On failure it is set to null, and the handler then does not open
     * it.
     */
    private String actionUrl;
    /**
     * Set at the very start of the first startWithAppID and cleared again only when no preload
     * directory can be found. Most public methods refuse to work while it is false.
     */
    private boolean sdkInitialized;
    /**
     * Taken from the "requestID" field of the play response and the splash response, and copied
     * into every TrackingEvent or AdEvent of that playback so the server can match events to
     * requests.
     */
    private String requestId, splashRequestId;
    /**
     * setDebugLogProc sets both the listener and the flag; setLoggingEnabled changes only the
     * flag, so logging can be on with no listener to receive it.
     */
    private LogProcListener logProcListener;
    private boolean loggingEnabled;
    /**
     * Created in setupDeviceTracker and never replaced afterwards. It holds the host Activity, the
     * app and user keys, saved settings and the queued events, and nearly every method reaches the
     * Activity through it, so it must exist before any of them run.
     */
    private DeviceTracker deviceTracker;
    /**
     * Bound to the Activity's main looper in initHandler. Every send* helper posts here, so all
     * result handling, listener callbacks and UI work happen on the main thread in the order the
     * messages were sent.
     */
    private Handler handler;
    /**
     * Created lazily by the synchronized getEventListeners. Being a HashSet, adding the same
     * listener twice keeps only one copy.
     */
    private HashSet<EventListener> eventListeners;
    private EventListener eventListener;
    /**
     * Set by startSplashAD and called directly by the splash callbacks and the SPASHADPLAY error
     * path, so startSplashAD has to run before any splash can be shown. The error path sets it
     * back to null.
     */
    private SplashADEventListener splashListener;
    /**
     * Cleared at the start of every play request and set only when the response parses into a
     * PreloadAd. The playback, event, share and listener paths all read the ad from here.
     */
    private PreloadAd currentAd;
    /**
     * Chooses the ad source. When true, the downloaded ads are used and playback starts at once;
     * when false, the online-ready list is used and the chosen ad is downloaded before it plays.
     */
    private boolean onlyPreload;
    /**
     * The playability value last announced to listeners. New checks are compared with it, so
     * onAdPlayableChanged fires only when the value really changes. It is volatile because worker
     * threads and the main thread both read it.
     */
    private volatile boolean adPlayable;
    /**
     * Set when the connectivity callback sees no network. The next callback that finds a network,
     * after config has loaded, clears it and requests the preload lists again.
     */
    private volatile boolean networkPending;
    /**
     * True once the splash for the current list is known to be cached, or its download has been
     * started. While it is true the periodic checks stop asking for the splash list;
     * resetPreloadCache clears it.
     */
    private boolean splashPreloaded;
    /**
     * Set by the first successful preload list that arrives while no ad is playing. fetchAD and
     * fetchInterstitialAD use it to decide whether to ask for the list again when no ad is
     * playable.
     */
    private boolean preloadListLoaded;
    /**
     * Becomes true on the first ACTIVE or UPDATECONFIG success. That same moment starts the two
     * schedulers, so each scheduler is created once per process.
     */
    private boolean configLoaded;
    /**
     * Set by whichever fetch method started the play. The PLAYAD case reads it to choose between
     * the interstitial activity and the full-screen activity.
     */
    private boolean interstitialMode;
    /**
     * True from a successful fetch until Close is reported, or until a failure path resets it.
     * While true, fetches are refused and preload list updates are skipped, so the cache is not
     * replaced during a playback.
     */
    private boolean adPlaying;
    /**
     * Tracks whether the connectivity receiver is registered, so startWithAppID registers it at
     * most once and removeEventListeners unregisters it at most once.
     */
    private boolean listenerRegistered;
    private SplashAd splashAd;
    /**
     * Switched by onPause and onResume. A splash is shown only while the host is in the
     * foreground.
     */
    private boolean inForeground;
    /**
     * Both are reset to 2 and 5 by every startSplashAD call. The duration is cast to int when
     * passed to showSplash, so a value such as 5.9 would become 5.
     */
    private long splashCountdownSeconds;
    private float splashDuration;
    /**
     * Starts at 0, so the first fetch always passes the interval check. It is set when an ad is
     * closed and is not saved across process restarts.
     */
    private long lastAdTime;
    /**
     * A WeakReference, so holding it does not keep the host's API object alive. Once that object
     * is collected, isWeChatReady() returns false and sharing stops.
     */
    private WeakReference<Object> wxApiRef;

    /**
     * Configured once in initRequestClient and then shared by every worker thread that sends a
     * request.
     */
    private final AdRequestManager requestClient;

    /**
     * Only sets defaults. The Activity-dependent setup waits for startWithAppID, because no
     * Activity exists yet when the static instance is built.
     */
    private Dorrarex() {
        interstitialMode = false;
        onlyPreload = false;
        lastAdTime = 0;
        inForeground = true;
        eventListener = null;
        splashListener = null;
        playStartProgress = 0.f;
        splashCountdownSeconds = 2;
        splashDuration = 5.f;
        actionClicked = false;
        muted = false;
        finishedPlaying = false;
        splashAd = null;
        requestClient = new AdRequestManager();
    }

    /**
     * Used by requestActionUrl to send the ad that just closed along with the action report.
     */
    protected PreloadAd getCurrentAd() {
        return currentAd;
    }

    /**
     * Only cancels downloads that are still running. requestPreloadList calls it before fetching a
     * new list, so old downloads do not run alongside the new ones.
     */
    private void clearAdCache() {
        AdCacheManager.getInstance().cancelDownloads();
    }

    /**
     * Starts downloading the preloaded ads, telling the cache whether Wi-Fi is connected. When the
     * downloads finish, the callback posts PRELOADCHECK so the handler checks playability again.
     * It runs after a REPORT result and after a loaded preload list.
     */
    private void preloadAfterSdkReady() {
        Runnable cb = new Runnable() {
            public void run() {
                sendPreloadCheck();
            }
        };
        AdCacheManager.getInstance().downloadPreloadAds(
                getDeviceTracker().getActivity(),
                cb,
                NetworkUtil.isWifiConnected(getDeviceTracker().getActivity()));
    }

    /**
     * Chooses between two server calls. With valid saved settings, it applies the cached config
     * file and then asks for an update; otherwise it makes a full active request.
     */
    private void restoreConfig() {
        String firstLaunch = getDeviceTracker().getSetting("firstLaunch");
        String udidSettings = getDeviceTracker().getSetting("udid");
        String appidSettings = getDeviceTracker().getSetting("appid");

        // the cached config is only reused for the same app id on the same device
        if (firstLaunch != null && udidSettings != null && appidSettings != null
                && appidSettings.equalsIgnoreCase(getAppID())
                && firstLaunch.equalsIgnoreCase("true")
                && udidSettings.equals(DeviceUtil.getUdid(getDeviceTracker().getActivity()))) {
            // If there is no cache directory, the check falls through to requestActive, just as it
            // does for a device or app mismatch.
            String pathCache = SdkUtils.getCacheDirPath(getDeviceTracker().getActivity());
            if (pathCache != null) {
                JSONObject jsonSettings = SdkUtils.readJson(pathCache + "/config");
                // A missing or empty config file still leads to requestConfigUpdate rather than
                // requestActive, because the saved settings already passed the device and app
                // check.
                if ((jsonSettings != null)
                        && (jsonSettings.length() > 0)) {
                    AppConfig.getInstance().applyConfig(jsonSettings);

                    CentrixLogger.debug(TAG, "startWithAppID: " + jsonSettings.toString());
                }
                requestConfigUpdate();
                return;
            }
        }
        // Reached on a first launch, after the udid setting is cleared by a failed active or
        // update, or when the app id or device id has changed.
        requestActive();
    }

    /**
     * Runs once from startWithAppID before any request thread starts. It wires in the
     * advertising-id config, the DeviceTracker as the event store, and the server URL as it stands
     * at that moment.
     */
    private void initRequestClient() {
        // The third argument to load is passed as true and the tracker goes in as a store; what
        // load does with them is up to DeviceIdInfo.
        DeviceIdInfo idConfig = new DeviceIdInfo(DeviceIdInfo.IdType.ADVERTISING_ID);
        idConfig.load(getDeviceTracker().getActivity(), getDeviceTracker(), true);
        requestClient.setEventStore(getDeviceTracker());
        requestClient.setServerUrl(serverUrl);
        requestClient.setIdConfig(idConfig);
    }

    /**
     * Every send* helper has the same shape: what is the ApiModel code and arg1 is 1 for success
     * or 0 for failure. The handler treats arg1 > 0 as success. Message.obtain() takes a message
     * from the platform pool instead of allocating a new one.
     */
    private void sendSplashAdReportSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADREPORT.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendSplashAdReportFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADREPORT.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendSplashAdPlayFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADPLAY.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendSplashAdPreloadSuccess() {

        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADPRELOAD.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendSplashAdPreloadFailure() {

        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADPRELOAD.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendReportSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_REPORT.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendReportFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_REPORT.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendPlayAdSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_PLAYAD.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendPlayAdFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_PLAYAD.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendPreloadListSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_PRELOADADLIST.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendPreloadListFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_PRELOADADLIST.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    /**
     * The success variants carry no payload, while sendUpdateConfigResult and sendActiveResult
     * send arg1 0 with the server JSON, so the handler can read its "status" field.
     */
    private void sendUpdateConfigSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_UPDATECONFIG.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendActiveSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_ACTIVE.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    private void sendActionFailure() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_ACTION.getCode();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    private void sendActionSuccess() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_ACTION.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    /**
     * arg1 is set to 1, but the PRELOADCHECK case ignores it and only compares the playability
     * value.
     */
    private void sendPreloadCheck() {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_PRELOADCHECK.getCode();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    /**
     * Stretches any bitmap to 99 by 99 pixels without keeping the aspect ratio. For example, a
     * 198x396 image gets scales of 0.5 and 0.25, which gives 99x99. createBitmap is called with
     * filtering on for smoother results.
     */
    private Bitmap scaleThumbnail(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        float scaleWidth = 99f / width;
        float scaleHeight = 99f / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
    }

    /**
     * For example, 2 seconds gives a 2000 ms timer that ticks once per second. Starting it opens
     * the window for a splash again; onFinish closes it.
     */
    private static void startCountdown(long seconds) {
        countdownFinished = false;
        long millisInFuture = seconds * 1000;
        long countDownInterval = 1000;

        CountDownTimer timer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onFinish() {
                Log.d("Dorrarex", "onFinish -- 倒计时结束");
                if (!countdownFinished) {
                    countdownFinished = true;
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("Dorrarex", "onTick  " + millisUntilFinished / 1000);
            }
        };
        // CountDownTimer delivers its ticks through a Handler on the calling thread, so this must
        // be called from a thread with a Looper, such as the host's main thread that calls
        // startSplashAD.
        timer.start();
    }

    /**
     * Called only from the first startWithAppID, so the tracker, and the Activity it holds, are
     * fixed for the life of the process.
     */
    private void setupDeviceTracker(Activity activity, String appKey, String userKey) {
        deviceTracker = new DeviceTracker(activity);
        getDeviceTracker().setUserKey(userKey);
        getDeviceTracker().setAppKey(appKey);
    }

    /**
     * The only splash message that carries its ad in obj. The SPASHADPLAY case casts it back to
     * SplashAd.
     */
    private void sendSplashPlay(SplashAd splashAd) {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_SPASHADPLAY.getCode();
        msg.arg1 = 1;
        msg.obj = splashAd;
        handler.sendMessage(msg);
    }

    /**
     * Opens the URL with any app that handles ACTION_VIEW. The resolveActivity check skips the
     * launch when no app can handle the URI, instead of letting startActivity throw.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (intent.resolveActivity(getDeviceTracker().getActivity().getPackageManager()) != null)
            getDeviceTracker().getActivity().startActivity(intent);
    }

    /**
     * Shares a web page through the messaging library's classes, which are all reached by
     * reflection, so the SDK has no compile-time dependency on them. It builds the web-page
     * object, wraps it in a media message with a title, description and optional thumbnail, puts
     * that into a send request, and passes the request to the API object stored by setWXAPIObject.
     */
    private void shareWebPage(String url, String title, String description, String thumbImage) {
        if (!isWeChatReady()) {
            return;
        }
        try {
            // The weak referent is checked again here, because it may have been collected after
            // isWeChatReady() returned.
            Object wxApi = wxApiRef.get();
            if (wxApi == null)
                return;

            Class<?> wxWebPageClass = Class.forName("com.tencent.mm.sdk.openapi.WXWebpageObject");
            Object webPage = wxWebPageClass.newInstance();
            Field webPageField = wxWebPageClass.getDeclaredField("webpageUrl");
            webPageField.set(webPage, url);

            Class<?> wxMediaClass = Class.forName("com.tencent.mm.sdk.openapi.WXMediaMessage");
            Object media = wxMediaClass.newInstance();
            Field mediaField = wxMediaClass.getDeclaredField("mediaObject");
            Field titleForMediaField = wxMediaClass.getDeclaredField("title");
            Field descForMedia = wxMediaClass.getDeclaredField("description");

            // The thumbnail comes from the current ad's endcard folder under the preload
            // directory. If the file is missing or cannot be decoded, thumbData stays unset and
            // the share goes out without a picture.
            String endcardPath = AdCacheManager.getPreloadDirectory(getDeviceTracker().getActivity()) + "/" + currentAd.getAdId() + "/endcard/" + thumbImage;
            File file = new File(endcardPath);
            if (file.exists()) {
                Field thumbData = wxMediaClass.getDeclaredField("thumbData");
                Bitmap bmp = BitmapFactory.decodeFile(endcardPath);
                if (bmp != null) {
                    Bitmap thb = scaleThumbnail(bmp);
                    if (thb != null) {
                        byte[] thbData = SdkUtils.bitmapToPng(thb, true);
                        thumbData.set(media, thbData);
                    }
                }
            }

            mediaField.set(media, webPage);
            titleForMediaField.set(media, title);
            descForMedia.set(media, description);

            // The $ in the name reaches a nested class. transaction is looked up with getField, so
            // it must be public, while message and scene use getDeclaredField.
            Class<?> reqClass = Class.forName("com.tencent.mm.sdk.openapi.SendMessageToWX$Req");
            Object req = reqClass.newInstance();
            Class<?> reqCls = req.getClass();
            Field reqTransactionField = reqCls.getField("transaction");
            Field reqMsgField = reqCls.getDeclaredField("message");
            Field reqSceneField = reqCls.getDeclaredField("scene");
            // The transaction gets the current milliseconds appended, so two shares sent in
            // different milliseconds get different transaction strings.
            reqTransactionField.set(req, appendTimestamp("webPage"));
            reqMsgField.set(req, media);
            reqSceneField.setInt(req, 1);

            Class<?> wxapiClass = Class.forName("com.tencent.mm.sdk.openapi.WXApiImplV10");
            Method sendReqMethod = wxapiClass.getMethod("sendReq", Class.forName("com.tencent.mm.sdk.openapi.BaseReq"));
            sendReqMethod.invoke(wxApi, req);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent when the update fails or the config is rejected. obj may be null when the error message
     * was not JSON. The handler then clears the saved udid and may send an active request.
     */
    private void sendUpdateConfigResult(JSONObject json) {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_UPDATECONFIG.getCode();
        msg.arg1 = 0;
        msg.obj = json;
        handler.sendMessage(msg);
    }

    /**
     * Passes the closing ad's id and the two final flags to every listener. It runs inside
     * adEventReport's posted runnable, before currentAd can change.
     */
    private void notifyAdEnd(boolean finishedPlaying, boolean actionClicked) {
        CentrixLogger.debug(TAG, "onAdEnd call");
        HashSet<EventListener> listeners = getEventListeners();
        for (EventListener l : listeners) {
            l.onAdEnd(currentAd.getAdId(), finishedPlaying, actionClicked);
        }
    }

    /**
     * Loops over all installed packages and looks for an exact package-name match. With no match,
     * or a null list, it returns false.
     */
    private boolean isWeChatInstalled(Context context) {
        boolean ret = false;
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            int infoSize = packageInfos.size();
            for (int i = 0; i < infoSize; i++) {
                if (packageInfos.get(i).packageName.equals("com.tencent.mm")) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the input followed by the current milliseconds, or just the milliseconds when the
     * input is null. For example, "webPage" becomes "webPage" followed by those digits.
     */
    private String appendTimestamp(String input) {
        if (input == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return input + System.currentTimeMillis();
    }

    /**
     * Failure result of requestActive. For a config the server rejected, obj holds the full
     * response, whose "status" the handler checks.
     */
    private void sendActiveResult(JSONObject response) {
        Message msg = Message.obtain();
        msg.what = ApiModel.DORRAREX_API_MODEL_ACTIVE.getCode();
        msg.arg1 = 0;
        msg.obj = response;
        handler.sendMessage(msg);
    }

    /**
     * adPlayable is updated before the listeners are called, so a listener that asks for
     * playability during its callback sees the new value.
     */
    private void notifyAdPlayableChanged(boolean playable) {
        adPlayable = playable;
        HashSet<EventListener> listeners = getEventListeners();
        for (EventListener l : listeners) {
            l.onAdPlayableChanged(playable);
        }
        CentrixLogger.info(TAG, "ADPlayAbleStatus Changed");
    }

    /**
     * Checks the current connection against the network code in the config.
     */
    private boolean isNetworkAllowed(Context context) {
        int networkPolicy = AppConfig.getInstance().getNetworkCode();
        // Any policy other than MOBILE or WIFI goes to the default case and returns true without
        // checking connectivity at all.
        NetworkType networkType = NetworkType.fromCode(networkPolicy);
        switch (networkType) {
            case MOBILE:
                if (NetworkUtil.isMobileConnected(context)) {
                    return true;
                }
                break;
            case WIFI:
                break;
            default:
                return true;
        }
        // MOBILE allows mobile data or wifi, WIFI only wifi
        return NetworkUtil.isWifiConnected(context);
    }

    /**
     * The reason text goes to listeners unchanged. fetchAD and fetchInterstitialAD use it for each
     * refusal, so listeners can tell the causes apart by the string.
     */
    private void notifyAdUnavailable(String reason) {
        HashSet<EventListener> listeners = getEventListeners();
        for (EventListener l : listeners) {
            l.onAdUnavailable(reason);
        }
    }

    /**
     * The Action event is recorded first, so it carries actionClicked = true. The URL opens only
     * when it is not empty, and the listener is told about the click in every case.
     */
    private void onSplashAdClicked(String filePath) {
        reportAdEvent(AdEventType.AD_EVENT_TYPE_Action);
        if (!TextUtils.isEmpty(filePath)) {
            openUrl(filePath);
        }
        splashListener.onSplashADClicked();
    }

    /**
     * Starts FullScreenADActivity for currentAd. When no ad was chosen, it only clears adPlaying
     * so a new fetch can start.
     */
    private void playFullScreenAd() {
        if (currentAd != null) {
            String localPath = currentAd.getLocalPath(getDeviceTracker().getActivity());
            File file = new File(localPath);
            // The file check applies only in preload-only mode. In online mode the activity is
            // started even without a local file, since it also receives mp4URL and the streaming
            // flag.
            if (onlyPreload && (!file.exists() || !file.canRead())) {
                notifyAdUnavailable("ad resource file can't access");
                adPlaying = false;
            } else {
                Intent intent = new Intent(getDeviceTracker().getActivity(),
                        FullScreenADActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // isStreamingVideo is decided here, before the launch, and passed as an extra, so
                // the activity does not have to check it again.
                boolean streamingVideo = currentAd.isStreamingVideo(getDeviceTracker().getActivity());
                intent.putExtra("adid", currentAd.getAdId());
                intent.putExtra("mp4URL", currentAd.getMp4Url());
                intent.putExtra("path", localPath);
                intent.putExtra("campaignID", currentAd.getCampaignId());
                intent.putExtra("creativeID", currentAd.getCreativeId());
                intent.putExtra("autorotation", currentAd.isAutoRotation());
                // Portrait means strictly taller than wide: 720x1280 gives true, and a square
                // 720x720 gives false.
                intent.putExtra("isPortrait", currentAd.getVideoHeight() > currentAd.getVideoWidth());
                intent.putExtra("isStreamingVideo", streamingVideo);
                intent.putExtra("iecOrientionType", currentAd.getIecOrientationType());
                String endcard = AdCacheManager.getPreloadDirectory(getDeviceTracker().getActivity()) + "/" + currentAd.getAdId() + "/endcard/index.html";
                intent.putExtra("endcard", endcard);
                intent.putExtra("close_show_time", AppConfig.getInstance().getCloseShowTime());
                getDeviceTracker().getActivity().startActivity(intent);
                // overridePendingTransition(0, 0) turns off the activity switch animation, so the
                // ad appears at once.
                getDeviceTracker().getActivity().overridePendingTransition(0, 0);
            }
        } else {
            adPlaying = false;
        }
    }

    /**
     * Works like playFullScreenAd, but starts InterstitialFADActivity, passes the raw video size,
     * and adds the path of the ad's zip file in the cache folder.
     */
    private void playInterstitialAd() {
        // The fullscreen flag is posted to the handler, so it is set on the main thread after the
        // current message ends. adEventReport clears it again when Close is reported.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getDeviceTracker().getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
        if (currentAd != null) {
            String localPath = currentAd.getLocalPath(getDeviceTracker().getActivity());
            File file = new File(localPath);
            if (onlyPreload && (!file.exists() || !file.canRead())) {
                notifyAdUnavailable("ad resource file can't access");
                adPlaying = false;
            } else {
                boolean streamingVideo = currentAd.isStreamingVideo(getDeviceTracker().getActivity());
                Intent intent = new Intent(getDeviceTracker().getActivity(), InterstitialFADActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("adid", currentAd.getAdId());
                intent.putExtra("mp4URL", currentAd.getMp4Url());
                intent.putExtra("path", localPath);
                intent.putExtra("campaignID", currentAd.getCampaignId());
                intent.putExtra("creativeID", currentAd.getCreativeId());
                intent.putExtra("isStreamingVideo", streamingVideo);
                intent.putExtra("isPortrait", currentAd.getVideoHeight() > currentAd.getVideoWidth());
                intent.putExtra("videoHeight", currentAd.getVideoHeight());
                intent.putExtra("videoWidth", currentAd.getVideoWidth());
                intent.putExtra("iecOrientionType", currentAd.getIecOrientationType());
                String endcard = AdCacheManager.getPreloadDirectory(getDeviceTracker().getActivity()) + "/" + currentAd.getAdId() + "/endcard/index.html";
                intent.putExtra("endcard", endcard);
                // The zip path is built from the preload directory, a "cache" subfolder and the
                // ad's zip name with ".zip" added, whether or not that file exists.
                String iecZipLocalPath = AdCacheManager.getPreloadDirectory(getDeviceTracker().getActivity()) + "/cache/" + currentAd.getIecZipName() + ".zip";
                intent.putExtra("iecZipPath", iecZipLocalPath);
                intent.putExtra("close_show_time", AppConfig.getInstance().getCloseShowTime());
                getDeviceTracker().getActivity().startActivity(intent);
                getDeviceTracker().getActivity().overridePendingTransition(0, 0);
            }
        } else {
            adPlaying = false;
        }
    }

    /**
     * Nothing is sent when currentAd is null. Because reportAdEvent also calls this for splash
     * plays, listeners then get the id of currentAd, if there is one, and not the splash's id.
     */
    private void notifyAdStart() {
        HashSet<EventListener> listeners = getEventListeners();
        for (EventListener l : listeners) {
            if (currentAd != null) {
                l.onAdStart(currentAd.getAdId());
            }
        }
    }

    /**
     * Uses whole seconds since the last close. Since lastAdTime starts at 0, the first check
     * always passes. With an interval of 30, an ad closed 29,999 ms ago gives 29 s, so this
     * returns false.
     */
    private boolean isPlayIntervalElapsed() {
        long ms = System.currentTimeMillis() - lastAdTime;
        // Integer division truncates, so the gap must reach the full interval in whole seconds
        // before it passes.
        long seconds = ms / 1000;
        return seconds >= AppConfig.getInstance().getPlayIntervalSeconds();
    }

    /**
     * Asks the server for a config update on a named worker thread and turns the result into an
     * UPDATECONFIG message for the handler.
     */
    private void requestConfigUpdate() {
        int policy = AppConfig.getInstance().getNetworkPolicy();
        Context ctx = getDeviceTracker().getActivity();
        // Nothing is sent when there is no network, when Wi-Fi is connected under policy 1, or
        // when mobile data is connected under policy 2. In those cases no result message follows.
        if (!NetworkUtil.isNetworkAvailable(ctx) ||
                (NetworkUtil.isWifiConnected(ctx) && policy == 1)
                || (NetworkUtil.isMobileConnected(ctx) && policy == 2)) {
            return;
        }
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                requestClient.requestConfig(new RequestListener() {
                    @Override
                    public void onFailure(Error error) {
                        // The failure text is parsed as JSON when it can be. If it is not JSON, or
                        // there is no error, the failure goes out with a null payload.
                        JSONObject json = null;
                        if (error != null && error.getMessage() != null) {
                            try {
                                json = new JSONObject(error.getMessage());
                            } catch (JSONException e) {
                                // message is not JSON, report without details
                            }
                        }
                        sendUpdateConfigResult(json);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // applyConfig can reject a well-formed response. Only an accepted config
                        // is written to the cache file that restoreConfig reads on the next
                        // launch; a rejected one is sent on as a failure with the response
                        // attached.
                        boolean ok = AppConfig.getInstance().applyConfig(response);
                        if (ok) {
                            String cacheDir = SdkUtils.getCacheDirPath(getDeviceTracker().getActivity());
                            if (cacheDir != null) {
                                SdkUtils.writeJson(cacheDir + "/config", response);
                            }
                            sendUpdateConfigSuccess();
                        } else {
                            sendUpdateConfigResult(response);
                        }
                    }
                });
            }
        });
        task.setName("updateConfigRequest");
        task.start();
    }

    /**
     * Makes the full active request used on a first launch or after a mismatch. It has the same
     * network check and the same cache-and-report steps as requestConfigUpdate, but reports as
     * ACTIVE.
     */
    private void requestActive() {
        int policy = AppConfig.getInstance().getNetworkPolicy();
        Context ctx = getDeviceTracker().getActivity();
        if (!NetworkUtil.isNetworkAvailable(ctx) ||
                (NetworkUtil.isWifiConnected(ctx) && policy == 1)
                || (NetworkUtil.isMobileConnected(ctx) && policy == 2)) {
            return;
        }
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                requestClient.sendActive(new RequestListener() {
                    @Override
                    public void onFailure(Error error) {
                        JSONObject json = null;
                        if (error != null && error.getMessage() != null) {
                            try {
                                json = new JSONObject(error.getMessage());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // With a null payload, the handler does not retry, because its retry needs
                        // a parsed "status".
                        sendActiveResult(json);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        boolean ok = AppConfig.getInstance().applyConfig(response);
                        if (ok) {
                            String cacheDir = SdkUtils.getCacheDirPath(getDeviceTracker().getActivity());
                            if (cacheDir != null) {
                                SdkUtils.writeJson(cacheDir + "/config", response);
                            }
                            sendActiveSuccess();
                        } else {
                            sendActiveResult(response);
                        }
                    }
                });
            }
        });
        task.setName("activeRequest");
        task.start();
    }

    /**
     * Synchronized so worker threads and the main thread can't create two sets. Callers iterate
     * the returned set directly.
     */
    private synchronized HashSet<EventListener> getEventListeners() {
        if (eventListeners == null) {
            eventListeners = new HashSet<EventListener>();
        }
        return eventListeners;
    }

    /**
     * Asks the server which ad to play, offering the candidate list chosen by onlyPreload, and
     * reports the outcome as PLAYAD. fetchAD or fetchInterstitialAD have already set adPlaying and
     * the mode.
     */
    private void requestPlayAd() {
        CentrixLogger.error(TAG, "playADRequest() called");
        CentrixLogger.debug(TAG, "playADRequest() called");
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                CentrixLogger.debug(TAG, "run() called");
                try {
                    JSONObject params = new JSONObject();
                    params.put("ShowADOptionKeyOnlyPreload", onlyPreload);
                    params.put("ShowADOptionKeyInterstitialAD", interstitialMode);
                    StringBuilder b = new StringBuilder("FectAD ");
                    ArrayList<PreloadAd> samples;
                    // Both are cleared before the request, so a failed request leaves no old ad or
                    // id behind to be played or reported.
                    requestId = null;
                    currentAd = null;
                    if (onlyPreload) {
                        b.append("onlyPreload");
                        samples = AdCacheManager.getInstance().getDownloadedAds(getDeviceTracker().getActivity());
                    } else {
                        b.append("onlineAD");
                        samples = AdCacheManager.getInstance().getOnlineReadyAds(getDeviceTracker().getActivity());
                    }
                    CentrixLogger.info(TAG, b.toString());
                    // The two option flags go along as JSON params, so the server knows whether
                    // only cached ads may be chosen and whether the ad is interstitial.
                    requestClient.requestStreamingAd(samples, params, new RequestListener() {
                        @Override
                        public void onFailure(Error error) {
                            sendPlayAdFailure();
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            PreloadAd playingAd = PreloadAd.fromJson(response);
                            if (playingAd != null) {
                                try {
                                    // A response without "requestID" still plays the ad. Its
                                    // events then carry a null request id.
                                    requestId = response.getString("requestID");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                currentAd = playingAd;
                                sendPlayAdSuccess();
                            } else {
                                sendPlayAdFailure();
                            }
                        }
                    });
                } catch (Exception e) {
                    // An exception while building the request clears adPlaying so the next fetch
                    // is allowed. No message is sent, so listeners are not told on this path.
                    adPlaying = false;
                    e.printStackTrace();
                }
            }
        });
        task.setName("playADRequest");
        task.start();
    }

    /**
     * Reports the click for the ad that just closed and asks for its action URL on an unnamed
     * thread. Either outcome comes back as an ACTION message, and the handler sends the queued
     * events after that.
     */
    private void requestActionUrl() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                requestClient.reportAction(getCurrentAd(), requestId, new RequestListener() {
                    @Override
                    public void onFailure(Error error) {
                        actionUrl = null;
                        sendActionFailure();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // A response without "actionURL" counts as a failure, so the handler
                            // does not try to open a null URL.
                            actionUrl = response.getString("actionURL");
                            sendActionSuccess();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            actionUrl = null;
                            sendActionFailure();
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * While logging is enabled, hands a logged line to the handler as a LOG message, which passes
     * it on to the LogProcListener on the main thread.
     */
    void sendLogMessage(String message, int level) {
        if (loggingEnabled && handler != null) {
            Message msg = Message.obtain();
            msg.what = ApiModel.DORRAREX_API_MODEL_LOG.getCode();
            msg.arg1 = level;
            msg.obj = message;
            handler.sendMessage(msg);
        }
    }

    /**
     * Read by the LOG case, so the listener set at that moment is the one that gets the message.
     */
    private LogProcListener getLogProcListener() {
        return logProcListener;
    }

    /**
     * Asks the server for the splash to show now, offering the cached splash item. The countdown
     * starts right after the thread is launched, and the response must arrive before it ends, or
     * the handler drops it.
     */
    private void requestSplashAd() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SplashAd cachedSplash = AdCacheManager.getInstance().getSplashItem();
                requestClient.requestStreamingSplashAd(cachedSplash, new RequestListener() {
                    @Override
                    public void onFailure(Error error) {
                        sendSplashAdPlayFailure();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // The "splash_adid" value is null when it was never stored, and
                        // equals(null) is false, so the result is a play failure.
                        SharedPreferences prefs = getDeviceTracker().getActivity().getSharedPreferences("splash", Context.MODE_PRIVATE);
                        String md5 = prefs.getString("splash_adid", null);

                        if (response.has("splasherAd")) {
                            try {
                                // If parsing throws, splashAd keeps its earlier value, and the
                                // file-key check below is made against that value.
                                splashRequestId = response.getString("requestID");
                                JSONObject retObj = response.getJSONObject("splasherAd");
                                splashAd = SplashAd.fromJson(retObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A splash plays only if the returned ad's file key equals the
                            // stored "splash_adid" value. If the response has no "splasherAd",
                            // neither play nor failure is sent.
                            if (splashAd != null && splashAd.getFileKey().equals(md5)) {
                                sendSplashPlay(splashAd);
                            } else {
                                sendSplashAdPlayFailure();
                            }
                        }
                    }
                });
            }
        });

        t.start();
        // splashCountdownSeconds has just been reset to 2 by startSplashAD, so the window is 2000
        // ms after the thread is launched.
        startCountdown(splashCountdownSeconds);
    }

    /**
     * Fetches the splash to preload and stores it as the cache's splash item. When the stored
     * "splash_adid" equals that item's file key and SplashHelper says the image at
     * "splash_image_path" is valid, it only marks the splash as preloaded. Otherwise the
     * SPASHADPRELOAD message makes the handler download it.
     */
    private void requestPreloadSplashList() {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                SplashAd cachedSplash = AdCacheManager.getInstance().getSplashItem();
                requestClient.requestSplashAd(cachedSplash, new RequestListener() {
                    @Override
                    public void onFailure(Error error) {
                        sendSplashAdPreloadFailure();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        boolean success = false;
                        SplashAd item = null;
                        if (response.has("splasherAd")) {
                            try {
                                JSONObject retObj = response.getJSONObject("splasherAd");
                                item = SplashAd.fromJson(retObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (item != null) {
                                AdCacheManager.getInstance().setSplashItem(item);
                                success = true;
                            }
                        }

                        // A response without "splasherAd", or one that fails to parse, counts as a
                        // failure, and the handler takes no action on it.
                        if (success) {
                            SharedPreferences sharedPrefs = getDeviceTracker().getActivity().getSharedPreferences("splash", Context.MODE_PRIVATE);
                            String splashAdId = sharedPrefs.getString("splash_adid", "");
                            String localPath = sharedPrefs.getString("splash_image_path", "");
                            // splashPreloaded is set here on the worker thread, not through the
                            // handler, so this case never reaches the main thread.
                            if (splashAdId.equals(item.getFileKey()) && SplashHelper.isImageValid(localPath)) {
                                splashPreloaded = true;
                            } else {
                                sendSplashAdPreloadSuccess();
                            }
                        } else {
                            sendSplashAdPreloadFailure();
                        }
                    }
                });
            }
        });
        task.setName("preloadsplashADListRequest");
        task.start();
    }

    /**
     * Replaces the preload list with a fresh one from the server, offering the online-ready ads as
     * candidates. It reports as PRELOADADLIST.
     */
    private void requestPreloadList() {
        if (adPlaying) {
            CentrixLogger.warn(TAG, "current is playing ad, can't update preloadad list");
            return;
        }
        // Downloads are cancelled before the network policy check, so they stop even when the
        // network does not match the config and no new list is requested.
        clearAdCache();
        if (!isNetworkAllowed(getDeviceTracker().getActivity())) {
            CentrixLogger.warn(TAG, "current network status not match config.");
            return;
        }
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<PreloadAd> samples = AdCacheManager.getInstance().getOnlineReadyAds(getDeviceTracker().getActivity());
                requestClient.requestAd(samples, new RequestListener() {
                    @Override
                    public void onFailure(Error error) {
                        sendPreloadListFailure();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // adPlaying is checked again because a play may have started while this
                        // request was in flight. That response is dropped and no message is sent.
                        if (adPlaying) {
                            CentrixLogger.warn(TAG, "current is playing ad,can't update preloadad list");
                        } else {
                            boolean ok = AdCacheManager.getInstance().loadPreloadVideos(response);
                            if (ok) {
                                sendPreloadListSuccess();
                            } else {
                                sendPreloadListFailure();
                            }
                        }
                    }
                });
            }
        });
        task.setName("preloadADListRequest");
        task.start();
    }

    /**
     * Sends the queued tracking events and reports as REPORT. With an empty or null queue it sends
     * nothing and starts no thread.
     */
    private void requestReport() {
        if (getDeviceTracker().getEvents() == null || getDeviceTracker().getEvents().size() == 0) {
            return;
        }
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                // The events are read again on the worker thread, so events added after the check
                // above are sent too.
                requestClient.reportStatus(getDeviceTracker().getEvents(), new RequestListener() {
                    @Override
                    public void onFailure(Error error) {
                        sendReportFailure();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        sendReportSuccess();
                    }
                });
            }
        });
        task.setName("reportRequest");
        task.start();
    }

    /**
     * The same as requestReport, but for the splash AdEvents, reporting as SPASHADREPORT. A
     * success clears that list.
     */
    private void requestSplashReport() {
        if (getDeviceTracker().getAds() == null || getDeviceTracker().getAds().size() == 0) {
            return;
        }
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {

                requestClient.reportSplashAdStatus(getDeviceTracker().getAds(), new RequestListener() {
                    @Override
                    public void onFailure(Error error) {
                        sendSplashAdReportFailure();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        sendSplashAdReportSuccess();
                    }
                });
            }
        });
        task.setName("reportSplashADRequest");
        task.start();
    }

    /**
     * instance is created when the class loads, so this always returns the same object.
     */
    public static synchronized Dorrarex sharedInstance() {
        return instance;
    }

    /**
     * Registers a connectivity callback and records whether registration worked. On each change
     * the callback either marks that the network was lost or catches up on the work missed while
     * offline.
     */
    private void registerNetworkListener() {
        listenerRegistered = NetworkUtil.registerConnectivityReceiver(getDeviceTracker().getActivity(), new Runnable() {
            @Override
            public void run() {
                // Before config has loaded, any regained network retries the config path. After
                // that, the preload requests run again only if an earlier callback set
                // networkPending.
                if (NetworkUtil.isNetworkAvailable(getDeviceTracker().getActivity())) {
                    if (!configLoaded) {
                        restoreConfig();
                    } else if (networkPending) {
                        networkPending = false;
                        requestPreloadList();
                        if (!splashPreloaded) {
                            requestPreloadSplashList();
                        } else {
                            requestSplashReport();
                        }
                    }
                } else {
                    // Only this branch sets networkPending, so the catch-up runs only after a loss
                    // of network that the callback actually saw.
                    networkPending = true;
                }
            }
        });
    }

    /**
     * Re-runs restoreConfig at the config's update interval, whenever the network is up. The
     * interval is read once, so later config changes do not change the period.
     */
    private void scheduleConfigUpdates() {
        Runnable task = new Runnable() {
            public void run() {
                Context ctx = getDeviceTracker().getActivity();
                if (NetworkUtil.isNetworkAvailable(ctx)) {
                    restoreConfig();
                }
            }
        };
        // Each call creates its own executor. The configLoaded guard in the handler makes sure
        // this happens once.
        ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutor.scheduleAtFixedRate(task, AppConfig.getInstance().getUpdateIntervalSeconds(),
                AppConfig.getInstance().getUpdateIntervalSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Periodically asks for a new preload list, and a splash list while none is preloaded,
     * skipping any run without a network.
     */
    private void schedulePreloadChecks() {
        Runnable task = new Runnable() {
            public void run() {
                Context ctx = getDeviceTracker().getActivity();
                if (NetworkUtil.isNetworkAvailable(ctx)) {
                    requestPreloadList();
                    if (!splashPreloaded) {
                        requestPreloadSplashList();
                    }
                }
            }
        };
        ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first run comes 1 second after scheduling, then one run every preload interval in
        // seconds, read once from the config at this point.
        scheduledExecutor.scheduleAtFixedRate(
                task, 1, AppConfig.getInstance().getPreloadIntervalSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Runs after downloadSplashAd completes. It relies on requestPreloadSplashList having stored
     * the splash item in the cache before the SPASHADPRELOAD message was sent.
     */
    private void preloadSplashAssets() {
        SplashAd splashAd = AdCacheManager.getInstance().getSplashItem();
        SplashHelper.preload(getDeviceTracker().getActivity(), splashAd.getFileKey(),
                splashAd.getSplashImageDir(getDeviceTracker().getActivity()), splashAd.getTargetUrl());
    }

    /**
     * Builds the main-thread handler that receives every result message and chooses the next step
     * for each ApiModel.
     */
    private void initHandler() {
        handler = new Handler(getDeviceTracker().getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The code is turned back into a constant by indexing ApiModel.values(), which
                // works only while each getCode() equals that constant's ordinal.
                ApiModel model = ApiModel.values()[msg.what];
                // A LOG message is not logged again, or it would bring about another.
                if (model != ApiModel.DORRAREX_API_MODEL_LOG) {
                    CentrixLogger.debug(TAG, "DorrarexAPIModel :" + model);
                }
                // Messages without a result still go through this, and their arg1 is ignored where
                // it has no meaning.
                boolean success = msg.arg1 > 0;
                switch (model) {
                    // A sent report clears the event queue, and the queue is saved either way, so
                    // a failed send keeps the events for the next try. Preload downloads then
                    // start.
                    case DORRAREX_API_MODEL_REPORT:
                        if (success) {
                            getDeviceTracker().clearEvents();
                        }
                        getDeviceTracker().saveEvents();
                        preloadAfterSdkReady();
                        break;
                    // The report is sent after the URL is handled, whether or not the action
                    // request worked, so events of a clicked ad are sent too.
                    case DORRAREX_API_MODEL_ACTION:
                        if (success) {
                            openUrl(actionUrl);
                        }
                        // Called after the ACTION message, so the queued events include the Close
                        // event added before requestActionUrl.
                        requestReport();
                        break;
                    case DORRAREX_API_MODEL_ACTIVE:
                    case DORRAREX_API_MODEL_UPDATECONFIG:
                        if (success) {
                            // These are the three settings restoreConfig checks. Saving them lets
                            // the next launch reuse the cached config instead of making a full
                            // active request.
                            getDeviceTracker().saveSetting("firstLaunch", "true");
                            getDeviceTracker().saveSetting("udid", DeviceUtil.getUdid(getDeviceTracker().getActivity()));
                            getDeviceTracker().saveSetting("appid", getAppID());
                            // Timeouts are given in seconds in the config and converted to
                            // milliseconds. For example, a value of 15 gives 15000 ms for both
                            // connect and read.
                            EventSubmitTask.connectTimeoutMs = AppConfig.getInstance().getTimeoutSeconds() * 1000;
                            EventSubmitTask.readTimeoutMs = AppConfig.getInstance().getTimeoutSeconds() * 1000;
                            EventSubmitTask.maxRetries = AppConfig.getInstance().getMaxRetries();
                            if (!configLoaded) {
                                configLoaded = true;
                                schedulePreloadChecks();
                                scheduleConfigUpdates();
                            }
                        } else {
                            // Clearing the saved udid makes restoreConfig's device check fail on
                            // its next run, so it falls back to requestActive.
                            getDeviceTracker().saveSetting("udid", null);
                            JSONObject response = (JSONObject) msg.obj;
                            if (NetworkUtil.isNetworkAvailable(getDeviceTracker().getActivity()) && response != null) {
                                // A missing "status" leaves the default 1, which does not match
                                // the retry test.
                                int errorCode = 1;
                                try {
                                    errorCode = Integer.parseInt(response.getString("status"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Only the last three digits count. A status of "202" or "3202"
                                // gives 202 and retries at once, while "203" does not.
                                if (errorCode % 1000 == 202) {
                                    requestActive();
                                }
                            }
                        }
                        break;
                    // Starts playback once the server has chosen an ad. In preload-only mode it
                    // plays at once; in online mode it first downloads the chosen ad, cancelling
                    // any other downloads.
                    case DORRAREX_API_MODEL_PLAYAD:
                        if (success) {
                            if (onlyPreload) {
                                if (interstitialMode) {
                                    playInterstitialAd();
                                } else {
                                    playFullScreenAd();
                                }
                            } else {
                                // Other downloads are cancelled first, so the chosen ad's download
                                // is the only one running.
                                AdCacheManager.getInstance().cancelDownloads();
                                AdCacheManager.getInstance().downloadItem(currentAd, new AdDownloadListener() {
                                    @Override
                                    public void onDownloadSuccess(PreloadAd item) {
                                        if (interstitialMode) {
                                            playInterstitialAd();
                                        } else {
                                            playFullScreenAd();
                                        }
                                    }

                                    // A failed download clears adPlaying and logs an error.
                                    // Listeners get no onAdUnavailable on this path.
                                    @Override
                                    public void onDownloadFailed(PreloadAd item) {
                                        adPlaying = false;
                                        CentrixLogger.error(TAG, "onFailed: PlayAD Request");
                                    }
                                });
                            }
                        } else {
                            // A failed play request clears adPlaying and tells listeners no ad is
                            // ready.
                            adPlaying = false;
                            notifyAdUnavailable("current time Server not AD item ready, please wait a moment");
                        }
                        break;
                    // Checks the share map from notifyShareSuccess and passes valid ones to
                    // shareWebPage. A wrong value type throws a ClassCastException, which the
                    // catch below prints.
                    case DORRAREX_API_MODEL_SHARE:
                        try {
                            Map params = (Map) msg.obj;
                            if (params != null) {
                                String url = (String) params.get("url");
                                String title = (String) params.get("title");
                                String desc = (String) params.get("desc");
                                String image = (String) params.get("thumbImage");
                                // url, title and desc must all be non-empty, and url must start
                                // with "http" in any letter case; "https" links pass that same
                                // test. thumbImage is not checked.
                                if (url == null || title == null || desc == null
                                        || url.length() <= 0 || title.length() <= 0
                                        || desc.length() <= 0
                                        || (!(url.toLowerCase().startsWith("http") || url.startsWith("https")))) {
                                    CentrixLogger.error(TAG, "share params is invaild" + params);
                                } else {
                                    shareWebPage(url, title, desc, image);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Re-checks playability after downloads finish or onlyPreload changes, and
                    // tells listeners only when it differs from the last announced value.
                    case DORRAREX_API_MODEL_PRELOADCHECK:
                        boolean playable = Dorrarex.this.isAdPlayable();
                        if (playable != adPlayable) {
                            notifyAdPlayableChanged(playable);
                        }
                        break;
                    // A failed list, or one that arrives during a playback, leaves the cache and
                    // flags as they were.
                    case DORRAREX_API_MODEL_PRELOADADLIST:
                        if (success) {
                            if (!adPlaying) {
                                preloadListLoaded = true;
                                boolean nowPlayable = Dorrarex.this.isAdPlayable();
                                if (nowPlayable != adPlayable) {
                                    notifyAdPlayableChanged(nowPlayable);
                                }
                                StringBuilder logMsg = new StringBuilder();
                                logMsg.append("Preload List:\n");
                                // The ids are logged only as information. The list is then saved
                                // to disk, so the next startWithAppID can load it again.
                                List<PreloadAd> preloadAds = AdCacheManager.getInstance().getAdList();
                                for (PreloadAd item : preloadAds) {
                                    logMsg.append("\n").append(item.getAdId());
                                }
                                CentrixLogger.info(TAG, logMsg.toString());
                                // The list is saved before the downloads start, so the stored list
                                // matches what the downloads will fill.
                                AdCacheManager.getInstance().saveToDisk(getDeviceTracker().getActivity());
                                preloadAfterSdkReady();
                            }
                        }
                        break;
                    default:
                        CentrixLogger.debug(TAG, "Default : unknow API Model");
                        break;
                    case DORRAREX_API_MODEL_LOG:
                        if (getLogProcListener() != null) {
                            getLogProcListener().onLogMessage((String) msg.obj, msg.arg1);
                        }
                        break;
                    // The flag is set as soon as the download starts, before it finishes, so the
                    // periodic checks stop asking for the splash list right away.
                    case DORRAREX_API_MODEL_SPASHADPRELOAD:
                        if (success) {
                            splashPreloaded = true;
                            AdCacheManager.getInstance().downloadSplashAd(new Runnable() {
                                @Override
                                public void run() {
                                    preloadSplashAssets();
                                }
                            });
                        }
                        break;
                    // Shows a splash only for a successful response while the host is in the
                    // foreground and the countdown has not ended. A failed response calls no
                    // splash listener method.
                    case DORRAREX_API_MODEL_SPASHADPLAY:
                        if (success) {
                            // If the host is paused, or the 2 s window has passed, the ad is
                            // dropped and nothing is reported.
                            if (inForeground && !countdownFinished) {
                                try {
                                    SplashAd splashAd = (SplashAd) msg.obj;
                                    SplashHelper.showSplash(
                                            getDeviceTracker().getActivity(),
                                            null, (int) splashDuration,
                                            splashAd.getTargetUrl(),
                                            splashAdSpeed, new SplashHelper.SplashCallback() {
                                                @Override
                                                public void onPlay() {
                                                    onSplashPlay();
                                                }

                                                @Override
                                                public void onClick(String url) {
                                                    onSplashAdClicked(url);
                                                }

                                                @Override
                                                public void onClose(boolean finished) {
                                                    onSplashClose();
                                                }
                                            });
                                } catch (Exception e) {
                                    // If showing the splash throws, the listener gets an error and
                                    // a close, in that order, and is then set to null.
                                    splashListener.onShowSplashError("no splash ad resoucd");
                                    splashListener.onSplashADClosed();
                                    splashListener = null;
                                    e.printStackTrace();
                                }
                            }
                        }

                        break;
                    // Clears the reported splash events only after they were sent; after a failure
                    // they stay for the next splash close.
                    case DORRAREX_API_MODEL_SPASHADREPORT:
                        if (success) {
                            getDeviceTracker().clearAds();
                        }
                        break;
                }

            }
        };
    }

    /**
     * Records the Play event before telling the listener, so the new play session id is in place
     * first.
     */
    private void onSplashPlay() {
        reportAdEvent(AdEventType.AD_EVENT_TYPE_Play);
        splashListener.onShowSplashPresentView();
    }

    /**
     * Records the Close event, which also sends the splash report, and then tells the listener.
     */
    private void onSplashClose() {
        reportAdEvent(AdEventType.AD_EVENT_TYPE_Close);
        splashListener.onSplashADClosed();
    }

    /**
     * Records splash events in the DeviceTracker's ad list. It runs on the calling thread, unlike
     * adEventReport, which posts to the handler. Nothing is recorded when there is no splashAd.
     */
    protected void reportAdEvent(AdEventType type) {
        CentrixLogger.debug(Dorrarex.TAG, "adEventReport: " + type);
        SplashAd ad = splashAd;
        // splashAd is copied to a local first, so a response that replaces it on a worker thread
        // cannot change the ad partway through this event.
        if (ad != null) {
            if (type == AdEventType.AD_EVENT_TYPE_Play) {
                notifyAdStart();
                playSessionId = SdkUtils.generateId();
                actionClicked = false;

                // Each splash play is counted and the cache saved right away, so the count is kept
                // even if the process stops during the splash.
                AdCacheManager.getInstance().countSplashPlay();
                AdCacheManager.getInstance().saveToDisk(getDeviceTracker().getActivity());
            } else if (type == AdEventType.AD_EVENT_TYPE_Action) {
                actionClicked = true;
            }

            long timestamp = System.currentTimeMillis();

            // Splash event codes are offset by 200; regular ad events use 100, so the server can
            // tell them apart. For example, a type code of 3 would be sent as 203.
            AdEvent event = new AdEvent(ad.getCampaignId(), ad.getCreativeId(), playSessionId, timestamp, type.getCode() + 200, actionClicked, splashRequestId);
            getDeviceTracker().addAd(event);
            // Close is the point at which the collected splash events are sent.
            if (type == AdEventType.AD_EVENT_TYPE_Close) {
                requestSplashReport();
            }
        }
    }

    /**
     * All three must hold: an API object was stored, it has not been collected, and the package
     * checked by isWeChatInstalled is installed.
     */
    protected boolean isWeChatReady() {
        return wxApiRef != null && wxApiRef.get() != null && isWeChatInstalled(getDeviceTracker().getActivity());
    }

    /**
     * Called by the ad activities for each playback event. Posting to the handler keeps the state
     * changes on the main thread in the order the calls were made.
     */
    public void adEventReport(final AdEventType eventType, final float playProgress) {

        CentrixLogger.info(Dorrarex.TAG, "adEventReport: %s", eventType.toString());
        // The runnable reads currentAd when it runs, not at call time, so currentAd must still be
        // set when a Close arrives.
        handler.post(new Runnable() {
            @Override
            public void run() {
                float elapsed = playProgress;
                // A Play event starts a new session: a new id, the start progress saved, the flags
                // reset, the ad updated in the cache and the cache saved.
                if (eventType == AdEventType.AD_EVENT_TYPE_Play) {
                    notifyAdStart();
                    playSessionId = SdkUtils.generateId();
                    // The Play event itself is sent with progress 0 and the saved start. For
                    // example, Play at 4.0 and then Finished at 30.5 send (4.0, 0) and then (4.0,
                    // 30.5).
                    playStartProgress = elapsed;
                    elapsed = 0;
                    actionClicked = false;
                    muted = false;
                    finishedPlaying = false;
                    AdCacheManager.getInstance().updateItem(currentAd);
                    AdCacheManager.getInstance().saveToDisk(getDeviceTracker().getActivity());
                } else if (eventType == AdEventType.AD_EVENT_TYPE_Action) {
                    actionClicked = true;
                } else if (eventType == AdEventType.AD_EVENT_TYPE_Mute) {
                    muted = true;
                } else if (eventType == AdEventType.AD_EVENT_TYPE_UnMute) {
                    muted = false;
                } else if (eventType == AdEventType.AD_EVENT_TYPE_Finished) {
                    finishedPlaying = true;
                }

                long timestamp = System.currentTimeMillis();
                // Regular ad events carry the type code plus 100, the session, both progress
                // values and the mute and click flags.
                TrackingEvent event = new TrackingEvent(currentAd.getCampaignId(), currentAd.getCreativeId(),
                        playSessionId, timestamp, eventType.getCode() + 100,
                        playStartProgress, elapsed, muted, actionClicked, requestId);

                getDeviceTracker().addEvent(event);
                // The queue is saved after each event, so events survive a process stop before
                // they are sent.
                getDeviceTracker().saveEvents();

                // On Close, a clicked ad goes through requestActionUrl, whose handler sends the
                // report afterward; an unclicked one sends the report at once.
                if (eventType == AdEventType.AD_EVENT_TYPE_Close) {
                    if (!actionClicked) {
                        requestReport();
                    } else {
                        requestActionUrl();
                    }
                    // The interval timer starts from the close, and clearing adPlaying allows the
                    // next fetch and preload list updates.
                    lastAdTime = System.currentTimeMillis();
                    adPlaying = false;

                    notifyAdEnd(finishedPlaying, actionClicked);

                    // Nested post: the fullscreen flag is cleared in a later message, after the
                    // listeners' onAdEnd callbacks have run.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getDeviceTracker().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                    });
                }
            }
        });
    }

    /**
     * Adding a listener that is already in the set has no effect. The set is changed in place
     * without locking.
     */
    public void addEventListeners(EventListener... listener) {
        HashSet<EventListener> listeners = getEventListeners();
        for (EventListener l : listener) {
            listeners.add(l);
        }
    }

    /**
     * getEventListeners() never returns null, so the check above always passes.
     */
    public void clearEventListeners() {
        if (getEventListeners() != null) {
            getEventListeners().clear();
        }
    }

    /**
     * Starts a full-screen ad play. It returns true only when a play request was sent. Each
     * refusal also tells listeners why, except when the SDK is not initialized.
     */
    public boolean fetchAD() {
        if (!sdkInitialized) {
            CentrixLogger.error(TAG, "SDK not Initiated");
            return false;
        } else if (!isPlayIntervalElapsed()) {
            CentrixLogger.info(TAG, "play ad time interval not yet exceeded.");
            notifyAdUnavailable("play ad time interval not yet exceeded.");
            return false;
        } else {
            // The checks run in order: initialized, interval elapsed, not already playing, network
            // up, an ad is playable. Each one can refuse on its own.
            if (adPlaying) {
                notifyAdUnavailable("is ad playing , please wait play ad finished");
                return false;
            } else if (NetworkUtil.isNetworkAvailable(getDeviceTracker().getActivity())) {
                if (isAdPlayable()) {
                    interstitialMode = false;
                    adPlaying = true;
                    requestPlayAd();
                    return true;
                } else {
                    // With nothing playable, it starts the missing step (config first, then the
                    // preload lists) and returns false, so the caller has to try again later.
                    if (!configLoaded) {
                        restoreConfig();
                    } else if (!preloadListLoaded) {
                        requestPreloadList();
                        if (!splashPreloaded) {
                            requestPreloadSplashList();
                        }
                    }
                    // This branch does not return; it falls through to the final return false.
                    notifyAdUnavailable("current time not AD item ready, please wait a moment");
                }
            } else {
                notifyAdUnavailable("network is not ready, please check network is connection");
                return false;
            }
        }
        // Reached only from the not-playable branch above.
        return false;
    }

    /**
     * Same checks as fetchAD, but it sets interstitialMode, so the PLAYAD case starts the
     * interstitial activity. It logs the interval refusal at error level.
     */
    public boolean fetchInterstitialAD() {
        if (!sdkInitialized) {
            CentrixLogger.error(TAG, "SDK not Initiated");
            return false;
        } else if (!isPlayIntervalElapsed()) {
            CentrixLogger.error(TAG, "play ad time interval not yet exceeded.");
            notifyAdUnavailable("play ad time interval not yet exceeded.");
            return false;
        } else {
            if (adPlaying) {
                notifyAdUnavailable("is ad playing , please wait play ad finished");
                return false;
            } else if (NetworkUtil.isNetworkAvailable(getDeviceTracker().getActivity())) {
                if (isAdPlayable()) {
                    interstitialMode = true;
                    adPlaying = true;

                    requestPlayAd();
                    return true;
                } else {
                    if (!configLoaded) {
                        restoreConfig();
                    } else if (!preloadListLoaded) {
                        requestPreloadList();
                        if (!splashPreloaded) {
                            requestPreloadSplashList();
                        }
                    }
                    notifyAdUnavailable("current time not AD item ready, please wait a moment");
                }
            } else {
                notifyAdUnavailable("network is not ready, please check network is connection");
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null until startWithAppID has run, so the methods that use it need the SDK to be
     * started first.
     */
    DeviceTracker getDeviceTracker() {
        return deviceTracker;
    }

    /**
     * The app key comes from the DeviceTracker, so this needs startWithAppID to have run.
     */
    public synchronized String getAppID() {
        return getDeviceTracker().getAppKey();
    }

    /**
     * Counts only downloaded ads, whatever onlyPreload is set to, and does not check the network,
     * so it can return true while isAdPlayable() returns false.
     */
    public boolean hasPreloadAD() {
        if (!sdkInitialized) {
            CentrixLogger.error(TAG, "SDK not Initiated");
            return false;
        }
        List<PreloadAd> list = AdCacheManager.getInstance().getDownloadedAds(getDeviceTracker().getActivity());
        return list.size() > 0;
    }

    /**
     * Uses the same list choice as requestPlayAd. It returns false when the SDK is not
     * initialized, when there is no network even if ads are cached, and when any exception is
     * thrown.
     */
    public boolean isAdPlayable() {
        if (!sdkInitialized) {
            return false;
        }
        boolean ret = false;
        try {
            // With no network, even downloaded ads count as not playable, because every play first
            // asks the server.
            if (NetworkUtil.isNetworkAvailable(getDeviceTracker().getActivity())) {
                List<PreloadAd> ads;
                if (onlyPreload) {
                    ads = AdCacheManager.getInstance().getDownloadedAds(getDeviceTracker().getActivity());
                } else {
                    ads = AdCacheManager.getInstance().getOnlineReadyAds(getDeviceTracker().getActivity());
                }
                ret = (ads != null && ads.size() > 0);
            }
        } catch (Exception e) {
            CentrixLogger.errorWithThrowable(TAG, "isAdPlayable: ", e);
        }
        return ret;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isSupportIECs() {
        return supportIECs;
    }

    /**
     * Posts the share data as a SHARE message. The handler checks it and calls shareWebPage on the
     * main thread. A null map is ignored.
     */
    public void notifyShareSuccess(Map params) {
        if (params != null) {
            Message msg = Message.obtain();
            msg.what = ApiModel.DORRAREX_API_MODEL_SHARE.getCode();
            msg.arg1 = 1;
            msg.obj = params;
            handler.sendMessage(msg);
        }
    }

    /**
     * Marks the host as in the background, so a pending splash is not shown, and stops location
     * updates.
     */
    public void onPause() {
        if (!sdkInitialized) {
            CentrixLogger.error(TAG, "SDK not Initiated");
            return;
        }
        inForeground = false;
        LocationTracker.getInstance().stopUpdates();
    }

    /**
     * Each resume starts a new uploader thread that collects device info again and refreshes
     * supportIECs.
     */
    public void onResume() {
        if (!sdkInitialized) {
            CentrixLogger.error(TAG, "SDK not Initiated");
            return;
        }
        inForeground = true;
        DeviceInfoUploader uploader = new DeviceInfoUploader(this);
        uploader.start();
    }

    /**
     * Also unregisters the connectivity receiver, so after any call the network catch-up stops
     * until startWithAppID registers it again on a fresh process.
     */
    public void removeEventListeners(EventListener... listener) {
        HashSet<EventListener> listeners = getEventListeners();
        for (EventListener l : listener) {
            listeners.remove(l);
        }
        // The receiver is unregistered even if listeners are still left in the set.
        if (listenerRegistered) {
            NetworkUtil.unregisterConnectivityReceiver(getDeviceTracker().getActivity());
            listenerRegistered = false;
        }
    }

    /**
     * Empties the ad and splash caches and fetches fresh lists. It does nothing when the SDK is
     * not initialized or while an ad is playing.
     */
    public void resetPreloadCache() {
        if (!sdkInitialized) {
            CentrixLogger.error(TAG, "SDK not Initiated");
            return;
        }
        if (adPlaying) {
            CentrixLogger.error(TAG, "SDK not Initiated");
            return;
        }
        // Downloads are cancelled before the caches are deleted, so no running download writes
        // into a folder that is being cleared.
        AdCacheManager.getInstance().cancelDownloads();
        SplashHelper.clearSplashCache(getDeviceTracker().getActivity());
        splashPreloaded = false;
        AdCacheManager.getInstance().clearAll(getDeviceTracker().getActivity());
        // Listeners hear "not playable" only if they were last told "playable", which keeps the
        // change-only rule of notifyAdPlayableChanged.
        if (adPlayable) {
            notifyAdPlayableChanged(false);
        }
        requestPreloadList();
        if (!splashPreloaded) {
            requestPreloadSplashList();
        }
    }

    /**
     * A null listener also turns logging off.
     */
    public void setDebugLogProc(LogProcListener proc) {
        logProcListener = proc;
        loggingEnabled = logProcListener != null;
    }

    /**
     * Only a real change triggers PRELOADCHECK, which re-checks playability against the newly
     * chosen ad list.
     */
    public void setIsOnlyPreload(boolean onlyPreload) {
        if (!sdkInitialized) {
            CentrixLogger.error(TAG, "SDK not Initiated");
            return;
        }
        // Setting the same value again sends nothing.
        if (this.onlyPreload != onlyPreload) {
            this.onlyPreload = onlyPreload;
            sendPreloadCheck();
        }
    }

    /**
     * Only the flag changes. sendLogMessage still needs a handler, and the LOG case needs a
     * listener, before any message is delivered.
     */
    public synchronized void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /**
     * Passed straight to SplashHelper; the SDK's own listener set is not changed.
     */
    public void setSplashDownloadListener(EventListener listener) {
        SplashHelper.setDownloadEventListener(listener);
    }

    public void setSupportIECs(boolean supportIECs) {
        this.supportIECs = supportIECs;
    }

    /**
     * Stores the host's API object for sharing, but only when its class is exactly the reflected
     * implementation class; a subclass is rejected.
     */
    public void setWXAPIObject(Object api) {
        try {
            Class<?> wxApiClass = Class.forName("com.tencent.mm.sdk.openapi.WXApiImplV10");
            // A null api throws a NullPointerException here, which the catch below prints, leaving
            // the stored reference unchanged. A missing library class is handled the same way.
            if (api.getClass().equals(wxApiClass)) {
                wxApiRef = new WeakReference<Object>(api);
            } else {
                CentrixLogger.error(TAG, "Invaild WXAPI object " + api.getClass());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns false; the container is not used. Countdown and duration reset to 2 s and 5 s
     * on each call, and splashSpeed is passed on as the splash speed.
     */
    public boolean startSplashAD(Activity parentActivity, ViewGroup container, Integer splashSpeed, SplashADEventListener listener) {
        splashListener = listener;

        splashCountdownSeconds = 2;
        splashDuration = 5;
        splashAdSpeed = splashSpeed;
        // When SplashHelper reports no splash, nothing is requested and the listener is never
        // called.
        if (SplashHelper.isSplashAvailable(parentActivity)) {
            requestSplashAd();
        }

        return false;
    }

    /**
     * Uses no container and no splash speed.
     */
    public boolean startSplashAD(Activity parentActivity, SplashADEventListener listener) {

        return startSplashAD(parentActivity, null, null, listener);
    }

    /**
     * The first call sets up the whole SDK. Later calls reset the play flags and, when online, ask
     * again for config, preload lists and reports.
     */
    public void startWithAppID(Activity activity, String appKey, String userKey) {
        if (!sdkInitialized) {
            sdkInitialized = true;
            // Must run first, because every later step reads the DeviceTracker through
            // getDeviceTracker().
            setupDeviceTracker(activity, appKey, userKey);
            // Called for its side effect of creating the cache manager before anything uses it.
            AdCacheManager.getInstance();
            String cacheDir = AdCacheManager.getPreloadDirectory(getDeviceTracker().getActivity());
            // Without a preload directory the start is undone, sdkInitialized is cleared, and a
            // later call can try again from scratch.
            if (cacheDir == null) {
                sdkInitialized = false;
                CentrixLogger.error(TAG, "can't get device storage path , start SDK Failed");
                return;
            }
            // The network listener is registered before the handler and request client are built.
            if (!listenerRegistered) {
                registerNetworkListener();
            }
            initHandler();
            initRequestClient();
            SdkStarter.start();

            // The saved ad list and queued events are reloaded, so isAdPlayable and requestReport
            // can use them from the previous run.
            AdCacheManager.getInstance().loadFromDisk(getDeviceTracker().getActivity());
            getDeviceTracker().loadEvents();

            // The service is started with the host Activity as context.
            Intent intent = new Intent(getDeviceTracker().getActivity(), DorrarexService.class);
            getDeviceTracker().getActivity().startService(intent);
        } else {
            // The flags are reset before re-syncing, so a re-start clears a playback that never
            // reported Close.
            adPlayable = false;
            adPlaying = false;
            if (NetworkUtil.isNetworkAvailable(getDeviceTracker().getActivity())) {
                try {

                    // Exceptions from any of these calls are printed, and the calls after the
                    // failing one are skipped.
                    restoreConfig();
                    requestPreloadList();
                    if (!splashPreloaded) {
                        requestPreloadSplashList();
                    }
                    requestReport();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i("Dorrarex", "Start Dorrarex SDK Version:2.0");
        CentrixLogger.info(TAG, "Start Dorrarex SDK Version:" + Dorrarex_SDK_VERSION_STRING);
    }

    /**
     * A worker thread that gathers device and app details into AppInfoManager and then refreshes
     * supportIECs on the SDK.
     */
    public static class DeviceInfoUploader extends Thread {
        /**
         * Held weakly. The SDK instance itself is a static final singleton, so the referent stays
         * reachable and get() returns it.
         */
        private WeakReference<Dorrarex> sdkRef;

        public DeviceInfoUploader(Dorrarex sdk) {
            super();

            sdkRef = new WeakReference<>(sdk);
        }

        @Override
        public void run() {
            // No Runnable was given to the constructor, so Thread.run() does nothing here.
            super.run();

            // Each call goes through the DeviceTracker's Activity, so this thread needs
            // startWithAppID to have run, which onResume checks before starting it.
            AppInfoManager.getInstance().getAppInfo().setUdid(DeviceUtil.getUdid(sdkRef.get().getDeviceTracker().getActivity()));
            AppInfoManager.getInstance().getAppInfo().setAppVersion(DeviceUtil.getAppVersion(sdkRef.get().getDeviceTracker().getActivity()));
            AppInfoManager.getInstance().getAppInfo().setAppName(DeviceUtil.getAppName(sdkRef.get().getDeviceTracker().getActivity()));
            AppInfoManager.getInstance().getAppInfo().setAndroidId(DeviceUtil.getAndroidId(sdkRef.get().getDeviceTracker().getActivity()));

            // MAC address, platform, OS version and model are read without an Activity.
            AppInfoManager.getInstance().getAppInfo().setMac(DeviceUtil.getMacAddress());
            AppInfoManager.getInstance().getAppInfo().setPlatform(DeviceUtil.getPlatform());
            AppInfoManager.getInstance().getAppInfo().setOsVersion(DeviceUtil.getOsVersion());
            AppInfoManager.getInstance().getAppInfo().setResolution(DeviceUtil.getResolution(sdkRef.get().getDeviceTracker().getActivity()));
            AppInfoManager.getInstance().getAppInfo().setBundleId(DeviceUtil.getBundleId(sdkRef.get().getDeviceTracker().getActivity()));
            AppInfoManager.getInstance().getAppInfo().setModel(DeviceUtil.getModel());
            AppInfoManager.getInstance().getAppInfo().setImei(DeviceUtil.getImei(sdkRef.get().getDeviceTracker().getActivity()));
            AppInfoManager.getInstance().getAppInfo().setImsi(DeviceUtil.getImsi(sdkRef.get().getDeviceTracker().getActivity()));
            AppInfoManager.getInstance().getAppInfo().setOperator(DeviceUtil.getOperator(sdkRef.get().getDeviceTracker().getActivity()));

            AppInfoManager.getInstance().getAppInfo().setBandwidth(DeviceUtil.getNetworkType(sdkRef.get().getDeviceTracker().getActivity()));
            AppInfoManager.getInstance().getAppInfo().setSleepInterval(DeviceUtil.getSleepInterval(sdkRef.get().getDeviceTracker().getActivity()));
            AppInfoManager.getInstance().getAppInfo().setCellInfo(DeviceUtil.getCellInfo(sdkRef.get().getDeviceTracker().getActivity()));

            AppInfoManager.getInstance().getAppInfo().setAppId(sdkRef.get().getDeviceTracker().getAppKey());

            // Runs last, after the details are gathered, setting supportIECs from isWeChatReady()
            // on this worker thread.
            sdkRef.get().setSupportIECs(sdkRef.get().isWeChatReady());
        }
    }
}
