/*
 * Network types keyed by integer code; fromCode turns 0, 1 and 2 into DEFAULT, MOBILE and WIFI,
 * and any other code, such as 5, into DEFAULT.
 */
package com.dorrarex.SDK;

/**
 * Enumeration of different network types.
 */
public enum NetworkType {

    DEFAULT(0), MOBILE(1), WIFI(2);

    private final int code;

    NetworkType(int code) {
        this.code = code;
    }

    public static NetworkType fromCode(int code) {
        switch (code) {
            case 0:
                return DEFAULT;
            case 1:
                return MOBILE;
            case 2:
                return WIFI;
        }
        return DEFAULT;
    }
}
