/*
 * Holds app and device values that, when set, replace what the SDK would otherwise read from the
 * device for request parameters and headers; a null field means the value is not overridden. One
 * shared instance comes from AppInfoManager, and buildBaseParams and the send task read its
 * getters on every request. Setters are synchronized and getters are not.
 */
package com.dorrarex.SDK;

import org.json.JSONObject;

public class AppInfo {

    /**
     * Overrides both the UDID parameter and the x-clad-uuid header.
     */
    private String udid;
    private String appVersion;
    private String bundleId;
    private String appName;
    private String androidId;
    private String mac;
    private String platform;
    private String osVersion;
    private String resolution;
    private String model;
    private String imei;
    private String imsi;
    private String operator;
    /**
     * Sent as a nested JSON object under the cellInfo parameter.
     */
    private JSONObject cellInfo;
    /**
     * Sent under the "network" parameter in place of the device's network type.
     */
    private Number bandwidth;
    /**
     * Overrides both the appID parameter and the x-clad-appid header; the fallback is the store's
     * app key.
     */
    private String appId;
    private int sleepInterval;

    public String getPlatform() {
        return platform;
    }

    public synchronized void setSleepInterval(int sleepInterval) {
        this.sleepInterval = sleepInterval;
    }

    public synchronized void setBandwidth(Number bandwidth) {
        this.bandwidth = bandwidth;
    }

    public synchronized void setPlatform(String platform) {
        this.platform = platform;
    }

    public synchronized void setCellInfo(JSONObject cellInfo) {
        this.cellInfo = cellInfo;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public synchronized void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getImei() {
        return imei;
    }

    public synchronized void setImei(String imei) {
        this.imei = imei;
    }

    public JSONObject getCellInfo() {
        return cellInfo;
    }

    public synchronized void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getImsi() {
        return imsi;
    }

    public synchronized void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public synchronized void setUdid(String udid) {
        this.udid = udid;
    }

    public String getUdid() {
        return udid;
    }

    public synchronized void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public synchronized void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    public synchronized void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getResolution() {
        return resolution;
    }

    public synchronized void setOperator(String operator) {
        this.operator = operator;
    }

    public Number getBandwidth() {
        return bandwidth;
    }

    public synchronized void setAppName(String appName) {
        this.appName = appName;
    }

    public String getOperator() {
        return operator;
    }

    public synchronized void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getAppName() {
        return appName;
    }

    public synchronized void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getBundleId() {
        return bundleId;
    }

    public synchronized void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppId() {
        return appId;
    }
}
