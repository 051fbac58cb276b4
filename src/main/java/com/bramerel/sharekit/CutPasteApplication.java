package com.bramerel.sharekit;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.bramerel.cutpaste.AppUtils;
import app.common.PrefsHelper;
import com.bramerel.cutpaste.R;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Date;

/**
 * Tracks the foreground activity through the lifecycle callbacks so that app open ads and the
 * loading dialog have an activity to attach to.
 */
public class CutPasteApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    public Activity currentActivity;
    private static final String APP_OPEN_AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID";
    public static FirebaseAnalytics analytics;
    /**
     * fullScreenAdShowing is set by the interstitial callbacks and read in onMoveToForeground, so
     * an app open ad never starts over an interstitial.
     */
    public static boolean adEnabled, fullScreenAdShowing;
    public AppOpenAdManager appOpenAdManager;
    public ImageLoader imageLoader;
    public static SharedPreferences defaultPreferences;
    public SharedPreferences appPreferences;
    public Dialog loadingDialog;
    public PrefsHelper adHelper;

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
    }

    /**
     * Called when the application is starting, before any activity, service, or receiver objects (excluding content providers) have been created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Register the ActivityLifecycleCallbacks for this application.
        registerActivityLifecycleCallbacks(this);

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        imageLoader = ImageLoader.getInstance();
        adHelper = new PrefsHelper(currentActivity);

        // Same default preferences file as defaultPreferences; every "open_ad" check reads from
        // here.
        appPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Any value other than "1" (case-insensitive) turns app open ads off; an absent key counts
        // as on.
        String openAdFlag = appPreferences.getString("open_ad", "1");

        // Listen to the current state of the whole app!
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // With the flag off, no manager exists, so onActivityStarted never records currentActivity
        // until onMoveToForeground creates one.
        if (openAdFlag.equalsIgnoreCase("1"))
            appOpenAdManager = new AppOpenAdManager();

        ImageLoaderConfiguration.Builder config = getConfig();

        imageLoader.init(config.build());
    }


    @NonNull
    private ImageLoaderConfiguration.Builder getConfig() {
        DisplayImageOptions options = getOptions();
        File extStorage = StorageUtils.getCacheDirectory(this);
        // 4 * 1024 * 1024 = 4,194,304 bytes, and 100 * 1024 * 1024 = 104,857,600 bytes.
        return new ImageLoaderConfiguration.Builder(this)
                .memoryCache(new LruMemoryCache(4 * 1024 * 1024))
                .memoryCacheSize(4 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCacheSize(100 * 1024 * 1024)
                .diskCache(new UnlimitedDiskCache(extStorage))
                .diskCacheFileCount(100)
                .threadPoolSize(10)
                .defaultDisplayImageOptions(options)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this));
    }

    @NonNull
    private DisplayImageOptions getOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.progress_image)
                .showImageForEmptyUri(R.drawable.place_holder)
                .showImageOnFail(R.drawable.error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .delayBeforeLoading(0)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Log.e("TAG", "AppUtils.GALLERY_OPENED " + AppUtils.GALLERY_OPENED);
        // A showing interstitial suppresses the app open ad; returning from its ad activity also
        // fires this event.
        if (!fullScreenAdShowing) {
            Log.e("TAG556", "Current activity " + currentActivity);
            String openAdFlag = appPreferences.getString("open_ad", "1");
            if (openAdFlag.equalsIgnoreCase("1")) {
                // Show the ad (if available) when the app moves to foreground.
                if (appOpenAdManager != null) {
                    // With no ad loaded yet, this starts a load instead, so the ad appears on a
                    // later foreground.
                    appOpenAdManager.showAd(currentActivity);
                } else {
                    // A newly created manager holds no ad; its first load begins at the next
                    // foreground event.
                    appOpenAdManager = new AppOpenAdManager();
                }
            }
        }
    }

    /**
     * ActivityLifecycleCallback methods.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // An ad activity is started when an ad is showing, which could be AdActivity class from Google
        // SDK or another activity class implemented by a third party mediation partner. Updating the
        // currentActivity only when an ad is not showing will ensure it is not an ad activity, but the
        // one that shows the ad.

        String openAdFlag = appPreferences.getString("open_ad", "1");
        Log.e("TAG", "OPEN AD: " + openAdFlag);
        if (openAdFlag.equalsIgnoreCase("1")) {

            Log.e("inside", "on start dialog_flag");
            // currentActivity stays unchanged while an app open ad is due or up, so it keeps the
            // activity that showed the ad rather than the ad's own activity.
            if (appOpenAdManager != null && !appOpenAdManager.showing) {
                Log.e("inside", "onstart ishowingad");
                currentActivity = activity;
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }


    public void showLoadingAdDialog() {
        Log.d("TAG", "showLoadingAdDialog");
        // Needs currentActivity to be non-null. The full-screen, transparent dialog covers the
        // one-second wait before the ad appears.
        loadingDialog = new Dialog(currentActivity, R.style.AppTheme);
        try {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadingDialog.setContentView(R.layout.loading_ad);
        loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The ad's dismiss and failure callbacks also close this dialog if it is still showing.
        loadingDialog.setCancelable(true);
        loadingDialog.show();

    }

    /**
     * Inner class that loads and shows app open ads.
     */
    public class AppOpenAdManager {

        public AppOpenAd appOpenAd = null;
        /**
         * loading blocks overlapping requests. showing becomes true when showAd schedules the
         * delayed show, so a second showAd in that second neither shows the ad again nor opens a
         * second dialog.
         */
        public boolean loading = false, showing = false;

        /**
         * Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
         */
        public long loadTime = 0;


        /**
         * Constructor.
         */
        public AppOpenAdManager() {
        }

        /**
         * Request an ad.
         */
        public final void loadAd(Context context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (loading || isAdAvailable()) {
                return;
            }
            loading = true;
            // Only one request is in flight at a time; the loading flag is cleared in both load
            // callbacks.
            AppOpenAd.load(
                    context, APP_OPEN_AD_UNIT_ID, new AdRequest.Builder().build(),
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            // Called when an app open ad has loaded.
                            appOpenAd = ad;
                            loading = false;
                            // Wall-clock milliseconds; isAdAvailable uses this to expire the ad.
                            loadTime = (new Date()).getTime();

                            Log.d("AppOpenAdManager", "onAdLoaded.");
                            ad.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    // Paid revenue is reported under the app open unit ID and then
                                    // recorded.
                                    adHelper.logPaidEvent(adValue, APP_OPEN_AD_UNIT_ID);
                                    adHelper.recordAdValue(adValue);

                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Called when an app open ad has failed to load.
                            loading = false;
                            Log.d("AppOpenAdManager", "onAdFailedToLoad: " + loadAdError.getMessage());
                        }
                    });
        }

        /**
         * Check if ad exists and can be shown.
         */
        public final boolean isAdAvailable() {
            // An ad expires 4 hours after loading: 4 * 3,600,000 = 14,400,000 ms.
            return appOpenAd != null && isLoadedWithin(4);
        }

        /**
         * Shows the ad if one isn't already showing.
         */
        public final void showAd(Activity activity) {
            showAdWithCallback(activity, () -> {
            });

        }

        /**
         * The callback runs immediately when no ad is ready, or after dismissal or a show failure.
         * It never runs when an ad is already showing.
         */
        public final void showAdWithCallback(Activity activity, AdCallback callback) {
            // If the app open ad is already showing, do not show the ad again.
            if (showing) {
                Log.d("AppOpenAdManager", "The app open ad is already showing.");
                return;
            }
            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable()) {
                Log.d("AppOpenAdManager", "The app open ad is not ready yet.");
                // The callback runs before the load starts, so the caller does not wait on the
                // network.
                callback.onComplete();
                loadAd(activity);
                return;
            }

            showing = true;
            // The dialog is shown first so it is on screen during the one-second delay below.
            showLoadingAdDialog();
            Log.d("AppOpenAdManager", "Will show ad.");
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            // Set the reference to null, so isAdAvailable() returns false.
                            appOpenAd = null;
                            showing = false;

                            try {
                                if (loadingDialog != null && loadingDialog.isShowing())
                                    loadingDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            Log.d("AppOpenAdManager", "onAdDismissedFullScreenContent.");
                            callback.onComplete();
                            // Preloads the next ad; the loading guard in loadAd prevents duplicate
                            // requests.
                            loadAd(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                            // Set the reference to null, so isAdAvailable() returns false.
                            appOpenAd = null;
                            showing = false;

                            try {
                                if (loadingDialog != null && loadingDialog.isShowing())
                                    loadingDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Log.d(
                                    "AppOpenAdManager",
                                    "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                            callback.onComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            Log.d("AppOpenAdManager", "onAdShowedFullScreenContent.");

                        }
                    });
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    appOpenAd.show(activity);
                }
            }, 1000);

        }

        /**
         * Check if ad was loaded less than n hours ago.
         */
        public final boolean isLoadedWithin(long numHours) {
            // While loadTime is 0 the difference is the full epoch time, so the result is false.
            long dateDifference = (new Date()).getTime() - loadTime;

            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }


    }


    public interface AdCallback {
        void onComplete();
    }

}
