/*
 * Runs the app's launch screen. On first run it shows a full-screen terms dialog, then starts a
 * splash interstitial flow that loads a primary and a backup AdMob interstitial at the same time,
 * shows whichever one works out, and finally shows a one-time language picker or just hides the
 * loading overlay. Shared fields tie the asynchronous ad callbacks, a countdown timer and a
 * ResultListener together: adLoaded, primaryAdReady, interBackupStatus, showBackupWhenLoaded,
 * loadingDialog and ad_loading_layout2. String settings in the default preferences
 * ("inter_splash", "native_language", "native_home", "native_start_back", "languageselection")
 * decide which ads and screens appear. The start button requests the storage or media permission
 * that suits the SDK level before it opens SecondActivity, and push extras can open a promo image
 * dialog.
 */
package com.valvorix.photoeditor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.helpers.NativeAdLoader;
import app.common.PrefsHelper;
import app.promo.AppConstants;
import app.promo.BitmapSaver;
import app.promo.CrossPromoController;
import app.promo.RemoteConfigManager;
import app.promo.TermsItem;
import app.ui.promolist.LanguageAdapter;
import app.ui.promolist.TermsAdapter;
import app.base.common.listeners.ResultListener;
import app.net.api.ApiClient;
import app.net.api.VersionInfo;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;
import com.squareup.picasso.MemoryPolicy;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.valvorix.photoeditor.fcm.AppInstalledReciever;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.bramerel.sharekit.CutPasteApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so one onClick can serve the start button and the pic_dialog_yes and
 * pic_dialog_no ids.
 */
public class MainActivity extends AppCompatActivity implements OnClickListener {

	/**
	 * Index 0 is the write permission and index 1 is the read permission; the pre-Q branch of
	 * onClick checks both by index.
	 */
	public static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * One request code serves both the legacy storage request and the READ_MEDIA_IMAGES request,
	 * so onRequestPermissionsResult handles them in the same branch.
	 */
	public final int permissionRequestCode = 1;
	public int screenWidth;
	public int screenHeight;
	public Display display;
	public Context appContext;
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	public ResultListener resultListener;
	/**
	 * interstitialAd holds the primary ad and is set to null once it is dismissed or fails.
	 * backupInterstitialAd holds the backup ad until resultListener or the backup's own load
	 * callback shows it.
	 */
	public InterstitialAd interstitialAd, backupInterstitialAd;
	public CountDownTimer loadingTimer;
	/**
	 * Set to true when the primary ad either loads or fails, so it means the primary's outcome is
	 * known rather than that it succeeded.
	 */
	public boolean primaryAdReady;
	/**
	 * Set by resultListener when the primary fails before the backup has reported back; the
	 * backup's onAdLoaded then shows the backup right away.
	 */
	public boolean showBackupWhenLoaded = false;
	/**
	 * Stays null until the backup load finishes, then holds "inter2AdLoaded" or "inter2AdFailed".
	 */
	public String interBackupStatus;
	public Dialog loadingDialog;
	public AdRequest adRequest;
	public int sdkVersion;
	public boolean languageOnceFlag;
	public LinearLayout language_layout;
	public ImageView done_language_button;
	public LinearLayout startButton;
	public String pickerPath;
	public PrefsHelper prefsHelper;
	public Toolbar toolbar;
	public FirebaseAnalytics firebaseAnalytics;
	public AlertDialog termsDialog;
	public RelativeLayout ad_loading_layout2;
	/**
	 * Debounce flag for the start button; it is cleared one second after each accepted click.
	 */
	public boolean startInProgress;
	public String interSplashSetting;
	public SharedPreferences defaultPrefs;
	public AppInstalledReciever packageReceiver = null;
	/**
	 * Chosen once at construction: READ_MEDIA_IMAGES on API 33 and above, READ_EXTERNAL_STORAGE
	 * below that.
	 */
	public String readImagesPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			? Manifest.permission.READ_MEDIA_IMAGES
			: Manifest.permission.READ_EXTERNAL_STORAGE;
	public RemoteConfigManager remoteConfigManager;
	public String interSplashValue;
	public String nativeLanguageValue;
	public boolean startEnabled = true;
	public boolean adsShown = false;
	public String appPackageName = "com.example.photoapp";
	/**
	 * Polled by the countdown timer on each tick. It is set to true when an ad is about to show or
	 * a fallback has ended the loading state, and onFinish sets it back to false.
	 */
	public boolean adLoaded = false;

	/**
	 * Loads the primary interstitial. For adType "InterstitialAd" it shows the ad 500 ms after it
	 * loads. On failure it marks primaryAdReady and sends "onInter1AdFailed" to resultListener,
	 * which hands off to the backup. The listener is assigned in onCreate after
	 * startInterstitialFlow is called, so this depends on the load callback arriving after
	 * onCreate has finished.
	 */
	public final void showPrimaryInterstitialAd(String adType) {

		InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull InterstitialAd loadedAd) {
				super.onAdLoaded(loadedAd);

				primaryAdReady = true;
				Log.e("TAG", "interstitialad originalad loaded");

				switch (adType) {
					case "InterstitialAd":
						// privacy_start_clicked is true only when the flow began from the terms
						// dialog's accept button. On that path showTermsDialog may already have
						// opened a loading dialog (online with inter_splash "1"), so a second one
						// is not created.
						if (!prefs.getBoolean("privacy_start_clicked", false)) {
							CutPasteApplication.fullScreenAdShowing = true;
							showLoadingDialog();
						}
						break;
				}
				// The loaded ad is stored before its listeners are attached, because the delayed
				// show below reads this field.
				interstitialAd = loadedAd;
				adLoaded = true;

				// track ad revenue
				interstitialAd.setOnPaidEventListener(adValue -> {
					AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
					// Converts AdMob micros to currency units by dividing by a double. For
					// example, 2,500,000 micros becomes 2.5, with no integer truncation.
					adjustAdRevenue.setRevenue(adValue.getValueMicros() / 1000000.0, adValue.getCurrencyCode());
					Adjust.trackAdRevenue(adjustAdRevenue);
					Log.e("paid", "day practice: " + adjustAdRevenue.revenue);
					prefsHelper.logPaidEvent(adValue, "YOUR_INTERSTITIAL_AD_UNIT_ID");
					prefsHelper.recordAdValue(adValue);
				});


				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						Log.e("TAG", "onAdDismissedFullScreenContent original");
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						CutPasteApplication.fullScreenAdShowing = false;
						// Clears the flag so that a later ad load shows its own loading dialog
						// again.
						prefsHelper.saveBoolean("privacy_start_clicked", false, appContext);
						interstitialAd = null;

					}

