/*
 * Starts the app's web bridge activity with the native plugin added.
 */
package com.torvebex.reader;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate so the bridge includes it.
        registerPlugin(JingduNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
