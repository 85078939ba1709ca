// Stand-in for the outside video view library: a TextureView that plays through
// android.media.MediaPlayer and starts by itself once prepared. Not the library itself.
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public class FensterVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
    private MediaPlayer mPlayer;
    private String mPath;
    private boolean mPrepared;
    private Surface mSurface;
    private FensterVideoStateListener mListener;

    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setListener(FensterVideoStateListener listener) {
        mListener = listener;
    }

    /**
     * This stub ignores the controller, whereas the library's view attaches the given controller
     * to drive its playback controls.
     */
    public void setMediaController(MediaFensterPlayerController controller) {
    }

    /** Prepares the video; it starts playing by itself once prepared. */
    public void setVideoPath(String path) {
        mPath = path;
        release();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnErrorListener(this);
        try {
            mPlayer.setDataSource(path);
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }
            mPlayer.prepareAsync();
        } catch (Exception e) {
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        start();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mListener != null && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            mListener.onFirstVideoFrameRendered();
        } else if (mListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mListener.onBuffer();
        }
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        int position = getCurrentPosition();
        release();
        if (mListener != null) {
            mListener.onStopWithExternalError(position);
        }
        return true;
    }

    /** Plays; after stopPlayback the video is prepared again and starts from the beginning. */
    public void start() {
        if (mPlayer == null && mPath != null) {
            setVideoPath(mPath);
        } else if (mPrepared) {
            mPlayer.start();
            if (mListener != null) {
                mListener.onPlay();
            }
        }
    }

    public void resume() {
        start();
    }

    public void pause() {
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void seekTo(int ms) {
        if (mPrepared) {
            mPlayer.seekTo(ms);
        }
    }

    public void stopPlayback() {
        if (mPlayer != null && mPrepared) {
            mPlayer.stop();
        }
        release();
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
