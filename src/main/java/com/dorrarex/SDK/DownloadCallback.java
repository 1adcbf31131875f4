package com.dorrarex.SDK;

/**
 * Told by DownloadManager about each file of an item, on the download thread.
 */
interface DownloadCallback {

    /**
     * @param key     the item's resource key
     * @param status  which file of the item this is about
     * @param success true when the file is in its place, whether it was fetched now or before
     */
    void onDownloadChanged(String key, DownloadStatus status, boolean success);
}
