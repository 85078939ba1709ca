/*
 * Plays a stored video ad full-screen over the activity's content view, runs a one-second
 * on-screen countdown and keeps stored show and click counts in step with the server. open adds
 * the view, loads an already-downloaded ad from AdInfoStore and wires the player callbacks, then
 * always requests a fresh ad list so that downloads are ready for a later open. The prepared
 * callback starts a countdown on mHandler, whose message code is the number of seconds left.
 * Reaching zero records a show, fires exposure tracking and reports counts, while the code -1 ends
 * the ad early. The key listener turns OK presses into clicks, and all these callbacks share
 * isShowing, adId and the view.
 */
package com.dalsaria.ad.type;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvizo.sdk.api.GalvizoSdk;
import com.dalsaria.ad.AdInfoStore;
import com.dalsaria.ad.AdRequester;
import com.dalsaria.ad.AdViewManager;
import com.dalsaria.ad.callback.AdJsonCallback;
import com.dalsaria.ad.core.AdRequestSigner;
import com.dalsaria.ad.entity.AdInfoEntity;
import com.dalsaria.ad.listener.AdListener;
import com.dalsaria.ad.listener.AdVisibleListener;
import com.dalsaria.ad.url.AdUrls;
import com.dalsaria.ad.utils.AdClickUtils;
import com.dalsaria.ad.view.VideoAdView;
import com.miaozhen.mzmonitor.MZMonitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * @类名称: VideoAd
 * @类描述: 视频广告类
 */
public class VideoAd extends BaseAd implements AdVisibleListener {
    VideoAdView mVideoAdView;
    /**
     * Playback length in whole seconds, rounded in onPrepared, and the starting value of the
     * countdown.
     */
    int mVideoLength;
    AdListener mListener;
    /**
     * Id of the stored ad chosen by open; it stays null when nothing downloaded was found, which
     * disables clicks.
     */
    String adId;
    /**
     * Message code that ends the ad at once; it cannot clash with countdown values, which are
     * never below zero.
     */
    public static final int NO_ADD_MESSAGE = -1;
    Context mContext;
    /**
     * Set when playback starts; the key listener compares against it to ignore keys during the
     * first 1.5 seconds.
     */
    long openTime;
    ViewGroup mRootView;

    public VideoAd(Activity activity) {
        super(activity);
        mContext = activity;
        mRootView = activity.findViewById(android.R.id.content);
    }

    @Override
    void onClear() {
        mRootView.removeView(mVideoAdView);
        mVideoAdView.clear();
        AdViewManager.getInstance(mContext).release();
    }

    public void clear() {

    }

