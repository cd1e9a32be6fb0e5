/*
 * Process-wide Application singleton: the constructor records the instance that get() hands out,
 * and onCreate then sets up the Google Analytics tracker, the connectivity manager, the image
 * loader, a private preferences file for per-channel modes, and Crashlytics. Screens share
 * in-memory state through it: the channel group list, archive and program lists created on first
 * access, and selection indices with no bounds checks. Static helpers normalize a playlist address
 * and extract a host name, while isTv and isAndroidTv probe the device. Methods that read the
 * connectivity manager or the general preferences need onCreate to have run first.
 */
package org.dorvonix.us;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;
import com.googlecode.androidannotations.annotations.EApplication;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.dorvonix.us.model.ArchiveEntry;
import org.dorvonix.us.model.ChannelGroup;

@EApplication
public class OTTPApp extends Application {

    /**
     * File name for the preferences that hold per-channel modes, separate from the "OTTPPrefs"
     * file opened by OTTPPrefs_.
     */
    private static final String PREFS_NAME = "OTTPlayerApp";

    public static final String RIGHT_TAG = "right_tag";
    public static final String TOP_TAG = "top_tag";
    public static final String TOP_PORT_TAG = "top_port_tag";
    public static final String MF_TAG = "mf_tag";
    public static final String HELP_TAG = "help_tag";
    public static final String DLG_TAG = "dlg_tag";

    /**
     * Both values are handed to the analytics library in onCreate; 5 is the local dispatch period
     * passed to GAServiceManager.
     */
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.VERBOSE;
    private static final int GA_DISPATCH_PERIOD = 5;

    /**
     * Singleton instance
     */
    private static OTTPApp instance;

    /**
     * Configs
     */
    @Pref
    protected OTTPPrefs_ mPrefs;

    /**
     * Google Analytics
     */
    private static GoogleAnalytics mGA;
    private static Tracker mTracker;

    /**
     * Connectivity Manager
     */
    private ConnectivityManager mConnectivityManager;

    /**
     * Plain indices default to 0 and are stored as given, so callers must keep them within their
     * lists.
     */
    private int mSelectedCategoryIndex;
    private int mSelectedChannelIndex;
    private int mSelectedArchiveIndex;

    /**
     * Archive entries currently being played, and the index of the current one within them.
     */
    private List<ArchiveEntry> mPlayingArchivedItems;
    private int mPlayingArchivedItem;

    /**
     * Created once and never replaced; getItems returns this same list, so callers fill and clear
     * it in place.
     */
    private final List<ChannelGroup> mItems = new ArrayList<ChannelGroup>();
    /**
     * Both lists stay null until their getters create them empty.
     */
    private List<ArchiveEntry> mArchivedItems;
    private List<ArchiveEntry> mProgramItems;

    /**
     * Static and null until onCreate runs; getModeForChannel and setModeForChannel throw
     * NullPointerException before that.
     */
    private static SharedPreferences mGeneralPrefs;

    /**
     * Android builds the Application once per process, so get() returns this object from then on,
     * and null only before construction.
     */
    public OTTPApp() {
        instance = this;
    }

    public static OTTPApp get() {
        return instance;
    }

    public static String getDomainName (String url) {
        String domain = null;
        try {
            URI uri = new URI(url);
            domain = uri.getHost();
                if (domain != null) {
                    if (domain.startsWith("www.")) {
                        domain = domain.substring(4);
                    }
                }
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
        return domain;
    }

    public static GoogleAnalytics getGA() {
        return mGA;
    }

    public static Tracker getTracker() {
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The tracker id comes from a string resource; getGA and getTracker return null until this
        // runs.
        mGA = GoogleAnalytics.getInstance(this);
        // Construct the tracker object for this application.
        mTracker = mGA.getTracker(getString(R.string.ga_trackingId));

        GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);

        mGA.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Default image loader configuration; the loader must be initialized before any image is
        // loaded.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        mGeneralPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Fabric.with(this, new Crashlytics());

    }

