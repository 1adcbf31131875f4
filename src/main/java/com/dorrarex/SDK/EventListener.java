package com.dorrarex.SDK;

public interface EventListener {
    /**
     * 开始播放广告的的回调
     *
     * @param adId 	广告id
     */
    public void onAdStart(String adId);

    /**
     * 结束播放广告的回调，此回调表示广告播放已结束。
     *
     * @param adId 广告id
     * @param completed 广告播放是否完成。
     * @param skipped 	是否成功跳过广告的播放。
     */
    public void onAdEnd(String adId, boolean completed, boolean skipped);

    /**
     * 广告无法获得
     *
     * @param reason 	无法获得广告的原因
     */
	public void onAdUnavailable(String reason);

    /**
     * Centrixlink广告可播放事件变更回调。
     *
     * @param adPlayable 广告是否可播放
     */
    public void onAdPlayableChanged(boolean adPlayable);

}
