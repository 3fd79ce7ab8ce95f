// Stand-in for the Umeng update SDK's com.umeng.update.UmengUpdateAgent (discontinued, not served).
// It never finds an update; the app's own UpdateManager does the real update check.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    private static boolean updateOnlyWifi = true;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    /**
     * Does nothing, unlike Umeng's agent, which asks its server for a newer build.
     */
    public static void update(Context context) {
    }
}
