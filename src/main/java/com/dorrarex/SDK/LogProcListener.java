package com.dorrarex.SDK;

/**
 * Receives each line the SDK logs while logging is enabled, with its android.util.Log level.
 */
public interface LogProcListener {

    void onLogMessage(String message, int level);
}
