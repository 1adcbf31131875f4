package com.dorrarex.SDK;

import org.json.JSONObject;

/**
 * Told of each attempt of a request: the response when it succeeded, otherwise the error.
 */
interface ResponseCallback {

    void onResponse(JSONObject response, Error error);
}
