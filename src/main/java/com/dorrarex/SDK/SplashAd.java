/*
 * Describes the splash ad, filled from server JSON by fromJson and downloaded by AdCacheManager
 * through the Downloadable methods. Its download goes to getLocalPath, <localDir>/splash_img, so
 * setLocalDir must be called first, which AdCacheManager.downloadSplashAd does. Being
 * Serializable, it is saved and restored as a whole by AdCacheManager, including playCount, which
 * countPlay raises for each play.
 */
package com.dorrarex.SDK;

import android.content.Context;

import com.dorrarex.SDK.download.Downloadable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SplashAd implements Downloadable, Serializable {
    private long campaignId;
    private long creativeId;
    private int splashType;
    private String localDir;
    private String cdnUrl;
    private String resourceMd5;
    private int width;
    private int height;
    private String targetUrl;
    private int playCount;

    /**
     * Each key is optional, and a missing one leaves its field at 0 or null. A value of the wrong
     * type throws JSONException, which ends parsing at that key so later keys stay unset, yet the
     * partly filled object is still returned.
     */
    public static SplashAd fromJson(JSONObject jsonObject) {
        SplashAd splashAd = new SplashAd();
        try {
            if (jsonObject.has("campaignID")) {
                splashAd.setCampaignId(jsonObject.getLong("campaignID"));
            }
            if (jsonObject.has("creativeID")) {
                splashAd.setCreativeId(jsonObject.getLong("creativeID"));
            }
            if (jsonObject.has("splashType")) {
                splashAd.setSplashType(jsonObject.getInt("splashType"));
            }
            if (jsonObject.has("cdnURL")) {
                splashAd.setCdnUrl(jsonObject.getString("cdnURL"));
            }
            if (jsonObject.has("resouceMD5")) {
                splashAd.setResourceMd5(jsonObject.getString("resouceMD5"));
            }
            if (jsonObject.has("targetURL")) {
                splashAd.setTargetUrl(jsonObject.getString("targetURL"));
            }
            if (jsonObject.has("height")) {
                splashAd.setHeight(jsonObject.getInt("height"));
            }
            if (jsonObject.has("width")) {
                splashAd.setWidth(jsonObject.getInt("width"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return splashAd;
    }

    private void setHeight(int height) {
        this.height = height;
    }

    private void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }

    private void setWidth(int width) {
        this.width = width;
    }

    private void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    private void setSplashType(int splashType) {
        this.splashType = splashType;
    }

    private void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    private void setCreativeId(long creativeId) {
        this.creativeId = creativeId;
    }

    private void setResourceMd5(String resourceMd5) {
        this.resourceMd5 = resourceMd5;
    }


    @Override
    public String getUrl(){

        return cdnUrl;
    }

    @Override
    public String getMd5() {
        return resourceMd5;
    }

    @Override
    public String getLocalPath() {
        // Built from the stored localDir, unlike getSplashImageDir, which asks AdCacheManager for
        // the current preload folder on each call.
        return localDir + "/" +"splash_img";
    }

    public String getSplashImageDir(Context context) {
        return AdCacheManager.getPreloadDirectory(context) + "/" +"splash_img";
    }

    @Override
    public String getResourceKey() {

        // Example: campaign 12 and creative 345 give 12_345; getFileKey builds the same string.
        return  getCampaignId() + "_" + getCreativeId() ;
    }


    @Override
    public String toString() {
        // Both ids must be non-zero for the map of ids and play count; otherwise Object's default
        // string is returned, and HashMap key order is not fixed.
        if (campaignId!=0 && creativeId!=0){
            Map<String, Object> map = new HashMap<>();
            map.put("campaignID", campaignId);
            map.put("creativeID", creativeId);
            map.put("playCount", playCount);

            return map.toString();
        }
        return super.toString();
    }

    /**
     * Same rule as toString, but the map reports the given download status in place of the play
     * count.
     */
    public String describeWithStatus(boolean status){

        String result;
        if (campaignId != 0 && creativeId != 0){

            Map<String, Object> map = new HashMap<>();
            map.put("campaignID", campaignId);
            map.put("creativeID", creativeId);
            map.put("downloadstatus", status);

            result = map.toString();
        } else {
            result = super.toString();
        }
        return result;

    }
    public void setLocalDir(String localDir) {

        this.localDir = localDir;
    }


    protected void countPlay() {
        playCount++;
    }
    public String getTargetUrl() {
        return targetUrl;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public long getCreativeId() {
        return creativeId;
    }

    public String getFileKey() {
        return getCampaignId() + "_" + getCreativeId();
    }
}
