/*
 * Pairs a name with a URL; the package-private constructor sets both.
 */
package com.ixderia.sgsdk.adsdk;

class TGSDKADDexInfo {
    protected String name = "";
    protected String url = "";

    TGSDKADDexInfo(String name, String url){
        this.name = name;
        this.url = url;
    }
}
