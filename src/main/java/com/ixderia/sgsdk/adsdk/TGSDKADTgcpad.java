/*
 * Shows the host's own image ad. preload stores the scene config, registers its show count and
 * downloads the image with OkHttp into the local cache, named by the config's hashimg; show checks
 * the cache and show limit, counts the show and starts TGCPADActivity with the cached file path,
 * link and ids. The activity reports back through two static synchronized methods, which reach
 * this adapter through the static _currentSDK that show sets; the result method forwards reward,
 * click and close events and then clears it. init must run before couldShow, which reads show
 * counts from the TGSDKAD that init stores.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.ixderia.sgsdk.tgsdklib.ad.a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/*
 * platform id : 0
 */
public class TGSDKADTgcpad implements ITGSDKAD, a {

	private static final int TG_CP_AD_REQUEST_CODE = 26;
	/**
	 * Static so that the static activity callbacks can reach the instance that launched the
	 * activity.
	 */
	static private TGSDKADTgcpad _currentSDK = null;
	private ITGADListener _listener = null;
	private ITGRewardVideoADListener _rewardAdListener = null;
	/**
	 * Set by the latest preload; show and couldShow read this rather than the config argument they
	 * are given.
	 */
	private TGSDKADConfig _adconfig = null;
	private TGSDKAD _tgsdkad = null;

	/**
	 * 判断配置项是否完整
	 * 
	 * @param adParams
	 *            广告配置项
	 * @return true 完整 false 不完整
	 */
	@Override
	public boolean checkParams(TGSDKAD adParams) {
		// No config keys are required, so every config passes.
		return true;
	}

	/**
	 * 获取广告提供商名称
	 * 
	 * @return 提供商名称
	 */
	@Override
	public String name() {
		return "tgcpad";
	}

	@Override
	public String platformId() {
		return "0";
	}

	private ITGPreloadListener preloadListener = null;
	private ITGADMonitorListener monitorListener = null;
	/**
	 * 预加载
	 * 
	 * @param activity
	 *            Activity对象
	 * @param adParams
	 *            广告配置项
	 * @param adConfig
	 *            广告场景配置
	 */
	@Override
	public void preload(Activity activity, TGSDKAD adParams, TGSDKADConfig adConfig, ITGPreloadListener l) {
		_adconfig = adConfig;
		// Assigned even when null, so a null argument clears the preload listener.
		preloadListener = l;

		// Registers this image's hash and showtimes with adParams; couldShow later reads the count
		// stored under the same hash.
		adParams.setTGCPADCount(adConfig.hashimg, adConfig.showtimes);

		preloadImage();
	}

	@Override
	public void setADListener(ITGADListener l) {
		// Unlike setADMonitorListener, a null here clears the listener.
		_listener = l;
	}

	@Override
	public void setRewardVideoADListener(ITGRewardVideoADListener l) {
		_rewardAdListener = l;
	}

	@Override
	public void setADMonitorListener(ITGADMonitorListener l) {
		if (l != null)
			monitorListener = l;
	}

	/**
	 * 显示
	 * 
	 * @param activity
	 *            Activity对象
	 * @param adParams
	 *            广告配置项
	 * @param adConfig
	 *            广告场景配置
	 */
	@Override
	public void show(Activity activity, TGSDKAD adParams, TGSDKADConfig adConfig) {
		// Checks the stored config; before any preload, couldShow is false and the show fails.
		if (!couldShow(_adconfig)) {
			if(_listener!=null)
				_listener.onShowFailed(name(), "adinfo is null");
			return;
		}

		// Records the show against hashimg before the activity starts, which is the count
		// couldShow compares with showlimit.
		adParams.countTGCPAD(_adconfig.hashimg);

		Intent intent = new Intent(activity, TGCPADActivity.class);
		// Only the scene and ad type come from the argument; the file, link and cpid come from the
		// stored config.
		intent.putExtra("scene", adConfig.scene);
		intent.putExtra("file", new File(TGSDKUtil.localCachePath(), _adconfig.hashimg).getAbsolutePath());
		intent.putExtra("link", _adconfig.url);
		intent.putExtra("cpid", _adconfig.toappid);
		intent.putExtra("platform", platformId());
		intent.putExtra("adtype", adConfig.adType());
		// Set before the activity starts so that its callbacks find this adapter.
		_currentSDK = this;
		activity.startActivityForResult(intent, TG_CP_AD_REQUEST_CODE);
	}

	/**
	 * 检测当前场景是否可以显示
	 * 
	 * @param adConfig
	 *            广告场景配置
	 * @return true 可以显示 false 不可以显示
	 */
	@Override
	public boolean couldShow(TGSDKADConfig adConfig) {
		// Nothing is showable before preload has stored a config.
		if (_adconfig == null)
			return false;
		long count = _tgsdkad.getTGCPADCount(_adconfig.hashimg);
		// A showlimit of 0 or less means no limit; with showlimit 3, a count of 3 returns false
		// and a count of 2 goes on to the cache check.
		if (_adconfig.showlimit > 0 && count >= _adconfig.showlimit) {
			return false;
		}
		// Showable only once the image is in the cache under its hash name.
		return new File(TGSDKUtil.localCachePath(), _adconfig.hashimg).exists();
	}

