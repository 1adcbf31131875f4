package com.dorrarex.SDK;

import org.json.JSONObject;

/**
 * The outcome of one AdRequestManager request.
 */
interface RequestListener {

    void onSuccess(JSONObject response);

    void onFailure(Error error);
}
