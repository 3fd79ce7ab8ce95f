// Stand-in for the JPush client SDK's cn.jpush.android.api.TagAliasCallback (vendor SDK, not served).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
