/*
 * Declares three GET requests whose relative paths are resolved against the base URL set in
 * ApiClient; each returns a Call whose JSON body Gson maps to the given type.
 */
package app.net.api;

import app.promo.HealthResponse;
import app.promo.PhotoResponse;

import retrofit2.http.GET;
import retrofit2.Call;

public interface PromoApi {
    @GET("mobilestores/https/cross_promo_photoapps/verison.json")
    Call<VersionInfo> getAppVersions();

    @GET("mobilestores/https/cross_promo_fitness/cross_promo_health_fitness_firstscreen.json")
    Call<HealthResponse> getHealth();

    @GET("mobilestores/https/cross_promo_photoapps/studio_apps.json")
    Call<PhotoResponse> getPhotoApps();
}
