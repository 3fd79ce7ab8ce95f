// Stand-in for the JPush client SDK's cn.jpush.android.api.JPushInterface (vendor SDK, not served).
// It keeps the tags and the stopped flag it is given and delivers no messages.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    private static final String PREFS = "jpush";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
    }

    /**
     * Empty, where the SDK starts its push service.
     */
    public static void init(Context context) {
    }

    public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
        prefs(context).edit().putStringSet("tags", new HashSet<String>(tags)).commit();
        if (callback != null) {
            // Called at once with code 0, while the SDK answers asynchronously after its server
            // replies.
            callback.gotResult(0, null, tags);
        }
    }

    public static Set<String> getTags(Context context) {
        return Collections.unmodifiableSet(prefs(context).getStringSet("tags", Collections.<String>emptySet()));
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).commit();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).commit();
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
