package app.net.api;

import g.d0;

import j.u;

import java.util.concurrent.TimeUnit;

/**
 * Every call builds a new client; nothing is cached here.
 */
public class ApiClient {

    public static PromoApi getPromoApi() {
        return createRetrofit().b(PromoApi.class);
    }

    public static u createRetrofit() {
        return new u.b_2()
                .b("https://promo-host.example/")
                .f(createHttpClient())
                .a(j.z.a.a_2.f())
                .d();
    }

    public static d0 createHttpClient() {
        // Both limits are one minute.
        return new d0.b_2()
                .c(1, TimeUnit.MINUTES)
                .d(1, TimeUnit.MINUTES)
                .a();
    }
}
