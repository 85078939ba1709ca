/*
 * Shows a full-screen splash ad over the activity's content view, using the ad that AdInfoStore
 * cached on an earlier run, while fetching fresh splash ads in the background to refresh that
 * cache. open builds the view, reads the saved ad, splits its comma-joined image list and loads
 * the first image. A successful load starts mHandler, which runs a per-second countdown and, for
 * several images, timed image switches through the same message channel. At zero it reports the
 * close, fires exposure tracking, bumps the show count and calls postDatatoNet, whose reply either
 * resets the counters or deletes the ad. The listener must be set before open, or it misses
 * onAdOpened.
 */
package com.dalsaria.ad.type;

import android.app.Activity;
import android.graphics.Bitmap;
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
import com.dalsaria.ad.callback.AdLoadImageCallback;
import com.dalsaria.ad.core.AdRequestSigner;
import com.dalsaria.ad.entity.AdInfoEntity;
import com.dalsaria.ad.listener.AdListener;
import com.dalsaria.ad.listener.AdVisibleListener;
import com.dalsaria.ad.url.AdUrls;
import com.dalsaria.ad.utils.AdClickUtils;
import com.dalsaria.ad.view.SplashAdView;
import com.miaozhen.mzmonitor.MZMonitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 开屏广告，显示一定时间自动消失
 */
public class SplashAd extends BaseAd implements AdVisibleListener {
	/**
	 * Handler message sent when no ad is cached; the handler then removes the empty splash view.
	 */
	public static final int NO_ADD_MESSAGE = -1;
	// 总显示时间（s为单位）
	public int showTime = 6;
	/**
	 * Set when the first image has loaded; key events within 1.5 s of it are swallowed.
	 */
	long openTime;
	/**
	 * Index of the next image to load from the comma-separated list; each load increments it.
	 */
	public int picIndex = 0;
	// 单张图片 显示时间
	public int perShowTime;
	/**
	 * Number of entries in the comma-separated image list of the shown ad.
	 */
	public int picNum;
	SplashAdView mSplashView;
	ViewGroup mRootView;
	/**
	 * Id of the cached ad being shown; the key handler and postDatatoNet look the ad up again by
	 * it.
	 */
	String adId;
	AdListener mListener;
	Activity mContext;

	private SplashAd() {
	}

	/**
	 * 必须传activity
	 * 
	 * @param context
	 */
	public SplashAd(Activity context) {
		super(context);
		this.mContext = context;
		// The splash view is added to this activity content frame, on top of the existing content.
		this.mRootView = mContext
				.findViewById(android.R.id.content);
	}

	/**
	 * 设置splash界面相应事件的listener
	 * 
	 * @param mListener
	 */
	public void setmListener(AdListener mListener) {
		this.mListener = mListener;
	}

	@Override
	public void open() {
		// Removes the view automatically when the countdown ends.
		open(true);
	}
	

