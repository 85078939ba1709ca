// Stand-in for the push SDK's callback type: not the push SDK itself.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
