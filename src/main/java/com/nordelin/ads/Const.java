/*
 * Shared constants for the ad SDK: the version and the three environment endpoints Config chooses
 * between, remote and bundled images for player controls, keys for broadcasts and preferences, and
 * sizing values for the player.
 */
package com.nordelin.ads;

public class Const {

    /**
     * Sent as the sv parameter of every ad request.
     */
    public static final String VERSION = "3.10";
    /**
     * Production endpoint; Config uses it for every environment other than DEVELOPMENT and TEST.
     */
    public static final String AD_REQUEST_URL = "http://ads.example/v2/vast.xml.php";
    public static final String AD_REQUEST_URL_DEV = "http://dev1.ads.example/endpoints2/vast.xml.php";
    public static final String AD_REQUEST_URL_TEST = "http://test.example/dev/vast/testing-vast-wrapper.xml.php";

    public static final String IMAGE_CLOSE_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/close.png";
    public static final String IMAGE_LINK_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/link.png";
    public static final String IMAGE_PLAY_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/play.png";
    public static final String IMAGE_REPLAY_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/replay.png";
    public static final String IMAGE_SOUND_ON_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/soundoff.png";
    public static final String IMAGE_SOUND_OFF_BUTTON_URL = "http://cdn.ads.example/ui/uvat-2.x/soundon.png";
    public static final String IMAGE_BTN_EQ_URL = "http://cdn.ads.example/ui/uvat-2.x/equalizer.png";

    /**
     * File names of bundled images, as opposed to the remote IMAGE_ URLs above.
     */
    public static final String UI_LINK_BUTTON_URL = "apv_detail-button@3x.png";
    public static final String UI_CLOSE_BUTTON_URL = "apv_close-button@3x.png";
    public static final String UI_SOUND_ON_BUTTON_URL = "apv_volume-off@3x.png";
    public static final String UI_SOUND_OFF_BUTTON_URL = "apv_volume-on@3x.png";
    public static final String UI_INLINE_REPLAY_BUTTON_URL = "apv_btn_repeat.png";
    public static final String UI_INLINE_LINK_BUTTON_URL = "apv_btn_detail.png";

    /**
     * Key under which FullscreenManager stores its persisted broadcast identifier, in the
     * preferences file named below.
     */
    public static final String ADACTIVITY_BROADCAST_IDENTIFIER_KEY = "com.nordelin.ads.AdActivityBroadcastIdentifier";
    /**
     * Intent extra key carrying the AdManager's broadcast identifier into FullscreenActivity.
     */
    public static final String ADMANAGER_BROADCAST_IDENTIFIER_KEY = "com.nordelin.ads.AdManagerBroadcastIdentifier";
    public static final String SHARED_PREFERENCES_KEY = "apvSharedPreferences";

    public static final int HTTP_REQUEST_TIMEOUT = 10000;

    public static final int BASE_CONTROL_SIZE = 20;
    /**
     * Returned by FullscreenManager as its base control size, larger than BASE_CONTROL_SIZE.
     */
    public static final int FULLSCREEN_CONTROL_SIZE = 30;

    public static final int BASE_MARGIN_PIX = 5;
    public static final int BASE_PADDING_PIX = 5;
    /**
     * Height over width for a 16:9 frame: 9 / 16 = 0.5625, so a frame 320 wide is 180 high. Both
     * operands are doubles, so no integer division truncates the result to 0.
     */
    public static final double VIDEO_ASPECT_RATIO = 9.0 / 16.0;
    /**
     * 1.0 means fully opaque.
     */
    public static final float CONTROL_UI_OPACITY = 1.0f;
}
