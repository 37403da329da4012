/*
 * Builds the Retrofit BackendService lazily on first request and hands that same instance to every
 * later caller.
 */
package com.welnebex.digitalpublishingguide.helpers.retrofit;

import com.welnebex.digitalpublishingguide.base.Config;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit service for the whole process. Its client signs requests with a single
 * AuthInterceptor. HTTP errors reach onError as retrofit2.HttpException.
 */
public class RetrofitClientSingleton {

    private static BackendService serviceApp;

    /**
     * Synchronized, so two threads calling at once cannot both see null and build two clients. The
     * check and the assignment happen under the class lock.
     */
    public static synchronized BackendService getServiceApp() {
        if (serviceApp == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new AuthInterceptor())
                    .build();

            // Gson turns the JSON bodies into the model classes. The RxJava2 adapter lets the
            // interface methods return Single.
            serviceApp = new Retrofit.Builder()
                    .baseUrl(Config.BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(BackendService.class);
        }
        return serviceApp;
    }
}
