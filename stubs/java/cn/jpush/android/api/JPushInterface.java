// Stand-in for the push SDK: answers setAlias/setTags on the main thread with success and the
// alias or tags given, filters tags by the service's rules and clears the app's notifications.
// It keeps nothing and reaches no push service.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JPushInterface {
    private static final Pattern VALID_TAG = Pattern.compile("[A-Za-z0-9_@!#$&*+=.|\\u4e00-\\u9fa5]+");
    private static boolean sDebug;

    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void requestPermission(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        answer(callback, alias, null);
    }

    public static void setTags(Context context, final Set<String> tags, final TagAliasCallback callback) {
        answer(callback, null, tags);
    }

    private static void answer(final TagAliasCallback callback, final String alias, final Set<String> tags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }

    /** Drops empty tags, tags over 40 bytes and tags with characters the service refuses. */
    public static Set<String> filterValidTags(Set<String> tags) {
        Set<String> valid = new LinkedHashSet<String>();
        for (String tag : tags) {
            if (!tag.isEmpty() && tag.getBytes(StandardCharsets.UTF_8).length <= 40
                    && VALID_TAG.matcher(tag).matches()) {
                valid.add(tag);
            }
        }
        return valid;
    }
}
