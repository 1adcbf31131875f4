// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves.
package com.tencent.mm.sdk.openapi;

/**
 * The app's handle on WeChat. With no WeChat app to hand requests to, it keeps the last request
 * it was sent, so a run can read what would have gone to WeChat.
 */
public class WXApiImplV10 {

    private BaseReq lastRequest;

    /**
     * Hands a request to WeChat; here it is kept as the last request.
     */
    public void sendReq(BaseReq req) {
        lastRequest = req;
    }

    /**
     * The last request passed to sendReq, or null if none was.
     */
    public BaseReq getLastRequest() {
        return lastRequest;
    }
}
