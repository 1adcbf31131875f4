/*
 * Plays one video ad with a countdown label, a mute toggle and a close button drawn over it. The
 * video fills the root layout, or for the "inter" ad type sits in a centered box sized to 80% of a
 * screen dimension. The factory methods put the URL, ad type, close threshold and optional video
 * size into arguments, which onCreate reads. onViewCreated builds the views in code. The first
 * onPrepared starts playback and a 700 ms polling loop that updates the countdown, reveals the
 * close button and reports completion. Events go to the AdPlaybackListener from setCallback, and
 * release tears down the handler, view and player.
 */
package com.dorrarex.SDK;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passed as the VideoView's completion, error and prepared listener in onViewCreated.
 */
public class VideoFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, ConfigurationListener {
    private static float buttonAlpha = 0.8f; // Alpha value for the overlay controls
    /**
     * The sizes below are dp values, multiplied by scale and then turned into pixels by dipToPx.
     * For example, buttonSize 28.33 dp × 0.8 = 22.67 dp becomes (int)(22.67 × 480) / 160 = 68 px
     * at 480 dpi.
     */
    private static float buttonSize = 85.f / 3.f;
    private static float buttonMargin = 50.f / 3.f;
    /**
     * Truncated to int before setTextSize. For example, 13.33 × 0.8 = 10.67 gives a 10 dip font.
     */
    private static float timerTextSize = 40.f / 3.f;
    private static float timerWidth = 70.f;
    private static float timerHeight = 65.f / 3.f;
    private static float timerTopMargin = 20.f;
    private static float timerRightMargin = 145.f / 3.f;
    private static String timerColor = "#dadada";
    /**
     * The whole countdown label gets timerColor first; this color then covers only the number.
     */
    private static String countdownColor = "#ea2121";
    /**
     * The red span runs from index 2 to one before the end. That covers exactly the number only
     * because adLabel is two characters and secondsLabel is one.
     */
    private static String adLabel = "广告";
    private static String secondsLabel = "秒";
    /**
     * Argument key for skipThreshold, the number of remaining seconds at or below which the close
     * button appears.
     */
    private static String SHOW_CLOSE_KEY = "showclose";
    /**
     * Stays 1 unless adjustLayout runs. During view creation only "inter" ads call it, so the
     * overlay controls of other ads are sized at full scale.
     */
    private float scale = 1.f;

    private OnFragmentInteractionListener listener;

    private VideoView videoView;
    private ViewGroup rootLayout;
    private RelativeLayout overlayLayout;
    private ImageButton soundButton;
    private ImageButton closeButton;
    private TextView countdownText;
    private AdPlaybackListener callback;
    /**
     * Both stay 0 unless newInstanceWithSize supplies them. adjustLayout uses the aspect ratio
     * only when both are positive.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Set by release and by the close button. While it is true, onConfigurationChanged leaves the
     * views alone.
     */
    private boolean finished = false;
    private String videoUrl;
    /**
     * Built on the thread that constructs the fragment and set to null by release.
     */
    private Handler handler = new Handler();
    /**
     * Whole seconds written by the progress runnable. currentSeconds is what onStateChanged and
     * onSkip report.
     */
    private int durationSeconds;
    private int currentSeconds;
    private boolean muted;
    private Runnable progressRunnable;
    /**
     * Null until the first onPrepared. A non-null value tells onPrepared that a later prepare is a
     * restart rather than the first start.
     */
    private MediaPlayer mediaPlayer;
    private int skipThreshold;
    private String adType;
    /**
     * Playback position in milliseconds, saved in onPause for onResume.
     */
    private int savedPosition;

    public VideoFragment() {
        // Required empty public constructor
    }

