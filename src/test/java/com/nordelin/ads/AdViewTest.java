/*
 * Robolectric tests of playing a loaded ad inside a container. Each test loads through TestHost,
 * calls showAd, and waits for the AdView to become the container's only child. It then advances
 * simulated time with play and checks three things: listener events in mEvents, tracking URLs in
 * the server log, and private view fields read by reflection. The simulated MediaPlayer reports
 * every medium as MEDIA_DURATION long, so quartiles and completion fall at known times.
 */
package com.nordelin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordelin.common.SpriteImageView;
import com.nordelin.common.VideoView;

import org.junit.Test;

import java.util.List;

/**
 * Playing a loaded ad inline with AdManager.showAd: tracking, listeners, controls, viewability and
 * the screen turning off and on.
 */
public class AdViewTest extends TestHost {

    /**
     * Reads one of AdView's private control fields by name, such as mCloseButton or mReplayButton.
     */
    static ImageView button(AdView adView, String name) {
        return field(adView, name);
    }

    @Test
    public void showAdPlaysTheAdWithItsTrackingAndCallbacksInOrder() {
        AdManager adManager = load();
        AdView adView = show(adManager, mContainer);
        // One second past the media's length leaves time for completion to be delivered.
        play(MEDIA_DURATION + 1000);

        // Only the presence of ready, mute and playing is checked, not their order.
        assertTrue(mEvents.containsAll(List.of("ready", "mute", "playing")));
        // From start onwards, the play-time events must come in exactly this order with nothing in
        // between.
        assertEquals(List.of("start", "firstQuartile", "midpoint", "thirdQuartile", "completion"),
                mEvents.subList(mEvents.indexOf("start"), mEvents.size()));
        // impression, creativeView and start go out together, each later event on its own
        List<String> tracked = tracked();
        for (String first : List.of("impression", "creativeView", "start")) {
            assertTrue(first, -1 < tracked.indexOf(first) && tracked.indexOf(first) < tracked.indexOf("firstQuartile"));
        }
        assertTrue(tracked.indexOf("firstQuartile") < tracked.indexOf("midpoint"));
        assertTrue(tracked.indexOf("midpoint") < tracked.indexOf("thirdQuartile"));
        assertTrue(tracked.indexOf("thirdQuartile") < tracked.indexOf("complete"));
        // An inview request shows that the ad in a container filling the activity counted as
        // viewable.
        assertTrue(tracked.contains("inview"));
        // Once playback completes, the replay button is shown.
        assertEquals(View.VISIBLE, button(adView, "mReplayButton").getVisibility());
    }

    @Test
    public void controlsSendTheirTrackingAndCallbacks() {
        AdManager adManager = load();
        AdView adView = show(adManager, mContainer);
        play(1500);
        // the close button waits for the skip offset; the buttons' images come from the CDN
        assertEquals(View.INVISIBLE, button(adView, "mCloseButton").getVisibility());
        // Alpha 255 means fully opaque, so the close button is hidden by its visibility alone.
        assertEquals(255, button(adView, "mCloseButton").getImageAlpha());
        assertTrue(button(adView, "mCloseButton").getDrawable() instanceof BitmapDrawable);
        // Clicking sound on and then sound off should report unmute and then mute.
        button(adView, "mSoundOnButton").performClick();
        button(adView, "mSoundOffButton").performClick();
        // Playing to the end lets the close button appear; replay then restarts the ad, and close
        // removes it.
        play(MEDIA_DURATION);
        assertEquals(View.VISIBLE, button(adView, "mCloseButton").getVisibility());
        button(adView, "mReplayButton").performClick();
        play(500);
        button(adView, "mCloseButton").performClick();
        // Waiting for the rewind and mute tracking requests lets those sent for replay and close
        // reach the server log.
        waitFor(() -> tracked().contains("rewind") && tracked().contains("mute"));

        // subList(1, 5) skips the mute reported when playback began, so the rest must be the four
        // clicks in the order they were made.
        assertEquals(List.of("unmute", "mute", "replay", "close"),
                mEvents.stream().filter(List.of("unmute", "mute", "replay", "close")::contains)
                        .collect(java.util.stream.Collectors.toList()).subList(1, 5));
        assertTrue(tracked().contains("unmute"));
        // Close takes the AdView out of its container and leaves the manager unready.
        assertEquals(0, mContainer.getChildCount());
        assertFalse(adManager.isReady());
    }

