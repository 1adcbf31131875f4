/*
 * Callbacks that AdCacheManager.downloadItem uses to report one ad's download outcome.
 */
package com.dorrarex.SDK;

interface AdDownloadListener {

	/**
	 * callback when download finished
	 */
    public void onDownloadSuccess(final PreloadAd adItem);
    public void onDownloadFailed(final PreloadAd adItem);

}
