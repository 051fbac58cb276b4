package app.net.api;

import app.promo.HealthResponse;
import app.promo.PhotoResponse;

import j.a0.f_2;
import j.d_2;

public interface PromoApi {
    /**
     * Paths carry no leading slash, and the base URL in ApiClient ends with one.
     */
    @f_2("mobilestores/https/cross_promo_photoapps/verison.json")
    d_2<VersionInfo> getVersionInfo();

    @f_2("mobilestores/https/cross_promo_fitness/cross_promo_health_fitness_firstscreen.json")
    d_2<HealthResponse> getFirstScreenPromo();

    @f_2("mobilestores/https/cross_promo_photoapps/studio_apps.json")
    d_2<PhotoResponse> getPhotoAppsPromo();
}
