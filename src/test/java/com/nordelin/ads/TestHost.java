package com.nordelin.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's side of a test: the stand-in ad server, media known to the simulated MediaPlayer, a
 * visible hardware-accelerated activity, an AdManager whose listeners note what they hear, and
 * the main looper run while the library's background threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestHost {

    public static final int MEDIA_DURATION = 8000;
    /**
     * Read relative to the working directory; a missing file fails loading of every test class.
     */
    public static final String VAST = read("stubs/server/vast.xml");

    protected AdServer mServer;
    protected Activity mActivity;
    protected FrameLayout mContainer;
    /**
     * Every listener callback appends here in call order, errors by their ErrorCode name.
     */
    protected final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        mServer = new AdServer();
        // Set before any player exists, so every data source has a known duration.
        registerMedia();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this flag, loads fail with HARDWARE_ACCELERATION_DISABLED.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        mContainer = new FrameLayout(mActivity);
        mActivity.setContentView(mContainer);
        visible(mActivity);
    }

    @After
    public void tearDownHost() {
        mServer.stop();
    }

    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void registerMedia() {
        // Every source is an 8 s clip, prepared after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 100));
    }

    protected AdManager newAdManager() {
        AdManager adManager = new AdManager(mActivity, "pub-1");
        adManager.setAdListener(new AdListener() {
            public void onReadyToPlayAd() { mEvents.add("ready"); }
            public void onFailedToPlayAd(ErrorCode errorCode) { mEvents.add(errorCode.name()); }
            public void onPlayingAd() { mEvents.add("playing"); }
            public void onCompletionAd() { mEvents.add("completion"); }
            public void onClickAd() { mEvents.add("click"); }
            public void onMuteAd() { mEvents.add("mute"); }
            public void onUnmuteAd() { mEvents.add("unmute"); }
            public void onCloseAd() { mEvents.add("close"); }
            public void onReplayAd() { mEvents.add("replay"); }
        });
        adManager.setAdPlayTimeListener(new AdPlayTimeListener() {
            public void onStart() { mEvents.add("start"); }
            public void onFirstQuartile() { mEvents.add("firstQuartile"); }
            public void onMidpoint() { mEvents.add("midpoint"); }
            public void onThirdQuartile() { mEvents.add("thirdQuartile"); }
        });
        return adManager;
    }

    /**
     * A new AdManager, loaded until its listener hears the outcome.
     */
    protected AdManager load() {
        AdManager adManager = newAdManager();
        adManager.load();
        // The first event is the load's outcome, ready or an error code, so the event list must
        // start empty.
        waitFor(() -> !mEvents.isEmpty());
        return adManager;
    }

    protected AdView show(AdManager adManager, FrameLayout container) {
        adManager.showAd(container);
        // The view is added asynchronously; the single child is the shown AdView.
        waitFor(() -> container.getChildCount() == 1);
        return (AdView) container.getChildAt(0);
    }

    protected static <T> T field(Object object, String name) {
        // Private fields are reached by reflection, so a renamed field only fails at run time.
        return ReflectionHelpers.getField(object, name);
    }

    /**
     * The activities started so far, taken from the host.
     */
    protected List<Intent> startedActivities() {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity consumes each intent, so a later call returns only activities
        // started since.
        for (Intent intent; (intent = shadowOf(mActivity).getNextStartedActivity()) != null; ) {
            intents.add(intent);
        }
        return intents;
    }

    protected long requests(String part) {
        // Counts requests whose URL contains the part anywhere, not only in the path.
        return mServer.requests().stream().filter(url -> url.contains(part)).count();
    }

    /**
     * The tracked events, by the last part of their tracking URLs, in the order requested.
     */
    protected List<String> tracked() {
        List<String> events = new ArrayList<>();
        for (String url : mServer.requests()) {
            if (url.contains("/track/")) {
                // E.g. ".../track/firstQuartile" gives "firstQuartile".
                events.add(url.substring(url.lastIndexOf('/') + 1));
            }
        }
        return events;
    }

    /**
     * Tells the activity's window that the app is visible, as the window manager does; the
     * simulated one leaves app windows hidden.
     */
    public static <T extends Activity> T visible(T activity) {
        return visible(activity, true);
    }

    public static <T extends Activity> T visible(T activity, boolean visible) {
        // dispatchAppVisibility is a hidden ViewRootImpl method, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, visible));
        // Idling delivers the visibility change before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Moves simulated time on by the given milliseconds, a tenth of a second at a time.
     */
    public static void play(long millis) {
        // Rounds up to whole steps: 150 ms runs two steps, as 200 ms does.
        for (long t = 0; t < millis; t += 100) {
            // The real sleep lets background threads work between steps.
            sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Runs the main looper until the condition holds, at most ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, as idle() only runs work already due and never moves simulated
        // time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition met right at the deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