					@Override
					public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						CutPasteApplication.fullScreenAdShowing = false;
						prefsHelper.saveBoolean("privacy_start_clicked", false, appContext);
						interstitialAd = null;
						Log.e("TAG", "onAdFailedToShowFullScreenContent original");
					}

					@Override
					public void onAdShowedFullScreenContent() {
						CutPasteApplication.fullScreenAdShowing = true;
						Log.e("TAG", "onAdShowedFullScreenContent original");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {

								if (loadingDialog != null && loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
								prefsHelper.saveBoolean("privacy_start_clicked", false, appContext);
								ad_loading_layout2.setVisibility(View.GONE);

							}
						}, 500);
						checkLanguageScreen();
					}
				});

				// Only the "InterstitialAd" type shows the ad here. It shows 500 ms after load,
				// once the loading dialog opened above is on screen.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						switch (adType) {
							case "InterstitialAd":
								Log.e("TAG", "InterstitialAd setadmobads");
								interstitialAd.show(MainActivity.this);
								break;

						}
					}
				}, 500);
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				Log.e("TAG", " onAdFailedToLoad original");
				Log.e("TAG", loadAdError.getMessage());
				interstitialAd = null;
				CutPasteApplication.fullScreenAdShowing = false;

				switch (adType) {
					case "InterstitialAd":
					case "Inter1_Fails_ShowInter2":
						// Marks the primary's outcome as known even though it failed, so a backup
						// failure that arrives later can end the loading state by itself.
						primaryAdReady = true;
						resultListener.onResult("onInter1AdFailed");
						interstitialAd = null;
						break;
				}
			}
		});

	}

	/**
	 * Loads the backup interstitial from the given unit. On success it records the status and the
	 * ad, and shows the ad at once only if the primary has already failed. Otherwise
	 * resultListener picks the ad up later. On failure it ends the loading state only when the
	 * primary's outcome is already known.
	 */
	public final void showBackupInterstitialAd(String adType, String backupAdUnit) {

		Log.e("TAG", "interstitial ads 2 method called");

		InterstitialAd.load(this, backupAdUnit, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull InterstitialAd loadedAd) {
				super.onAdLoaded(loadedAd);
				Log.e("TAG", "interstitialad backup loaded");
				interBackupStatus = "inter2AdLoaded";
				backupInterstitialAd = loadedAd;
				if (showBackupWhenLoaded) {
					Log.e("TAG", "interstitial ads 2 onadloaded: inside" + showBackupWhenLoaded);

					// Reached when resultListener found interBackupStatus still null at the moment
					// the primary failed.
					showInterstitial(backupInterstitialAd);
				}
				Log.e("TAG", "interstitial ads 2 onadloaded: ");
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				interBackupStatus = "inter2AdFailed";
				backupInterstitialAd = null;
				// primaryAdReady is true whether the primary loaded or failed, so this block runs
				// in both cases. If the primary is still pending, resultListener's
				// "inter2AdFailed" branch ends the loading state instead.
				if (primaryAdReady) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}

					adLoaded = true;
					CutPasteApplication.fullScreenAdShowing = false;
					checkLanguageScreen();
					ad_loading_layout2.setVisibility(View.GONE);

				}
				Log.e("TAG", "interstitial ads 2 onAdFailedToLoad");
			}
		});

	}


	/**
	 * Shows the in-layout language picker over the main screen and hides the toolbar. It saves
	 * "languageOnce" as false first, so checkLanguageScreen and the language-ad load in onCreate
	 * skip this screen on later runs.
	 */
	public void showLanguageScreen() {

		prefsHelper.saveBoolean("languageOnce", false, appContext);
		toolbar.setVisibility(View.GONE);
		done_language_button = findViewById(R.id.donelang);
		language_layout = findViewById(R.id.langLay);
		language_layout.setVisibility(View.VISIBLE);
		RecyclerView recyclerView_language = findViewById(R.id.recycler_language);
		recyclerView_language.setNestedScrollingEnabled(false);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false);
		// The names array and the flags typed array are parallel, matched by index inside
		// LanguageAdapter.
		String[] languages = getResources().getStringArray(R.array.languagenames);

		TypedArray languageflag = getResources().obtainTypedArray(R.array.languageflags);

		LanguageAdapter languageAdapter = new LanguageAdapter(languages, languageflag, appContext);

		recyclerView_language.setLayoutManager(layoutManager);
		recyclerView_language.setAdapter(languageAdapter);

		if (prefsHelper.isOnline()) {
			// Unset when the flow reaches here from onCreate before the setting is read; no
			// language ad is loaded then.
			if ("1".equals(nativeLanguageValue)) {
				Log.e("internet", "internet connected");
				// Copies the recycler's current size into new FrameLayout params. The bottom
				// margin then leaves room for the native language ad container that onCreate
				// fills.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(recyclerView_language.getLayoutParams());
				layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.dimen450));
				recyclerView_language.setLayoutParams(layoutParams);
			}
		}

		// Done only hides the picker and the overlay and brings back the toolbar; nothing is saved
		// here.
		done_language_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				ad_loading_layout2.setVisibility(View.GONE);
				language_layout.setVisibility(View.GONE);
				toolbar.setVisibility(View.VISIBLE);

			}
		});

	}

	/**
	 * Shows an already loaded interstitial; the backup path is the one that calls this. Unlike the
	 * primary's callbacks, dismissal does not clear backupInterstitialAd, and both the shown and
	 * failed-to-show cases call checkLanguageScreen to hide the overlay or open the picker.
	 */
	public final void showInterstitial(InterstitialAd interstitialAd) {

		if (!prefs.getBoolean("privacy_start_clicked", false)) {
			showLoadingDialog();
		}

		// track ad revenue
		interstitialAd.setOnPaidEventListener(adValue -> {
			AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
			adjustAdRevenue.setRevenue(adValue.getValueMicros() / 1000000.0, adValue.getCurrencyCode());
			Adjust.trackAdRevenue(adjustAdRevenue);
			// AppConstants.interstitialAdUnit is the same unit that startInterstitialFlow passes
			// as backupAdUnit, so revenue is logged against the backup unit.
			prefsHelper.logPaidEvent(adValue, AppConstants.interstitialAdUnit);
			prefsHelper.recordAdValue(adValue);
		});

		interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CutPasteApplication.fullScreenAdShowing = false;
				prefsHelper.saveBoolean("privacy_start_clicked", false, appContext);
				Log.e("TAG", "onAdDismissedFullScreenContent backup");

			}

			@Override
			public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				CutPasteApplication.fullScreenAdShowing = false;
				prefsHelper.saveBoolean("privacy_start_clicked", false, appContext);
				ad_loading_layout2.setVisibility(View.GONE);
				checkLanguageScreen();
				Log.e("TAG", "onAdFailedToShowFullScreenContent backup");

			}

			@Override
			public void onAdShowedFullScreenContent() {
				Log.e("TAG", "onAdShowedFullScreenContent backup");
				CutPasteApplication.fullScreenAdShowing = true;
				checkLanguageScreen();
				Log.d("TAG", "The ad was shown.backup");
			}
		});

		// Show the ad after a short delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// adLoaded is set at the moment of showing, so the countdown's next tick cancels
				// the timer before its timeout fallback can run.
				adLoaded = true;
				interstitialAd.show(MainActivity.this);

			}
		}, 1000);

	}

	/**
	 * Opens the language picker only when "languageselection" is "1" (the default is "0") and
	 * "languageOnce" is still true (the default is true). In every other case it just hides the
	 * loading overlay. In the picker branch the overlay stays up until the done button hides it.
	 */
	public void checkLanguageScreen() {
		Log.e("SPLASH", "showLanguage");
		String languageselection = prefs.getString("languageselection", "0");
		boolean languageOnce = prefs.getBoolean("languageOnce", true);

		if (languageselection.equals("1") && languageOnce) {
			showLanguageScreen();
		} else {
			Log.e("SPLASH", "setLanguageDialog else");
			ad_loading_layout2.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds a fresh full-screen Dialog on each call and overwrites loadingDialog. The isShowing
	 * checks and dismiss calls elsewhere therefore act on the most recent one. Being cancelable,
	 * it can also be closed with back.
	 */
	public void showLoadingDialog() {

		Log.e("TAG", "showLoadingAdDialog");
		loadingDialog = new Dialog(appContext, R.style.AppTheme);
		// Any exception while setting the transparent background is logged, so the dialog still
		// gets its content and is shown.
		try {
			loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT));
		} catch (Exception e) {

			e.printStackTrace();
		}
		loadingDialog.setContentView(R.layout.loading_ad);
		TextView textLoading = loadingDialog.findViewById(R.id.textloading);
		textLoading.setText("Loading ad");

		loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		loadingDialog.setCancelable(true);
		loadingDialog.show();

	}

	/**
	 * Starts a fallback countdown whose length in milliseconds comes from the string pref
	 * "loadingad" (default "20000"). A value that is not numeric makes parseInt throw. With 20000
	 * the timer ticks about once a second for roughly 20 s. It is cancelled on the first tick that
	 * sees adLoaded, and otherwise onFinish ends the loading state through checkLanguageScreen.
	 */
	public final void startLoadingTimer() {

		String loadingTime = prefs.getString("loadingad", "20000");
		final int loadTimeout = Integer.parseInt(loadingTime);
		Log.e("TAG", "loadingTime---" + loadTimeout);
		loadingTimer = new CountDownTimer(loadTimeout, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

				Log.e("TAG", "onTick " + adLoaded);
				if (adLoaded) {
					Log.e("TAG", "adloaded inside: tick countdowm " + adLoaded);
					loadingTimer.cancel();
				}

				Log.e("TAG", "inter milisec: " + millisUntilFinished
						+ " sec: " + millisUntilFinished / 1000);
			}


			@Override
			public void onFinish() {

				Log.e("TAG", "OnFinish");
				// Only onFinish sets loadingTimedOut.
				loadingTimedOut = true;
				checkLanguageScreen();
				adLoaded = false; // Reset adLoaded flag

			}


		}.start();

	}

	/**
	 * Walks the view tree depth first. It detaches each background drawable's callback, recurses
	 * into every child, and only then calls removeAllViews. The loop reads children by index, so
	 * removing them first would leave nothing to visit. A null view throws, which onDestroy
	 * catches.
	 */
	public final void recycleViewTree(View v) {
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				recycleViewTree(((ViewGroup) v).getChildAt(i));
			((ViewGroup) v).removeAllViews();
		}

	}

	public boolean loadingTimedOut = false;

	/**
	 * Deletes a file or a whole folder tree. Children go first because File.delete fails on a
	 * non-empty directory, and each child's path is also removed from MediaStore through
	 * deleteMediaEntry. sdkVersion is refreshed here because deleteMediaEntry passes it to
	 * BitmapSaver. listFiles can return null, which throws; the try blocks in onKeyDown catch
	 * that.
	 */
	public void deleteRecursively(File file) {
		sdkVersion = Build.VERSION.SDK_INT;
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursively(child);
				deleteMediaEntry(child.getPath());
			}
		}
		file.delete();
	}


	/**
	 * Asks the promo API for version numbers in the background through Retrofit. It stores them as
	 * ints in the separate "user" preferences file, not in the default preferences. A network
	 * failure is only logged.
	 */
	public final void fetchAppVersion() {
		ApiClient.getPromoApi().getAppVersions().enqueue(new Callback<VersionInfo>() {

			@Override
			public void onResponse(Call<VersionInfo> call, Response<VersionInfo> response) {
				// An error status has no body; the stored versions then stay as they were.
				if (response.body() == null) {
					return;
				}

				// These locals shadow the activity's prefs fields and point at the "user" file.
				SharedPreferences prefs = appContext.getSharedPreferences("user", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefs.edit();

				prefsEditor.putInt("fbPhotVersion", response.body().getPhotoAppsVersion());
				prefsEditor.putInt("fbhealthwVersion", response.body().getHealthwVersion());
				// commit writes synchronously, so both values are saved together before the log
				// line.
				prefsEditor.commit();

				Log.w("AppVersion", "fbPhotVersion: " + response.body().getPhotoAppsVersion() + " fbhealthwVersion: " + response.body().getHealthwVersion());
			}


			@Override
			public void onFailure(Call<VersionInfo> call, Throwable t) {
				Log.w("AppVersion", "Firebase Version Failure");
			}
		});
	}

	/**
	 * Opens the URL with an ACTION_VIEW intent only when isNetworkConnected reports a connection.
	 * Any exception, such as no app to handle the URI, is swallowed. When offline, a toast is
	 * shown instead.
	 */
	public void openUrl(String url) {
		if (isNetworkConnected()) {
			try {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
			}
		} else
				Toast.makeText(this, "Please Check Internet Connection..", Toast.LENGTH_SHORT).show();
	}

	/**
	 * First-run path from onCreate. When online with inter_splash "1", it opens the loading dialog
	 * early so it sits behind the terms dialog. When offline, it shows the language picker at once
	 * if "languageOnce" is still set. It then builds the full-screen terms dialog, whose start
	 * button is the only way forward.
	 */
	public final void showTermsDialog() {

		if (prefsHelper.isOnline()) {
			if (prefs.getString("inter_splash", "1").equals("1")) {
				showLoadingDialog();
			}

		} else {
			languageOnceFlag = prefs.getBoolean("languageOnce", true);
			if (languageOnceFlag) {
				showLanguageScreen();
			}

		}
		AlertDialog.Builder termsDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View termsLayout = getLayoutInflater().inflate(R.layout.terms_conditions_layout, null);
		termsDialogBuilder.setView(termsLayout);
		termsDialog = termsDialogBuilder.create();

		termsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// Consumes the back key's ACTION_UP, so back does not close the terms dialog; any
				// other key event is left to normal handling.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && keyEvent.getAction() == KeyEvent.ACTION_UP) {
					// Back key pressed
					return true;
				}
				return false; // pass on to be processed as usual
			}
		});

		termsDialogBuilder.setCancelable(false);
		RelativeLayout acceptAndStartButton = termsLayout.findViewById(R.id.startbutton);
		acceptAndStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets "termsncondonce" to false so later launches skip the terms dialog and go
				// straight to startInterstitialFlow. privacy_start_clicked stops the ad code from
				// opening a second loading dialog.
				prefs.edit().putBoolean("termsncondonce", false).commit();
				prefsHelper.saveBoolean("privacy_start_clicked", true, appContext);
				if (termsDialog != null && termsDialog.isShowing()) {
					termsDialog.dismiss();
				}
				startInterstitialFlow();
			}
		});

		TextView termstext = termsLayout.findViewById(R.id.termstext);
		setTermsText(termstext);
		termsDialog.show();
	}

	/**
	 * Builds the consent sentence with two tappable links, using fixed span offsets tied to the
	 * literal texts. The prefix has 30 chars and "Term of services" has 16, so the terms link and
	 * its yellow span cover 30 to 46. " and acknowledge of our" (23 chars) brings the length to
	 * 69, and " Privacy Policy" (15) brings it to 84. The privacy link covers 69 to 84 and its
	 * yellow span covers 70 to 84, so the leading space stays white. Changing any literal shifts
	 * these offsets.
	 */
	public final void setTermsText(TextView tv) {
		SpannableStringBuilder ssb = new SpannableStringBuilder("By Continuing, you accept our ");

		ssb.append("Term of services");
		// White is applied first over each run of text; the yellow spans are added afterwards over
		// the link ranges.
		ssb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, ssb.length(), 0);

		ClickableSpan terms = new ClickableSpan() {

			@Override
			public void onClick(View widget) {

				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://photoeditor.example/p/terms-and-conditions.html")));
			}

		};

		ssb.setSpan(terms, ssb.length() - 16, ssb.length(), 0);
		ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), 30, ssb.length(), 0);

		ssb.append(" and acknowledge of our");

		ssb.append(" Privacy Policy");
		ssb.setSpan(new ForegroundColorSpan(Color.WHITE), 46, ssb.length(), 0);

		ClickableSpan privacy = new ClickableSpan() {

			@Override
			public void onClick(View widget) {

				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://photoeditor.example/p/privacy-policy.html")));
			}

		};

		ssb.setSpan(privacy, ssb.length() - 15, ssb.length(), 0);
		ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), 70, ssb.length(), 0);

		// LinkMovementMethod is required for ClickableSpan taps to reach onClick.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(ssb, TextView.BufferType.SPANNABLE);

	}

	/**
	 * Removes an image by its file path. If MediaStore has a row whose DATA column equals the
	 * path, that row is deleted by its _ID. If not, the file is deleted directly and BitmapSaver
	 * is asked to refresh MediaStore for that path. The cursor is closed in finally whichever
	 * branch runs.
	 */
	public final void deleteMediaEntry(String sourceFile) {
		String[] projection = {MediaStore.Images.Media._ID};
		String[] select = {sourceFile};
		ContentResolver contentResolver = getContentResolver();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor c = contentResolver.query(uri, projection, MediaStore.Images.Media.DATA + " = ?", select, null);
		try {
			if (c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
				Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				contentResolver.delete(deleteUri, null, null);
			} else {

				File file = new File(sourceFile);
				file.delete();
				new BitmapSaver().refreshMediaStore(appContext, sourceFile, sdkVersion);
			}
		} finally {
			c.close();
		}
	}


	/**
	 * Native ad containers are looked up when their loads start, not in onCreate's setup block.
	 */
	public LinearLayout nativeHomeAdContainer, nativeLanguageAdContainer;
	public NativeAdLoader nativeAdLoader = null;

	/**
	 * Each native load method overwrites nativeAdLoader, so the field keeps only the loader
	 * created last.
	 */
	public final void loadNativeHomeAd() {

		nativeHomeAdContainer = findViewById(R.id.nativeAdContainercross);
		nativeAdLoader = new NativeAdLoader(appContext, nativeHomeAdContainer, "YOUR_NATIVE_HOME_AD_UNIT_ID");
		nativeAdLoader.loadHomeNativeAd();
	}

	/**
	 * Starts two language native loads into the same container, first "original" on the language
	 * unit and then "backup" on AppConstants.bannerAdUnit. Afterwards nativeAdLoader refers to the
	 * backup loader.
	 */
	public final void loadNativeLanguageAds() {

		nativeLanguageAdContainer = findViewById(R.id.nativeAdContainerlang);
		nativeAdLoader = new NativeAdLoader(appContext, nativeLanguageAdContainer, "YOUR_NATIVE_LANGUAGE_AD_UNIT_ID");
		nativeAdLoader.loadLanguageNativeAd("original");

		nativeAdLoader = new NativeAdLoader(appContext, nativeLanguageAdContainer, AppConstants.bannerAdUnit);
		nativeAdLoader.loadLanguageNativeAd("backup");
	}

	public NativeAdLoader exitNativeAd;

	/**
	 * Confirms leaving the app. Both buttons finish the activity and end the process with
	 * System.exit(0), and Yes first opens AppConstants.marketUrl through openUrl. Since the dialog
	 * is cancelable, back or an outside tap just closes it and the app stays open. The exit native
	 * ad is added only when "native_start_back" is "1" and the caller reports it as loaded.
	 */
	public final void showExitDialog(boolean isNativeLoaded) {

		final Dialog dialog = new Dialog(appContext);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialog.setContentView(R.layout.exit_confirm_dialog_layout);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		// The typeface is read from assets again on every call.
		Typeface tfMedium = Typeface.createFromAsset(getAssets(), "fonts/roboto_medium.ttf");
		TextView progressTextView = dialog.findViewById(R.id.progressDialogHeadingText);
		progressTextView.setTypeface(tfMedium);
		TextView btnYes = dialog.findViewById(R.id.btnYes);
		btnYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				openUrl(AppConstants.marketUrl);
				System.exit(0);
			}
		});
		TextView btnNo = dialog.findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				System.exit(0);
			}
		});
		String nativeExitValue = prefs.getString("native_start_back", "1");

		if (nativeExitValue.equalsIgnoreCase("1")) {
			LinearLayout layout = dialog.findViewById(R.id.layoutContainer_dialog);
			if (isNativeLoaded)
				exitNativeAd.showExitNativeAd(layout);

		}

		dialog.show();

	}

	public String appPackageNameFromFCM = null, appPackageUrlFromFCM = null;
	public ImageView menuButton;

	/**
	 * Reads the promo package name and banner URL from the launch intent. The dialog opens and the
	 * package name is saved to the promo preferences only when both extras are present.
	 */
	public void handleIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			appPackageNameFromFCM = intent.getStringExtra(AppConstants.packageNameKey);
			appPackageUrlFromFCM = intent.getStringExtra(AppConstants.bannerUrlKey);

			if (appPackageNameFromFCM != null && appPackageUrlFromFCM != null) {
				showFcmDialog();
				SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.promoPrefsName, MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();

				editor.putString("appPackageNameFromFCM", appPackageNameFromFCM);
				editor.apply();
			}
		}
		Log.d("onCreate", "appPackageUrlFromFCM: " + appPackageNameFromFCM);

	}

	/**
	 * On API 22 and below, permissions are granted at install time, so this always returns true
	 * there.
	 */
	public final boolean hasPermission(String permission) {
		if (needsRuntimePermission()) {
			return ContextCompat.checkSelfPermission(this, permission)
					== PackageManager.PERMISSION_GRANTED;
		} else {
			return true; // Permissions are granted by default on pre-Marshmellow versions
		}
	}

	/**
	 * True for API 23 and above.
	 */
	public final boolean needsRuntimePermission() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	@Override
	public void onClick(View v) {
		// Ignores clicks while the ad loading overlay is showing.
		if (ad_loading_layout2 != null && ad_loading_layout2.getVisibility() == View.VISIBLE)
			return;
		switch (v.getId()) {

			case R.id.pic_dialog_yes:
				openUrl("market://search?q=pub:Example Studio");
				// falls through to close the screen
			case R.id.pic_dialog_no:
				finish();
				break;

			case R.id.start:

				if (startInProgress)
					return;
				startInProgress = true;
				// Lets through at most one start action per second; later taps return early until
				// the posted runnable clears the flag.
				v.postDelayed(new Runnable() {
					public void run() {
						startInProgress = false;
					}
				}, 1000);

				// The permission path depends on the API level. Above 32 (for example 33) it uses
				// READ_MEDIA_IMAGES. From 29 to 32 it uses Dexter with READ_EXTERNAL_STORAGE only.
				// At 28 and below it needs both the write and read permissions, otherwise it falls
				// back to the system request.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
					requestMediaPermission();
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					requestPermissionWithDexter(this, Manifest.permission.READ_EXTERNAL_STORAGE);

				} else {
					if (hasPermission(storagePermissions[0]) && hasPermission(storagePermissions[1])) {
						openSecondActivity();
					} else {
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
					}
				}
				break;
		}
	}


	/**
	 * Sets up the screen and starts the splash flow, either through the terms dialog on first run
	 * or directly. It then loads native ads based on the preference values, builds the backup
	 * hand-off listener, and wires up the menu, cross-promo and package receiver.
	 * requestWindowFeature must come before setContentView, or the platform throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remoteConfigManager = new RemoteConfigManager(this);
		remoteConfigManager.fetchRemoteConfig();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		// When this activity is not the root of its task (for example, started again over an
		// existing task), it closes at once. Everything after this is then skipped, which leaves
		// packageReceiver null for onDestroy.
		if (!isTaskRoot()) {
			finish();

			return;
		}
		appContext = this;
		ad_loading_layout2 = findViewById(R.id.ad_loading_layout2);
		prefsHelper = new PrefsHelper(appContext);
		toolbar = findViewById(R.id.toolbar);
		display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		// prefs and defaultPrefs refer to the same default preferences file.
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		prefsEditor = prefs.edit();

		// On API 33 and above, notification permission is asked for unless an earlier answer saved
		// "notification_req" as true.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && !defaultPrefs.getBoolean("notification_req", false)) {

			Log.e("notification_req", "" + defaultPrefs.getBoolean("notification_req", false));
			requestNotificationPermission();

		}

		interSplashSetting = prefs.getString("inter_splash", "1");

		boolean termsncondonce = prefs.getBoolean("termsncondonce", true);
		if (termsncondonce) {
			showTermsDialog();
		} else {
			// Returning users see the overlay while the interstitial flow runs;
			// checkLanguageScreen or the done button hides it later.
			ad_loading_layout2.setVisibility(View.VISIBLE);
			startInterstitialFlow();

		}

		String nativeStartValue = prefs.getString("native_start_back", "1");

		if (nativeStartValue.equalsIgnoreCase("1"))
			loadExitNativeAd();


		nativeLanguageValue = prefs.getString("native_language", "1");
		// The language native ads load only while the picker can still appear, meaning
		// "languageOnce" has not yet been cleared.
		if (prefs.getBoolean("languageOnce", true) && nativeLanguageValue.equals("1")) {
			Log.e("NativeLanguageAd", "NativeLanguageAd dfa");
			System.out.println("NativeAdLaungue");
			loadNativeLanguageAds();
		}


		String cross_home = prefs.getString("native_home", "1");
		if (cross_home.equals("1")) {
			loadNativeHomeAd();
		}

		// Backup hand-off when the primary ad fails. If the backup has already loaded, it is shown
		// now. If its status is still null, the flag lets the backup's own onAdLoaded show it.
		// When the status is "inter2AdFailed", the backup failed first, before the primary result
		// was known, so its failure handler left the end of the loading state to this one.
		resultListener = new ResultListener() {
			@Override
			public void onResult(String result) {
				switch (result) {
					case "onInter1AdFailed":
						Log.e("TAG", "setResultInterAd onInter1AdFailed" + interBackupStatus);
						if (interBackupStatus != null) {
							if (interBackupStatus.equals("inter2AdLoaded")) {
								if (backupInterstitialAd != null) {
									Log.e("TAG", "setResultInterAd if: " + interBackupStatus);

									showInterstitial(backupInterstitialAd);
								} else {
									Log.e("TAG", "setResultInterAd else: " + interBackupStatus);
									adLoaded = true;
									checkLanguageScreen();
									ad_loading_layout2.setVisibility(View.GONE);
								}
							} else {
								if (loadingDialog != null && loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
								adLoaded = true;
								checkLanguageScreen();
								ad_loading_layout2.setVisibility(View.GONE);
							}
						} else {
							showBackupWhenLoaded = true;
							Log.e("TAG", "setResultInterAd else main: " + interBackupStatus);
						}

						break;
				}
			}
		};


		// Initialize the Google Mobile Ads SDK
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
			}
		});

		fetchAppVersion();
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		handleIntentExtras();
		adRequest = new AdRequest.Builder().build();
		sdkVersion = Build.VERSION.SDK_INT;
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// screenWidth is overwritten with the DisplayMetrics width. showFcmDialog, called from
		// handleIntentExtras above, used the earlier value from display.getWidth.
		screenWidth = dm.widthPixels;
		startButton = findViewById(R.id.start);
		startButton.setOnClickListener(this);

		menuButton = findViewById(R.id.menubutton);
		final androidx.appcompat.widget.ListPopupWindow popupMenu = new androidx.appcompat.widget.ListPopupWindow(
				getApplicationContext());
		popupMenu.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_toolabr)));
		// The popup menu takes half the screen width. For example, 1080 px gives 540.
		popupMenu.setWidth(screenWidth / 2);
		popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		List<TermsItem> list = new ArrayList<>();
		list.add(new TermsItem("Privacy Policy", R.drawable.privacy));
		list.add(new TermsItem("Terms & Conditions", R.drawable.termsncond));

		final TermsAdapter menuAdapter = new TermsAdapter(this, list);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				popupMenu.setAnchorView(v);
				popupMenu.setAdapter(menuAdapter);
				// The listener is set again on every open. Positions 0 and 1 match the order of
				// the list built above: privacy first, then terms.
				popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

						if (popupMenu != null && popupMenu.isShowing()) {
							popupMenu.dismiss();
						}
						switch (position) {
							case 0: {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://photoeditor.example/p/privacy-policy.html")));
							}
							break;
							case 1: {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://photoeditor.example/p/terms-and-conditions.html")));
							}
							break;
						}
					}
				});
				popupMenu.show();
			}
		});

		CrossPromoController crossPromoController = new CrossPromoController(appContext);
		crossPromoController.setup();

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
			}
		});

		// The filter needs the "package" data scheme, because package-added broadcasts carry a
		// package: URI and would not match a filter without it. onDestroy unregisters it.
		packageReceiver = new AppInstalledReciever();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED); // getting the notification when application is installed.
		intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		intentFilter.addDataScheme("package");
		registerReceiver(packageReceiver, intentFilter);
	}


	/**
	 * Unregisters the receiver only if it was registered, then strips the root layout's view tree.
	 * Any exception is logged so destruction always completes.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (packageReceiver != null) {
				unregisterReceiver(packageReceiver);
			}
			View view = findViewById(R.id.RelativeLayout1);
			recycleViewTree(view);

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on every key press, not only back. Each temporary CutPaste folder, on external storage
	 * and in the cache dir, is deleted in its own try, so one failure does not skip the rest. For
	 * the first back press it closes the overlay if shown, otherwise it opens the exit dialog. It
	 * returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			File tmpFile = new File(Environment.getExternalStorageDirectory() + "/CutPaste/CutPaste Pictures/");
			if (tmpFile.exists()) {

				deleteRecursively(tmpFile);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File tmpCutPics = new File(Environment.getExternalStorageDirectory() + "/CutPaste/CutPics/");
			if (tmpCutPics.exists()) {

				deleteRecursively(tmpCutPics);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			File tmpCutcahePics = new File(appContext.getCacheDir() + "/CutPaste/CutPics/");
			if (tmpCutcahePics.exists()) {

				deleteRecursively(tmpCutcahePics);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			File tmpcrapedImage_file = new File(Environment.getExternalStorageDirectory() + "/CutPaste/CropedImage/");
			if (tmpcrapedImage_file.exists()) {

				deleteRecursively(tmpcrapedImage_file);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			File tmpcrapedImage_file_cache = new File(appContext.getCacheDir() + "/CutPaste/CropedImage/");
			if (tmpcrapedImage_file_cache.exists()) {

				deleteRecursively(tmpcrapedImage_file_cache);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// getRepeatCount() == 0 ignores auto-repeat events from a held back key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			if (ad_loading_layout2 != null && ad_loading_layout2.getVisibility() == View.VISIBLE) {

				ad_loading_layout2.setVisibility(View.GONE);

			} else {

				// && binds tighter than ?:, so the exit ad is asked for only when online and
				// exitNativeAd exists. It stays null if loadExitNativeAd ran offline or the pref
				// disabled it.
				boolean isNativeLoaded = isNetworkConnected() && exitNativeAd != null ? exitNativeAd.loadExitNativeAd() : false;
				showExitDialog(isNativeLoaded);

			}
		}
		return false;
	}


	/**
	 * Handles pushes that arrive while the activity already exists. A "type" extra equal to "test
	 * type" only shows its message as a toast. A package name plus banner URL overwrite the promo
	 * fields, are saved, and open the promo dialog.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle data = intent.getExtras();
		if (data != null) {
			if (data.containsKey("type") && data.getString("type").equals("test type")) {
				Toast.makeText(this, data.getString("message"), Toast.LENGTH_SHORT).show();
			}

			appPackageNameFromFCM = intent.getStringExtra(AppConstants.packageNameKey);
			appPackageUrlFromFCM = intent.getStringExtra(AppConstants.bannerUrlKey);
			Log.d("onNewIntent", "appPackageNameFromFCM: " + appPackageNameFromFCM);

			if (appPackageNameFromFCM != null && appPackageUrlFromFCM != null) {
				SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.promoPrefsName, MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();

				editor.putString("appPackageNameFromFCM", appPackageNameFromFCM);
				editor.apply();
				showFcmDialog();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case permissionRequestCode:
				// Only the first result is checked. For the legacy request that is
				// WRITE_EXTERNAL_STORAGE, and for the media request it is READ_MEDIA_IMAGES. An
				// empty array, as from an interrupted request, goes to the settings dialog.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openSecondActivity();

				} else {
					showSettingsDialog(this);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Restores pickerPath saved in onSaveInstanceState, so it survives activity recreation.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("picker_path")) {
				pickerPath = savedInstanceState.getString("picker_path");
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null pickerPath is stored as null, which the containsKey check in
		// onRestoreInstanceState still accepts.
		outState.putString("picker_path", pickerPath);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Creates the exit native loader and starts a load, ignoring the boolean that loadExitNativeAd
	 * returns. onKeyDown calls it again later and uses that result.
	 */
	public void loadExitNativeAd() {
		if (isNetworkConnected()) {
			exitNativeAd = new NativeAdLoader(appContext, "YOUR_NATIVE_EXIT_AD_UNIT_ID");
			exitNativeAd.loadExitNativeAd();
		}
	}

	/**
	 * Returns true as soon as any network reported by ConnectivityManager is in the CONNECTED
	 * state. A null manager, a null array or any exception gives false.
	 */
	public boolean isNetworkConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			if (cm != null) {
				android.net.NetworkInfo[] netInfo = cm.getAllNetworkInfo();
				if (netInfo != null) {
					for (int i = 0; i < netInfo.length; i++)
						if (netInfo[i].getState() == android.net.NetworkInfo.State.CONNECTED)
							return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Shows a full-screen promo dialog whose image comes from appPackageUrlFromFCM. Tapping the
	 * image opens the package's store page through the market: scheme, closes the dialog and logs
	 * a select_content analytics event.
	 */
	public void showFcmDialog() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialog.getWindow().getAttributes().windowAnimations = R.style.FCMDialogAnimation;
		dialog.setContentView(R.layout.launch_fcm_dialog);
		dialog.setCancelable(false);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// This later call overrides setCancelable(false) above, so back dismisses the promo
		// dialog.
		dialog.setCancelable(true);
		final ImageView ad_close = dialog.findViewById(R.id.ad_close);

		ad_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		FrameLayout layoutContainer_dialog = dialog.findViewById(R.id.layoutContainer_dialog);
		layoutContainer_dialog.setVisibility(View.VISIBLE);
		ImageView adImage = layoutContainer_dialog.findViewById(R.id.image);

		// The image is 90% of the screen width wide and a full screen width tall. With 1080 px,
		// integer division gives 1080 - 108 = 972 wide by 1080 high. Picasso resizes to the same
		// size.
		adImage.getLayoutParams().width = screenWidth - (screenWidth / 10);
		adImage.getLayoutParams().height = screenWidth;

		try {
			// NO_CACHE and NO_STORE bypass Picasso's memory cache, so the banner is fetched again
			// each time the dialog opens. The close button is made visible on both success and
			// error.
			if (appPackageUrlFromFCM != null)
				com.squareup.picasso.Picasso
						.get().load(appPackageUrlFromFCM).resize(screenWidth - (screenWidth / 10), screenWidth).placeholder(
								R.drawable.progress_animation).error(R.drawable.error).memoryPolicy(
								MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(
								adImage, new com.squareup.picasso.Callback() {

									@Override
									public void onError(Exception e) {
										ad_close.setVisibility(View.VISIBLE);
									}

									@Override
									public void onSuccess() {
										ad_close.setVisibility(View.VISIBLE);
									}
								});

			adImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id="
									+ appPackageNameFromFCM)));
					dialog.dismiss();

					try {
						Bundle params = new Bundle();
						params.putString(FirebaseAnalytics.Param.ITEM_ID, appPackageNameFromFCM);
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "clicked");
						params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
						firebaseAnalytics.logEvent("select_content", params);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		dialog.show();
	}

	public void openSecondActivity() {
		startActivity(new Intent(this,
				SecondActivity.class));
		// Slides SecondActivity in from the right while this screen slides out to the left.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}


	/**
	 * Explains why the permission is needed before Dexter asks again. Cancel ends the request and
	 * OK continues it. The dismiss listener also ends the request when the dialog is closed
	 * another way, such as by back.
	 */
	@SuppressLint("ResourceType")
	public static void showRationaleDialog(final Activity activity, final PermissionToken token) {
		new AlertDialog.Builder(activity).setMessage(R.string.MSG_ASK_PERMISSION)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						token.cancelPermissionRequest();
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						token.continuePermissionRequest();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						token.cancelPermissionRequest();
					}
				})
				.show();
	}

	/**
	 * Shown after a denial. GOTO SETTINGS opens the app's system details page, where the user can
	 * grant the permission by hand.
	 */
	public static void showSettingsDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Need Permissions");
		builder.setMessage("This app needs permissions to use this feature. You can grant them in app settings.");
		builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				openAppSettings(activity);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Starts a Dexter check for a single permission. A grant opens SecondActivity, a permanent
	 * denial opens the settings dialog, and a rationale request shows showRationaleDialog. A plain
	 * denial does nothing. The one-element array lets the anonymous listener write a flag, and the
	 * method returns whatever that flag holds when check() returns.
	 */
	public boolean requestPermissionWithDexter(final Activity activity, String readExternalStorage) {

		final boolean[] permissionGranted = {false};

		Dexter.withActivity(activity).withPermission(readExternalStorage)
				.withListener(new PermissionListener() {
					@Override
					public void onPermissionGranted(PermissionGrantedResponse response) {
						permissionGranted[0] = true;
						openSecondActivity();
					}

					@Override
					public void onPermissionDenied(PermissionDeniedResponse response) {
						if (response.isPermanentlyDenied()) {
							openSettings(activity);
						}
					}

					@Override
					public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
						showRationale(activity, token);
					}
				}).check();

		return permissionGranted[0];
	}

	public static void openSettings(Activity activity) {
		showSettingsDialog(activity);
	}

	public static void showRationale(Activity activity, PermissionToken token) {
		showRationaleDialog(activity, token);
	}

	public static void openAppSettings(Activity context) {
		openAppDetailsSettings(context);
	}

	public static void openAppDetailsSettings(Activity context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		// Opens the app details screen, with request code 101 for its result.
		context.startActivityForResult(intent, 101);
	}

	/**
	 * Reads "inter_splash" again. For "1" it starts the primary and backup loads together and
	 * starts the timeout timer. For "0" it skips ads entirely, closes any loading dialog and goes
	 * straight to the language check. Any other value matches neither case, and nothing runs.
	 */
	public final void startInterstitialFlow() {

		interSplashValue = prefs.getString("inter_splash", "1");
		Log.e("TAG", "interSplash: " + interSplashSetting);
		switch (interSplashValue) {

			case "1":
				showPrimaryInterstitialAd("InterstitialAd");
				showBackupInterstitialAd("Inter1_Fails_ShowInter2", AppConstants.interstitialAdUnit);
				startLoadingTimer();
				break;
			case "0":
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				checkLanguageScreen();
				CutPasteApplication.fullScreenAdShowing = false;
				break;
		}

	}

	/**
	 * Requests POST_NOTIFICATIONS through XXPermissions and records the outcome in the default
	 * preferences. A full grant stores "notification_req" as false and a partial grant stores
	 * true. A denial stores true only when its boolean argument is true. When true, the stored
	 * flag stops onCreate from asking again.
	 */
	public final void requestNotificationPermission() {

		XXPermissions.with(this).permission(Manifest.permission.POST_NOTIFICATIONS).unchecked().request(new OnPermissionCallback() {
			@Override
			public void onGranted(List<String> deniedList, boolean isAllGranted) {
				if (isAllGranted) {
					SharedPreferences.Editor editor = defaultPrefs.edit();
					editor.putBoolean("notification_req", false);
					editor.apply();
				} else {
					prefsEditor.putBoolean("notification_req", true);
					prefsEditor.apply();
				}
			}

			@Override
			public void onDenied(List<String> deniedList, boolean isAllGranted) {
				if (isAllGranted) {
					SharedPreferences.Editor editor = defaultPrefs.edit();
					editor.putBoolean("notification_req", true);
					editor.apply();
				}
			}
		});

	}

	/**
	 * Used on API 33 and above. It opens SecondActivity at once if READ_MEDIA_IMAGES is already
	 * granted. Otherwise it either shows a rationale dialog whose OK requests the permission, or
	 * requests it directly. The answer arrives in onRequestPermissionsResult under
	 * permissionRequestCode.
	 */
	public final void requestMediaPermission() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
			openSecondActivity();
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES)) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage("The App requires write Externel storage  permission for particular features to work as expected.")
						.setTitle("Permission Required")
						.setCancelable(false)
						.setPositiveButton("Ok", (dialog, which) -> {
							ActivityCompat.requestPermissions(
									this,
									new String[]{Manifest.permission.READ_MEDIA_IMAGES},
									permissionRequestCode);
							dialog.dismiss();
						})
						.setNegativeButton("Cancel", (dialog, which) -> {
							dialog.dismiss();

						});

				alertDialog.show();

			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.READ_MEDIA_IMAGES}, permissionRequestCode);
			}
		}
	}

}
