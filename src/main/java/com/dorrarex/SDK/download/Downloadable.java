package com.dorrarex.SDK.download;

/**
 * Something DownloadManager can fetch: one remote file, the place it goes on disk and the key its
 * download is reported under.
 */
public interface Downloadable {

    /**
     * The HTTP address of the file.
     */
    String getUrl();

    /**
     * The expected md5 of the file as hex, or null or empty when the file is taken unchecked.
     */
    String getMd5();

    /**
     * The full path the file is stored at.
     */
    String getLocalPath();

    /**
     * The key DownloadCallback reports this item's files under.
     */
    String getResourceKey();
}
