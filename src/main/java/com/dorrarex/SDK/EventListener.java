package com.dorrarex.SDK;

public interface EventListener {
    /**
     * 开始播放广告的的回调
     *
     * @param iData_ID 	广告id
     */
    public void onAdStart(String iData_ID);

    /**
     * 结束播放广告的回调，此回调表示广告播放已结束。
     *
     * @param iData_ID 广告id
     * @param bCompleted 广告播放是否完成。
     * @param bSkipped 	是否成功跳过广告的播放。
     */
    public void onAdEnd(String iData_ID, boolean bCompleted, boolean bSkipped);

    /**
     * 在这个id下面的广告，无法获得
     *
     * @param iData_ID 	广告id
     */
	public void onAdUnavailable(String iData_ID);

    /**
     * Centrixlink广告可播放事件变更回调。
     *
     * @param adPlayable 广告是否可播放
     */
    public void onAdPlayableChanged(boolean adPlayable);

}
