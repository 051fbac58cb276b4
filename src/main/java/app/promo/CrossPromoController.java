/*
 * Fills a three-column grid with promoted apps on the main screen and reshapes the collapsing
 * header around it. setup must run first: it binds views from the hosting MainActivity, then
 * either fetches the list through the Retrofit promo API or rebuilds it from JSON cached in the
 * "user" preferences. fetchApps saves each successful response as that cache and then falls
 * through to loadCachedApps. That later step settles the final layout: either a half-height header
 * with the grid, or a full-screen header with the grid hidden and dragging locked. The
 * "crosspromo_home" flag in the default preferences decides whether the cache is shown at all.
 */
package app.promo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvorix.photoeditor.MainActivity;
import com.valvorix.photoeditor.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.model.AppItem;
import app.ui.promolist.CrossPromoAdapter;
import app.net.api.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.reflect.Type;
import java.util.List;

public class CrossPromoController {

    /**
     * Must be a MainActivity, because setup casts it to find views and check the network; any
     * other Context fails with ClassCastException.
     */
    public Context context;
    public List<AppItem> apps;
    public RecyclerView recyclerView;
    /**
     * Created in setup and handed to the RecyclerView each time an adapter is set.
     */
    public RecyclerView.LayoutManager layoutManager;
    public SharedPreferences prefs;
    public CollapsingToolbarLayout collapsingToolbar;
    public Toolbar toolbar;
    public Typeface typeface;
    /**
     * Reloaded from the "fbPhotVersion" preference in setup and on each successful fetch, then
     * compared with the stored list version.
     */
    public int serverVersion = 0;
    public AppBarLayout appBar;
    public CrossPromoController(Context ctx) {
        this.context = ctx;
    }

