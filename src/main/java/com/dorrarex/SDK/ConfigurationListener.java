/*
 * Callback that receives the new Android Configuration when it changes.
 */
package com.dorrarex.SDK;

import android.content.res.Configuration;

public interface ConfigurationListener {

    void onConfigurationChanged(Configuration config);
}