    /**
     * Each message's what is the seconds remaining, so the handler both draws the countdown and
     * schedules its own next tick.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Focus is reclaimed on every tick so that key presses keep reaching the view's key
            // listener.
            if (mVideoAdView != null) {
                mVideoAdView.setFocusable(true);
                mVideoAdView.requestFocus();
            }
            int time = msg.what;
            AdInfoEntity ent = AdInfoStore.getInstance(mContext).getAdById(adId);
            // A positive tick continues only while isShowing; once another path clears it, the
            // queued tick matches no branch and the chain stops.
            if (time > 0 && isShowing) {
                if (mVideoAdView != null && mVideoAdView.timeText != null) {
                    mVideoAdView.timeText.setText("" + time);
                }
                // For example, 3 shows "3" and queues 2 one second later, then 1, then 0 about
                // three seconds after the start.
                mHandler.sendEmptyMessageDelayed(time - 1, 1000);
            } else if (time == 0 && isShowing) {
                if (mListener != null) {
                    mListener.onAdCloseed();
                }
                if (mVideoAdView != null && mVideoAdView.timeText != null) {
                    mVideoAdView.timeText.setText("" + time);
                }
                //监测 开关关着 不监测
                if (ent != null && ent.getIsopenadmaster() == 1) {
                    GalvizoSdk.onExpose(ent.getAdmasterurl());
                }
                if (ent != null && ent.getIsopenmiaozheng() == 1) {
                    MZMonitor.adTrack(mContext, ent.getMiaozhengurl());
                }

                if (isAutoRemove) {
                    onClear();
                }
                isShowing = false;
                if (ent != null) {
                    // Shows are counted only here, so an ad ended through the -1 code adds nothing
                    // to showtimes.
                    ent.setShowTimes(ent.getShowTimes() + 1);
                    AdInfoStore.getInstance(mContext).saveOrUpdate(ent);
                    postDatatoNet();
                }
            } else if (time == NO_ADD_MESSAGE) {
                // The ad is over, so the countdown still in flight stops at its next tick.
                isShowing = false;
                onClear();
                if (mListener != null)
                    mListener.onAdCloseed();
            }
        }

        ;
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            mVideoAdView.videoView.stopPlayback();
            mVideoAdView.videoView.setCompleted(true);
            // If the rounded countdown reaches zero first (a 15400 ms video gives 15 ticks), a
            // show is counted before this -1 arrives. A 15600 ms video gives 16 ticks, so the -1
            // comes first and no show is counted.
            mHandler.sendEmptyMessage(NO_ADD_MESSAGE);
            mp.release();
        }
    };

    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Rounds to the nearest second: 15600 ms gives 15 plus 1 for a remainder of 600, while
            // 15500 ms stays 15 because the remainder must exceed 500.
            mVideoLength = mp.getDuration() / 1000;
            if (mp.getDuration() % 1000 > 500) {
                mVideoLength += 1;
            }
            // The message is only queued, so when this callback runs on the handler's thread,
            // isShowing is already true when the first tick is handled. A video under 500 ms
            // yields 0 and closes on the first tick.
            mHandler.sendEmptyMessage(mVideoLength);
            isShowing = true;
            openTime = System.currentTimeMillis();
            if (mListener != null) {
                mListener.onAdOpened(false);
            }
            mp.start();
        }
    };

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mVideoAdView.videoView.pause();
            mVideoAdView.videoView.stopPlayback();
            mVideoAdView.videoView.setCompleted(true);
            // Clearing isShowing stops the countdown chain at its next tick.
            isShowing = false;
            mHandler.sendEmptyMessage(NO_ADD_MESSAGE);
            // Removes the failing ad from the store, unless no ad was chosen.
            if (!TextUtils.isEmpty(adId)) {
                AdInfoStore.getInstance(mContext).deleteAd(adId);
            }
            return true;
        }
    };

    @Override
    public void onVisibleListener(View visibleView, int visibility) {
        if (mVideoAdView != null) {
            mVideoAdView.setFocusable(true);
            mVideoAdView.requestFocus();
        }
    }

    @Override
    void getJsonFromNet() {
        // Requests the ad list for type 2 and stores each returned ad, downloading its video for a
        // later open rather than playing it now.
        Map<String, String> map = new HashMap<String, String>();
        AdRequester.getInstance(mContext).fillCommonParams(map);
        map.put("adtype", 2 + "");
        AdRequester.getInstance(mContext).postRequest(AdUrls.AD_LIST_URL,
                AdRequestSigner.sign(map), new AdJsonCallback() {

                    @Override
                    public void onSuccess(String tag, String rawJson) {
                        try {
                            JSONObject json = new JSONObject(rawJson);
                            // A missing "ads" array is a JSONException, reported by the catch below.
                            JSONArray adsJson = json.getJSONArray("ads");
                            for (int i = 0; i < adsJson.length(); i++) {
                                JSONObject ad = (JSONObject) adsJson.get(i);
                                String adid = ad.optString("adid");
                                // Updates an existing record with the same adid, keeping its
                                // counters, or creates a new one.
                                AdInfoEntity ent = AdInfoStore.getInstance(mContext).getAdById(adid);
                                if (ent == null)
                                    ent = new AdInfoEntity();
                                ent.setAdId(adid);
                                JSONArray adimageurl = ad.optJSONArray("adimageurl");
                                StringBuffer adimages = new StringBuffer();
                                // Joins the URLs with commas, so ["a","b"] becomes "a,b". That
                                // joined string is both the download URL and the key for the local
                                // path.
                                if (adimageurl != null && adimageurl.length() > 0) {
                                    for (int j = 0; j < adimageurl.length(); j++) {
                                        adimages.append((String) adimageurl.get(j));
                                        if (j + 1 != adimageurl.length())
                                            adimages.append(",");
                                    }
                                }
                                ent.setAdImageUrl(adimages.toString());
                                ent.setAdmasterurl(ad.optString("admasterurl"));
                                ent.setType(2);
                                ent.setMd5(ad.optString("md5"));
                                ent.setOpendate(ad.optString("opendate"));
                                ent.setClosedate(ad.optString("closedate"));
                                ent.setCtime(System.currentTimeMillis() + "");
                                ent.setAdmasterclickurl(ad.optString("admasterclickurl"));
                                ent.setClickable(ad.optInt("clickable"));
                                ent.setIsopenadmaster(ad.optInt("isopenadmaster"));
                                ent.setClickparams(ad.optString("clickparams"));
                                ent.setMiaozhengurl(ad.optString("miaozhengurl"));
                                ent.setMiaozhengclickurl(ad.optString("miaozhengclickurl"));
                                ent.setIsopenmiaozheng(ad.optInt("isopenmiaozheng"));
                                ent.setIscloseadtag(ad.optInt("isshowad"));
                                AdInfoStore.getInstance(mContext).saveOrUpdate(ent);
                                AdRequester.getInstance(mContext).downloadVideo(mContext,
                                        ent.getAdImageUrl(), AdRequester.getInstance(mContext).getVideoPath(ent.getAdImageUrl()), ent);
                            }
                        } catch (JSONException e) {
                            if (mListener != null)
                                mListener.onAdError(10003, e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        // Every failure reaches onAdError once. Only code 2 with the message
                        // "appkey not exist" also wipes all stored ads first.
                        if (code == 2) {
                            if (!TextUtils.isEmpty(msg) && "appkey not exist".equals(msg)) {
                                AdInfoStore.getInstance(mContext).clearAds();
                            }
                        } else if (code == 1) {
                            if (mListener != null) {
                                mListener.onAdError(code, msg);
                            }
                            return;
                        }
                        if (mListener != null) {
                            mListener.onAdError(code, msg);
                        }
                    }
                });
    }

    /**
     * Besides returning the flag, this pulls focus back to the ad view.
     */
    public boolean isShowing() {
        if (mVideoAdView != null) {
            mVideoAdView.setFocusable(true);
            mVideoAdView.requestFocus();
        }
        return isShowing;
    }

