package com.dorrarex.SDK.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorrarex.SDK.AdEventType;
import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.IAdService;
import com.dorrarex.SDK.SdkUtils;

/**
 * Runs in the host's process, where the SDK lives: startWithAppID starts it and the ad screen,
 * in its own process, binds to it and sends its events and shares through IAdService.
 */
public class DorrarexService extends Service {

    private final IAdService.Stub binder = new IAdService.Stub() {
        @Override
        public void sendEvent(int eventType, float time) {
            Dorrarex.sharedInstance().adEventReport(AdEventType.fromCode(eventType), time);
        }

        /**
         * message is the endcard's share query, such as "url=...&amp;title=...&amp;desc=...".
         */
        @Override
        public void sendShare(String message) {
            Dorrarex.sharedInstance().notifyShareSuccess(SdkUtils.parseQuery(message));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
