// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves.
package com.tencent.mm.sdk.openapi;

/**
 * Sending a message to WeChat.
 */
public class SendMessageToWX {

    /**
     * Asks WeChat to send a message to a scene (a chat, or 1 for the timeline).
     */
    public static class Req extends BaseReq {

        public WXMediaMessage message;
        public int scene;
    }
}
