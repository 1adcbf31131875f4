// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves.
package com.tencent.mm.sdk.openapi;

/**
 * A web page as a message's media object.
 */
public class WXWebpageObject {

    public String webpageUrl;
}
