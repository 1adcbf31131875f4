/*
 * Lazily creates one AppInfo and hands the same instance to every caller; the holder class defers
 * creation of the manager until first use.
 */
package com.dorrarex.SDK;

public class AppInfoManager {


    private static class InstanceHolder {
        private static final AppInfoManager INSTANCE = new AppInfoManager();
    }
    public static final AppInfoManager getInstance() {
        return AppInfoManager.InstanceHolder.INSTANCE;
    }
    private AppInfoManager() {

    }

    private AppInfo appInfo = null;

    /**
     * Synchronized so that two first callers cannot each create their own AppInfo.
     */
    public synchronized AppInfo getAppInfo() {
        if(appInfo == null) {
            appInfo = new AppInfo();
        }
        return appInfo;
    }
}
