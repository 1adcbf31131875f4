/*
 * Adapts the Tapjoy SDK to the host ad interface. preload connects to Tapjoy once and, on connect
 * success, requests one video placement and one interstitial placement; show plays whichever
 * placement matches the scene's ad type. Placement callbacks pass through two shared listener
 * objects to the host's ad, reward, preload and monitor listeners, which tell the two placements
 * apart by reference identity. The reward flag is cleared by show, set by onVideoComplete and read
 * on dismissal, so a reward is reported only if a video completed since the last show. Every
 * dismissal starts a fresh request for the same placement, so a new ad starts loading after each
 * show.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

/*
 * platform id : 23
 */
class TGSDKADTapjoy extends TGSDKADTapjoyVersion {

	// Activity
	private Activity activity = null;
	// flag for init
	private boolean hasInit = false;
	private boolean hasLoaded = false;
	// flag for could reward
	private boolean couldReward = false;
	/**
	 * Read from the promo config only on the first connecting preload; every new TJPlacement built
	 * by fetchVideoAD or fetchInterstitialAD uses them.
	 */
	private String videoPlacement = null;
	private String interstitialPlacement = null;

	@Override
	public String name() {
		return "tapjoy";
	}

	@Override
	public String platformId() {
		return "23";
	}
	
	private ITGADListener listener;
	@Override
	public void setADListener(ITGADListener listener) {
		// A null argument is ignored, so an earlier listener stays in place instead of being
		// cleared.
		if (listener != null) this.listener = listener;

	}

	private ITGRewardVideoADListener rewardVideoADListener;
	@Override
	public void setRewardVideoADListener(ITGRewardVideoADListener listener) {
		if (listener != null) rewardVideoADListener = listener;
	}

	@Override
	public boolean checkParams(TGSDKAD adParams) {
		// All three Tapjoy config keys and the factory's activity check for Tapjoy's ad unit
		// activity must pass; the && chain stops at the first failing check.
		return TGSDKADSDKFactory.checkADSDKParams(name(), "TapjoySDKKey") &&
				TGSDKADSDKFactory.checkADSDKParams(name(), "TapjoyVideoPlacement") &&
				TGSDKADSDKFactory.checkADSDKParams(name(), "TapjoyInterstitialPlacement") &&
				TGSDKADSDKFactory.checkADSDKActivity(name(), "com.tapjoy.TJAdUnitActivity");
	}
	
	/**
	 * Assigned only in preload, and only when the given listener is not null.
	 */
	private ITGPreloadListener preloadListener;
	@Override
	public void setADMonitorListener(ITGADMonitorListener l) {
		// Stores into monitorListener, which is declared further down beside preload.
		if (l != null) monitorListener = l;

	}

	private TJPlacement interstitial;
	private TJPlacement video;

	/**
	 * Counts preload calls; only the first call can start a connect, and onConnectFailure resets
	 * it to 0 so the next preload tries again.
	 */
	private int loadCount = 0;
	/**
	 * Shared by both placements, so each callback compares the placement reference with the
	 * interstitial and video fields to learn which one fired.
	 */
	private TJPlacementListener placementListener = new TJPlacementListener() {

		@Override
		public void onContentDismiss(TJPlacement tjPlacement) {
			TGSDKUtil.debug("Tapjoy onContentDismiss: " + whatPlacement(tjPlacement));
			// The reward goes out before onADClose, and only if onVideoComplete set couldReward
			// after the last show reset it.
			if (rewardVideoADListener != null && couldReward) {
				rewardVideoADListener.onADAwardSuccess(name());
			}
			if (listener != null) {
				listener.onADClose(name());
			}
			// The refetch uses the activity field stored by show, and it replaces the field, so
			// later callbacks match the new placement object.
			if (tjPlacement == interstitial) {
				fetchInterstitialAD(activity);
			} else if (tjPlacement == video) {
				fetchVideoAD(activity);
			}
		}

		@Override
		public void onContentReady(TJPlacement tjPlacement) {
			TGSDKUtil.debug("Tapjoy onContentReady: " + whatPlacement(tjPlacement));
			if (preloadListener != null) {
				// Fires a loaded event only if the placement reports its content as ready;
				// otherwise the callback only logs.
				if (tjPlacement.isContentReady()) {
					if (tjPlacement == interstitial) {
						preloadListener.onCPADLoaded(name());
					} else if (tjPlacement == video) {
						preloadListener.onVideoADLoaded(name());
					}
				}
			}
		}

		@Override
		public void onContentShow(TJPlacement tjPlacement) {
			TGSDKUtil.debug("Tapjoy onContentShow: " + whatPlacement(tjPlacement));
			if (listener != null) {
				// Only the interstitial reports show success here; the video placement reports it
				// from onVideoStart.
				if (tjPlacement == interstitial) {
					listener.onShowSuccess(name());
				}
			}
		}

		@Override
		public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
			TGSDKUtil.debug("Tapjoy onPurchaseRequest: " + whatPlacement(tjPlacement));
		}