    /**
     * Computes px = (int)(dip × densityDpi) / 160 with integer division. For example, 10.5 dp at
     * 240 dpi gives 2520 / 160 = 15 px.
     */
    private int dipToPx(double dip) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (int) (dip * dm.densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * No size keys are written, so
     * videoWidth and videoHeight stay 0 and adjustLayout falls back to screen proportions.
     */
    public static VideoFragment newInstance(String videoUrl, String adType, int skipThreshold) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString("param1", videoUrl);
        args.putString("param2", adType);
        args.putInt(SHOW_CLOSE_KEY, skipThreshold);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same keys as newInstance plus the video size. A zero or negative size still makes
     * adjustLayout use screen proportions.
     */
    public static VideoFragment newInstanceWithSize(String videoUrl, String adType, int skipThreshold, int videoW, int videoH) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString("param1", videoUrl);
        args.putString("param2", adType);
        args.putInt(SHOW_CLOSE_KEY, skipThreshold);
        args.putInt("videoWidth", videoW);
        args.putInt("videoHeight", videoH);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The view must already sit in a RelativeLayout, because its LayoutParams are cast. Every
     * branch sets scale to 0.8.
     */
    private void adjustLayout(int orientation, View layout) {
        if (videoHeight > 0 && videoWidth > 0) {
            //When the video format is known, adapt the layout to the size of the screen
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                //Portrait
                if (videoWidth >= videoHeight) {
                    //Landscape video
                    scale = 0.8f;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                    lp.width = (int) (getScreenWidth(getActivity().getApplicationContext()) * scale);
                    // Portrait screen with a wide video. For example, on 1080×1920 a 1280×720
                    // video gets width 864 and height 720/1280 × 864 = 486.
                    lp.height = (int) ((double) videoHeight / videoWidth * lp.width);
                    layout.setLayoutParams(lp);
                } else {
                    //Portrait video
                    scale = 0.8f;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                    lp.height = (int) (getScreenHeight(getActivity().getApplicationContext()) * scale);
                    // Portrait screen with a tall video. For example, a 720×1280 video on
                    // 1080×1920 gets height 1536 and width 0.5625 × 1536 = 864.
                    lp.width = (int) ((double) videoWidth / videoHeight * lp.height);
                    layout.setLayoutParams(lp);
                }
            } else {
                //Landscape
                scale = 0.8f;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                lp.height = (int) (getScreenHeight(getActivity().getApplicationContext()) * scale);
                // Landscape screen, fitted by height for any video shape. For example, a 1280×720
                // video on 1920×1080 gets height 864 and width 1536.
                lp.width = (int) ((double) videoWidth / videoHeight * lp.height);
                layout.setLayoutParams(lp);
            }
        } else {
            //When the video format is not known, scale using the screen proportions
            scale = 0.8f;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            // Without a size the box is 80% in both directions, such as 864×1536 on 1080×1920,
            // whatever the video's shape.
            lp.height = (int) (getScreenHeight(getActivity().getApplicationContext()) * scale);
            lp.width = (int) (getScreenWidth(getActivity().getApplicationContext()) * scale);
            layout.setLayoutParams(lp);
        }
    }

    /**
     * Decodes an asset image. If the bitmap carries a nine-patch chunk it is wrapped as a
     * stretchable NinePatchDrawable with empty padding; otherwise it becomes a plain
     * BitmapDrawable.
     */
    private Drawable loadDrawable(String filename) {
        Bitmap bitmap = null;
        try (InputStream in = getActivity().getAssets().open(filename)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] chunk = bitmap.getNinePatchChunk();
        if (NinePatch.isNinePatchChunk(chunk)) {
            return new NinePatchDrawable(getActivity().getResources(), bitmap, chunk, new Rect(), null);
        } else {
            return new BitmapDrawable(bitmap);
        }
    }

