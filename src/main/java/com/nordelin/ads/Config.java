/*
 * Gathers device, carrier, network and app details and turns them into ad request URLs. One
 * instance is kept in a static field: createInstance builds it, and its init reads the WebView
 * user agent and carrier codes once. getInstance returns that instance, or null before the first
 * createInstance. The publisher id and advertising id info come in through setters and must be set
 * before either build method runs, since both read mAdvertisingIdInfo directly. buildAdRequestURL
 * mixes those stored values with orientation, network, screen and locale values read fresh on
 * every call, and buildVastAdTagUrl fills the macros in a given VAST tag URL.
 */
package com.nordelin.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nordelin.common.Log;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Dips;
import com.nordelin.common.util.Preconditions;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;

public class Config {

    /**
     * Holds the one shared instance; it stays null until createInstance runs.
     */
    private static Config singleton = null;

    /**
     * Default WebView user agent, read once in init.
     */
    private String userAgent;
    /**
     * These carrier values are filled by init from the telephony service, with fallbacks, and can
     * be replaced through the setters; buildAdRequestURL sends them as mcc, mnc, cr and sci.
     */
    private String mcc;
    private String mnc;
    private String networkOperatorName;
    private String networkCountryIso;
    private ConnectivityManager mConnectivityManager;
    /**
     * Application context, so the singleton holds no reference to an activity.
     */
    private Context mContext;
    private Env mEnv;
    private AdvertisingIdInfo mAdvertisingIdInfo;
    private String mPubId;

    /**
     * Passed to fromAndroidNetworkType when there is no network info; it matches no case, so it
     * maps to UNKNOWN.
     */
    private static final int UNKNOWN_NETWORK = -1;
    private static final int TYPE_ETHERNET = 9;
    private static final String DEVICE_ORIENTATION_UNKNOWN = "u";
    private static final String DEVICE_ORIENTATION_PORTRAIT = "p";
    private static final String DEVICE_ORIENTATION_LANDSCAPE = "l";
    private static final String DEVICE_ORIENTATION_SQUARE = "s";
    private static final String SHA_PREFIX = "sha:";
    private static final String IFA_PREFIX = "ifa:";

    /**
     * Network kinds sent as the nt parameter; toString returns the numeric id, so appending a
     * value writes 0 to 3 rather than the name.
     */
    public static enum NetworkType {
        UNKNOWN(0),
        ETHERNET(1),
        WIFI(2),
        MOBILE(3);

        private final int mId;

        NetworkType(final int id) {
            mId = id;
        }

        public String toString() {
            return Integer.toString(mId);
        }