		@Override
		public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
			// Failures of either placement reach the monitor with the same adapter name; only the
			// debug log says which placement failed.
			TGSDKUtil.debug("Tapjoy onRequestFailure : " + whatPlacement(tjPlacement) + " " + tjError.message);
			if (monitorListener != null) {
				monitorListener.onADFetchFailed(name(), tjError.message);
			}
		}

		@Override
		public void onRequestSuccess(TJPlacement tjPlacement) {
			TGSDKUtil.debug("Tapjoy onRequestSuccess: " + whatPlacement(tjPlacement));
		}

		@Override
		public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
			TGSDKUtil.debug("Tapjoy onRewardRequest: " + whatPlacement(tjPlacement));
		}
	};
	private TJPlacementVideoListener videoListener = new TJPlacementVideoListener() {

		@Override
		public void onVideoComplete(TJPlacement tjPlacement) {
			TGSDKUtil.debug("Tapjoy onVideoComplete: " + whatPlacement(tjPlacement));
			if (listener != null)
				listener.onADComplete(name());

			// Set after onADComplete; onContentDismiss reads it to decide on the reward.
			couldReward = true;
		}

		@Override
		public void onVideoError(TJPlacement tjPlacement, String message) {
			TGSDKUtil.debug("Tapjoy onVideoError: " + whatPlacement(tjPlacement) + " " + message);
			if (listener != null) {
				// A playback error goes to the ad listener as a show failure; the monitor is not
				// told.
				listener.onShowFailed(name(), message);
			}
		}

		@Override
		public void onVideoStart(TJPlacement tjPlacement) {
			TGSDKUtil.debug("Tapjoy onVideoStart: " + whatPlacement(tjPlacement));
			if (listener != null) {
				listener.onShowSuccess(name());
			}
		}
	};

	/**
	 * Left empty because the connect and the first placement requests happen in preload.
	 */
	@Override
	public void init(TGSDKAD adParams) {
	}
	
	private ITGADMonitorListener monitorListener;
	@Override
	public void preload(Activity activity, TGSDKAD adParams, TGSDKADConfig adConfig, ITGPreloadListener l) {
		if (l != null) preloadListener = l;
		// Incremented on every call, including calls made after the SDK has already connected.
		++loadCount;
		TGSDKUtil.debug("preload" + loadCount);
		Tapjoy.setDebugEnabled(TGSDK.getInstance().debugEnv);
		// Connects only if Tapjoy is not connected, no connect has succeeded, and this is the
		// first counted preload; later calls while a connect is pending skip it.
		if (!Tapjoy.isConnected() && !hasInit && loadCount == 1) {
			// create parameters object
			Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
			if (TGSDK.getInstance().debugEnv)
				connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");

			String sdkKey = adParams.getFromSGPROMO("TapjoySDKKey");

			videoPlacement = adParams.getFromSGPROMO("TapjoyVideoPlacement");
			interstitialPlacement = adParams.getFromSGPROMO("TapjoyInterstitialPlacement");
			// Notified of success or failure of the Tapjoy connect call.
			TJConnectListener callbackListener = new TJConnectListener() {
				@Override
				public void onConnectSuccess() {
					TGSDKUtil.debug("Tapjoy onConnectSuccess");
					// Marks success so a later preload with a reset count still skips the connect.
					hasInit = true;
					// The user ID is set before the first placements are requested.
					if (TGSDK.getInstance().tgid != null) {
						Tapjoy.setUserID(TGSDK.getInstance().tgid);
					}

					// This activity is preload's parameter, captured by the anonymous listener,
					// not the field that show sets.
					fetchVideoAD(activity);

					fetchInterstitialAD(activity);
				}

				@Override
				public void onConnectFailure() {
					TGSDKUtil.debug("Tapjoy onConnectFailure");
					// Clearing both flags lets the next preload call reach Tapjoy.connect again.
					hasInit = false;
					loadCount = 0;
				}
			};

			Tapjoy.connect(activity,
					sdkKey,
					connectFlags,
					callbackListener);
		}
	}

	@Override
	public void show(Activity activity, TGSDKAD adParams, TGSDKADConfig adConfig) {
		// Kept so that onContentDismiss can refetch with the activity that showed the ad.
		this.activity = activity;
		// A new show starts without a reward until its video completes.
		couldReward = false;
		if (!couldShow(adConfig)) {
			if(listener!=null)
				listener.onShowFailed(name(), "couldShow return false");
			return;
		}
		// Video and award types use the video placement; CP and pop types use the interstitial;
		// couldShow has already ensured the chosen one exists and is ready.
		switch (adConfig.type) {
			case TGAdType3rdVideo:
			case TGAdType3rdAward:
				video.showContent();
				break;
			case TGAdType3rdCP:
			case TGAdType3rdPop:
				interstitial.showContent();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean couldShow(TGSDKADConfig adConfig) {
		boolean couldshow = true;
		switch (adConfig.type) {
			case TGAdType3rdVideo:
			case TGAdType3rdAward:
				// The placement stays null until connect success has run fetchVideoAD, so the null
				// check guards early calls.
				couldshow = Tapjoy.isConnected() && video != null && video.isContentReady();
				break;
			case TGAdType3rdCP:
			case TGAdType3rdPop:
				couldshow = Tapjoy.isConnected() && interstitial != null && interstitial.isContentReady();
				break;
			default:
				// Any other ad type cannot be shown by this adapter, and the scene is logged.
				couldshow = false;
				TGSDKUtil.warning(name() + " not support [" + adConfig.scene + "] AD type");
				break;
		}
		return couldshow;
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
	public void onStart(Activity act) {
		// Only start and stop are forwarded to Tapjoy; the other lifecycle hooks do nothing.
		Tapjoy.onActivityStart(act);
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onPause(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
		Tapjoy.onActivityStop(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
	}

	@Override
	public void reloadAd(Activity activity, TGSDKAD adParams) { }

	private void fetchVideoAD(Activity activity) {
		// Builds a fresh placement on every call and overwrites the field, so callbacks from the
		// old object are logged as unknown and match neither branch.
		video = new TJPlacement(activity, videoPlacement, placementListener);
		video.setMediationName("YoMob");
		video.setAdapterVersion(version());
		// The video listener must be attached before requestContent so playback events reach it.
		video.setVideoListener(videoListener);
		video.requestContent();
	}

	private void fetchInterstitialAD(Activity activity) {
		interstitial = new TJPlacement(activity, interstitialPlacement, placementListener);
		interstitial.setMediationName("YoMob");
		interstitial.setAdapterVersion(version());
		interstitial.setVideoListener(videoListener);
		interstitial.requestContent();
	}

	/**
	 * Labels a placement for debug logs by comparing it with the current interstitial and video
	 * fields.
	 */
	private String whatPlacement(TJPlacement p) {
		if (p == interstitial) {
			return "Interstitial AD " + p.getName();
		} else if (p == video) {
			return "Video AD " + p.getName();
		}
		return "Unknow AD " + p.getName();
	}
}
