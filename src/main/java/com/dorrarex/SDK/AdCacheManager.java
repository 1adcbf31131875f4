/*
 * Keeps the SDK's list of preload ads and its splash ad, and manages their files under a cache
 * folder. A server JSON response goes through loadPreloadVideos into the shared list, which then
 * starts a thread that deletes folders and archives that no ad in the list still names. Downloads
 * go through one lazily built DownloadManager and report back through callbacks. The list and
 * splash ad are written to and read from files under SdkUtils' cache path by saveToDisk and
 * loadFromDisk, and clearAll removes both the folder and those files. One instance is reached
 * through getInstance, while the folder path is static and shared by all callers.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdCacheManager {

    /**
     * Null until getAdList or setAdList fills it, and set back to null by clearAll; getAdList
     * replaces null with an empty list, so callers going through it never get null.
     */
    private ArrayList<PreloadAd> adList;

    /**
     * Created on first use by getDownloader and shared by every download this class starts, so
     * cancelDownloads calls cancelAll on this same instance.
     */
    private DownloadManager downloader;
    /**
     * Set by setSplashItem or loadFromDisk; downloadSplashAd and countSplashPlay call methods on
     * it without a null check, so one of those must run first.
     */
    private SplashAd splashItem;
    /**
     * Static, so the last folder resolved by getPreloadDirectory is reused across calls; it stays
     * null until a cache dir is found.
     */
    private static String cacheDirPath;

    private AdCacheManager() {
    }


    // helper code to implement flexible singleton with Initialization-on-demand holder idiom

    public static AdCacheManager getInstance() {

        // The holder class is initialised by the JVM on this first access, which runs the private
        // constructor exactly once even with concurrent callers.
        return InstanceHolder.INSTANCE ;
    }
    private static class InstanceHolder {

        static final AdCacheManager INSTANCE = new AdCacheManager();
    }


    /*
        default preload download Path
     */
    public static String getPreloadDirectory(Context context) {
        // Resolves the folder in three steps: reuse the remembered path if it exists or can be
        // made with one mkdir under an existing parent; otherwise take the external cache dir when
        // DeviceUtil reports external storage, falling back to the internal one; then make the
        // DorrarexAD folder there. Returns null when no cache dir is found or the folder cannot be
        // created.
        String adCachePath = null;
        if (context == null) {
            // With a null context the current activity from the device tracker is used instead,
            // and the code below calls methods on it without a further check.
            context = Dorrarex.sharedInstance().getDeviceTracker().getActivity();
        }

        if (cacheDirPath != null) {
            File directory = new File(cacheDirPath);
            // mkdir makes only the last level, so it is tried only when the parent exists; if it
            // fails, or the parent is gone, the path is rebuilt below.
            if (!directory.exists() && directory.getParentFile().exists()) {
                if (directory.mkdir()) {
                    return cacheDirPath;
                }
            } else if (directory.exists()) {
                return cacheDirPath;
            }
        }

        File appCacheDir = null;
        if (DeviceUtil.hasExternalStorage()) {
            appCacheDir = context.getExternalCacheDir();
        } else {
            appCacheDir = context.getCacheDir();
        }

        // getExternalCacheDir returns null when shared storage is not available, so the internal
        // cache dir is the fallback.
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }

        if (appCacheDir != null) {
            // The path is remembered for later calls even if creating it fails below. Example:
            // "<cache dir>/DorrarexAD".
            cacheDirPath = appCacheDir.getPath() + "/DorrarexAD";
            File cacheDir = new File(cacheDirPath);
            if (cacheDir.exists()) {
                adCachePath = cacheDirPath;
            } else {
                File file = new File(cacheDirPath);
                try {
                    if (file.mkdirs()) {
                        adCachePath = cacheDirPath;
                    } else {
                        CentrixLogger.error("Dorrarex", "create File" + cacheDirPath + "failed");
                    }
                } catch (Exception e) {
                    CentrixLogger.errorWithThrowable("Dorrarex", "create File" + cacheDirPath + "error:", e);
                }
            }


        } else {
            CentrixLogger.error("Dorrarex", " defualtPreloadCacheDirectory can't get mobile storage path ");
        }
        return adCachePath;
    }

    /**
     * Synchronized with getAdList so a reader sees either the old list or the new one; the list
     * object passed in is stored as it is.
     */
    private synchronized void setAdList(ArrayList<PreloadAd> adList) {
        this.adList = adList;
    }

    /**
     * Deletion runs on an AsyncTask, so this returns before anything is removed and gives the
     * caller no result.
     */
    private static void deleteFile(String filePath) {
        CentrixLogger.debug("Dorrarex", "deleteFile: " + filePath);
        DeleteFilesTask deleteFilesTask = new DeleteFilesTask();
        deleteFilesTask.execute(filePath);

    }

    /**
     * Deletes the file or folder given as the first parameter, sparing what belongs to the ad
     * Dorrarex reports as currently playing: a non-empty folder named after its cache key, and
     * files named <videoName>.mp4 or <htmlName>.zip, compared without case. Example: with a
     * playing ad whose video name is v1, a file V1.MP4 is skipped.
     */
    public static class DeleteFilesTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            String filePath = params[0];
            File rootFile = new File(filePath);
            if (rootFile.exists()) {
                File[] files = rootFile.listFiles();

                if (rootFile.isDirectory() && files != null && files.length > 0) {

                    PreloadAd currentPlayingAd =  Dorrarex.sharedInstance().getCurrentAd();

                    // avoid delete file now playing
                    if (currentPlayingAd != null && rootFile.getName().equalsIgnoreCase( currentPlayingAd.getCacheKey() )){
                        return null;
                    }

                    for (File file : files) {

                        if ( currentPlayingAd != null ) {

                            String videoFileName = Dorrarex.sharedInstance().getCurrentAd().getVideoName() + ".mp4";
                            String htmlFileName = Dorrarex.sharedInstance().getCurrentAd().getHtmlName() + ".zip";

                            if (file.getName().equalsIgnoreCase(videoFileName) ||
                                    file.getName().equalsIgnoreCase(htmlFileName)) {
                                continue;
                            }

                        }

                        if (file.isFile()) {

                            // Each file is renamed to its path with the current time in
                            // milliseconds appended and deleted under the new name; when the
                            // rename fails the file is left in place.
                            File anotherFile = new File(file.getAbsolutePath() +
                                    System.currentTimeMillis());
                            boolean itemRenamed = file.renameTo(anotherFile);
                            if (itemRenamed) {
                                anotherFile.delete();
                            }

                        } else if (file.isDirectory()) {
                            // Each subdirectory is emptied in this task, before its parent is
                            // renamed, with the same playing-ad checks.
                            doInBackground(file.getAbsolutePath());
                        }

                    }

                    // File.delete removes a directory only when it is empty, and a folder that
                    // still holds the playing ad's files stays where it is.
                    File anotherFolder = new File(rootFile.getAbsolutePath() +
                            System.currentTimeMillis());
                    String[] left = rootFile.list();
                    boolean renamed = left != null && left.length == 0 && rootFile.renameTo(anotherFolder);
                    if (renamed) {
                        anotherFolder.delete();
                    }

                } else {

                    // Reached for a plain file or for a folder that is empty or cannot be listed;
                    // it is spared only when its name matches the playing ad's video or html file,
                    // otherwise it is renamed and deleted like the files above.
                    if (Dorrarex.sharedInstance().getCurrentAd() != null) {
                        String videoFileName = Dorrarex.sharedInstance().getCurrentAd().getVideoName() + ".mp4";
                        String htmlFileName = Dorrarex.sharedInstance().getCurrentAd().getHtmlName() + ".zip";

                        if (rootFile.getName().equalsIgnoreCase(videoFileName) ||
                                rootFile.getName().equalsIgnoreCase(htmlFileName) ) {
                            return null;
                        }
                    }

                    File anotherFolder = new File(rootFile.getAbsolutePath() +
                            System.currentTimeMillis());
                    boolean renamed = rootFile.renameTo(anotherFolder);
                    if (renamed) {
                        anotherFolder.delete();
                    }
                }
            }

            return null;
        }

    }

    /**
     * Synchronized so that two threads asking at once still share one DownloadManager.
     */
    private synchronized DownloadManager getDownloader() {
        if (downloader == null)
            downloader = new DownloadManager();

        return downloader;
    }

    /**
     * Runs on the thread started by loadPreloadVideos. Entries directly in the preload folder,
     * except cache and splash_img, stay only if some ad in the list has that cache key; entries in
     * its cache subfolder stay only if they match an ad's <archiveName>.zip, <htmlName>.zip or
     * <videoName>.mp4. Everything else goes to deleteFile, whose own checks still spare the
     * playing ad.
     */
    private void cleanUnusedFiles() {

        String preloadDirectory = AdCacheManager.getPreloadDirectory(null);
        if (preloadDirectory == null) {
            return;
        }
        File cacheDirectory = new File(preloadDirectory);
        File datacacheDirectory = new File(preloadDirectory + "/cache");

        String[] fileNameArray = cacheDirectory.list();

        String[] cacheList = datacacheDirectory.list();

        if (fileNameArray != null) {
            for (String entryName : fileNameArray) {

                if (entryName.equalsIgnoreCase("cache") || entryName
                        .equalsIgnoreCase("splash_img")) {
                    continue;
                }

                boolean find = false;
                // The copy is taken anew for each entry, so each name is checked against the list
                // as it stands at that moment.
                List<PreloadAd> list = new CopyOnWriteArrayList<>(getAdList());
                for (PreloadAd ad : list) {

                    if (ad.getCacheKey().equalsIgnoreCase(entryName)) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    AdCacheManager.deleteFile(cacheDirectory.getAbsolutePath() + "/" + entryName);
                }
            }
        }


        if (cacheList != null) {

            for (String zipName : cacheList) {
                boolean find = false;

                List<PreloadAd> list = getAdList();

                for (PreloadAd adMetaModel : list) {
                    if ((adMetaModel.getArchiveName() + ".zip").equalsIgnoreCase(zipName)) {
                        find = true;
                        break;
                    }

                    if ((adMetaModel.getHtmlName() + ".zip").equalsIgnoreCase(zipName)) {
                        find = true;
                        break;
                    }

                    if ((adMetaModel.getVideoName() + ".mp4").equalsIgnoreCase(zipName)) {
                        find = true;
                        break;
                    }
                }

                if (!find) {

                    AdCacheManager.deleteFile(datacacheDirectory.getAbsolutePath() + "/" + zipName);
                }
            }
        }
    }

    /**
     * Starts a download for each ad in the list that isDownloaded reports missing; onFinished runs
     * once per successful callback, so it can run several times. The break comes after the
     * continue, so with needDownloadHtml false only the first ad not yet downloaded is started.
     */
    public void downloadPreloadAds(Context context, final Runnable onFinished, boolean needDownloadHtml) {

        // Iterating a copy keeps the loop apart from a setAdList or clearAll on another thread.
        List<PreloadAd> list = new CopyOnWriteArrayList<>(getAdList());
        for (PreloadAd item : list) {
            if (item.isDownloaded(context)) continue; // no need repeat download

            getDownloader().download(item,
                    new DownloadCallback() {

                        @Override
                        public void onDownloadChanged(String fileKey, DownloadStatus status, boolean success) {

                            if (success) {
                                CentrixLogger.info("Dorrarex", "download fininshed: " + fileKey + "type= " + status);
                                onFinished.run();
                            } else {
                                CentrixLogger.info("Dorrarex", "download failed: " + fileKey + "type= " + status);
                            }
                        }
                    }, false);

            if (!needDownloadHtml) {
                break; // only download first one
            }
        }
    }


    /**
     * Cancels every download already under way on the shared DownloadManager before starting this
     * item's.
     */
    public void downloadItem(final PreloadAd item, final AdDownloadListener listener) {

        cancelDownloads();
        getDownloader().download(item, new DownloadCallback() {

            boolean notified;

            @Override
            public void onDownloadChanged(String fileKey, DownloadStatus status, boolean success) {


                // Only callbacks for this item's cache key count. A failure goes to the listener
                // each time it is reported; success is passed on once, and only when isOnlineReady
                // holds for the current activity, so a success callback before the item is ready
                // is ignored and a later one notifies.
                if (fileKey.equalsIgnoreCase(item.getCacheKey()) && !notified) {

                    if (!success) {

                        listener.onDownloadFailed(item);


                    } else if (item.isOnlineReady(Dorrarex.sharedInstance().getDeviceTracker().getActivity())) {
                        notified = true;
                        listener.onDownloadSuccess(item);
                    }
                }
            }

        }, false);

    }

    public void downloadSplashAd(final Runnable onFinished) {

        // Points the splash ad at the current preload folder before downloading, so its
        // getLocalPath becomes <preload dir>/splash_img; onFinished then runs on every callback,
        // whatever the success flag.
        splashItem.setLocalDir(getPreloadDirectory(null));
        getDownloader().download(splashItem, new DownloadCallback() {
            @Override
            public void onDownloadChanged(String fileKey, DownloadStatus status, boolean success) {
                Log.i("Dorrarex", "downloadSplashADItem:  onADItemDownloadChanged ");
                onFinished.run();

            }
        }, true);
    }

    protected void setSplashItem(SplashAd item) {
        splashItem = item;
    }

    /**
     * Refreshes the stored ad whose cache key matches the argument without case, not the argument
     * itself; only the first match is refreshed, and no match does nothing.
     */
    public void updateItem(PreloadAd item) {

        List<PreloadAd> list = new CopyOnWriteArrayList<>(getAdList());
        for (PreloadAd preloadADItem : list) {
            if (preloadADItem.getCacheKey().equalsIgnoreCase(item.getCacheKey())) {
                preloadADItem.refresh();
                break;
            }
        }
    }

    /**
     * Parses the preloadVideos array into new ads and replaces the list, returning true. An empty
     * array returns false and keeps the old list; a missing key or bad entry throws JSONException,
     * which also returns false with the list unchanged. Example: an old ad with cache key ab and a
     * new one with AB gives the new ad the old one's state.
     */
    public boolean loadPreloadVideos(JSONObject object) {

        List<PreloadAd> list = new ArrayList<>();

        try {

            //get ad meta list
            JSONArray availableAdvsList = object.getJSONArray("preloadVideos");
            if (availableAdvsList.length() > 0) {
                for (int i = 0; i < availableAdvsList.length(); i++) {
                    list.add(PreloadAd.fromJson(availableAdvsList.getJSONObject(i)));
                }

                List<PreloadAd> oldList = new CopyOnWriteArrayList<>(getAdList());
                if (oldList.size() > 0) {

                    for (PreloadAd newAdMeta : list) {
                        for (PreloadAd oldAdMeta : oldList) {
                            if (newAdMeta.getCacheKey()

                                    .equalsIgnoreCase(oldAdMeta.getCacheKey())) {
                                newAdMeta.setState(oldAdMeta.getState());
                                break;
                            }
                        }
                    }
                }

                // The list is replaced before the cleanup thread starts, so cleanUnusedFiles
                // compares the folder with the new ads.
                setAdList((ArrayList) list);

                //clean up unused files
                Thread cleanUpThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cleanUnusedFiles();
                    }
                });
                cleanUpThread.start();

                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void countSplashPlay() {


        splashItem.countPlay();
    }
    public void saveToDisk(final Context context) {

        // FutureTask.run executes call on the calling thread, so the writes finish before this
        // method returns; an exception inside is kept by the task and, as get is never called,
        // does not reach the caller.
        FutureTask task = new FutureTask(new Callable() {

            public String saveAll() {

                String cacheDirPath = SdkUtils.getCacheDirPath(context);

                if (cacheDirPath != null) {
                    SdkUtils.writeObject(cacheDirPath + "/preloadList", AdCacheManager.this.getAdList());
                }

                if (adList.size() > 0) {
                    SdkUtils.writeObject(cacheDirPath + "/preloadList", adList);
                }
                if (splashItem != null)
                    SdkUtils.writeObject(cacheDirPath + "/splashItem", splashItem);

                return "";
            }

            @Override
            public Object call() {

                return saveAll();
            }

        });

        task.run();

    }

    public SplashAd getSplashItem() {
        return splashItem;
    }

    /**
     * Restores the list only from a saved list that is non-empty, otherwise leaving the current
     * one, and restores the splash ad whenever its file yields an object.
     */
    public void loadFromDisk(final Context context) {
        String cacheDirPath = SdkUtils.getCacheDirPath(context);
        if (cacheDirPath != null) {

            List list = (List) SdkUtils.readObject(cacheDirPath + "/preloadList");
            if (list != null && list.size() > 0) {
                setAdList((ArrayList) list);
            }
        }


        Object object = SdkUtils.readObject(cacheDirPath + "/splashItem");
        if (object != null) {
            splashItem = (SplashAd) object;
        }
    }

    public void cancelDownloads() {
        getDownloader().cancelAll();
    }

    /**
     * When the preload folder can be resolved, it is deleted in the background and both saved
     * files are removed; otherwise only the saved list file is. Either way the in-memory list
     * becomes null, and the next getAdList returns a new empty list.
     */
    public void clearAll(Context context) {

        String defaultPath = getPreloadDirectory(context);
        if (defaultPath != null) {
            deleteFile(defaultPath);
            String cacheDirPath = SdkUtils.getCacheDirPath(context);
            if (cacheDirPath != null) {
                File preloadListFile = new File(cacheDirPath + "/preloadList");
                if (preloadListFile != null && preloadListFile.exists()) {
                    preloadListFile.delete();
                }

                File splashItemFile = new File(cacheDirPath + "/splashItem");
                if (splashItemFile != null && splashItemFile.exists()) {
                    splashItemFile.delete();
                }

            }
            setAdList(null);
            return;
        }

        String cacheDirPath = SdkUtils.getCacheDirPath(context);
        if (cacheDirPath != null) {
            File file = new File(cacheDirPath + "/preloadList");
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        setAdList(null);
    }

    /**
     * Synchronized lazy creation; the live list is returned, which is why several methods copy it
     * before iterating.
     */
    public synchronized ArrayList<PreloadAd> getAdList() {
        if (adList == null) {
            adList = new ArrayList<>();
        }
        return adList;
    }

    /**
     * Filters the list with isDownloaded into a new list, so changing the result leaves the stored
     * list alone.
     */
    public ArrayList<PreloadAd> getDownloadedAds(Context context) {

        ArrayList<PreloadAd> downloadedADList = new ArrayList<>();
        for (PreloadAd preloadADItem : getAdList()) {
            if (preloadADItem.isDownloaded(context)) {
                downloadedADList.add(preloadADItem);
            }
        }

        return downloadedADList;
    }


    /**
     * Same as getDownloadedAds but with isOnlineReady, and each ad that fails the check is logged
     * at debug level.
     */
    public ArrayList<PreloadAd> getOnlineReadyAds(Context context) {

        ArrayList<PreloadAd> onlineReadyPreloadADList = new ArrayList<>();
        for (PreloadAd preloadADItem : getAdList()) {
            if (preloadADItem.isOnlineReady(context)) {

                onlineReadyPreloadADList.add(preloadADItem);
            } else {
                CentrixLogger.debug("Dorrarex", "onlineReadyPreloadADList: " + preloadADItem.toString());
            }
        }


        return onlineReadyPreloadADList;

    }


}
