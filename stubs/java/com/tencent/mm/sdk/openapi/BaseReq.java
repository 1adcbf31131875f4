// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves.
package com.tencent.mm.sdk.openapi;

/**
 * A request to WeChat; the transaction names it so a reply can be matched to it.
 */
public class BaseReq {

    public String transaction;
}