    @Test
    public void adNearTheBottomOfAPortraitScreenPlays() {
        // A 100-pixel-high container placed lower in the activity checks that the viewability test
        // still allows playback near the screen's edge.
        FrameLayout lower = new FrameLayout(mActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100);
        // below the action bar, its middle is within the bar's height of the screen's bottom
        params.topMargin = 320;
        mContainer.addView(lower, params);
        AdManager adManager = load();
        show(adManager, lower);
        play(3000);

        // Reaching start shows the ad was judged viewable and began playing.
        assertTrue(mEvents.contains("start"));
    }

    @Test
    public void equalizerShowsItsSpriteSheet() {
        AdManager adManager = load();
        adManager.setEqualizerHidden(false);
        AdView adView = show(adManager, mContainer);
        SpriteImageView equalizer = field(adView, "imgEqualizer");
        // The sprite sheet arrives after showAd returns, so the test waits for it; its frame width
        // is then 20 pixels.
        waitFor(() -> field(equalizer, "spriteSheet") != null);

        assertEquals(20, (int) field(equalizer, "frameWidth"));
        // Hiding and showing again must not leave two animations, so the wait counts the
        // SpriteThreads whose outer-instance field this$0 is this equalizer.
        equalizer.hide();
        equalizer.show();
        // one pass of its eight frames takes 1.6 s
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof SpriteImageView.SpriteThread && field(thread, "this$0") == equalizer)
                .count() == 1);
    }

    @Test
    public void progressIsTrackedAsProgress() {
        // Adds progress and closeLinear trackers to the served VAST.
        mServer.serve("/v2/vast.xml.php", VAST.replace("</TrackingEvents>",
                "<Tracking event=\"progress\">http://track.ads.example/track/progress</Tracking>"
                + "<Tracking event=\"closeLinear\">http://track.ads.example/track/closeLinear</Tracking></TrackingEvents>"));
        // Calling progress() on the parsed ad should fire only the progress tracker, never
        // closeLinear.
        load().getAdConfiguration().getVastAd().progress();
        waitFor(() -> tracked().contains("progress"));

        assertFalse(tracked().contains("closeLinear"));
    }

    @Test
    public void screenOffStopsTheAdAndScreenOnBringsItBack() {
        AdManager adManager = load();
        AdView adView = show(adManager, mContainer);
        play(1500);
        // After the screen-off broadcast, the player leaves its playback state and the manager
        // drops its configuration.
        mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        play(200);
        VideoView videoView = field(adView, "mVideoView");
        assertFalse(videoView.isInPlaybackState());
        assertNull(adManager.getAdConfiguration());

        // Screen on makes the manager load again, a second VAST request, and the ad then plays
        // once more, so start is reported twice.
        mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> requests("vast.xml.php") == 2 && adManager.isReady());
        play(3000);

        assertNotNull(adManager.getAdConfiguration());
        assertEquals(2, mEvents.stream().filter("start"::equals).count());
    }

    @Test
    public void showAdBeforeLoadingReportsNoAd() {
        // showAd before any load reports NO_AD and adds nothing to the container.
        newAdManager().showAd(mContainer);
        waitFor(() -> !mEvents.isEmpty());

        assertEquals(List.of("NO_AD"), mEvents);
        assertEquals(0, mContainer.getChildCount());
    }

    @Test
    public void destroyRemovesTheAd() {
        AdManager adManager = load();
        show(adManager, mContainer);
        // destroy alone, without close, removes the AdView and clears readiness.
        adManager.destroy();

        assertEquals(0, mContainer.getChildCount());
        assertFalse(adManager.isReady());
    }
}
