/*
 * Adapts the JPush push SDK to the NotificationManager interface, forwarding clear, permission,
 * pause/resume, alias and tag calls to JPushInterface. The SDK is initialised at most once per
 * process through static flags, and only when the JPUSH_APPKEY metadata is non-empty. Every SDK
 * call is then guarded by mOk, so without a key or after an init failure the methods do nothing
 * and setAlias/setTags report false. Lifecycle calls need an activity, taken from the constructor
 * context or from registerActivity.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class JPushNotificationManager implements NotificationManager {
    private static String TAG="JPushNotificationManager";

    /**
     * Set before the init attempt, so later instances skip initialisation even if the first one
     * threw or found no key.
     */
    static boolean mInited = false;
    /**
     * True only once JPushInterface.init has run with a non-empty app key; shared by all
     * instances.
     */
    static boolean mOk = false;

    Activity mActivity;
    Context mContext;

    public JPushNotificationManager(Context context) {
        // Only an Activity context gives the pause/resume hooks something to pass on; other
        // contexts leave mActivity null until registerActivity.
        if (context instanceof Activity) {
            mActivity = (Activity)context;
        }
        mContext = context;
        if (!mInited) {
            mInited = true;
            try {
                String appKey = MetadataHelper.getAppMetaData(context, "JPUSH_APPKEY", "");
                if (!TextUtils.isEmpty(appKey)) {
                    JPushInterface.init(context.getApplicationContext());
                    JPushInterface.setDebugMode(isDebugMode());
                    mOk = true;
                }
            } catch(Throwable th) {
                th.printStackTrace();
            }
        }
    }

    // debug mode is enabled by a ".jpushdebug" marker file in the app's files dir
    private boolean isDebugMode() {
        // The external files directory is checked first and returns at once when the marker is
        // there; otherwise the internal files directory decides.
        boolean result = false;
        if (mContext != null) {
            File root = mContext.getExternalFilesDir(null);
            if (root != null) {
                File jpushDebugFile = new File(root, ".jpushdebug");
                if (jpushDebugFile.exists()) {
                    return true;
                }
            }
            root = mContext.getFilesDir();
            if (root != null) {
                File jpushDebugFile = new File(root, ".jpushdebug");
                if (jpushDebugFile.exists()) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return "JPush";
    }

    @Override
    public int getFeatures() {
        return 3;
    }

    @Override
    public void cancelAllNotifications() {
        if (mOk) {
            JPushInterface.clearAllNotifications(mContext.getApplicationContext());
        }
    }

    @Override
    public void registerActivity(Activity act) {
        // Permission is requested each time an activity is registered, provided the SDK is ready.
        mActivity = act;
        if (mActivity!= null && mOk) {
            JPushInterface.requestPermission(mActivity);
        }
    }

    @Override
    public void unregisterActivity(Activity act) {
        // The argument is ignored; whichever activity was stored is dropped.
        mActivity = null;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
        if (mActivity != null && mOk) {
            JPushInterface.onPause(mActivity);
        }
    }

    @Override
    public void onResume() {
        if (mActivity != null && mOk) {
            JPushInterface.onResume(mActivity);
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }


    @Override
    public boolean setAlias(String alias) {
        Log.i(TAG, "setAlias: " + alias);
        // False means no request was sent; true means only that it was sent, since the outcome
        // arrives later in gotResult and is just logged.
        if (!mOk) {
            return false;
        }

        JPushInterface.setAlias(mContext.getApplicationContext(), alias, new TagAliasCallback() {

            @Override
            public void gotResult(int code, String alias, Set<String> tags) {
                Log.i(TAG, "setAlias result: " + code + " alias: " + alias);
            }
        });
        return true;
    }

    @Override
    public boolean setTags(String tagsString) {
        Log.i(TAG, "setTags: " + tagsString);
        boolean ok = mOk;
        if (ok) {
            Set<String> tags = new HashSet<String>();
            // The string is split on commas without trimming, so "vip,cn" becomes {"vip","cn"} and
            // repeats collapse in the set; filterValidTags then keeps only tags the SDK accepts
            // before sending.
            String stringArray[] = tagsString.split(",");
            for (String value : stringArray) {
                tags.add(value);
            }
            tags = JPushInterface.filterValidTags(tags);
            JPushInterface.setTags(mContext.getApplicationContext(), tags, new TagAliasCallback() {

                @Override
                public void gotResult(int code, String alias, Set<String> tags) {
                    Log.i(TAG, "setTags result: " + code + " tags: " + tags);
                }

            });
        }
        // As with setAlias, the result reflects only whether the SDK was ready, not whether the
        // tags were applied.
        return ok;
    }

}
