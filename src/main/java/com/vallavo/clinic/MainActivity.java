/*
 * The launcher activity. BootSlot decides which bundle this start serves before the bridge is
 * built over that path; the app's plugins are registered, then afterBridge locks the bridge down
 * and BgSync tracks the activity.
 */
package com.vallavo.clinic;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BootSlot.beforeBridge(this);
        bridgeBuilder.setServerPath(BootSlot.serverPath());
        registerPlugin(BundlePlugin.class);
        registerPlugin(WidgetPlugin.class);
        registerPlugin(ExportsFilesystemPlugin.class);
        registerPlugin(LockedCapacitorCookiesPlugin.class);
        registerPlugin(LockedCapacitorHttpPlugin.class);
        registerPlugin(LockedPreferencesPlugin.class);
        registerPlugin(LockedWebViewPlugin.class);
        super.onCreate(savedInstanceState);
        BootSlot.afterBridge(getBridge());
        BgSync.attach(this);
    }
}
