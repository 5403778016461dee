/*
 * Wraps a MediaPlayer in a FrameLayout holding a SurfaceView and tracks the player's state itself,
 * so most calls reach the player only once it is prepared. setVideoURL builds a new player and
 * prepares it asynchronously; the surface callbacks attach or detach the display whenever a player
 * exists; onPrepared, onCompletion and onError update the state and tell the listener. A start
 * call is kept as a flag until preparation finishes, and pause, stopPlayback and completion clear
 * that flag.
 */
package com.nordelin.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.nordelin.ads.Const;
import com.nordelin.ads.ErrorCode;

/**
 * Plays one video, from a URL or a file path, through a MediaPlayer on a surface it holds.
 * start() before the media is prepared is remembered and done once it is.
 */
public class VideoView extends FrameLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface VideoViewListener {
        public void onPrepared();

        public void onCompletion();

        public void onError();
    }

    private enum State {
        IDLE, PREPARING, PREPARED, PLAYING, PAUSED, COMPLETED, ERROR
    }

    private final SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;
    /**
     * IDLE when there is no player, PREPARING until onPrepared, ERROR after any failure;
     * isInPlaybackState treats every other state as playable.
     */
    private State mState = State.IDLE;
    /**
     * Set by start even when it can act at once, so a start made before preparation takes effect
     * in onPrepared.
     */
    private boolean mStartWhenPrepared;
    private VideoViewListener mListener;

    public VideoView(Context context) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoViewListener(VideoViewListener listener) {
        mListener = listener;
    }

    /**
     * Drops any media playing and prepares the given one; the listener hears onPrepared or
     * onError.
     */
    public void setVideoURL(String url) {
        // Releases any previous player first, so a view never holds more than one player.
        stopPlayback();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        try {
            mMediaPlayer.setDataSource(url);
            // If the surface is not created yet, surfaceCreated attaches it later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
            mState = State.PREPARING;
        } catch (Exception e) {
            // Told after the caller has returned, as a failed preparation would be.
            Log.e(ErrorCode.FAILED_TO_PREPARE_MEDIA, e);
            mState = State.ERROR;
            // The posted error is dropped if setVideoURL or stopPlayback has replaced this player
            // in the meantime; until then the failed player stays in ERROR, unreleased.
            final MediaPlayer failed = mMediaPlayer;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (failed == mMediaPlayer) {
                        onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mState = State.PLAYING;
        }
        mStartWhenPrepared = true;
    }

    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mState = State.PAUSED;
        }
        mStartWhenPrepared = false;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // The player is reset before it is released. The flag is cleared afterwards, so a
            // pending start does not carry over to the next video.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = State.IDLE;
        mStartWhenPrepared = false;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // -1 marks an unknown duration: before preparation, or after a stop or an error.
        return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        // Reaches the player in any state, PREPARING and ERROR included.
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Prepared and neither stopped nor failed.
     */
    public boolean isInPlaybackState() {
        return mMediaPlayer != null && mState != State.IDLE && mState != State.PREPARING
                && mState != State.ERROR;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unless its height is fixed, the view is as high as a 16:9 video of its width.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // resolveSize keeps the height within an AT_MOST limit: if the computed height is 607
            // but the parent allows at most 500, the view gets 500; with no limit it gets 607.
            int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * Const.VIDEO_ASPECT_RATIO);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize(height, heightMeasureSpec),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mState = State.PREPARED;
        if (mListener != null) {
            mListener.onPrepared();
        }
        // The state is checked again because the listener call above may have started, stopped or
        // replaced the player. If the listener already called start, the state is PLAYING and
        // start is not repeated.
        if (mStartWhenPrepared && mState == State.PREPARED) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // COMPLETED still counts as a playback state, so seekTo and start are still allowed
        // afterwards.
        mState = State.COMPLETED;
        mStartWhenPrepared = false;
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w("MediaPlayer error " + what + "/" + extra);
        mState = State.ERROR;
        if (mListener != null) {
            mListener.onError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching keeps the player from drawing to a surface that is going away; the player
        // itself is kept.
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }
}