    @Override
    public void open() {
        this.open(true);
    }

    @Override
    public void open(boolean autoRemove) {
        // Read when the countdown reaches zero; with false the view stays attached until the ad
        // ends through the -1 code.
        this.isAutoRemove = autoRemove;
        mVideoAdView = new VideoAdView(mContext);
        mVideoAdView.setVisibleListener(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mVideoAdView.setLayoutParams(params);
        mRootView.addView(mVideoAdView);
        // Blocking child focus keeps key events on the container, where the listener below handles
        // them.
        mVideoAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mVideoAdView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // openTime is 0 until playback has started, so the guard only swallows keys during
                // the first 1.5 seconds after onPrepared. A press at 1000 ms returns true and does
                // nothing.
                if (System.currentTimeMillis() - openTime >= 1500) {
                    // Back is consumed on both down and up, but the listener hears only the up
                    // event.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mListener != null && KeyEvent.ACTION_UP == keyEvent.getAction())
                            mListener.onAdBackPressed();
                        return true;
                    } else if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                        if (mListener != null && !TextUtils.isEmpty(adId) && KeyEvent.ACTION_UP == keyEvent.getAction()) {
                            AdInfoEntity ent = AdInfoStore.getInstance(mContext).getAdById(adId);
                            if (ent != null && ent.getClickable() == 1) {
                                mListener.onAdOkPressed(ent.getClickparams());
                                // Tracking and the stored click count are updated only when the
                                // click handler reports success.
                                if (AdClickUtils.handleClick(mContext, ent.getClickparams())) {
                                    if (ent.getIsopenadmaster() == 1) {
                                        GalvizoSdk.onClick(ent.getAdmasterclickurl());
                                    }
                                    if (ent.getIsopenmiaozheng() == 1) {
                                        MZMonitor.adTrack(mContext, ent.getMiaozhengclickurl());
                                    }
                                    ent.setClicktimes(ent.getClicktimes() + 1);
                                    AdInfoStore.getInstance(mContext).saveOrUpdate(ent);
                                    mRootView.removeView(mVideoAdView);
                                    // Sending 0 jumps straight to the end-of-countdown branch,
                                    // which counts a show and reports both counters. It then
                                    // clears isShowing, so the tick still queued is ignored.
                                    mHandler.sendEmptyMessage(0);
                                }
                                return true;
                            }
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }
        });
        // Plays only an ad whose video is already on disk; the player callbacks drive everything
        // from here.
        AdInfoEntity ent = AdInfoStore.getInstance(mContext).getDownloadedAd();
        if (ent != null) {
            adId = ent.getAdId();
            mVideoAdView.setShowCloseTag(ent.getIscloseadtag() == 1);
            mVideoAdView.videoView.setVideoPath(AdRequester.getInstance(mContext)
                    .getVideoPath(ent.getAdImageUrl()));
            mVideoAdView.videoView.setOnErrorListener(mOnErrorListener);
            mVideoAdView.videoView.setOnPreparedListener(mOnPreparedListener);
            mVideoAdView.videoView.setOnCompletionListener(onCompletionListener);
        } else {
            // With nothing cached, -1 tears the view down at once, after onAdOpened(false) has
            // been delivered.
            mHandler.sendEmptyMessage(NO_ADD_MESSAGE);
            if (mListener != null) {
                mListener.onAdOpened(false);
            }
        }
        // Runs on every open, whether or not anything played, to refresh the store for the next
        // call.
        getJsonFromNet();
    }


    /**
     * 使用场景： (1)播放完成条动 （2）点击 此方法不需要回调
     */
    @Override
    public void postDatatoNet() {
        // The entity must exist for adId. The countdown reaches this only after finding it, and
        // the lookup here uses the same id.
        final AdInfoEntity ent = AdInfoStore.getInstance(mContext).getAdById(adId);
        Map<String, String> map = new HashMap<String, String>();
        AdRequester.getInstance(mContext).fillCommonParams(map);
        map.put("adid", ent.getAdId());
        map.put("clicktimes", ent.getClicktimes() + "");
        map.put("showtimes", ent.getShowTimes() + "");
        map.put("adtype", ent.getType() + "");
        AdRequester.getInstance(mContext).postRequest(AdUrls.AD_REPORT_URL,
                AdRequestSigner.sign(map), new AdJsonCallback() {
                    @Override
                    public void onSuccess(String tag, String rawJson) {
                        try {
                            JSONObject jsonobj = new JSONObject(rawJson);
                            String msg = jsonobj.optString("msg");
                            // On "available" the server has taken the counts, so they restart from
                            // zero. Any other reply drops the ad from the store.
                            if (!TextUtils.isEmpty(msg) && msg.equals("available")) {
                                ent.setShowTimes(0);
                                ent.setClicktimes(0);
                                AdInfoStore.getInstance(mContext).saveOrUpdate(ent);
                            } else {
                                AdInfoStore.getInstance(mContext).deleteAd(ent.getAdId());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        // On failures other than the appkey case, the current counts are saved
                        // again and keep accumulating until a later report succeeds.
                        if (code == 2) {
                            if (!TextUtils.isEmpty(msg) && "appkey not exist".equals(msg)) {
                                AdInfoStore.getInstance(mContext).clearAds();
                            }
                        } else {
                            AdInfoStore.getInstance(mContext).saveOrUpdate(ent);
                        }
                    }
                });
    }

    /**
     * The listener may stay null; every callback checks for it before use.
     */
    public void setmListener(AdListener mListener) {
        this.mListener = mListener;
    }
}
