/*
 * Builds the promo API from a new Retrofit instance and a new OkHttp client on every call, so
 * nothing is shared between callers. The base URL comes from the system property promo.base.url
 * and falls back to a built-in default; Retrofit requires it to end with a slash. Gson parses
 * responses, and connects and reads each time out after one minute.
 */
package app.net.api;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;

public class ApiClient {

    public static PromoApi getPromoApi() {
        return createRetrofit().create(PromoApi.class);
    }

    public static Retrofit createRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("promo.base.url", "https://promo-host.example/"))
                .client(createHttpClient())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                // Answers on the main thread, as Retrofit does on Android, also on a JVM host.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    public static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .build();
    }
}
