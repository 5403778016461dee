/*
 * Hosts a VideoView inside a FrameLayout and reports playback and viewability to a VastAd as VAST
 * tracking calls. Each loop tick runs process(). process() compares center-point viewability with
 * mIsViewable. On each change it plays and sends inView, or pauses and sends outView. Then
 * onTimeUpdate() moves the ad's event state forward one step at a time, from impression through
 * third quartile, and onCompletion() sends complete only after the third quartile. setVastAd()
 * must run before playback or any VideoView callback, because those paths call mVastAd without a
 * null check, and release() clears it again.
 */
package com.nordelin.ads.tiny;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.vast.VastAd;
import com.nordelin.ads.vast.VastEventState;
import com.nordelin.common.Log;
import com.nordelin.common.VideoView;
import com.nordelin.common.util.DeviceUtils;

import java.lang.ref.WeakReference;

/**
 * Container for one VAST video creative. A background loop asks the main thread to run process()
 * every 100 ms, which drives the viewability checks and quartile tracking for the VastAd set
 * by setVastAd().
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VastPlayer extends FrameLayout implements VideoView.VideoViewListener {

    /**
     * Callbacks to the embedding code. onPlaying fires on each successful play(), including
     * resumes.
     */
    public interface VastVideoEventListener {
        public void onCompletion();

        public void onError(ErrorCode code);

        public void onPlaying();
    }

    private VastAd mVastAd;
    private VastVideoEventListener mListener;
    /**
     * Viewability as last acted on by process(). Only a change from this value triggers onInView()
     * or onOutView().
     */
    private boolean mIsViewable;
    private Context mContext;
    private VideoView mVideoView;
    /**
     * Set at the end of playback. It blocks play() until replay() or a hidden window clears it.
     */
    private boolean isCompleted;
    /**
     * Started in init() and on attach, stopped on detach and in release().
     */
    private final Runner videoLoop = new Runner(this);

    public VastPlayer(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public VastPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public VastPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VastPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    /**
     * The view fills its parent. The child video fills the width with wrapped height and is
     * centered. Descendants cannot take focus.
     */
    private void init() {
        mIsViewable = false;
        isCompleted = false;
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setBackgroundColor(Color.TRANSPARENT);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);

        mVideoView = new VideoView(mContext);
        mVideoView.setVideoViewListener(this);
        mVideoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
        mVideoView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        videoParams.gravity = Gravity.CENTER;
        mVideoView.setLayoutParams(videoParams);
        this.addView(mVideoView);

        // Runner.start() creates its Handler on the calling thread, so the first start decides
        // which Looper runs process(). A later start on a live thread is swallowed there, so
        // attaching does not double the loop.
        videoLoop.start();
    }

    public void setVastAd(VastAd ad) {
        mVastAd = ad;
        // getBestMediaFileUrl() prefers the cached disk copy over the network URL.
        mVideoView.setVideoURL(mVastAd.getBestMediaFileUrl());
    }

    public void setVastVideoEventListener(VastVideoEventListener listener) {
        mListener = listener;
    }

    public boolean isInPlaybackState() {
        return mVideoView != null && mVideoView.isInPlaybackState();
    }

    /**
     * Stops the loop before playback so no new process() ticks are posted. A later attach restarts
     * the loop, but an ad must be set again.
     */
    public void release() {
        videoLoop.stop();
        mVideoView.stopPlayback();
        mIsViewable = false;
        mVastAd = null;
    }

    /**
     * Acts only when the video is prepared, paused and not completed. A position above 0 means
     * this is a resume from a pause, so RESUME is tracked. The first start tracks nothing here.
     */
    public void play() {
        if (mVideoView.isInPlaybackState() && !mVideoView.isPlaying() && !isCompleted) {
            if (mVideoView.getCurrentPosition() > 0) {
                mVastAd.resume();
            }
            mVideoView.start();
            if (mListener != null) {
                mListener.onPlaying();
            }
        }
    }

    /**
     * PAUSE is sent only if video was actually playing, so repeated out-of-view ticks send it
     * once.
     */
    public void pause() {
        if (mVideoView.isInPlaybackState() && mVideoView.isPlaying()) {
            mVideoView.pause();
            mVastAd.pause();
        }
    }

    /**
     * Full volume on both channels, then UNMUTE tracking.
     */
    public void unmute() {
        mVideoView.setVolume(1, 1);
        mVastAd.unmute();
    }

    /**
     * Zero volume on both channels, then MUTE tracking.
     */
    public void mute() {
        mVideoView.setVolume(0, 0);
        mVastAd.mute();
    }

    /**
     * Restarts from 0 directly, without onPlaying or RESUME. The ad's event state is left as is,
     * so quartile events already sent are not sent again.
     */
    public void replay() {
        if (!mVideoView.isPlaying()) {
            isCompleted = false;
            mVideoView.pause();
            mVideoView.seekTo(0);
            mVideoView.start();
        }
    }

    /**
     * Seeks to the time last stored by onTimeUpdate(), so a re-prepare continues where it left
     * off. Clearing mIsViewable makes the immediate process() treat a visible view as newly in
     * view and call play().
     */
    public void onPrepared() {
        mVideoView.seekTo((int) mVastAd.getCurrentTime());
        mIsViewable = false;
        process();
    }

    /**
     * COMPLETE is sent only when the state is exactly THIRD_QUARTILE, so an end reached before
     * that step was detected sends no complete event. The listener is told either way.
     */
    public void onCompletion() {
        isCompleted = true;
        if (mVastAd.getVastEventState() == VastEventState.THIRD_QUARTILE) {
            mVastAd.complete();
        }
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    /**
     * Every VideoView error is reported as FAILED_TO_PREPARE_MEDIA.
     */
    public void onError() {
        Log.e(ErrorCode.FAILED_TO_PREPARE_MEDIA);
        if (mListener != null) {
            mListener.onError(ErrorCode.FAILED_TO_PREPARE_MEDIA);
        }
    }

    /**
     * At most one event fires per tick because of the else-if chain. Each branch requires the
     * previous state, so events go out in order. Example: duration 20000, position 5200 gives
     * 0.26, and if the state is START then firstQuartile() fires. The next step needs 0.50.
     */
    private void onTimeUpdate() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            float duration = mVideoView.getDuration();
            float currentTime = mVideoView.getCurrentPosition();
            float percent = currentTime / duration;
            // Stored so onPrepared() can seek back to it.
            mVastAd.setCurrentTime(currentTime);

            VastEventState eventState = mVastAd.getVastEventState();
            // compareTo follows VastEventState's declaration order. Impression and start are sent
            // together once the position passes 1000.
            if (eventState.compareTo(VastEventState.START) < 0 && currentTime > 1000) {
                // IMPRESSION EVENT
                mVastAd.impressions();
                mVastAd.start();
            } else if (eventState == VastEventState.START && percent > 0.25) {
                // FIRST_QUARTILE EVENT
                mVastAd.firstQuartile();
            } else if (eventState == VastEventState.FIRST_QUARTILE && percent > 0.50) {
                // MIDPOINT EVENT
                mVastAd.midpoint();
            } else if (eventState == VastEventState.MIDPOINT && percent > 0.75) {
                // THIRD_QUARTILE EVENT
                mVastAd.thirdQuartile();
            }
        }
    }

    /**
     * If the video is not yet prepared, mIsViewable stays false, so the next tick tries again.
     */
    private void onInView() {
        if (mVideoView.isInPlaybackState()) {
            mIsViewable = true;
            play();
            mVastAd.inView();
        }
    }

    /**
     * Runs even when nothing is playing. pause() then does nothing, but OUTVIEW is still tracked.
     */
    private void onOutView() {
        mIsViewable = false;
        pause();
        mVastAd.outView();
    }

    // Viewable when the center of this view lies within the screen, relative to the content view.
    private boolean getViewability() {
        boolean flag = false;
        if (
            (getWindowVisibility() == View.VISIBLE) &&
                (getVisibility() == View.VISIBLE) &&
                (isShown())) {

            // content view offset
            int cOffsetX = 0;
            int cOffsetY = 0;

            // offset
            int offsetX = 0;
            int offsetY = 0;

            // Real Width
            int realWidth = 0;
            int realHeight = 0;

            // Resolution
            Point deviceDimensions = DeviceUtils.getDeviceDimensions(mContext);
            final int sWidth = deviceDimensions.x;
            final int sHeight = deviceDimensions.y;

            // get content view position in window
            View decorView = ((Activity) getContext()).getWindow()
                    .getDecorView();
            ViewGroup parentView = decorView.findViewById(android.R.id.content);
            if (parentView != null) {
                int[] cRect = new int[2];
                parentView.getLocationInWindow(cRect);

                cOffsetX = cRect[0];
                cOffsetY = cRect[1];
            }

            // get this view's position in window
            int[] rect = new int[2];
            getLocationInWindow(rect);

            // Example: screen height 1920, content offset 72, view top 1800 and height 400. The
            // center y is 2000, which is not below 1920, so the view is not viewable. The lower
            // bounds subtract the content offset and the upper bounds do not.
            realWidth = getWidth();
            realHeight = getHeight();
            offsetX = rect[0];
            offsetY = rect[1];
            // Uses the center point: the view counts as viewable when its midpoint lies below and
            // right of the content view's corner and inside the screen bounds.
            if ((offsetY + realHeight / 2 - cOffsetY) > 0 && (offsetX + realWidth / 2 - cOffsetX) > 0 &&
                    (offsetY + realHeight / 2) < sHeight &&
                    (offsetX + realWidth / 2) < sWidth) {
                flag = true;
            }
        }
        return flag;
    }


    /**
     * Viewability is handled before the time update, so a play() started by onInView() is already
     * counted this tick.
     */
    private void process() {
        boolean currentViewability = getViewability();
        if (currentViewability != mIsViewable) {
            if (currentViewability) {
                onInView();
            } else {
                onOutView();
            }
        }
        onTimeUpdate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the polling loop after a detach.
        videoLoop.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching ends the polling loop until the view is attached again.
        videoLoop.stop();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Log.d(this.toString() + ": onWindowVisibilityChanged:" + visibility);
        super.onWindowVisibilityChanged(visibility);
        // Hiding the window clears the completed flag, so play() can start the video again
        // afterward.
        if (visibility != View.VISIBLE) {
            isCompleted = false;
        }
    }

    /**
     * Posts process() to the main thread and sleeps 100 between posts. A weak reference lets the
     * player be collected without stopping the loop first.
     */
    private static class Runner implements Runnable {
        /**
         * Identity token for the live loop. run() exits once this no longer equals its own thread.
         */
        private volatile Thread thread = null;
        private Handler handler = null;
        volatile boolean running = false;
        private WeakReference<VastPlayer> mSelf;

        public Runner(VastPlayer self) {
            mSelf = new WeakReference<VastPlayer>(self);
        }

        /**
         * A stopped loop has thread null and gets a fresh Thread. Starting an already-started
         * Thread throws IllegalThreadStateException, which is swallowed, so extra calls only set
         * running.
         */
        public void start() {
            if (thread == null) {
                thread = new Thread(this);
            }
            if (handler == null) {
                handler = new Handler();
            }
            try {
                running = true;
                thread.start();
            } catch (IllegalThreadStateException ex) {
            }
        }

        /**
         * Clearing thread also ends the old loop's thread if a new start() replaced it before it
         * woke.
         */
        public void stop() {
            running = false;
            thread = null;
        }

        @Override
        public void run() {
            // A stopped loop's thread ends even when start() runs again before it wakes.
            while (running && thread == Thread.currentThread()) {
                // Once the player has been collected, the loop stops itself.
                if (mSelf.get() != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            final VastPlayer self = mSelf.get();
                            if (self != null) {
                                self.process();
                            }
                        }
                    });
                } else {
                    stop();
                    break;
                }
                try {
                    // Interrupts are ignored. The loop continues until running or the thread check
                    // fails.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

}
