/*
 * Robolectric tests of what a click on the playing inline ad leads to: FullscreenActivity, the
 * click-through in a browser, or only a reported click. The interstitial is covered as well.
 * Started activities are drained from the host activity's shadow, and FullscreenActivity is built
 * by hand from the captured intent, because Robolectric does not launch it. Events from both
 * activities reach the same AdManager listeners and so the same mEvents list.
 */
package com.nordelin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A click on the inline ad, FullscreenActivity with its events relayed to the AdManager, and the
 * interstitial.
 */
public class FullscreenTest extends TestHost {

    /**
     * 3.5 s into the 8-second media is past the first quartile but before the midpoint, so the
     * fullscreen player reports the later quartiles.
     */
    AdManager playInline() {
        AdManager adManager = load();
        adManager.setAdClickThroughListener(() -> mEvents.add("redirect"));
        show(adManager, mContainer);
        play(3500);
        return adManager;
    }

    void clickVideo() {
        // The click goes to the VideoView inside the AdView, which is the container's first child.
        View videoView = field(mContainer.getChildAt(0), "mVideoView");
        videoView.performClick();
    }

    List<Intent> browserIntents(List<Intent> intents) {
        // A browser intent is a VIEW intent with no explicit component, unlike the intent that
        // names FullscreenActivity.
        return intents.stream().filter(intent -> Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getComponent() == null)
                .collect(Collectors.toList());
    }

    @Test
    public void clickOpensFullscreenWhoseEventsReachTheAppsListeners() {
        playInline();
        clickVideo();
        // startedActivities drains the queue, so later calls see only activities started after
        // this point.
        Intent intent = startedActivities().get(0);
        assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
        // the app's activity goes behind the fullscreen one
        visible(mActivity, false);
        // Clearing mEvents keeps only the events raised after fullscreen takes over.
        mEvents.clear();
        ActivityController<FullscreenActivity> fullscreen = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        visible(fullscreen.get());
        play(MEDIA_DURATION);
        View linkText = field(field(fullscreen.get(), "mPlayer"), "mLinkText");
        // The player's link text opens the click-through, reported as redirect; the close button
        // then finishes the activity.
        linkText.performClick();
        View closeButton = field(field(fullscreen.get(), "mPlayer"), "mCloseButton");
        closeButton.performClick();
        // The activity goes through pause, stop and destroy, after which the exitFullscreen
        // tracking request and the close event are awaited.
        fullscreen.pause().stop().destroy();
        waitFor(() -> tracked().contains("exitFullscreen") && mEvents.contains("close"));

        assertTrue(fullscreen.get().isFinishing());
        assertTrue(tracked().contains("fullscreen"));
        // Fullscreen playback starts unmuted, so unmute comes first; playing events are left out
        // of the comparison.
        assertEquals(List.of("unmute", "midpoint", "thirdQuartile", "completion", "redirect", "close"),
                mEvents.stream().filter(event -> !event.equals("playing")).collect(Collectors.toList()));
        // the fullscreen activity opened the browser, once
        assertEquals(1, browserIntents(startedActivities()).size());
    }

    @Test
    public void clickWithoutFullscreenOpensTheClickThrough() {
        // With the fullscreen interaction set to false in the VAST, a click opens the
        // click-through URL directly.
        mServer.serve("/v2/vast.xml.php", VAST.replace("<Interaction type=\"fullscreen\">true", "<Interaction type=\"fullscreen\">false"));
        playInline();
        clickVideo();
        waitFor(() -> tracked().contains("click"));

        List<Intent> browser = browserIntents(startedActivities());
        assertEquals("http://www.puzzlog.example/findchara", browser.get(0).getDataString());
        // redirect must be reported before click.
        assertEquals(List.of("redirect", "click"), mEvents.subList(mEvents.size() - 2, mEvents.size()));
    }

    @Test
    public void clickWithClickActionDisabledOnlyReportsTheClick() {
        AdManager adManager = playInline();
        // With the click action disabled during playback, the click still reaches the listener,
        // but nothing opens and neither click nor fullscreen is tracked.
        adManager.setClickActionDisabled(true);
        clickVideo();

        assertTrue(startedActivities().isEmpty());
        assertEquals("click", mEvents.get(mEvents.size() - 1));
        assertEquals(0, requests("/track/click") + requests("/track/fullscreen"));
    }

    @Test
    public void interstitialOpensAndFinishInterstitialClosesIt() {
        AdManager adManager = load();
        // showInterstitial starts FullscreenActivity from the given activity, and the test builds
        // that activity from the captured intent.
        adManager.showInterstitial(mActivity);
        Intent intent = startedActivities().get(0);
        ActivityController<FullscreenActivity> interstitial = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        visible(interstitial.get());
        play(500);
        assertTrue(mEvents.contains("playing"));

        adManager.finishInterstitial();
        // A tenth of a second of looper time lets the request from finishInterstitial reach the
        // activity.
        play(100);

        assertTrue(interstitial.get().isFinishing());
    }
}