    /**
     * Picks an asset by screen density: 160 dpi gives "_28", 320 dpi gives "_56", and every other
     * density gives "_85". For example, "cl_sound_on" at 320 dpi loads "cl_sound_on_56px.png".
     */
    private Bitmap loadDensityImage(String name) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        String suffix;
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                suffix = "_28";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                suffix = "_56";
                break;
            default:
                suffix = "_85";
                break;
        }
        return loadBitmap(name + suffix + "px.png");
    }

    /**
     * finished is set first so onConfigurationChanged stops touching views. Every step checks for
     * null, so a second call, such as onDestroy after onCompletion, changes nothing more.
     */
    private void release() {
        finished = true;
        if (handler != null) {
            // The progress runnable reposts itself, so cancelling its pending post here is what
            // ends the 700 ms loop.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Measured from the activity's default display, so the result follows the current orientation.
     */
    public int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Returns null when the asset can't be opened or decoded.
     */
    public Bitmap loadBitmap(String filename) {
        Bitmap bitmap = null;
        try (InputStream in = getActivity().getAssets().open(filename)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Takes effect only while a player exists and is playing.
     */
    public void unmute() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.setVolume(1.0f, 1.0f);
            soundButton.setImageBitmap(loadDensityImage("cl_sound_on"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resizes both the video and the overlay for the new orientation.
        if (!finished) {
            adjustLayout(newConfig.orientation, videoView);
            adjustLayout(newConfig.orientation, overlayLayout);
            videoView.requestLayout();
        }
    }

    public void setCallback(AdPlaybackListener callback) {
        this.callback = callback;
    }

    public int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public void mute() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.setVolume(0.0f, 0.0f);
            soundButton.setImageBitmap(loadDensityImage("cl_sound_off"));
        }
    }

    public void startProgressUpdates() {
        // Only builds the runnable; the first onPrepared posts it. completeNotified belongs to
        // this instance, so onComplete fires at most once per call of this method.
        progressRunnable = new Runnable() {
            boolean completeNotified;

            @Override
            public void run() {
                try {
                    int currentPos = videoView.getCurrentPosition();
                    int totalDuration = videoView.getDuration();

                    // Milliseconds are truncated to whole seconds.
                    currentSeconds = currentPos / 1000;
                    durationSeconds = totalDuration / 1000;

                    // For example, with a 30 s video and skipThreshold 5, the button appears once
                    // 5 s or fewer remain, from second 25 on.
                    if (durationSeconds - currentSeconds <= skipThreshold && closeButton.getVisibility() != View.VISIBLE) {
                        closeButton.setVisibility(View.VISIBLE);
                    } else if (durationSeconds - currentSeconds > skipThreshold && closeButton.getVisibility() != View.INVISIBLE) {
                        closeButton.setVisibility(View.GONE);
                    }

                    // Videos over 10 s report at 80% and those of 1–10 s at 60%. For example, 30
                    // 000 ms fires from second 24, and 8000 ms fires from second (int)4800 / 1000
                    // = 4. A duration under 1 s never fires.
                    if (!completeNotified && ((((totalDuration / 1000) > 10) && ((currentPos / 1000) >= (int) (totalDuration * 0.8) / 1000)) || (((totalDuration / 1000) > 0) && ((totalDuration / 1000) <= 10) && ((currentPos / 1000) >= (int) (totalDuration * 0.6) / 1000)))) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                        completeNotified = true;
                    }

                    // Shows the remaining milliseconds truncated to seconds, so 12 345 ms left
                    // shows 12.
                    String timerText = adLabel + (totalDuration - currentPos) / 1000 + secondsLabel;
                    final SpannableStringBuilder sb = new SpannableStringBuilder(timerText);

                    final ForegroundColorSpan timerSpan = new ForegroundColorSpan(Color.parseColor(timerColor));
                    final ForegroundColorSpan countdownSpan = new ForegroundColorSpan(Color.parseColor(countdownColor));
                    sb.setSpan(timerSpan, 0, timerText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    // For example, "广告12秒" has length 5, so indices 2 to 4 cover "12".
                    sb.setSpan(countdownSpan, 2, timerText.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    countdownText.setText(sb);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posted outside the try, so a tick that throws still schedules the next one.
                handler.postDelayed(progressRunnable, 700);
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface, or attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // onReady is sent when playback completes, just before teardown.
        if (callback != null) {
            callback.onReady();
        }
        release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Size keys that are absent leave videoWidth and videoHeight at 0.
        if (getArguments() != null) {
            videoUrl = getArguments().getString("param1");
            adType = getArguments().getString("param2");
            skipThreshold = getArguments().getInt(SHOW_CLOSE_KEY);

            if (getArguments().containsKey("videoWidth")) {
                videoWidth = getArguments().getInt("videoWidth", -1);//-1 invalid width
            }

            if (getArguments().containsKey("videoHeight")) {
                videoHeight = getArguments().getInt("videoHeight", -1);//-1 invalid height
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A RelativeLayout root lets the children's LayoutParams be cast to
        // RelativeLayout.LayoutParams, as onViewCreated and adjustLayout do.
        rootLayout = new RelativeLayout(getActivity());
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Tears down playback before the callback is dropped, so no later event is reported.
        release();
        callback = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // Releases before reporting, so the callback sees the player already stopped. Returning
        // true keeps VideoView from going on to call onCompletion, so no onReady follows an error.
        release();
        if (callback != null) {
            callback.onError(new Error("MediaPlayer Error i = [" + i + "], i1 = [" + i1 + "]"));
        }
        //can return true if the error has been handled
        return true;
    }

    @Override
    public void onPause() {
        if (videoView != null) {
            // Read before pausing so onResume can seek back to it.
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Reapplies the mute state, since every prepare, including a restart, begins at full
        // volume.
        if (muted) {
            mediaPlayer.setVolume(0.0f, 0.0f);
        }

        // A stored player means the view was prepared again. The old reference is released, the
        // new player is kept, and playback restarts once a seek completes.
        if (this.mediaPlayer != null) {
            //restore from saved position
            this.mediaPlayer.release();
            this.mediaPlayer = mediaPlayer;
            this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    videoView.start();
                }
            });
        } else {
            //First time begin
            if (callback != null) {
                // Reports the total duration in whole seconds, once, on the first prepare.
                callback.onProgress(mediaPlayer.getDuration() / 1000);
            }
            this.mediaPlayer = mediaPlayer;
            startProgressUpdates();
            // The progress loop starts only here, on the first prepare.
            handler.post(progressRunnable);
            videoView.start();
        }

        this.mediaPlayer.setScreenOnWhilePlaying(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts only when a position above 0 was saved in onPause, and not after
        // release.
        if (savedPosition > 0 && videoView != null) {
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the whole player UI in code. Any exception is caught and printed, which can leave the
     * views only partly built.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);

            final Context c = getActivity();

            videoView = new VideoView(c);

            try {
                videoView.setVideoURI(Uri.parse(videoUrl));
                videoView.requestFocus();
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
                videoView.setOnPreparedListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The view must be added first; only then does getLayoutParams return the
            // RelativeLayout params that the cast and adjustLayout need.
            rootLayout.addView(videoView);
            RelativeLayout.LayoutParams videoViewLayout = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            //interstitial ads get a scaled layout, other ads fill the screen
            if (adType != null && adType.equalsIgnoreCase("inter")) {
                int orientation = c.getResources().getConfiguration().orientation;
                // This call also sets scale to 0.8, which later shrinks the overlay controls.
                adjustLayout(orientation, videoView);
            } else {
                videoViewLayout.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                videoViewLayout.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                rootLayout.setBackgroundColor(Color.BLACK);
            }

            videoViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

            countdownText = new TextView(c);
            countdownText.setText("");
            countdownText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            countdownText.setTextColor(Color.WHITE);
            countdownText.setBackgroundDrawable(loadDrawable("timer_background.9.png"));
            // This later call replaces the START | CENTER_VERTICAL gravity, so the text is
            // centered.
            countdownText.setGravity(Gravity.CENTER);
            countdownText.setAlpha(buttonAlpha);

            soundButton = new ImageButton(c);
            soundButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            soundButton.setBackgroundColor(Color.TRANSPARENT);//Transparent background
            soundButton.setPadding(0, 0, 0, 0);
            soundButton.setImageBitmap(loadDensityImage("cl_sound_on"));
            soundButton.setAlpha(buttonAlpha);

            closeButton = new ImageButton(c);
            closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Hidden until the progress runnable finds the remaining time within skipThreshold.
            closeButton.setVisibility(View.GONE);
            closeButton.setBackgroundColor(Color.TRANSPARENT);//Transparent background
            closeButton.setPadding(0, 0, 0, 0);
            closeButton.setImageBitmap(loadDensityImage("cl_close_video"));
            closeButton.setAlpha(buttonAlpha);

            soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the mute state and reports the new state with the current second.
                    if (muted) {
                        unmute();
                        muted = false;
                    } else {
                        mute();
                        muted = true;
                    }
                    if (callback != null) {
                        callback.onStateChanged(muted, currentSeconds);
                    }
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops resizing on configuration changes. Playback is stopped and onSkip
                    // reported only when a callback is set.
                    finished = true;
                    try {
                        if (callback != null) {
                            videoView.stopPlayback();
                            callback.onSkip(currentSeconds);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            overlayLayout = new RelativeLayout(c);
            rootLayout.addView(overlayLayout);
            RelativeLayout.LayoutParams overlayRelativeLayout = (RelativeLayout.LayoutParams) overlayLayout.getLayoutParams();

            if (adType != null && adType.equalsIgnoreCase("inter")) {
                int orientation = c.getResources().getConfiguration().orientation;
                // The overlay gets the same centered box as the video, so the controls sit on the
                // video's corners.
                adjustLayout(orientation, overlayLayout);
                overlayRelativeLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                overlayRelativeLayout.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                overlayRelativeLayout.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                overlayRelativeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }

            overlayLayout.addView(countdownText);
            RelativeLayout.LayoutParams countdownLayout = (RelativeLayout.LayoutParams) countdownText.getLayoutParams();

            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (timerTextSize * scale));
            countdownLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            countdownLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            countdownLayout.height = dipToPx(timerHeight * scale);
            countdownLayout.width = dipToPx(timerWidth * scale);
            // A right margin of 145/3 dp leaves room for the sound button's 85/3 dp plus its 50/3
            // dp margin, a 10/3 dp gap before scaling.
            countdownLayout.setMargins(0, dipToPx(timerTopMargin * scale), dipToPx(timerRightMargin * scale), 0);

            overlayLayout.addView(closeButton);
            RelativeLayout.LayoutParams closeButtonLayout = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            closeButtonLayout.height = dipToPx(buttonSize * scale);
            closeButtonLayout.width = dipToPx(buttonSize * scale);
            closeButtonLayout.setMargins(dipToPx(buttonMargin * scale), dipToPx(buttonMargin * scale), 0, 0);
            closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The START rule is added only from API 17, where right-to-left layouts are
                // supported.
                closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_START);
            }

            overlayLayout.addView(soundButton);
            RelativeLayout.LayoutParams soundButtonLayout = (RelativeLayout.LayoutParams) soundButton.getLayoutParams();
            soundButtonLayout.height = dipToPx(buttonSize * scale);
            soundButtonLayout.width = dipToPx(buttonSize * scale);
            soundButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            soundButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                soundButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            // Places the sound button at the top right, with the same margin as the close button.
            soundButtonLayout.setMargins(0, dipToPx(buttonMargin * scale), dipToPx(buttonMargin * scale), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty marker type that the host activity must implement to satisfy onAttach.
     */
    public interface OnFragmentInteractionListener {

    }
}
