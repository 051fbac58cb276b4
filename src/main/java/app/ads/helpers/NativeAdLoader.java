/*
 * Requests a native ad for one unit with muted video, stores it in nativeAd, and then either
 * inflates it into the container at once or holds it for a later showAd call. The loading flag
 * goes up when a request starts and comes down in both the loaded and the failed callbacks.
 * loadExitNativeAd reads that flag together with nativeAd so that it does not send a second
 * request. showAd reads nativeAd, so it needs an ad that has already loaded.
 */
package app.ads.helpers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.valvorix.photoeditor.R;

/**
 * Loads one native ad for a unit and shows it as R.layout.ad_unified. The home and language
 * loaders fill their container as soon as the ad arrives; the exit loader keeps the ad until the
 * exit dialog asks for it.
 */
public class NativeAdLoader {
    public Context context;
    public LinearLayout container;
    public String unitId;
    /**
     * The most recent ad delivered; a later load overwrites it whether or not it was shown.
     */
    public NativeAd nativeAd;
    /**
     * True from the start of loadAd until either callback runs.
     */
    public boolean loading;

    /**
     * container may be null, as the two-argument constructor passes; loaded ads are then only
     * stored.
     */
    public NativeAdLoader(Context context, LinearLayout container, String unitId) {
        this.context = context;
        this.container = container;
        this.unitId = unitId;
    }

    public NativeAdLoader(Context context, String unitId) {
        this(context, null, unitId);
    }

    public void loadHomeNativeAd() {
        loadAd("home");
    }

    /**
     * which is "original" or "backup"; a backup ad does not replace an ad already in the container.
     */
    public void loadLanguageNativeAd(String which) {
        loadAd(which);
    }

    /**
     * Answers whether the ad has loaded, and starts a load when there is none and none is running.
     */
    public boolean loadExitNativeAd() {
        // Repeated calls while a request is out start nothing new, and once an ad is held no
        // further load starts here.
        if (nativeAd == null && !loading) {
            loadAd("exit");
        }
        // Reflects only an ad already stored; a load begun just above sets nativeAd later, from
        // onNativeAdLoaded.
        return nativeAd != null;
    }

    public void showExitNativeAd(LinearLayout layout) {
        showAd(layout);
    }

    public void loadAd(final String which) {
        loading = true;
        AdLoader.Builder builder = new AdLoader.Builder(context, unitId);
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                loading = false;
                // Stored before the checks below, so a backup ad that is not shown still becomes
                // the ad a later showAd or showExitNativeAd uses.
                nativeAd = ad;
                // Example: "original" fills the container with a NativeAdView; when the "backup"
                // ad then arrives, child 0 is that view, so the container is left as it is. A
                // "home" or "original" ad always redraws a non-null container.
                if (container == null
                        || ("backup".equals(which) && container.getChildAt(0) instanceof NativeAdView)) {
                    return;
                }
                showAd(container);
            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                loading = false;
                Log.e("NativeAdLoader", which + ": " + loadAdError.getMessage());
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Fills the layout as photocutactivity.populateNativeAdView does; the close button empties
     * and hides it.
     */
    public void showAd(final LinearLayout layout) {
        NativeAdView adView = (NativeAdView) LayoutInflater.from(context).inflate(R.layout.ad_unified, null);
        MediaView mediaView = adView.findViewById(R.id.popup_appinstall_image);
        // The media area is one third of the screen height.
        ViewGroup.LayoutParams params = mediaView.getLayoutParams();
        // Integer division: a screen 2000 pixels high gives a media area 666 pixels high.
        params.height = context.getResources().getDisplayMetrics().heightPixels / 3;
        mediaView.setLayoutParams(params);
        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.popup_appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.popup_appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.popup_appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.popup_appinstall_app_icon));
        adView.findViewById(R.id.close_ad_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures layout, so closing empties whichever layout this call
                // filled, including one passed to showExitNativeAd.
                layout.removeAllViews();
                layout.setVisibility(View.GONE);
            }
        });
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        // The icon view is hidden when the ad has no icon and made visible when it has one, so its
        // state follows the current ad.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        // Binds the ad after the asset views are registered on adView, so the SDK can link clicks
        // and impressions to those views.
        adView.setNativeAd(nativeAd);
        // Clearing first keeps a single ad view in the layout; a second showAd replaces the
        // earlier ad instead of stacking it.
        layout.removeAllViews();
        layout.addView(adView);
        layout.setVisibility(View.VISIBLE);
    }
}
