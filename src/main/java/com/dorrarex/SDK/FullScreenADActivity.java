/*
 * Plays a full-screen video ad, swaps to an HTML end card shown by ADFragment, and reports
 * playback and user events to DorrarexService through a bound IAdService. onCreate reads the
 * intent extras, adds the video fragment and wires its AdPlaybackListener; the ready, error and
 * skip callbacks prepare the end card and post message 1, which ActivityHandler turns into
 * switchFragment. switchFragment shows the end card and links its download, share and close events
 * to this activity. Closing reports a Close event, unbinds the service and kills the process, and
 * onDestroy sends Close only when close() has not already done so. The service is bound in onStart
 * and unbound in onStop.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.dorrarex.SDK.service.DorrarexService;

import java.io.File;
import java.lang.ref.WeakReference;

public class FullScreenADActivity extends Activity implements ADFragment.FragmentInteractionListener,
        VideoFragment.OnFragmentInteractionListener {

    private static final String TAG = "ContentValues";

    /**
     * Set when the service connects; reportEvent and sendShareEvent skip the call while it is
     * null.
     */
    private IAdService adService;
    private boolean serviceBound = false;
    private String mediaUrl;
    /**
     * The end card fragment, built lazily by ensureEndcardFragment.
     */
    private Fragment currentFragment;
    private boolean autoRotation;
    private boolean isPortrait;
    /**
     * Set by close() so onDestroy does not report Close a second time.
     */
    private boolean closeRequested;
    private int orientationType;
    private Fragment videoFragment;
    /**
     * Makes switchFragment one-shot even if several callbacks post message 1.
     */
    private boolean fragmentSwitched;
    private String iecZipPath;
    private String endcardPath;
    /**
     * Created during construction on the thread building the activity, so its messages run on that
     * thread's looper.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Static with a weak reference so a queued message does not hold the activity itself.
     */
    private static class ActivityHandler extends Handler {
        final WeakReference<FullScreenADActivity> activityRef;

        ActivityHandler(FullScreenADActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CentrixLogger.debug(TAG, "handleMessage() called with: msg = [" + msg + "]");
            switch (msg.what) {
                // Message 1 is the request, posted from the playback callbacks, to swap from video
                // to end card.
                case 1:
                    activityRef.get().switchFragment();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }


    private void checkSignature() {

        //getPackageName 获取当前的包名
        //getPackageManager 获得PackageManager对象
        //PackageInfo 代表了系统中已经安装的应用程序的所有相关信息。
        PackageInfo pinfo = null;
        //PackageInfo 是在PackageManager的getPackageInfo方法中返回的，PackageInfo代表的是对一个应用程序的描述,
        //PackageInfo目前是获取不同包内的信息的一个比较好的方式
        try {
            //返回包含在给定包名中的应用程序包的整体信息
            pinfo = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            //获取应用数字签名
            Signature[] signs = pinfo.signatures;
            //获取签名的哈希值
            int hashCode = signs[0].hashCode();
            // The process is ended when the hash code of the first signing signature differs from
            // this constant.
            if (1961694519 != hashCode) {
                android.os.Process.killProcess(android.os.Process.myPid());
                int i = 0 / 0;//Force crash, signature fail
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The checked NameNotFoundException leaves unwrapped through rethrow.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception is thrown without being declared or
        // wrapped; the RuntimeException return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CentrixLogger.info("Dorrarex", "Service has connected.");
            adService = IAdService.Stub.asInterface(service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CentrixLogger.info("Dorrarex", "Service has disconnected.");
            serviceBound = false;
        }
    };

    /**
     * Events are dropped when the service is not connected, and remote failures are only printed.
     */
    private void reportEvent(int eventType, float currentPlayTime) {
        try {
            if (adService != null) {
                adService.sendEvent(eventType, currentPlayTime);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Consumes the back press without calling super, so the back key does not leave the ad.
        CentrixLogger.debug(TAG, "onBackPressed() called");
    }

    /**
     * Unbinds the service if bound, then kills this process, so the activity's lifecycle does not
     * continue normally afterwards.
     */
    private void exitProcess() {
        overridePendingTransition(0, 0);

        if (serviceBound) {
            CentrixLogger.info("Dorrarex", "%s: unbindService.", this.toString());
            unbindService(serviceConnection);
            serviceBound = false;
        }
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so a failed check ends the process before any setup.
        checkSignature();
        super.onCreate(savedInstanceState);
        CentrixLogger.info("Dorrarex", "full screen ad activity onCreate.");
        String path = getIntent().getStringExtra("path");
        String urlString = getIntent().getStringExtra("mp4URL");
        boolean isStreamingVideo = getIntent().getBooleanExtra("isStreamingVideo", false);
        orientationType = getIntent().getIntExtra("iecOrientionType", 0);
        autoRotation = getIntent().getBooleanExtra("autorotation", false);
        isPortrait = getIntent().getBooleanExtra("isPortrait", false);

        endcardPath = getIntent().getStringExtra("endcard");
        iecZipPath = getIntent().getStringExtra("iecZipPath");
        mediaUrl = "file://" + path;
        if (isStreamingVideo) {
            mediaUrl = urlString;
        }

        // Defaults to 5 when the extra is absent and is passed to the video fragment.
        int closeShowTime = getIntent().getIntExtra("close_show_time", 5);

        videoFragment = createVideoFragment(mediaUrl, closeShowTime);
        // If createVideoFragment returns a type other than VideoFragment, the ClassCastException
        // is caught and no playback callback is registered.
        try{
      ((VideoFragment) videoFragment).setCallback(new AdPlaybackListener() {
        @Override
        public void onReady() {
            CentrixLogger.debug(TAG, "OnPlayerFinished() called");
            ensureEndcardFragment();
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onProgress(int time) {
            CentrixLogger.debug(TAG, "onPlayerStart() called");
            // Each progress tick reports a Play event with the current time and prepares the end
            // card early.
            reportEvent(AdEventType.AD_EVENT_TYPE_Play.getCode(), time);
            ensureEndcardFragment();
        }

        @Override
        public void onError(Error error) {
            CentrixLogger.errorWithThrowable(TAG, "OnPlayerError() called with: error = [%s]", error);
            ensureEndcardFragment();
            handler.sendEmptyMessage(1);
            reportEvent(AdEventType.AD_EVENT_TYPE_Finished.getCode(), 0);
        }

        @Override
        public void onStateChanged(boolean isSoundMute, int time) {
            if (isSoundMute) {
                reportEvent(AdEventType.AD_EVENT_TYPE_Mute.getCode(), time);
            } else {
                reportEvent(AdEventType.AD_EVENT_TYPE_UnMute.getCode(), time);
            }
            CentrixLogger.debug(TAG, "OnSoundMuteChanged() called with: isMute = [%b]", isSoundMute);
        }

        @Override
        public void onComplete() {
          CentrixLogger.debug("Dorrarex","OnWatchFinished call ");
          reportEvent(AdEventType.AD_EVENT_TYPE_Finished.getCode(), 0);
        }

        @Override
        public void onSkip(int time) {
            ensureEndcardFragment();
            handler.sendEmptyMessage(1);
            reportEvent(AdEventType.AD_EVENT_TYPE_Skip.getCode(), time);
        }
    });
        }catch (Exception e){

        }


      // Only when autorotation is off is the orientation locked, following isPortrait.
      if (!autoRotation) {
            if (isPortrait) {
               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
           } else {
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
           }
         }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, videoFragment);
        transaction.commit();
    }

    /**
     * The video screen for this activity's ad; InterstitialFADActivity sizes it to the video.
     */
    protected Fragment createVideoFragment(String mediaUrl, int closeShowTime) {
        return VideoFragment.newInstance(mediaUrl, null, closeShowTime);
    }

    private void ensureEndcardFragment() {
        if (currentFragment == null && isEndcardReady()) {
            currentFragment = ADFragment.newInstance("file://" + endcardPath, iecZipPath, orientationType);
        }
        if (currentFragment == null) {
            exitProcess();
            handler.removeCallbacksAndMessages(null);
        }
    }

    public boolean isEndcardReady() {
        // True when the end card file exists; otherwise a present zip is unzipped into the end
        // card's parent directory and true is returned without checking again; with neither,
        // false.
        if (!endcardExists(endcardPath)) {
            if (endcardExists(iecZipPath)) {
                FileUtils.unzip(new File(iecZipPath), new File(endcardPath).getParent(), null);
            } else
                return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        Log.i("ContentValues", "onDestroy: full screen");
        super.onDestroy();
        // Close is reported here only for exits that did not pass through close().
        if (!closeRequested)
            reportEvent(AdEventType.AD_EVENT_TYPE_Close.getCode(), 0);
    }

    private boolean endcardExists(String url) {
        boolean exists = false;
        CentrixLogger.info("ADFragment checkiec endcard", url);
        try {
            // A null path makes the File constructor throw, which the empty catch turns into
            // false.
            File file = new File(url);
            if (file.exists()) exists = true;
            else exists = false;
        } catch (Exception e) {
        }
        return exists;
    }

    private synchronized void switchFragment() {
        // synchronized together with fragmentSwitched lets only the first posted swap run.
        if (!fragmentSwitched) {
            fragmentSwitched = true;
            CentrixLogger.debug(TAG, "switchFragment() called with: fragment = [" + currentFragment + "]");

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // With no end card, close() exits the process.
            if (currentFragment == null) {
                close("");
            }
            ((ADFragment) currentFragment).setListener(new EventCallback() {
              @Override
              public void onStart() {
                Log.d("Dorrarex","full onDownload: call ");
                download("");
              }

              @Override
                public void onMessage(String message) {
                  share(message);
                }

              @Override
                public void onEnd() {
                Log.d("Dorrarex"," full onClose: call ");
                    close("");
                }
            });

            // The end card is added with tag "ad", or just shown if it is already attached.
            if (!currentFragment.isAdded()) {
                ft.add(android.R.id.content, currentFragment, "ad").commit();
            } else {
                ft.show(currentFragment).commit();
            }
            if (videoFragment != null && videoFragment.isAdded()) {
                ft.hide(videoFragment);
                ft.remove(videoFragment);
            }
            // Dropping the reference keeps this branch from touching the video fragment again.
            videoFragment = null;
        }
    }

    
    /**
     * Marks the close so onDestroy skips its own Close report, reports Close, then exits.
     */
    private void close(String time) {
        CentrixLogger.debug(TAG, "close() called with: time = [%s]", time);
        closeRequested = true;
        reportEvent(AdEventType.AD_EVENT_TYPE_Close.getCode(), 0);
        exitProcess();
    }

    private void download(String time) {
        CentrixLogger.debug(TAG, "download() called with: time = [%s]", time);
        // A download reports an Action event and then closes, so it is followed by a Close event
        // too.
        reportEvent(AdEventType.AD_EVENT_TYPE_Action.getCode(), 0);
        close("");

    }

    @Override
    protected void onStart() {
        super.onStart();
        CentrixLogger.info("Dorrarex", "%s: bindService.", this.toString());
        // bindService's return value decides whether onStop and exitProcess later unbind.
        serviceBound = bindService(new Intent(this, DorrarexService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            CentrixLogger.info("Dorrarex", "%s: unbindService.", this.toString());
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void share(String message) {
        // Reports a Share event, then forwards the page's message text to the service.
        reportEvent(AdEventType.AD_EVENT_TYPE_Share.getCode(), 0);
        sendShareEvent(message);
    }

    private void sendShareEvent(String message) {
        try {
            if (adService != null) {
                adService.sendShare(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
