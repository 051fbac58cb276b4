/*
 * Gathers app-wide settings as public, non-final static strings that any caller can read or
 * reassign: a store search URL, three ad unit IDs, and a preference file name with two key names.
 */
package app.promo;

public class AppConstants {

    public static String marketUrl = "http://market.android.com/search?q=pub:Example+Apps+Publisher";
    public static String bannerAdUnit = "YOUR_BANNER_AD_UNIT_ID";
    public static String interstitialAdUnit = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static String nativeAdUnit = "YOUR_NATIVE_AD_UNIT_ID";
    public static String promoPrefsName = "fcm_cross_promo_pref";
    public static String packageNameKey = "app_package_name";
    public static String bannerUrlKey = "app_banner_url";

}
