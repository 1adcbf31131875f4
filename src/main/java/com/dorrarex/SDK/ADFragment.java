package com.dorrarex.SDK;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;

public class ADFragment extends Fragment  {
    /**
     * Same tag string the hosting activity uses for its log lines.
     */
    private static final String TAG = "ContentValues";
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_PAGE_URL = "param1";
    private static final String ARG_ZIP_PATH = "param2";
    private static final String ARG_ORIENTATION_TYPE = "iecOrientionType";

    private String pageUrl;
    private String zipPath;
    private int orientationType;
    private WebView webView;
    private EventCallback listener;

    private FragmentInteractionListener interactionListener;

    /**
     * Created in onCreateView and set to null in onDestroy, so scheme URLs arriving after destroy
     * are dropped by the null check on getHandler().
     */
    private Handler handler;

    /**
     * Values travel in the argument Bundle rather than fields, so the framework restores them if
     * the fragment is recreated.
     */
    public static Fragment newInstance(String pageUrl, String zipPath, int orientationType) {
        ADFragment fragment = new ADFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_URL, pageUrl);
        args.putString(ARG_ZIP_PATH, zipPath);
        args.putInt(ARG_ORIENTATION_TYPE, orientationType);
        fragment.setArguments(args);
        return fragment;
    }
    private Handler getHandler(){
        return this.handler;
    }
    private void initHandler(Looper looper) {
        // Runs on the looper passed in, which onCreateView takes from Looper.myLooper(), so
        // listener calls happen on the thread that built the view.
        this.handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                String eventMessage = (String) msg.obj;
                String subMsg = null;

                // event name, optionally followed by "?" and an argument
                int idx = eventMessage.indexOf("?");
                // Example: "share?hello" gives eventMessage "share" and subMsg "hello"; a plain
                // "close" leaves subMsg null.
                if (idx > -1) {
                    subMsg = eventMessage.substring(idx + 1);
                    eventMessage = eventMessage.substring(0, idx);
                }

                // Matching ignores case, so "CLOSE" also ends the card; "share" without a "?" part
                // passes null to onMessage.
                if (eventMessage.equalsIgnoreCase("download")) {
                    listener.onStart();
                } else if (eventMessage.equalsIgnoreCase("close")) {
                    listener.onEnd();
                } else if (eventMessage.equalsIgnoreCase("share")) {
                    listener.onMessage(subMsg);
                } else {
                    // Unknown event names are only logged and produce no callback.
                    CentrixLogger.warn(TAG, "handleMessage: Unknow Event" + ErrorCodes.IEC_ERROR_CODE_UNKNOWFUNCTION);
                }
            }
        };
    }

    private void checkFileAndClose() {
        if (pageUrl == null) {
            if (listener != null) {
                listener.onEnd();
            }
            return;
        }
        File f = new File(Uri.parse(pageUrl).getPath());
        if (!f.exists()) {
            if (listener != null) {
                listener.onEnd();
            }
        }

    }

    public void setListener(EventCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CentrixLogger.debug(TAG, "ADFragment onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");
    }

    @Override
    public void onAttach(Context context) {
        CentrixLogger.debug(TAG, "onAttach() called with: context = [" + context + "]");
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener; any other context aborts
        // the attach with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            interactionListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: pageUrl null (so the card ends on
        // resume) and orientationType 0.
        if (getArguments() != null) {
            pageUrl = getArguments().getString(ARG_PAGE_URL);
            zipPath = getArguments().getString(ARG_ZIP_PATH);
            orientationType = getArguments().getInt(ARG_ORIENTATION_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CentrixLogger.error(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = " +
                savedInstanceState + "]");
        webView = new AdWebView(getActivity());
        initHandler(Looper.myLooper());
        FrameLayout layout = new FrameLayout(getActivity());
        layout.addView(webView);
        // After addView the FrameLayout has given the WebView layout params, which are changed in
        // place to fill the frame.
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        layoutParams.height = WebView.LayoutParams.MATCH_PARENT;
        layoutParams.width = WebView.LayoutParams.MATCH_PARENT;
        // Remote WebView debugging is turned on only for debuggable builds on API 19 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        CentrixLogger.warn(TAG, "isConsoleMessage failed: ");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
                // Tells the page whether WeChat sharing is available by calling its
                // setEnableWXShare function with "true" or "false".
                view.loadUrl("javascript:setEnableWXShare(" + Dorrarex.sharedInstance().isWeChatReady() + ")");
                CentrixLogger.debug(TAG, "onPageFinished() called with: view = [" + view + "], url = [" + url + "]");
            }

            @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start rechecks that the local page file still exists.
                checkFileAndClose();
                }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                CentrixLogger.warn(TAG, "onReceivedError: " + description);
                listener.onEnd();
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                CentrixLogger.warn(TAG, "onReceivedError: " + error.toString());
                listener.onEnd();
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri parsedUrl = request.getUrl();
                String url = parsedUrl.toString();
                if (url.startsWith("centrixlinkad://")) { //event
                    String messageBody = url.replace("centrixlinkad://", "");
                    Message msg = new Message();
                    if (messageBody.length() > 0) {
                        msg.obj = messageBody;
                        Handler h = getHandler();
                        if (h != null) {
                            h.sendMessage(msg);
                        }
                        return true;
                    }
                }
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CentrixLogger.debug(TAG, "shouldOverrideUrlLoading() called with: view = [" + view + "], url = [" + url + "]");
                if (url.startsWith("centrixlinkad://")) { //event
                    String messageBody = url.replace("centrixlinkad://", "");
                    Message msg = new Message();
                    if (messageBody.length() > 0) {
                        msg.obj = messageBody;
                                Handler h = getHandler();
                                if (h != null) {
                                    h.sendMessage(msg);
                                }
                        return true;
                    }
                } else {
                    CentrixLogger.warn(TAG, "OverrideUrl" + url);
                }
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        // With a null pageUrl nothing meaningful loads; checkFileAndClose in onResume ends the
        // card instead.
        webView.loadUrl(pageUrl);
        return layout;
    }

    @Override
    public void onDestroy() {
        CentrixLogger.debug(TAG, "ADfragment onDestroy() called");
        handler = null;
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        CentrixLogger.debug(TAG, "onDetach() called");
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkFileAndClose();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 1 locks to sensor landscape, 2 to sensor portrait, and any other value leaves the
        // orientation unspecified.
        switch(orientationType){
            case 1:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Marker interface; the hosting activity implements it only so onAttach accepts it.
     */
    public interface FragmentInteractionListener {

    }

}