	@Override
	public void init(TGSDKAD adParams) {
		_tgsdkad = adParams;
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
										   int[] grantResults) {
	}

	@Override
	public void back(Activity activity) {
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onPause(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
	}

	@Override
	public void onDestroy(Activity activity) {
	}

	@Override
	public void reloadAd(Activity activity, TGSDKAD adParams) {
		// Repeats the download step, which returns at once with a loaded event if the image is
		// already cached.
		preloadImage();
	}

	private void preloadImage() {
		if (_adconfig == null)
			return;

		String imageUrl = _adconfig.img;
		// With no image URL there is nothing to fetch, and neither listener is called.
		if (imageUrl == null || imageUrl.length() == 0)
			return;

		File cachedFile = new File(TGSDKUtil.localCachePath(), _adconfig.hashimg);
		boolean exists = cachedFile.exists();
		// A cached image reports loaded at once and skips the network.
		if (exists) {
			if (preloadListener != null) {
				preloadListener.onCPADLoaded(name());
			}
			return;
		}

		// 下载图片
		try {
			OkHttpClient client = new OkHttpClient();
			URL url = new URL(_adconfig.img);
			Request request = new Request.Builder().url(url).addHeader("User-Agent", "TGSDK").build();
			Call call = client.newCall(request);
			// enqueue runs the request asynchronously, and OkHttp calls back on its own worker
			// thread, not the main thread.
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					TGSDKUtil.debug("TGCPAD image download fail IOException : " + e.getLocalizedMessage());
					if (monitorListener != null) {
						monitorListener.onADFetchFailed(name(), "TGCPAD image download fail IOException : " + e.getLocalizedMessage());
					}
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (!response.isSuccessful()) {
						// The response is closed first; its code stays readable for the log and
						// monitor messages.
						response.close();
						TGSDKUtil.debug("TGCPAD image download fail HTTPCode : " + response.code());
						if (monitorListener != null) {
							monitorListener.onADFetchFailed(name(), "TGCPAD image download fail HTTPCode : " + response.code());
						}
					} else {
						// The body is decoded into a Bitmap and written out again as PNG, whose
						// lossless encoder ignores the quality value of 90.
						Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
						response.close();
						// A body that is no image caches nothing, so couldShow stays false.
						if (bmp == null) {
							if (monitorListener != null) {
								monitorListener.onADFetchFailed(name(), "TGCPAD image decode fail");
							}
							return;
						}

						// The file name must match the hashimg path that couldShow and show use.
						File file = new File(TGSDKUtil.localCachePath(), _adconfig.hashimg);
						file.createNewFile();
						// try-with-resources closes the stream even if compress or flush throws.
						try (OutputStream fOut = new FileOutputStream(file)) {
							bmp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
							fOut.flush();
						}

						// Reports loaded only after the file is fully written.
						if (preloadListener != null) {
							preloadListener.onCPADLoaded(name());
						}
					}
				}
			});

		} catch (MalformedURLException | IllegalArgumentException e) {
			e.printStackTrace();
			if (monitorListener != null) {
				monitorListener.onADFetchFailed(name(), "TGCPAD image url fail : " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Called once the activity is on screen; it does nothing if no show is pending.
	 */
	synchronized static public void onTGCPADActivityShowSuccess() {
		if (_currentSDK != null) {
			_currentSDK.onShowSuccess();
		}
	}

	private void onShowSuccess() {
		if (_listener != null) {
			_listener.onShowSuccess(this.name());
		}
	}

	/**
	 * Clearing _currentSDK after forwarding makes a repeated result call a no-op until the next
	 * show.
	 */
	synchronized static public void returnToTGSDKADTgcpad(boolean clicked) {
		if (_currentSDK != null) {
			_currentSDK.doActivityResult(clicked);

			_currentSDK = null;
		}
	}

	private void doActivityResult(boolean clicked) {
		// A click counts as a reward success followed by a click event; closing without a click
		// reports an award failure; onADClose always comes last.
		if (clicked) {
			if (_rewardAdListener != null) {
				_rewardAdListener.onADAwardSuccess(name());
			}
			if (_listener != null) {
				_listener.onADClick(name());
			}
		} else {
			if (_rewardAdListener != null) {
				_rewardAdListener.onADAwardFailed(name(), "user close ad");
			}
		}

		if (_listener != null) {
			_listener.onADClose(name());
		}
	}

	@Override
	public String toappid() {
		// Null until a preload has stored a config.
		return _adconfig != null ? _adconfig.toappid : null;
	}

	@Override
	public String version() { return "1.6.6"; }
}
