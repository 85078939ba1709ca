/*
 * Wraps a texture-backed video view and its on-screen controller as a VideoPlayer for the hosting
 * activity. The constructor inflates the layout and wires the controller to the view. open() turns
 * an alias into a path or URL and loads it, and the other control methods then drive the view. The
 * state field is moved partly by those calls and partly by the view's callbacks, which also pass
 * events to the registered listener along with the activity's player.
 */
package com.velmenex.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;

import unnamed.FensterVideoStateListener;
import unnamed.FensterVideoView;
import unnamed.MediaFensterPlayerController;

public class AndroidVideoPlayer implements VideoPlayer {
	private static final String TAG = "AndroidVideoPlayer";
	/**
	 * Aliases with this prefix are redirected to a file of the same relative name under the app's
	 * data directory rather than read from assets.
	 */
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private Listener mListener;
	private State mState;
	private MainActivity mActivity;
	private FensterVideoView mTextureView;
	private MediaFensterPlayerController mController;
	private View mView;
	
	AndroidVideoPlayer(Activity activity) {
		// With no activity every field stays null, so the methods that check mTextureView return
		// false.
		if(activity==null)
			return;
		
		mActivity = (MainActivity) activity;
		mState = State.STOPPED;
		setupView();
	}
	
    @SuppressLint("InflateParams") void setupView() {
    	// Inflated with no parent and then set as the activity's whole content view; the
    	// controller starts hidden until the view shows it.
    	mView = mActivity.getLayoutInflater().inflate(R.layout.fenster, null);
    	mActivity.setContentView(mView);
    	mTextureView = mView.findViewById(R.id.fenster_video);
    	mController = mView.findViewById(R.id.fenster_controller);
    	mController.setMediaPlayer(mTextureView);
    	mController.setAnchorView(mTextureView);
    	mController.setEnabled(true);
    	mController.setVisibility(View.GONE);
		mTextureView.setMediaController(mController);
    	mTextureView.setListener(new FensterVideoStateListener() {

			@Override
			public void onFirstVideoFrameRendered() {
				// Each callback updates the state and notifies only while a listener is
				// registered; play() relies on these callbacks to reach PLAYING.
				if( mListener != null ){
					mState = State.PLAYING;
					mListener.onStart(mActivity.getPlayer());
				}			
			}

			@Override
			public void onPlay() {
				if( mListener != null ){
					mState = State.PLAYING;
					mListener.onPlay(mActivity.getPlayer());
				}						
			}

			@Override
			public void onBuffer() {
				if( mListener != null ){
					mListener.onBuffer(mActivity.getPlayer());
				}											
			}

			@Override
			public void onStopWithExternalError(int position) {
				if( mListener != null ){
					mState = State.ERROR;
					mListener.onError(mActivity.getPlayer(), "external error");
				}													
			}
    	});
    }
    
	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public String getName() {
		return "android";
	}
	
	@Override
	public int getFeatures() {
		return Features.PLAY | Features.PAUSE | Features.STOP | Features.SEEK | Features.BUFFER
				| Features.SCALE;
	}

	@Override
	public synchronized boolean open(String alias) {
		if(alias==null)
			return false;
		
		String localfile = alias;
		
		Boolean local = true;
		if(alias.startsWith(ASSET_PREFIX)){
			local = true;
			localfile = mActivity.getApplicationInfo().dataDir + "/" + alias.substring(ASSET_PREFIX.length());
		} else if(alias.startsWith("file://")){
			local = true;
			localfile = alias.substring("file://".length());
		} else if(alias.startsWith("http") || alias.startsWith("ws://") || alias.startsWith("wss://")){
			local = false;
		}
		
		// Listeners hear LOADING before the old clip is stopped and the new path set; true means
		// the path was handed over, not that it has loaded.
		mState = State.LOADING;
		if( mListener != null ){
			mListener.onLoad(mActivity.getPlayer());
		}
		mTextureView.stopPlayback();
		mController.hide();
		mTextureView.setVideoPath(local ? localfile : alias);
		
		return true;
	}

	@Override
	public synchronized boolean play() {
		if (mTextureView != null) {
			// PLAYING and LOADING count as success without touching the view; ERROR is rejected.
			if(mState == State.PLAYING || mState == State.LOADING)
				return true;
			else if(mState != State.PAUSED && mState != State.STOPPED)
				return false;
			
			mTextureView.clearFocus();
			mTextureView.requestFocus();

			// A stopped clip is started and a paused one resumed; the state is not changed here
			// but by the onPlay and first-frame callbacks.
			if(mState == State.STOPPED)
				mTextureView.start();
			else
				mTextureView.resume();
			
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean pause() {
		if (mTextureView != null) {
			// Already paused or stopped counts as success; LOADING and ERROR return false.
			if(mState == State.PAUSED || mState == State.STOPPED)
				return true;
			else if(mState != State.PLAYING)
				return false;
			
			mTextureView.pause();
			mState = State.PAUSED;
			
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean stop() {
		if (mTextureView != null) {
			if(mState == State.STOPPED)
				return true;
			
			mTextureView.stopPlayback();
			mState = State.STOPPED;

			return true;
		}
		return false;
	}
	
	@Override
	public synchronized boolean seekTo(double time) {
		if (mTextureView != null) {
			// Seconds to whole milliseconds, rounded: 2.5 becomes 2500.
			mTextureView.seekTo((int) Math.round(time * 1000));
			return true;
		}
		return false;
	
	}

	@Override
	public synchronized boolean close() {
		if (mTextureView != null) {
			// Releases the view's player and marks STOPPED, so a later play() calls start() again.
			mTextureView.release();
			mState = State.STOPPED;
			
			return true;
		}
		return false;
	}

	@Override
	public synchronized double getPosition() {
		if (mTextureView != null) 
			return mTextureView.getCurrentPosition() / 1000.0;
		return 0.0;
	}

	@Override
	public synchronized double getDuration() {
		if (mTextureView != null)
			return mTextureView.getDuration() / 1000.0;
		return 0.0;
	}
	
	@Override
	public synchronized State getState() {
		return mState;
	}

	@Override
	public int getScalingMode() {
		return 0;
	}
	
	@Override
	public boolean setScalingMode(int mode){
		return false;
	}
	
	@Override
	public void setListener(Listener listener) {
		mListener = listener;
		// A new listener at once receives onLoad, whatever the current state.
		if(listener!=null)
			listener.onLoad(mActivity.getPlayer());
	}
 
	@Override
	public void onStart() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}
}