    public boolean isOnline() {
        // No active network gives null, which is reported as offline.
        NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();

    }

    public List<ArchiveEntry> getArchivedItems() {
        if (mArchivedItems == null) {
            mArchivedItems = new ArrayList<ArchiveEntry>();
        }
        return mArchivedItems;
    }

    public List<ArchiveEntry> getProgramItems() {
        if (mProgramItems == null) {
            mProgramItems = new ArrayList<ArchiveEntry>();
        }
        return mProgramItems;
    }

    public static String normalizedUrl(String playlistUrl) {
        String realUrl = playlistUrl;
        if (!(realUrl.startsWith("http://")||realUrl.startsWith("https://"))) {
            realUrl = "http://"+realUrl;
        }
        if (!realUrl.endsWith(".m3u")) {
            if (realUrl.endsWith("/")) {
                realUrl = realUrl.substring(0, realUrl.length()-1);
            }
            realUrl = realUrl+"/ottplayer/playlist.m3u";
        }
        return realUrl;
    }


    /**
     * Checks run in order. First comes television UI mode. Next is the television feature, or a
     * tablet resource flag on a device with no light sensor. Last is an HDMI switch state file in
     * sysfs, where a value above zero means a TV.
     */
    public boolean isTv()  {

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;

        // A television feature, or a tablet without a light sensor, counts as a TV
        final PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)
                    && getResources().getBoolean(R.bool.isTablet)))
            return true;



        // Two sysfs locations are tried; if neither exists, the device is not treated as a TV.
        File switchtv = new File("/sys/devices/virtual/switch/hdmi/state");
        if (!switchtv.exists())
            switchtv = new File("/sys/class/switch/hdmi/state");
        if (!switchtv.exists()) return false;
        try {
            Scanner scanner = new Scanner(switchtv);
            // Reads the first integer in the file; content that is not an integer throws and falls
            // to the catch, giving false.
            int value = scanner.nextInt();
            scanner.close();
            return value > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public List<ChannelGroup> getItems() {
        return mItems;
    }

    public int getSelectedCategoryIndex() {
        return mSelectedCategoryIndex;
    }

    public void setSelectedCategoryIndex(int selectedCategoryIndex) {
        this.mSelectedCategoryIndex = selectedCategoryIndex;
    }

    public int getSelectedChannelIndex() {
        return mSelectedChannelIndex;
    }

    public void setSelectedChannelIndex(int selectedChannelIndex) {
        this.mSelectedChannelIndex = selectedChannelIndex;
    }

    public int getSelectedArchiveIndex() {
        return mSelectedArchiveIndex;
    }

    public void setSelectedArchiveIndex(int selectedArchiveIndex) {
        this.mSelectedArchiveIndex = selectedArchiveIndex;
    }

    public OTTPPrefs_ getPrefs() {
        return mPrefs;
    }

    public List<ArchiveEntry> getPlayingArchivedItems() {
        if (mPlayingArchivedItems == null) {
            mPlayingArchivedItems = new ArrayList<ArchiveEntry>();
        }
        return mPlayingArchivedItems;
    }

    public int getPlayingArchivedItem() {
        return mPlayingArchivedItem;
    }

    public void setPlayingArchivedItem(int playingArchivedItem) {
        this.mPlayingArchivedItem = playingArchivedItem;
    }

    /**
     * Modes are stored with the channel id as key. An id with no saved mode gets the global
     * resizeMode setting, whose default is "aspectFill".
     */
    public String getModeForChannel(String id) {
        return mGeneralPrefs.getString(id, mPrefs.resizeMode().get());
    }

    public void setModeForChannel(String id, String mode) {
        SharedPreferences.Editor editor = mGeneralPrefs.edit();
        editor.putString(id, mode);
        // commit writes to storage synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Runs only the UI mode check from isTv, so devices that isTv accepts through the feature,
     * tablet or HDMI checks return false here.
     */
    public boolean isAndroidTv() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

}
