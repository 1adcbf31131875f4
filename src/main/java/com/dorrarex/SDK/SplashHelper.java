package com.dorrarex.SDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

/**
 * Keeps the downloaded splash image on record in the "splash" preferences and shows it over the
 * host's activity. Dorrarex reads the same preferences to match a returned splash with the stored
 * one ("splash_adid" holds its file key, "splash_image_path" its image).
 */
class SplashHelper {

    private static final String PREFS_NAME = "splash";
    private static final String KEY_ADID = "splash_adid";
    private static final String KEY_IMAGE_PATH = "splash_image_path";

    private static volatile EventListener downloadEventListener;

    private SplashHelper() {
    }

    /**
     * Told through onAdPlayableChanged(true), on the main thread, each time a downloaded splash
     * image has been recorded; null stops the notices.
     */
    public static void setDownloadEventListener(EventListener listener) {
        downloadEventListener = listener;
    }

    /**
     * True only when a splash is on record and its image file still decodes.
     */
    public static boolean isSplashAvailable(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return !TextUtils.isEmpty(prefs.getString(KEY_ADID, null))
                && isImageValid(prefs.getString(KEY_IMAGE_PATH, null));
    }

    /**
     * Reads only the image bounds, so a missing, empty or undecodable file gives false without
     * loading the pixels.
     */
    public static boolean isImageValid(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Runs when the splash download ends, whether it succeeded or not. Only an image that decodes
     * is recorded under the ad's key; then the download listener hears that a splash is ready.
     * imageDir is the downloaded image itself ("<preload dir>/splash_img").
     */
    public static void preload(Context context, String key, String imageDir, String targetUrl) {
        if (!isImageValid(imageDir)) {
            CentrixLogger.error(Dorrarex.TAG, "splash image of " + key + " is not usable: " + imageDir);
            return;
        }
        // commit, not apply: a splash request on another thread may read the record right after.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_ADID, key)
                .putString(KEY_IMAGE_PATH, imageDir)
                .commit();
        CentrixLogger.info(Dorrarex.TAG, "splash " + key + " preloaded, target " + targetUrl);

        final EventListener listener = downloadEventListener;
        if (listener != null) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdPlayableChanged(true);
                }
            });
        }
    }

    /**
     * Deletes the recorded image and forgets the record, so no splash is available until the next
     * preload.
     */
    public static void clearSplashCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String path = prefs.getString(KEY_IMAGE_PATH, null);
        if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
        prefs.edit().clear().commit();
    }

    /**
     * Must run on the main thread. Puts the recorded image over the container, or over the
     * activity's content when container is null, for the given seconds. A tap reports the target
     * URL and ends the splash early (onClose(false)); running out of time ends it with
     * onClose(true). speed, when positive, is the fade-in time in milliseconds; null shows the
     * image at once. Throws IllegalStateException when no recorded image decodes.
     */
    public static void showSplash(Activity activity, ViewGroup container, Integer seconds,
                                  String targetUrl, Integer speed, SplashCallback callback) {
        String path = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_IMAGE_PATH, null);
        Bitmap bitmap = isImageValid(path) ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            throw new IllegalStateException("no splash image at " + path);
        }
        ViewGroup parent = container != null
                ? container : (ViewGroup) activity.findViewById(android.R.id.content);

        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(bitmap);
        SplashSession session = new SplashSession(parent, view, targetUrl, callback,
                new Handler(activity.getMainLooper()));
        view.setOnClickListener(session);
        if (speed != null && speed > 0) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(speed);
        }
        parent.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        session.handler.postDelayed(session, seconds * 1000L);
        callback.onPlay();
    }

    /**
     * What the shown splash reports to its caller.
     */
    interface SplashCallback {
        void onPlay();

        void onClick(String url);

        /**
         * @param finished true when the display time ran out, false when a tap ended it
         */
        void onClose(boolean finished);
    }

    /**
     * One shown splash: the timer (run) and the tap (onClick) both end it, and only the first
     * ending counts.
     */
    private static final class SplashSession implements Runnable, View.OnClickListener {
        private final ViewGroup parent;
        private final View view;
        private final String targetUrl;
        private final SplashCallback callback;
        private final Handler handler;
        private boolean ended;

        SplashSession(ViewGroup parent, View view, String targetUrl, SplashCallback callback,
                      Handler handler) {
            this.parent = parent;
            this.view = view;
            this.targetUrl = targetUrl;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            end(true);
        }

        @Override
        public void onClick(View v) {
            if (!ended) {
                callback.onClick(targetUrl);
                end(false);
            }
        }

        private void end(boolean finished) {
            if (ended) {
                return;
            }
            ended = true;
            handler.removeCallbacks(this);
            parent.removeView(view);
            callback.onClose(finished);
        }
    }
}
