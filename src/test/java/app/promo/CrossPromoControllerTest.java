/*
 * Drives MainActivity under Robolectric to check the cross-promotion grid. Offline, it checks
 * which entries of a cached two-app list are shown and what tapping one does. Online, it checks
 * that the list is asked for only when the cached version is below the server version. cache seeds
 * the "user" preferences that hold the list and both version numbers, and each test changes them
 * before a later start.
 */
package app.promo;

import static com.valvorix.photoeditor.MainActivityTest.idle;
import static com.valvorix.photoeditor.MainActivityTest.laterStart;
import static com.valvorix.photoeditor.MainActivityTest.prefs;
import static com.valvorix.photoeditor.MainActivityTest.serve;
import static com.valvorix.photoeditor.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.valvorix.photoeditor.AppLauncher;
import com.valvorix.photoeditor.MainActivity;
import com.valvorix.photoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoControllerTest {

    static final String CACHED = "[{\"app_name\":\"Own\",\"app_package\":\"com.valvorix.photoeditor\"},"
            + "{\"app_name\":\"Frames\",\"app_package\":\"com.example.frames\"}]";

    static void cache(int cachedVersion, int serverVersion) {
        // commit writes synchronously, so the values are in place before the activity that reads
        // them starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("json_string", CACHED)
                .putInt("server_version_photo", cachedVersion).putInt("fbPhotVersion", serverVersion).commit();
    }

    static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.recycler_view_crosspromtion);
    }

    @Test
    public void offlineTheFullBackgroundShowsUnlessACachedListIsEnabled() throws Exception {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // No networks and no active network info make the device read as offline.
        shadowOf(network).clearAllNetworks();
        shadowOf(network).setActiveNetworkInfo(null);
        // A first start offline: the terms alone, no ad dialog, and the language screen at once.
        MainActivity activity = (MainActivity) AppLauncher.launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.langLay).getVisibility());
        assertEquals(View.GONE, grid(activity).getVisibility());
        // The collapsing layout is expected to span the whole screen height, the full background.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels,
                activity.findViewById(R.id.collapsingLayout).getLayoutParams().height);

        cache(1, 1);
        prefs().edit().putString("crosspromo_home", "1").commit();
        activity = laterStart();
        RecyclerView grid = grid(activity);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Of the two cached apps, one has this app's own package; only one entry is expected.
        assertEquals(1, grid.getAdapter().getItemCount());
        idle(100);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.urlLayout).performClick();
        // Tapping an entry while offline is expected to show a toast about the connection.
        assertEquals("Please Check Internet Connection..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theListIsFetchedOnlyWhenTheCachedVersionIsOlder() throws Exception {
        // The server records requests on its own threads while the test reads the list, hence a
        // thread-safe list.
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = serve(null, asked);
        try {
            cache(1, 1);
            prefs().edit().putString("crosspromo_home", "0").commit();
            MainActivity activity = laterStart();
            // With equal cached and server versions, one request is made and none names
            // studio_apps.
            waitFor(() -> asked.size() == 1);
            idle(100);
            assertFalse(asked.toString().contains("studio_apps"));
            // Disabled, the cached list is not shown.
            assertEquals(View.GONE, grid(activity).getVisibility());

            // Cached version 1 is below server version 2, so the next start must ask for
            // studio_apps.
            cache(1, 2);
            laterStart();
            waitFor(() -> asked.toString().contains("studio_apps"));
        } finally {
            // Reset in finally, so a failed assertion still leaves no property or running server
            // behind for the next test.
            System.clearProperty("promo.base.url");
            server.stop(0);
        }
    }
}
