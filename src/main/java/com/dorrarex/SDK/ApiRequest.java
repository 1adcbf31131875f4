package com.dorrarex.SDK;

import java.util.Map;

import org.json.JSONObject;

/**
 * One queued call to the ad server: the JSON body, the request type (the path after the server
 * URL, such as "active") and the callback told of each attempt. DeviceTracker keeps one queued
 * request per path and copies data and headers into it when another request of that path comes.
 */
class ApiRequest {

    private final String path;
    private final ResponseCallback callback;
    private volatile JSONObject data;
    private volatile Map<String, String> headers;

    ApiRequest(JSONObject data, String path, ResponseCallback callback) {
        this.data = data;
        this.path = path;
        this.callback = callback;
    }

    /**
     * The request type, which EventSubmitTask appends to the server URL; an absolute URL is sent
     * as given.
     */
    public String getPath() {
        return path;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * The JSON text of the data, which EventSubmitTask signs and sends; made anew on each call,
     * so it follows setData.
     */
    public String getBody() {
        return data.toString();
    }

    /**
     * The data as JSON, read for values such as "requestID".
     */
    public JSONObject getParams() {
        return data;
    }

    public ResponseCallback getCallback() {
        return callback;
    }
}
