/*
 * Builds JSON requests that describe the app and device for ad, config, action and status calls,
 * queues them in the event store, and schedules one send task per queued request on a
 * single-thread scheduler. Each public request method starts from buildBaseParams, adds its own
 * fields, and hands the result to sendRequest. sendRequest wraps the caller's listener so that a
 * response can change the shared send delay before success or failure is reported. submitRequest
 * is synchronized because it is reached both from callers and from response callbacks on the
 * scheduler thread; when the delay changes it drains the pending tasks and reschedules them.
 * setEventStore and setIdConfig must be called before any request, and setServerUrl before the
 * first send, because tasks copy the URL and SSL context when they are created.
 */
package com.dorrarex.SDK;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdRequestManager {

    private String serverUrl;
    /**
     * Delay in seconds for every scheduled send, compared with the incoming delay in
     * submitRequest. It starts at 0, so the first request with a delay of, say, 5 triggers a
     * reschedule, which finds no executor yet and has nothing to move.
     */
    private int retryDelaySeconds;
    /**
     * Created lazily by getScheduler and replaced by drainScheduler; stays null until the first
     * send.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Holds the request queue and supplies the activity and app key; buildBaseParams dereferences
     * it without a null check, so it must be set before any request method is called.
     */
    private DeviceTracker eventStore;
    private DeviceIdInfo idConfig;
    /**
     * Null means tasks use the platform's default TLS trust; rebuilt on each setServerUrl call.
     */
    private SSLContext sslContext;

    private synchronized void submitRequest(ApiRequest request, int retryDelaySeconds) {

        // Without a store nothing can be queued, so the request is dropped and its listener is
        // never called.
        if (this.getEventStore() == null) {
            CentrixLogger.debug("Dorrarex", "store is null.");
            return;
        }
        // If the retry delay changed, reschedule the queued tasks with the new delay.
        if (this.retryDelaySeconds != retryDelaySeconds) {
            this.retryDelaySeconds = retryDelaySeconds;
            rescheduleTasks();
        }

        // A null request comes from a response callback that only wants the delay update above, so
        // no task is scheduled for it. Each non-null request gets one task, and that task sends
        // whatever request the store's pollRequest returns next rather than this particular one.
        if (request != null) {
            this.getEventStore().enqueueRequest(request);
            getScheduler().schedule(
                   new EventSubmitTask(this.serverUrl, this.getEventStore(), this.idConfig, this.sslContext),
                   retryDelaySeconds,
                   TimeUnit.SECONDS
           );
        }
    }

    private DeviceTracker getEventStore() {
        return this.eventStore;
    }

    private void sendRequest(final JSONObject baseObj, String type, final RequestListener completion) {
        // The callback runs on the scheduler thread when a task finishes an attempt, so it
        // re-enters the synchronized submitRequest from there.
        ApiRequest request = new ApiRequest(baseObj, type, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject jsonObject, Error error) {
                if (jsonObject != null) {
                    // The server may change the delay used for scheduling requests.
                    if(jsonObject.has("clientSleep")) {
                        try {
                            ClientSettings.getInstance().setClientSleep(jsonObject.getInt("clientSleep"));
                            submitRequest(null, ClientSettings.getInstance().getClientSleep());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    completion.onSuccess(jsonObject);
                } else {
                    // The send task calls back once per failed attempt, so with three attempts
                    // onFailure can fire twice and then onSuccess fire on the third attempt, all
                    // for one request.
                    completion.onFailure(error);
                }
            }
        });
        submitRequest(request, ClientSettings.getInstance().getClientSleep());
    }

    /**
     * Each device field takes the value set on the shared AppInfo when it is non-null and
     * otherwise queries the device or store. Setting an AppInfo field before a request therefore
     * overrides what is sent. idConfig and eventStore must both be set.
     */
    private JSONObject buildBaseParams() {
        Map<String, Object> params = new HashMap();

        String advertisingId = null;

        // googlePlayID carries the id only when it is an advertising id; for any other id type it
        // stays null.
        if (this.idConfig.getIdType() == DeviceIdInfo.IdType.ADVERTISING_ID) {
            advertisingId = this.idConfig.getId();
        }

        Date now = new Date();
        // A new formatter for each call keeps SimpleDateFormat, which is not thread-safe, off
        // shared state. The pattern gives the year, a two-digit day, a short month name, 24-hour
        // time and a numeric zone offset, and Locale.US keeps the month name in English on any
        // device locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "yyyy dd MMM HH:mm:ss Z", Locale.US
        );
        params.put("UDID",
                AppInfoManager.getInstance().getAppInfo().getUdid() != null ?
                        AppInfoManager.getInstance().getAppInfo().getUdid() :
                        DeviceUtil.getUdid(this.getEventStore().getActivity()));
        params.put("appID",
                AppInfoManager.getInstance().getAppInfo().getAppId() != null ?
                        AppInfoManager.getInstance().getAppInfo().getAppId() :
                        this.eventStore.getAppKey()
        );
        params.put("appVer",
                AppInfoManager.getInstance().getAppInfo().getAppVersion() != null ?
                        AppInfoManager.getInstance().getAppInfo().getAppVersion() :
                        DeviceUtil.getAppVersion(this.getEventStore().getActivity()));
        params.put("appName",
                AppInfoManager.getInstance().getAppInfo().getAppName() != null ?
                        AppInfoManager.getInstance().getAppInfo().getAppName() :
                        DeviceUtil.getAppName(this.getEventStore().getActivity()));
        params.put("androidID",
                AppInfoManager.getInstance().getAppInfo().getAndroidId() != null ?
                        AppInfoManager.getInstance().getAppInfo().getAndroidId() :
                        DeviceUtil.getAndroidId(this.getEventStore().getActivity()));
        params.put("mac",
                AppInfoManager.getInstance().getAppInfo().getMac() != null ?
                        AppInfoManager.getInstance().getAppInfo().getMac() :
                        DeviceUtil.getMacAddress());
        params.put("platform",
                AppInfoManager.getInstance().getAppInfo().getPlatform() != null ?
                        AppInfoManager.getInstance().getAppInfo().getPlatform() :
                        DeviceUtil.getPlatform());
        params.put("osVer",
                AppInfoManager.getInstance().getAppInfo().getOsVersion() != null ?
                        AppInfoManager.getInstance().getAppInfo().getOsVersion() :
                        DeviceUtil.getOsVersion());
        params.put("resolution",
                AppInfoManager.getInstance().getAppInfo().getResolution() != null ?
                        AppInfoManager.getInstance().getAppInfo().getResolution() :
                        DeviceUtil.getResolution(this.getEventStore().getActivity()));
        params.put("bundleID",
                AppInfoManager.getInstance().getAppInfo().getBundleId() != null ?
                        AppInfoManager.getInstance().getAppInfo().getBundleId() :
                        DeviceUtil.getBundleId(this.getEventStore().getActivity()));
        params.put("model",
                AppInfoManager.getInstance().getAppInfo().getModel() != null ?
                        AppInfoManager.getInstance().getAppInfo().getModel() :
                        DeviceUtil.getModel());
        params.put("imei",
                AppInfoManager.getInstance().getAppInfo().getImei() != null ?
                        AppInfoManager.getInstance().getAppInfo().getImei() :
                        DeviceUtil.getImei(this.getEventStore().getActivity()));
        params.put("imsi",
                AppInfoManager.getInstance().getAppInfo().getImsi() != null ?
                        AppInfoManager.getInstance().getAppInfo().getImsi() :
                        DeviceUtil.getImsi(this.getEventStore().getActivity()));
        params.put("operator",
                AppInfoManager.getInstance().getAppInfo().getOperator() != null ?
                        AppInfoManager.getInstance().getAppInfo().getOperator() :
                        DeviceUtil.getOperator(this.getEventStore().getActivity()));
        params.put("cellInfo",
                AppInfoManager.getInstance().getAppInfo().getCellInfo() != null ?
                        AppInfoManager.getInstance().getAppInfo().getCellInfo() :
                        DeviceUtil.getCellInfo(this.getEventStore().getActivity()));
        // The AppInfo override here is the bandwidth Number, while the fallback is the device's
        // network type.
        params.put("network",
                AppInfoManager.getInstance().getAppInfo().getBandwidth() != null ?
                        AppInfoManager.getInstance().getAppInfo().getBandwidth() :
                        DeviceUtil.getNetworkType(this.getEventStore().getActivity()));
        params.put("density", String.valueOf(DeviceUtil.getDensity(this.getEventStore().getActivity())));
        params.put("dpi", String.valueOf(DeviceUtil.getDensity(this.getEventStore().getActivity())));
        params.put("googlePlayID", advertisingId);
        params.put("sdkVer", Dorrarex.Dorrarex_SDK_VERSION_STRING);
        params.put("sdkVerCode", Dorrarex.Dorrarex_SDK_VERSIONCODE);
        // requestID and time both come from the same now. The send task later copies requestID
        // into the x-clad-rqid header.
        params.put("requestID", SdkUtils.generateIdAt(now));
        params.put("time", dateFormatter.format(now));
        Location location = LocationTracker.getInstance().getLastLocation();
        // Without a last known location, the key is left out rather than sent empty.
        if(location == null) {
            return new JSONObject(params);
        }
        // The location is sent as a string, not a JSON object: latitude 1.5 and longitude 2.25
        // become "{1.5,2.25}".
        params.put("location", "{" + location.getLatitude() + "," + location.getLongitude() + "}");
        return new JSONObject(params);
    }



    /**
     * The scheduler has one thread, so sends run one at a time. This getter is reached from
     * submitRequest and rescheduleTasks, which hold the instance lock.
     */
    private ScheduledExecutorService getScheduler() {
        if (this.scheduler == null) {
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        return this.scheduler;
    }

    /**
     * shutdownNow returns the tasks that never started and attempts to interrupt one that is
     * running. A fresh executor replaces the old one so later schedules still work. If there is no
     * executor yet, the result is an empty list.
     */
    private List<Runnable> drainScheduler() {

        List peekTasks = new ArrayList();
        if (this.scheduler != null) {
            peekTasks = this.scheduler.shutdownNow();// collect the tasks still queued
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return peekTasks;
    }

    /**
     * Each drained task waits the full new delay from now, not its remaining time. For example,
     * changing the delay from 5 to 30 seconds makes a task that was due in 2 seconds wait 30. A
     * drained task would only cancel itself on the new executor, because it checks the stopped one,
     * so a new task, which sends the next queued request as any task does, takes its place.
     */
    private void rescheduleTasks() {
        // Fresh tasks take the current URL, store and SSL context, so a setServerUrl change also
        // reaches requests queued before it.
        Iterator iterator = this.drainScheduler().iterator();

        while(iterator.hasNext()) {
            iterator.next();
            this.getScheduler().schedule(
                    new EventSubmitTask(this.serverUrl, this.getEventStore(), this.idConfig, this.sslContext),
                    this.retryDelaySeconds, TimeUnit.SECONDS);
        }

    }

    public void requestSplashAd(SplashAd splashAd, RequestListener completion) {
        JSONObject baseObj = buildBaseParams();
        try {
            // The splash ad is attached only when both of its ids are positive, parsed from its
            // toString as JSON. If parsing fails, the request is still sent without it.
            if(splashAd != null && splashAd.getCampaignId() > 0 && splashAd.getCreativeId() > 0)
            {
                baseObj.put("splasherAd", new JSONObject(splashAd.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(baseObj, "requestSplashAD", completion);
    }

    public void setEventStore(DeviceTracker eventStore) {
        this.eventStore = eventStore;
    }

    public void reportAction(PreloadAd preloadAd, String playId, RequestListener completion) {
        JSONObject baseObj = buildBaseParams();
        try {
            // The ids and playid are added only for an ad with positive ids; otherwise the action
            // is sent with the base fields alone.
            if(preloadAd != null && preloadAd.getCampaignId() > 0 && preloadAd.getCreativeId() > 0)
            {
                baseObj.put("campaignID", preloadAd.getCampaignId());
                baseObj.put("creativeID", preloadAd.getCreativeId());
                baseObj.put("playid", playId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(baseObj, "action", completion);
    }

    public void requestConfig(RequestListener completion) {
        JSONObject baseObj = buildBaseParams();
        sendRequest(baseObj, "requestConfig", completion);
    }

    public void setIdConfig(DeviceIdInfo idConfig) {
        this.idConfig = idConfig;
    }

    /**
     * The SSL context is rebuilt on every call. With no pin certificates it is null, and tasks
     * fall back to default trust. Any failure creating or initializing it is rethrown unchecked,
     * after serverUrl has already been updated.
     */
    public void setServerUrl(String baseUrl) {
        this.serverUrl = baseUrl;

        if (Dorrarex.publicKeyPinCertificates == null) {
            this.sslContext = null;
        } else {
            try {
                TrustManager[] trustManagers = new TrustManager[]{new PinningTrustManager(Dorrarex.publicKeyPinCertificates)};
                this.sslContext = SSLContext.getInstance("TLS");
                this.sslContext.init(null, trustManagers, null);
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }
    }

    public void reportStatus(ArrayList<TrackingEvent> trackingEvents, RequestListener completion) {
        JSONObject baseObj = buildBaseParams();
        try {
            JSONArray array = new JSONArray();
            // The loop runs over a CopyOnWriteArrayList copy of the caller's list rather than the
            // list itself.
            CopyOnWriteArrayList<TrackingEvent> events =
                    new CopyOnWriteArrayList<TrackingEvent>(trackingEvents);
            for(TrackingEvent event : events)
            {
                // Null events and events whose string is null are skipped, and an event that fails
                // to parse is dropped alone, so the remaining events are still sent.
                if(event != null && event.toString() != null)
                {
                    try {
                        array.put(new JSONObject(event.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            baseObj.put("events", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(baseObj, "reportStatus", completion);
    }

    public void requestStreamingAd(ArrayList<PreloadAd> preloadAds, JSONObject jsonObject, RequestListener completion) {
        JSONObject baseObj = buildBaseParams();
        // Unlike the other builders, a JSON failure here reports onFailure(null) and sends
        // nothing.
        try {
            if (preloadAds != null && preloadAds.size() > 0) {
                CopyOnWriteArrayList<PreloadAd> ads =
                        new CopyOnWriteArrayList<PreloadAd>(preloadAds);

                JSONArray array = new JSONArray();
                for (PreloadAd preloadAd : ads) {
                    array.put(new JSONObject(preloadAd.toString()));
                }
                baseObj.put("preloadvideos", array);
            }
            if(jsonObject != null) {
                baseObj.put("options", jsonObject);
            }
            // supportShare comes from isSupportIECs here, while requestAd uses isWeChatReady.
            baseObj.put("supportShare", Dorrarex.sharedInstance().isSupportIECs());
        } catch (JSONException e) {
            completion.onFailure(null);
            e.printStackTrace();
            return;
        }
        sendRequest(baseObj, "requestStreamingAd", completion);
    }

    public void requestStreamingSplashAd(SplashAd splashAd, RequestListener completion) {
        JSONObject baseObj = buildBaseParams();
        try {
            // The gating matches requestSplashAd, but the ad is serialized with
            // describeWithStatus(true) instead of toString.
            if(splashAd != null && splashAd.getCampaignId() > 0 && splashAd.getCreativeId() > 0)
            {
                baseObj.put("splasherAd", new JSONObject(splashAd.describeWithStatus(true)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(baseObj, "requestStreamingSplashAD", completion);
    }

    public void sendActive(RequestListener completion) {
        JSONObject baseObj = buildBaseParams();
        sendRequest(baseObj, "active", completion);
    }

    public void reportSplashAdStatus(ArrayList<AdEvent> trackingEvents, RequestListener completion) {
        JSONObject baseObj = buildBaseParams();
        try {
            JSONArray array = new JSONArray();
            // There is no copy and no null check here. A parse failure on any event leaves the
            // loop before "events" is put, so the request goes out with no events key.
            for(AdEvent event : trackingEvents)
            {
                array.put(new JSONObject(event.toString()));
            }
            baseObj.put("events", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(baseObj, "reportSplashADStatus", completion);
    }

    public void requestAd(ArrayList<PreloadAd> preloadAds, RequestListener completion) {
        JSONObject baseObj = buildBaseParams();
        // A parse failure leaves out only preloadvideos; supportShare is still added and the
        // request is still sent.
        if(preloadAds != null && preloadAds.size() > 0) {
            CopyOnWriteArrayList<PreloadAd> rawAds =
                    new CopyOnWriteArrayList<PreloadAd>(preloadAds);
            try {
                JSONArray array = new JSONArray();
                for (PreloadAd preloadAd : rawAds) {
                    array.put(new JSONObject(preloadAd.toString()));
                }
                baseObj.put("preloadvideos", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            baseObj.put("supportShare", Dorrarex.sharedInstance().isWeChatReady());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(baseObj, "requestAd", completion);
    }
}