    /**
     * Runs asynchronously, so the views bound in setup must already exist when the callbacks run.
     * A network failure or an unsuccessful response falls back to the cached list alone. On
     * success the body's items replace apps and are saved as JSON under "json_string" before they
     * are shown.
     */
    public final void fetchApps() {
        ApiClient.getPromoApi().getPhotoApps().enqueue(new Callback<PhotoResponse>() {
            @Override
            public void onFailure(Call<PhotoResponse> call, Throwable throwable) {
                loadCachedApps();
            }

            @Override
            public void onResponse(Call<PhotoResponse> call, Response<PhotoResponse> response) {
                if (response.isSuccessful()) {
                    Log.e("Success", "Success");
                    int serverData = response.body().getVersionPhoto();
                    apps = response.body().getItemArray();

                    String json = new Gson().toJson(apps);
                    final SharedPreferences sharedPref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("json_string", json);
                    serverVersion = sharedPref.getInt("fbPhotVersion", 0);
                    // "server_version_photo" is written only when the response version is not
                    // newer than "fbPhotVersion". Example: stored 3 and response 2 write 3, while
                    // response 5 writes nothing, so setup keeps fetching until that key is
                    // non-zero and at least "fbPhotVersion".
                    if (serverData <= serverVersion) {
                        editor.putInt("server_version_photo", serverVersion);
                    }
                    // commit writes synchronously, so the new JSON is in place before
                    // loadCachedApps reads it below.
                    editor.commit();
                    recyclerView.setVisibility(View.VISIBLE);
                    try {
                        // Drops the entry for this app's own package before display. Adapter
                        // errors are printed and leave the previous adapter in place.
                        removeOwnPackage(apps);
                        CrossPromoAdapter promoAdapter = new CrossPromoAdapter(context, apps);
                        recyclerView.setAdapter(promoAdapter);
                        recyclerView.setLayoutManager(layoutManager);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reloads the list just saved. With "crosspromo_home" at "0", this hides the
                    // grid set up above and applies the full-screen header instead.
                    loadCachedApps();
                } else {
                    loadCachedApps();
                }
            }
        });
    }

    /**
     * Compares each package with the running app's package name, ignoring case, and removes
     * matches from the given list in place. A null package in a checked entry throws
     * NullPointerException, which both callers catch and print.
     */
    public final void removeOwnPackage(List<AppItem> apps) {
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getAppPackage().equalsIgnoreCase(context.getPackageName()))
                apps.remove(i);
        }
    }

    /**
     * Views and the typeface are bound before any layout change, and the fetch-or-cache decision
     * runs last. Offline, the cache is shown if "crosspromo_home" is "1"; otherwise the grid is
     * hidden and the header fills the screen. Online, the half layout is applied first. The
     * version check can still start a fetch while offline, and its failure callback then falls
     * back to the cache.
     */
    public void setup() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_medium.ttf");
        toolbar = ((MainActivity) context).findViewById(R.id.toolbar);
        appBar = ((MainActivity) context).findViewById(R.id.appBarLayout);
        collapsingToolbar = ((MainActivity) context).findViewById(R.id.collapsingLayout);
        recyclerView = ((MainActivity) context).findViewById(R.id.recycler_view_crosspromtion);

        if (!((MainActivity) context).isNetworkConnected()) {
            if (prefs.getString("crosspromo_home", "0").equals("1")) {
                loadCachedApps();
            } else {
                recyclerView.setVisibility(View.GONE);
                collapsingToolbar.setBackgroundResource(R.drawable.bg_full);
                ViewGroup.LayoutParams layoutParams = collapsingToolbar.getLayoutParams();
                // Sizing the header to the full display height, together with a drag callback that
                // refuses every drag, keeps the app bar expanded over the whole screen.
                layoutParams.height = context.getResources().getDisplayMetrics().heightPixels;
                collapsingToolbar.setLayoutParams(layoutParams);
                ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).setBehavior(new AppBarLayout.Behavior() {
                });
                // A fresh Behavior is set just before this line, so the cast here always yields an
                // AppBarLayout.Behavior to attach the drag callback to.
                AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
                ///This block of code is to disable appLyout to scroll
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return false;
                    }
                });
            }
        } else {
            setupHalfLayout();
        }

        layoutManager = new GridLayoutManager(context, 3);

        final SharedPreferences sharedPref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        int sharedVersionPhoto = sharedPref.getInt("server_version_photo", 0);
        serverVersion = sharedPref.getInt("fbPhotVersion", 0);
        // Example: a stored list version of 0 always fetches; stored 2 with "fbPhotVersion" 4
        // fetches; stored 4 with 4 loads the cache without any network call.
        if (sharedVersionPhoto == 0 || sharedVersionPhoto < serverVersion) {
            fetchApps();
        } else {
            loadCachedApps();
        }
    }

    /**
     * Reads prefs, so setup must have run first. When the cache is empty or "crosspromo_home" is
     * "0", it hides the grid, the toolbar and the title and locks a full-height header. Otherwise
     * it applies the half layout and rebuilds the grid. Malformed JSON makes Gson throw after the
     * half layout is already applied; the outer catch prints the error.
     */
    public final void loadCachedApps() {
        final SharedPreferences sharedPref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String promoJson = "";
        String json = sharedPref.getString("json_string", "");
        String cross_promo_home = prefs.getString("crosspromo_home", "0");
        // Only the exact value "0" counts as off: "1" or any other string lets the cache through,
        // and a missing key defaults to "0".
        boolean promoDisabled = cross_promo_home.equals("0");
        try {
            // With cross promotion disabled the cached list is ignored
            if (!promoDisabled) {
                promoJson = json;
            }
            if (promoJson.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                collapsingToolbar.setBackgroundResource(R.drawable.bg_full);
                ViewGroup.LayoutParams layoutParams = collapsingToolbar.getLayoutParams();
                layoutParams.height = context.getResources().getDisplayMetrics().heightPixels;
                collapsingToolbar.setLayoutParams(layoutParams);
                collapsingToolbar.setTitleEnabled(false);
                toolbar.setVisibility(View.GONE);
                ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).setBehavior(new AppBarLayout.Behavior() {
                });
                AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
                ///This block of code is to disable appLyout to scroll
                behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return false;
                    }
                });
            } else {
                setupHalfLayout();
                recyclerView.setVisibility(View.VISIBLE);
                Type type = new TypeToken<List<AppItem>>() {
                }.getType();
                // JSON "[]" yields an empty list, so the half layout appears with an empty grid.
                apps = gson.fromJson(promoJson, type);
                try {
                    removeOwnPackage(apps);
                    CrossPromoAdapter promoAdapter = new CrossPromoAdapter(context, apps);
                    recyclerView.setAdapter(promoAdapter);
                    recyclerView.setLayoutManager(layoutManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call registers one more offset listener; setup and loadCachedApps can both call this
     * method on the same controller.
     */
    public final void setupHalfLayout() {
        collapsingToolbar.setBackgroundResource(R.drawable.bg_half);
        collapsingToolbar.setCollapsedTitleGravity(Gravity.CENTER);
        toolbar.setVisibility(View.VISIBLE);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public boolean wasCollapsed = true;
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read once, on the first offset event, and reused for every
                // later event.
                if (totalScrollRange == -1)
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                // verticalOffset is 0 when the bar is expanded and minus the range when it is
                // fully collapsed. For example, a range of 300 and an offset of -300 sum to 0,
                // which marks the collapsed state. Both branches set the same title, so only
                // wasCollapsed differs between them.
                if (totalScrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle("Try our new Apps");
                    wasCollapsed = true;
                } else if (wasCollapsed) {
                    collapsingToolbar.setTitle("Try our new Apps");
                    wasCollapsed = false;
                }
                // Colors and typefaces are applied again on every offset change, not only once.
                collapsingToolbar.setExpandedTitleColor(context.getResources().getColor(R.color.white));
                collapsingToolbar.setCollapsedTitleTextColor(context.getResources().getColor(R.color.white));
                collapsingToolbar.setCollapsedTitleTypeface(typeface);
                collapsingToolbar.setExpandedTitleTypeface(typeface);
            }
        });
    }
}
