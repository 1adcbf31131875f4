// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.tgsdklib.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad network's params as the host got them, and the host's show counts of its own ads.
 */
public class TGSDKAD {

    private final Map<String, String> params;
    private final Map<String, Long> cpadCounts = new HashMap<String, Long>();

    /** Takes the params (key to value) the host set up for one ad network. */
    public TGSDKAD(Map<String, String> params) {
        this.params = params;
    }

    /** Returns the param named key, or null when it is not set. */
    public String getFromSGPROMO(String key) {
        return params.get(key);
    }

    /** Sets how often the host's ad with image hash hashimg has been shown. */
    public synchronized void setTGCPADCount(String hashimg, long count) {
        cpadCounts.put(hashimg, count);
    }

    /** Counts one more showing of the host's ad with image hash hashimg. */
    public synchronized void countTGCPAD(String hashimg) {
        cpadCounts.put(hashimg, getTGCPADCount(hashimg) + 1);
    }

    /** Returns how often the host's ad with image hash hashimg has been shown, 0 when never. */
    public synchronized long getTGCPADCount(String hashimg) {
        Long count = cpadCounts.get(hashimg);
        return count == null ? 0 : count;
    }
}