	@Override
	public void open(boolean autoRemove) {
		// The handler reads this flag when the countdown reaches zero.
		this.isAutoRemove = autoRemove;
		mSplashView = new SplashAdView(mContext);
		mSplashView.setAdVisibleListener(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mSplashView.setLayoutParams(lp);
		mRootView.addView(mSplashView);
		mSplashView
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mSplashView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
				boolean result = true;
				// 当打开界面的时间小于1.5s 键事件无效
				if (System.currentTimeMillis() - openTime < 1500) {
					return result;
				}
				switch (keyCode) {
				// 返回键需要传递到上层接口
				case KeyEvent.KEYCODE_BACK:
					// Acts only on ACTION_UP, so one press fires once even though both down and up
					// are consumed.
					if (mListener != null && KeyEvent.ACTION_UP == keyevent.getAction()) {
						mListener.onAdBackPressed();
					}
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
                    // OK handling needs a listener and a known ad id.
                    if(mListener!=null&&!TextUtils.isEmpty(adId)) {
                    	if(KeyEvent.ACTION_UP == keyevent.getAction()){
	                    	AdInfoStore store = AdInfoStore.getInstance(mContext);
	            			AdInfoEntity entity = store.getAdById(adId);
	            			if(entity!=null&&entity.getClickable() == 1){//可点击
	            				//保留参数不为空时回调给应用
	            				if(!TextUtils.isEmpty(entity.getClickparams())){
	                                 mListener.onAdOkPressed(entity.getClickparams());
	                            }
	            				//处理默认点击逻辑
	        					if(AdClickUtils.handleClick(mContext, entity.getClickparams())){
	        						//是否开启第三方统计 admaster统计
									if (entity.getIsopenadmaster() == 1) {
										GalvizoSdk.onClick(entity
												.getAdmasterclickurl());
									}

									// 秒针
									if (entity.getIsopenmiaozheng() == 1) {
										MZMonitor.adTrack(
												mContext,
												entity.getMiaozhengclickurl());
									}
	        						// The click count is persisted and later reported by
	        						// postDatatoNet.
	        						entity.setClicktimes(entity.getClicktimes()+1);
	        						AdInfoStore.getInstance(mContext).saveOrUpdate(entity);
	        						//点击成功主动remove广告
	        						mRootView.removeView(mSplashView);
	        						// Message 0 runs the handler's countdown-end branch: close
	        						// callback, exposure tracking, show count and stats post;
	        						// isShowing turning false stops the pending ticks.
	        						mHandler.sendEmptyMessage(0);
	        					}
	            			}
                    	}
                    }
					break;
				default:
					result = false;
					break;
				}
				return result;
			}
		});
		AdInfoStore store = AdInfoStore.getInstance(mContext);
		// The ad shown now is the one cached by an earlier fetch; the request started next only
		// refreshes the cache for later opens.
		AdInfoEntity oldEntity = store.getSavedAd();
		//start to load splash ad
		getJsonFromNet();
		if (oldEntity == null) {
			mHandler.sendEmptyMessage(NO_ADD_MESSAGE);
			if (null != mListener) {
				mListener.onAdOpened(false);
			}
		} else {
			mSplashView.setCloseTagVisible(oldEntity.getIscloseadtag() == 1);
			adId = oldEntity.getAdId();
			showTime = oldEntity.getSeconds();
			// Example: "a.jpg,b.jpg" with seconds 6 gives picNum 2 and perShowTime 3000 ms.
			picNum = oldEntity.getAdImageUrl().split(",").length;
			perShowTime = (showTime * 1000) / picNum;
			// Loads the first image; picIndex becomes 1.
			String urlStr = oldEntity.getAdImageUrl().split(",")[picIndex++];
			loadImage(oldEntity, urlStr);
		}
	}

	final void loadImage(final AdInfoEntity entity, String url) {
		AdViewManager.getInstance(mContext).loadImage(mSplashView.imageView, url,
				new AdLoadImageCallback() {
					@Override
					public void onLoadImageSuccess(Bitmap bitmap, String imageUrl) {
						// Image switches reuse loadImage, so only the first successful load starts
						// the countdown.
						if (isShowing) {
							return;
						}
						isShowing = true;
						if (null != mListener) {
							mListener.onAdOpened(true);
						}
						// 倒计时（秒），多张图片时每 perShowTime 毫秒切换
						mHandler.sendEmptyMessage(showTime);
						if (picNum > 1)
							mHandler.sendEmptyMessageDelayed(perShowTime, perShowTime);
						openTime = System.currentTimeMillis();
					}

					@Override
					public void onLoadImageFail(int code, String msg) {
						AdInfoStore store = AdInfoStore.getInstance(mContext);
						// Dropping the ad keeps the next open from retrying an image that failed
						// to load.
						store.deleteAd(entity.getAdId());
						if (null != mListener) {
							mListener.onAdError(code, msg);
						}
					}
				});
	}

	/**
	 * All messages share one value space: a value equal to perShowTime means switch the image,
	 * NO_ADD_MESSAGE means clear, and any other value is the seconds left.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (null == mSplashView)
				return;
			// Focus is reclaimed on each message so the key listener keeps receiving events.
			mSplashView.setFocusable(true);
			mSplashView.requestFocus();
			int i = msg.what;
			AdInfoStore store = AdInfoStore.getInstance(mContext);
			// The ad is looked up again on each message, so one deleted meanwhile stops further
			// switching.
			AdInfoEntity oldEntity = store.getAdById(adId);
			if (i == perShowTime && (!isShowing || oldEntity == null)) {
				// 广告已关闭或已删除，不再切换图片
			} else if (i == perShowTime && picIndex != picNum) {
				// 需要切换图片了
				String urlStr = oldEntity.getAdImageUrl().split(",")[picIndex++];
				loadImage(oldEntity, urlStr);
				mHandler.sendEmptyMessageDelayed(perShowTime, perShowTime);
			} else if (i == perShowTime && picIndex == picNum) {
				// 最后一张图片了 不做处理了
			} else {
				// 倒计时
				if (isShowing && i > 0) {
					mSplashView.setText(i);
					// Schedules the value minus one a second later: 6, 5, …, 1, 0.
					mHandler.sendEmptyMessageDelayed(--i, 1000);
				} else if (i == 0) {
					isShowing = false;
					// 执行时间到 ui界面消失 回调接口
					// 添加一个admaster的统计代码
					if (null != mListener) {
						mListener.onAdCloseed();
					}

					// 先处理admaster
					if (oldEntity != null && oldEntity.getIsopenadmaster() == 1) {
						GalvizoSdk.onExpose(oldEntity.getAdmasterurl());
					}

					// 秒针
					if (oldEntity != null && oldEntity.getIsopenmiaozheng() == 1) {
						MZMonitor.adTrack(mContext,
								oldEntity.getMiaozhengurl());
					}
					// 最后询问是否自动移除控件 如果为true 则自己移除
					if (isAutoRemove) {
						onClear();
					}
					if(oldEntity!=null){
						oldEntity.setShowTimes(oldEntity.getShowTimes()+1);
						AdInfoStore.getInstance(mContext).saveOrUpdate(oldEntity);
						// Runs only when the ad still exists, since postDatatoNet reads it by
						// adId.
						postDatatoNet();
					}
				}else if(i==NO_ADD_MESSAGE){
					onClear();
				}
			}
		};
	};

	@Override
	void onClear() {
		mRootView.removeView(mSplashView);
		mSplashView.clear();
		// Releases the image loader state held by AdViewManager after the view is detached.
		AdViewManager.getInstance(mContext).release();
	}

	@Override
	public void getJsonFromNet() {
		Map<String, String> postDatas = new HashMap<String, String>();
		AdRequester.getInstance(mContext).fillCommonParams(postDatas);
		// adtype 1 marks a splash request, matching the setType(1) stored on each parsed ad.
		postDatas.put("adtype", "1");
		AdRequester.getInstance(mContext).postRequest(AdUrls.SPLASH_AD_URL,
				AdRequestSigner.sign(postDatas), new AdJsonCallback() {
					@Override
					public void onFail(int code, String message) {
						// Code 2 with "appkey not exist" wipes every cached ad; the listener gets
						// the error in all failure cases.
						if(code==2){
							if(!TextUtils.isEmpty(message)&&"appkey not exist".equals(message)){
								//appkey 错误清除所有数据
								AdInfoStore.getInstance(mContext);
								AdInfoStore.clearAds();
							}
	                    }
						if(null!= mListener)
						mListener.onAdError(code, message);
					}

					@Override
					public void onSuccess(String url, String rawJson) {
						try {
							JSONObject json = new JSONObject(rawJson);
							JSONArray array = json.getJSONArray("ads");
							// Each entry in "ads" updates the stored ad with the same adid, or
							// creates a new one.
							for (int i = 0, count = array.length(); i < count; ++i) {
								JSONObject itemJson = (JSONObject) array.get(i);
								String adid = itemJson.optString("adid");
								AdInfoStore store = AdInfoStore.getInstance(mContext);
								AdInfoEntity entity = store.getAdById(adid);
								if (entity == null)
									entity = new AdInfoEntity();
								entity.setAdId(adid);
								// json array数据
								JSONArray imageUrls = itemJson
										.optJSONArray("adimageurl");
								// Example: ["a","b"] becomes "a,b", which open later splits back
								// apart.
								StringBuffer sb = new StringBuffer();
								if (imageUrls != null && imageUrls.length() > 0)
									for (int j = 0, count2 = imageUrls.length(); j < count2; ++j) {
										sb.append((String) imageUrls.get(j));
										if ((j + 1) != imageUrls.length())
											sb.append(",");
									}
								entity.setAdImageUrl(sb.toString());
								entity.setSeconds(itemJson.optInt("seconds"));
								entity.setAdmasterurl(itemJson
										.optString("admasterurl"));
								entity.setType(1);
								entity.setIscloseadtag(itemJson
										.optInt("isshowad"));
								entity.setMd5(itemJson.optString("md5"));
								entity.setOpendate(itemJson.optString("opendate"));
								entity.setClosedate(itemJson.optString("closedate"));
								entity.setCtime(System.currentTimeMillis()+"");
								entity.setAdmasterclickurl(itemJson.optString("admasterclickurl"));
								entity.setClickable(itemJson.optInt("clickable"));
								entity.setIsopenadmaster(itemJson.optInt("isopenadmaster"));
								entity.setClickparams(itemJson.optString("clickparams"));
								entity.setMiaozhengurl(itemJson.optString("miaozhengurl"));
								entity.setMiaozhengclickurl(itemJson.optString("miaozhengclickurl"));
								entity.setIsopenmiaozheng(itemJson.optInt("isopenmiaozheng"));
								// 更新到数据库完成最新的广告信息的初始化及数据库操作
								AdInfoStore.getInstance(mContext).saveOrUpdate(
										entity);
								// Preloads the images so a later open can show this ad from cache.
								AdViewManager
										.getInstance(mContext)
										.preloadAd(mContext, entity.getAdId());
							}

						} catch (JSONException e) {
							// A parse error midway leaves the ads saved before it in the store.
							if(null!= mListener)
								mListener.onAdError(10003, e.getMessage());
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 用于防止广告界面 活动界面被切换后 广告界面上的控件需要设置焦点状态，否则不可用
	 * 这就需要我们及时监听activity获取焦点状态改变的事件
	 * 需要在 代码中的Window.Callback中 调用 void onWindowFocusChanged(boolean hasFocus)方法
	 */
	public boolean isShowing() {
		// Also reclaims focus for the splash view, for calls made when the window regains focus.
		if (null != mSplashView) {
			mSplashView.setFocusable(true);
			mSplashView.requestFocus();
		}
		return isShowing;
	}

	@Override
	public void onVisibleListener(View v, int visibility) {
		// Reclaims focus whenever the splash view's visibility changes, so keys keep reaching it.
		if (null != mSplashView) {
			mSplashView.setFocusable(true);
			mSplashView.requestFocus();
		}
	}

	@Override
	public void postDatatoNet() {
		AdInfoStore store = AdInfoStore.getInstance(mContext);
		final AdInfoEntity entity = store.getAdById(adId);
		Map<String,String> datas = new HashMap<String, String>();
		AdRequester.getInstance(mContext).fillCommonParams(datas);
		datas.put("adid",entity.getAdId());
		datas.put("showtimes", ""+entity.getShowTimes());
		datas.put("clicktimes", ""+entity.getClicktimes());
		datas.put("adtype", ""+entity.getType());
		AdRequester.getInstance(mContext).postRequest(AdUrls.POST_DATA_URL, AdRequestSigner.sign(datas), 
				new AdJsonCallback(){

					@Override
					public void onFail(int code, String msg) {
						if(code==2){
							if(!TextUtils.isEmpty(msg)&&"appkey not exist".equals(msg)){
								//appkey 错误清除所有数据
								AdInfoStore.getInstance(mContext);
								AdInfoStore.clearAds();
							}
	                    }else{
	                    	AdInfoStore.getInstance(mContext).saveOrUpdate(entity);
	                    }
						// On failure the entity is saved with its counts kept, so the next report
						// can include them.
						AdInfoStore.getInstance(mContext).saveOrUpdate(entity);
					}

					@Override
					public void onSuccess(String url, String msg) {
						 JSONObject res;
						try {
							res = new JSONObject(msg);
							String str = res.optString("msg");
							// "available" means the counts were accepted, so they restart at zero;
							// any other reply deletes the ad and its cached images.
							if(!TextUtils.isEmpty(str)&&str.equals("available")){
								//当前最新状态 显示次数与点击次数都置0
								entity.setShowTimes(0);
								entity.setClicktimes(0);
								AdInfoStore.getInstance(mContext).saveOrUpdate(entity);
							}else{
								//不可用 删除删除图片 数据库
								AdInfoStore.getInstance(mContext).deleteAd(entity.getAdId());
								AdViewManager.getInstance(mContext).deleteCache(entity.getAdImageUrl());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			
		});
	}


}
