/*
 * Runs on the request scheduler: takes one request from the store, POSTs its body as JSON, and
 * reports each attempt's outcome to the request's callback. Relative paths are resolved against
 * the base URL and signed, and a pinned SSL context is applied to HTTPS connections when one is
 * given. Up to maxRetries attempts are made, and only a 2xx response whose body has message OK
 * stops early. The static timeouts and retry count are shared by all tasks.
 */
package com.dorrarex.SDK;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

class EventSubmitTask implements Runnable {

    private final String baseUrl;
    private final SSLContext sslContext;

    /**
     * The static timeouts apply to each attempt's connection in every task; a change affects
     * connections opened after it.
     */
    public static int connectTimeoutMs = 10000;
    public static int readTimeoutMs = 10000;
    /**
     * Counts total attempts, including the first: 3 means up to three POSTs.
     */
    public static int maxRetries = 3;
    private final DeviceTracker eventStore;
    private final DeviceIdInfo idConfig;

    EventSubmitTask(String baseUrl, DeviceTracker eventStore, DeviceIdInfo idConfig, SSLContext sslContext) {
        this.baseUrl = baseUrl;
        this.eventStore = eventStore;
        this.idConfig = idConfig;
        this.sslContext = sslContext;
        // Before Froyo, keep-alive is turned off process-wide through a system property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    @Override
    public void run() {
        // If other tasks have already taken every queued request, this one ends without sending.
        ApiRequest request = this.eventStore.pollRequest();
        if (request == null) {
            return;
        }

        int attemptsRemaining = EventSubmitTask.maxRetries;

        // Failed attempts are retried until the attempts are used up; a successful response ends the loop.
        do {
            HttpURLConnection urlConnection = null;
            BufferedInputStream in = null;

            try {
                urlConnection = openConnection(request);

                CentrixLogger.info("Dorrarex", "URL request " + urlConnection.getURL().toString() + "method " + urlConnection.getRequestMethod());
                int responseCode = urlConnection != null ? urlConnection.getResponseCode() : 0;
                // Bodies of 2xx and 3xx responses come from the input stream and all others from
                // the error stream, but only 2xx counts as success below.
                if(responseCode >=200 && responseCode<400){
                    in = new BufferedInputStream(urlConnection.getInputStream());
                }else {
                    in = new BufferedInputStream(urlConnection.getErrorStream());
                }
                // An unknown length of -1 gives an initial capacity of 0; the buffer grows as
                // bytes arrive, and the whole body is held in memory.
                ByteArrayOutputStream dataStream = new ByteArrayOutputStream(urlConnection.getContentLength() + 1);

                int singleByte;
                while((singleByte = in.read()) != -1) {
                    dataStream.write(singleByte);
                }

                boolean success = responseCode >= 200 && responseCode < 300;

                CentrixLogger.debug("DorrarexAPI", "HTTP response code was " + responseCode + " from submitting event data: " + request.getPath());
                if (!success) {
                    request.getCallback().onResponse(null, new Error(dataStream.toString("UTF-8")));
                }else {

                    // A body that isn't a JSON object throws a checked JSONException outside the
                    // inner try; the outer catch logs it and reports it as an error.
                    JSONObject jsonObject = new JSONObject(dataStream.toString("UTF-8"));
                    try {
                        // A missing message key throws and is reported below with the body text as
                        // the error.
                        if (jsonObject != null && jsonObject.getString("message").equalsIgnoreCase("OK")) {
                            request.getCallback().onResponse(jsonObject, null);
                            CentrixLogger.info("DorrarexAPI", "request " + request.getPath() + " success");
                            // Only this break skips the remaining attempts; every other path falls
                            // through to the loop condition.
                            break;
                        } else {
                            request.getCallback().onResponse(null, new Error(dataStream.toString("UTF-8")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        request.getCallback().onResponse(null, new Error(dataStream.toString("UTF-8")));
                    }
                }
            } catch (RuntimeException re) {
                Error error = new Error(re.getMessage());
                request.getCallback().onResponse(null, error);
            } catch (Exception e) {
                CentrixLogger.error("DorrarexAPI", "Got exception while trying to submit event data: " + e.getMessage());
                Error error = new Error(e.getMessage());
                request.getCallback().onResponse(null, error);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } while(--attemptsRemaining > 0);
    }

    /**
     * A path not starting with "http" becomes base + path + "/" + app key, and the MD5 hex of
     * "POST" + that URL + body + user key is appended as the sign query parameter. For base B,
     * path P and key K the result is B + P + "/" + K + "?sign=" + hex. Absolute paths are used
     * unsigned.
     */
    private HttpURLConnection openConnection(ApiRequest request) throws IOException {
        String data = request.getBody();
        String urlString = request.getPath();
        HttpURLConnection connection;
        URL url;
        // The same normalized string is both signed and written, so the signature covers the bytes
        // that are sent.
        data = SdkUtils.normalizeUtf8(data);
        URI uri;
        if (!urlString.startsWith("http")) {
            urlString = this.baseUrl + urlString + "/" + this.eventStore.getAppKey();
            String signStr = "POST" + urlString + data + this.eventStore.getUserKey();
            signStr = SdkUtils.normalizeUtf8(signStr);
            String sign = SdkUtils.md5Hex(signStr);
            url = new URL(urlString + "?sign=" + sign);
        } else {
            url = new URL(urlString);
        }
        CentrixLogger.debug("DorrarexAPI", "post data:" + data);
        uri = null;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // A URL that can't be converted to a URI yields a null connection.
        if (uri == null) {
            return null;
        }
        // Any scheme other than http is treated as HTTPS and cast accordingly.
        if(uri.getScheme().equalsIgnoreCase("http")) {
            connection = (HttpURLConnection) url.openConnection();
        } else {
            connection = (HttpsURLConnection) url.openConnection();
            // With pinned certificates, the server's chain is checked by PinningTrustManager.
            if (this.sslContext != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(this.sslContext.getSocketFactory());
            }
        }
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("x-clad-uuid",
                AppInfoManager.getInstance().getAppInfo().getUdid() != null ?
                        AppInfoManager.getInstance().getAppInfo().getUdid() :
                        DeviceUtil.getUdid(this.eventStore.getActivity()));
        connection.setRequestProperty("x-clad-version", Dorrarex.Dorrarex_SDK_VERSION_STRING);
        connection.setRequestProperty("x-clad-appid",
                AppInfoManager.getInstance().getAppInfo().getAppId() != null ?
                        AppInfoManager.getInstance().getAppInfo().getAppId() :
                        this.eventStore.getAppKey());
        try {
            // The requestID that buildBaseParams put in the body is repeated as a header.
            if (request.getParams().has("requestID")) {
                connection.setRequestProperty("x-clad-rqid", request.getParams().getString("requestID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        connection.setRequestProperty("x-clad-os", "Android");
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        if (data.length() >= 0) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            // Writing the body is done here, and the writer is closed before returning, so the
            // caller's getResponseCode reads the reply to this body.
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            writer.write(data);
            writer.flush();
            writer.close();
            outputStream.close();
        } else {
            connection.setDoOutput(false);
        }
        return connection;
    }

}
