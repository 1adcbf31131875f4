package com.dorrarex.SDK;

import android.content.Context;

import com.dorrarex.SDK.download.Downloadable;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One video ad from "preloadVideos" or from a requestStreamingAd response, and where its files lie
 * under the preload directory: the video at "cache/&lt;videoName&gt;.mp4", the endcard archive at
 * "cache/&lt;htmlName&gt;.zip" unpacked into "&lt;adId&gt;/endcard/", and an optional interactive
 * endcard archive at "cache/&lt;archiveName&gt;.zip". Serializable so saveToDisk can store the list.
 * As a Downloadable it stands for its video; DownloadManager fetches its endcard files too.
 */
class PreloadAd implements Downloadable, Serializable {
    private long campaignId;
    private long creativeId;
    private String mp4Url;
    private String mp4Md5;
    private String videoName;
    private String htmlUrl;
    private String htmlMd5;
    private String htmlName;
    private String archiveUrl;
    private String archiveMd5;
    private String archiveName;
    private int videoWidth;
    private int videoHeight;
    private boolean autoRotation;
    private int iecOrientationType;
    private int playCount;

    /**
     * Returns null when the object names no ad, that is lacks "campaignID" or "creativeID", as a
     * requestStreamingAd response without an ad does. Other absent keys leave fields at 0, false or
     * null. As in SplashAd.fromJson, a value of the wrong type is caught and the fields read before
     * it stay set.
     */
    public static PreloadAd fromJson(JSONObject jsonObject) {
        if (!jsonObject.has("campaignID") || !jsonObject.has("creativeID")) {
            return null;
        }
        PreloadAd ad = new PreloadAd();
        try {
            ad.campaignId = jsonObject.getLong("campaignID");
            ad.creativeId = jsonObject.getLong("creativeID");
            if (jsonObject.has("mp4URL")) {
                ad.mp4Url = jsonObject.getString("mp4URL");
            }
            if (jsonObject.has("mp4MD5")) {
                ad.mp4Md5 = jsonObject.getString("mp4MD5");
            }
            if (jsonObject.has("videoName")) {
                ad.videoName = jsonObject.getString("videoName");
            }
            if (jsonObject.has("htmlURL")) {
                ad.htmlUrl = jsonObject.getString("htmlURL");
            }
            if (jsonObject.has("htmlMD5")) {
                ad.htmlMd5 = jsonObject.getString("htmlMD5");
            }
            if (jsonObject.has("htmlName")) {
                ad.htmlName = jsonObject.getString("htmlName");
            }
            if (jsonObject.has("archiveURL")) {
                ad.archiveUrl = jsonObject.getString("archiveURL");
            }
            if (jsonObject.has("archiveMD5")) {
                ad.archiveMd5 = jsonObject.getString("archiveMD5");
            }
            if (jsonObject.has("archiveName")) {
                ad.archiveName = jsonObject.getString("archiveName");
            }
            if (jsonObject.has("videoWidth")) {
                ad.videoWidth = jsonObject.getInt("videoWidth");
            }
            if (jsonObject.has("videoHeight")) {
                ad.videoHeight = jsonObject.getInt("videoHeight");
            }
            if (jsonObject.has("autoRotation")) {
                ad.autoRotation = jsonObject.getBoolean("autoRotation");
            }
            if (jsonObject.has("iecOrientationType")) {
                ad.iecOrientationType = jsonObject.getInt("iecOrientationType");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ad;
    }

    /**
     * What the requests tell the server about an ad the client holds: its ids and how often it
     * played. JSON text, so AdRequestManager can parse it back.
     */
    @Override
    public String toString() {
        Map<String, Object> map = new HashMap<>();
        map.put("campaignID", campaignId);
        map.put("creativeID", creativeId);
        map.put("playCount", playCount);
        return new JSONObject(map).toString();
    }

    /**
     * Campaign 12 and creative 34 give "12_34", the same form as SplashAd's key.
     */
    public String getAdId() {
        return campaignId + "_" + creativeId;
    }

    /**
     * The name of the ad's folder under the preload directory, which cleanup keeps while the ad is
     * listed. It is the ad id, because the endcard lies at "&lt;adId&gt;/endcard".
     */
    public String getCacheKey() {
        return getAdId();
    }

    public long getCampaignId() {
        return campaignId;
    }

    public long getCreativeId() {
        return creativeId;
    }

    public String getMp4Url() {
        return mp4Url;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getHtmlName() {
        return htmlName;
    }

    public String getArchiveName() {
        return archiveName;
    }

    /**
     * The interactive endcard archive that the ad screen unpacks when the endcard page is missing:
     * the same file as the archive.
     */
    public String getIecZipName() {
        return archiveName;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isAutoRotation() {
        return autoRotation;
    }

    public int getIecOrientationType() {
        return iecOrientationType;
    }

    String getHtmlUrl() {
        return htmlUrl;
    }

    String getHtmlMd5() {
        return htmlMd5;
    }

    String getArchiveUrl() {
        return archiveUrl;
    }

    String getArchiveMd5() {
        return archiveMd5;
    }

    /**
     * "&lt;preload dir&gt;/cache/&lt;videoName&gt;.mp4". A null context uses the SDK's context.
     */
    public String getLocalPath(Context context) {
        return AdCacheManager.getPreloadDirectory(context) + "/cache/" + videoName + ".mp4";
    }

    String getHtmlPath(Context context) {
        return AdCacheManager.getPreloadDirectory(context) + "/cache/" + htmlName + ".zip";
    }

    String getArchivePath(Context context) {
        return AdCacheManager.getPreloadDirectory(context) + "/cache/" + archiveName + ".zip";
    }

    /**
     * The folder the endcard archive is unpacked into; its page is "index.html" there.
     */
    String getEndcardDir(Context context) {
        return AdCacheManager.getPreloadDirectory(context) + "/" + getCacheKey() + "/endcard";
    }

    /**
     * Every file is in place: the video, the unpacked endcard page and, when the ad has one, the
     * interactive endcard archive. Such an ad plays without the network (preload-only mode).
     */
    public boolean isDownloaded(Context context) {
        return new File(getLocalPath(context)).isFile()
                && isOnlineReady(context)
                && (archiveUrl == null || new File(getArchivePath(context)).isFile());
    }

    /**
     * The endcard page is unpacked, so the ad can play while online: its video streams from
     * mp4URL when it is not downloaded yet.
     */
    public boolean isOnlineReady(Context context) {
        return new File(getEndcardDir(context) + "/index.html").isFile();
    }

    /**
     * True when the video file is not downloaded, so the ad screen streams it from mp4URL; a
     * downloaded video plays from disk.
     */
    public boolean isStreamingVideo(Context context) {
        return !new File(getLocalPath(context)).isFile();
    }

    /**
     * Counts a play of this listed ad; called when the ad screen reports Play, before the list is
     * saved.
     */
    public void refresh() {
        playCount++;
    }

    /**
     * The state kept across list reloads: how often the ad played.
     */
    public int getState() {
        return playCount;
    }

    public void setState(int state) {
        this.playCount = state;
    }

    /**
     * The video's address.
     */
    @Override
    public String getUrl() {
        return mp4Url;
    }

    @Override
    public String getMd5() {
        return mp4Md5;
    }

    /**
     * The video's path in the preload directory of the SDK's context.
     */
    @Override
    public String getLocalPath() {
        return getLocalPath(null);
    }

    @Override
    public String getResourceKey() {
        return getCacheKey();
    }
}