        /**
         * Folds the platform network constants into four kinds: every mobile subtype becomes
         * MOBILE, and anything unlisted, such as -1, becomes UNKNOWN. Example: TYPE_MOBILE_HIPRI
         * gives MOBILE, which is written as 3.
         */
        private static NetworkType fromAndroidNetworkType(final int networkType) {
            NetworkType result = NetworkType.UNKNOWN;

            switch (networkType) {
                case ConnectivityManager.TYPE_ETHERNET:
                    result = NetworkType.ETHERNET;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    result = NetworkType.WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    result = NetworkType.MOBILE;
                    break;
                default:
                    result = NetworkType.UNKNOWN;
                    break;
            }

            return result;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Builds the instance on the first call only; later calls return it unchanged and ignore their
     * context and env, so setEnv is the way to switch environment afterwards.
     */
    public static Config createInstance(Context context, Env env) {
        if(singleton == null) {
            singleton = new Config(context, env);
        }
        return singleton;
    }

    public static Config getInstance() {
        return singleton;
    }

    /**
     * init runs here and creates a WebView, so construction falls under WebView's threading rules.
     */
    private Config(Context context, Env env) {
        this.mContext = context.getApplicationContext();
        this.mEnv = env;
        init();
    }

    public Env getEnv() {
        return mEnv;
    }

    /**
     * Takes effect at the next buildAdRequestURL call, which picks the endpoint from it.
     */
    public void setEnv(Env env) {
        this.mEnv = env;
    }

    public String getPubId() {
        return mPubId;
    }

    public void setPubId(String pubId) {
        this.mPubId = pubId;
    }

    public AdvertisingIdInfo getAdvertisingIdInfo() {
        return mAdvertisingIdInfo;
    }

    public void setAdvertisingIdInfo(AdvertisingIdInfo advertisingIdInfo) {
        this.mAdvertisingIdInfo = advertisingIdInfo;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public void setNetworkOperatorName(String networkOperatorName) {
        this.networkOperatorName = networkOperatorName;
    }

    public String getNetworkCountryIso() {
        return networkCountryIso;
    }

    public void setNetworkCountryIso(String networkCountryIso) {
        this.networkCountryIso = networkCountryIso;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Builds the ad request as the endpoint for the environment followed by query parameters in a
     * fixed order. exId is optional and is left out entirely when null. Values from the setters
     * are appended as they are, so an unset pubId writes s=null.
     */
    public URL buildAdRequestURL(String exId) throws MalformedURLException {
        String url = null;
        // DEVELOPMENT and TEST get their own endpoints; any other value, null included, gets the
        // production one.
        if (this.mEnv == Env.DEVELOPMENT) {
            url = Const.AD_REQUEST_URL_DEV;
        } else if (this.mEnv == Env.TEST) {
            url = Const.AD_REQUEST_URL_TEST;
        } else {
            url = Const.AD_REQUEST_URL;
        }

        StringBuffer sb = new StringBuffer();
        // The advertising id and its limit-ad-tracking flag go in as ty and dnt, with dnt 1 when
        // tracking is limited; dv is Build.VERSION.RELEASE, sent unencoded.
        sb.append(url)
                .append("?s=")
                .append(this.mPubId)
                .append("&ty=")
                .append(mAdvertisingIdInfo.getAdvertisingId())
                .append("&dnt=")
                .append(mAdvertisingIdInfo.isLAT() ? "1" : "0")
                .append("&dt=")
                .append("Android")
                .append("&dv=")
                .append(Build.VERSION.RELEASE);
        // Free-text values go through URLEncoder. The key is appended before encode runs, so a
        // failed encoding would leave the parameter with an empty value. UTF-8 is a charset every
        // Java platform must support, so the catch is not reached in practice.
        try {
            sb.append("&mdl=")
                    .append(URLEncoder.encode(Build.MODEL,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        // cb is the current time in milliseconds, giving each request a distinct URL.
        sb.append("&sv=")
                .append(Const.VERSION)
                .append("&cb=")
                .append(System.currentTimeMillis());
        try {
            sb.append("&cr=")
                    .append(URLEncoder.encode(networkOperatorName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        // The remaining device values are read on each call: oren is u, p, l or s; nt is the
        // NetworkType id; dnst is the density as a float such as 2.0; and dl is the Locale string
        // such as en_US.
        sb.append("&mcc=")
                .append(mcc)
                .append("&mnc=")
                .append(mnc)
                .append("&sci=")
                .append(networkCountryIso)
                .append("&oren=")
                .append(getOrientationString())
                .append("&nt=")
                .append(getActiveNetworkType())
                .append("&dnst=")
                .append(getDensity())
                .append("&dsw=")
                .append(getDeviceDimensions().x)
                .append("&dsh=")
                .append(getDeviceDimensions().y)
                .append("&dl=")
                .append(getDeviceLocale())
                .append("&dipw=")
                .append(getDeviceScreenWidthDip())
                .append("&diph=")
                .append(getDeviceScreenHeightDip());
        try {
            sb.append("&appname=")
                    .append(URLEncoder.encode(getApplicationName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        try {
            sb.append("&appid=")
                    .append(URLEncoder.encode(mContext.getPackageName(),"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        if(exId != null) {
            try {
                sb.append("&exid=")
                        .append(URLEncoder.encode(exId, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e(ErrorCode.UNSPECIFIED, e);
            }
        }

        // new URL only checks the form of the string and opens no connection; a malformed endpoint
        // constant surfaces here as MalformedURLException.
        return new URL(sb.toString());
    }

    // Substitutes the supported macros in a VAST ad tag URL
    public URL buildVastAdTagUrl(URL vastAdTagUrl) throws MalformedURLException {
        // Each macro appears in two spellings, [name] and ${name}, and String.replace swaps every
        // occurrence of each. Values are computed once per replace, so [CACHEBUSTING] and
        // ${CACHEBUSTING} may get different times, and the two RANDOM forms get separate random
        // strings.
        String newTagUrl = vastAdTagUrl.toString();
        // Adding "" turns a null value into the text null, so replace is never handed null.
        newTagUrl = newTagUrl.replace("[user_id]", mAdvertisingIdInfo.getAdvertisingId() + "");
        newTagUrl = newTagUrl.replace("[app_name]", getApplicationName() + "");
        newTagUrl = newTagUrl.replace("[app_id]", mContext.getPackageName() + "");
        newTagUrl = newTagUrl.replace("[CACHEBUSTING]", System.currentTimeMillis() + "");
        newTagUrl = newTagUrl.replace("[RANDOM]", getRandomString() + "");

        newTagUrl = newTagUrl.replace("${user_id}", mAdvertisingIdInfo.getAdvertisingId() + "");
        newTagUrl = newTagUrl.replace("${app_name}", getApplicationName() + "");
        newTagUrl = newTagUrl.replace("${app_id}", mContext.getPackageName() + "");
        newTagUrl = newTagUrl.replace("${CACHEBUSTING}", System.currentTimeMillis() + "");
        newTagUrl = newTagUrl.replace("${RANDOM}", getRandomString() + "");

        return new URL(newTagUrl);
    }

    /**
     * Runs once from the constructor. The WebView is created only to read its default user agent
     * and is destroyed at once.
     */
    private void init() {
        final WebView wv = new WebView(mContext);
        final WebSettings ws = wv.getSettings();
        userAgent = ws.getUserAgentString();
        wv.destroy();
        // Kept for getActiveNetworkType.
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        final TelephonyManager tel = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code is the MCC followed by the MNC: the first three digits are the country
        // code and the rest is the network code, so 310260 gives mcc 310 and mnc 260. When no
        // operator is reported, both become 999.
        String opCode = tel.getNetworkOperator();
        if(opCode != null && !opCode.equals("")) {
            mcc = opCode.substring(0, 3);
            mnc = opCode.substring(3);
        } else {
            mcc = "999";
            mnc = "999";
        }
        String opName = tel.getNetworkOperatorName();
        if(opName != null && !opName.equals("")) {
            networkOperatorName = opName;
        } else {
            // When no operator name is reported, cr is sent as Simulator.
            networkOperatorName = "Simulator";
        }
        String iso = tel.getNetworkCountryIso();
        if(iso != null && !iso.equals("")) {
            networkCountryIso = iso;
        } else {
            // A missing country iso is sent as 999, like the missing codes.
            networkCountryIso = "999";
        }
    }


    /**
     * Returns the app's label from its own package info, or null when the package lookup fails.
     */
    private String getApplicationName() {
        ApplicationInfo applicationInfo;
        PackageManager packageManager = mContext.getPackageManager();
        String applicationName = null;
        try {
            // Only applicationInfo is used from the result.
            applicationInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo;
            applicationName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
        return applicationName;
    }

    /**
     * Maps the current configuration orientation to a one-letter code; for example, landscape
     * gives l.
     */
    private String getOrientationString() {
        String orientation = DEVICE_ORIENTATION_UNKNOWN;
        final int orientationInt = mContext.getResources().getConfiguration().orientation;
        // Any other value, undefined included, stays "u".
        switch (orientationInt) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = DEVICE_ORIENTATION_PORTRAIT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = DEVICE_ORIENTATION_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_SQUARE:
                orientation = DEVICE_ORIENTATION_SQUARE;
                break;
        }
        return orientation;
    }

    private NetworkType getActiveNetworkType() {
        int activeNetworkType = UNKNOWN_NETWORK;
        // Without ACCESS_NETWORK_STATE the network is never queried and the type stays UNKNOWN.
        if (mContext.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // With no active network the type stays -1, which maps to UNKNOWN and is sent as 0.
            if (activeNetworkInfo != null) {
                activeNetworkType = activeNetworkInfo.getType();
            } else {
                activeNetworkType = UNKNOWN_NETWORK;
            }
        }
        return NetworkType.fromAndroidNetworkType(activeNetworkType);
    }

    private float getDensity() {
        return mContext.getResources().getDisplayMetrics().density;
    }

    private Locale getDeviceLocale() {
        return mContext.getResources().getConfiguration().locale;
    }

    /**
     * Screen width in density-independent pixels, as computed by Dips.
     */
    private int getDeviceScreenWidthDip() {
        return Dips.screenWidthAsIntDips(mContext);
    }

    private int getDeviceScreenHeightDip() {
        return Dips.screenHeightAsIntDips(mContext);
    }

    /**
     * Screen size from DeviceUtils; when the NoThrow check on the context returns false, 0 by 0 is
     * reported instead.
     */
    private Point getDeviceDimensions() {
        return Preconditions.NoThrow.checkNotNull(mContext) ? DeviceUtils.getDeviceDimensions(mContext) : new Point(0, 0);
    }

    /**
     * Fresh random text for the RANDOM macro: 130 random bits written in base 32. Since each
     * base-32 digit carries 5 bits, that is at most 26 characters, and fewer when the top bits are
     * zero.
     */
    private String getRandomString() {
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32);
    }
}
