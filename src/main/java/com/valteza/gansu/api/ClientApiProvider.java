/*
 * Builds and holds the app's single Retrofit client and the ClientApi object used across the app.
 * The constructor records itself as the shared instance, so it must run with the Application
 * before getInstance is used; until then getInstance returns null. The OkHttp client keeps cookies
 * in SharedPreferences and a 10 MB disk cache under the configured cache path. Its two
 * interceptors together let cacheable calls be answered from disk when the network fails. Retrofit
 * and the API object are created lazily on first use and then reused.
 */
package com.valteza.gansu.api;

import android.app.Application;
import android.util.Log;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.valteza.gansu.BuildConfig;
import com.valteza.gansu.utils.ValtezaConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ClientApiProvider {

    Application mApplication;
    Retrofit retrofit;
    ClientApi proxyClientApi;

    static ClientApiProvider clientApiProvider;


    public static ClientApiProvider getInstance(){
        return  clientApiProvider;
    }
    public ClientApiProvider(Application application){
        mApplication = application;
        clientApiProvider = this;
    }

    /**
     * The Retrofit-generated ClientApi is wrapped in a dynamic proxy whose ProxyHandler receives
     * every call; the wrapper is kept after the first call.
     */
    public ClientApi getClientApi(){
        if( proxyClientApi == null ) {
            ClientApi clientApi = getRetrofit().create(ClientApi.class);
            proxyClientApi = (ClientApi)Proxy.newProxyInstance(ClientApi.class.getClassLoader(), new Class<?>[]{ClientApi.class}, new ProxyHandler(clientApi));
        }
        return proxyClientApi;
    }
    public Retrofit getRetrofit() {
        if (retrofit == null) {
            ClearableCookieJar cookieJar =
                    new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mApplication));

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

            // The parent directory is created first so the cache folder can live inside it.
            new File(ValtezaConfig.getInstance().getCachePath()).mkdirs();
            File httpCacheDirectory = new File(ValtezaConfig.getInstance().getCachePath(), "cache");
            // 10 * 1024 * 1024 = 10,485,760 bytes of disk cache.
            Cache cache = new Cache(httpCacheDirectory, 10 * 1024 * 1024);

            // Requests without no-cache go to the network and fall back to the cache when it fails
            Interceptor networkOrCacheInterceptor = new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Response response;
                    Log.d("Interceptor1","start");
                    // A request carrying no-cache, such as the annotated ClientApi calls, is sent
                    // unchanged. Others are forced to the network; on an IOException the request
                    // is retried with FORCE_CACHE, which OkHttp answers from the cache or with a
                    // 504 when nothing usable is stored.
                    if (chain.request().cacheControl().noCache()) {
                        response = chain.proceed(chain.request());
                    } else {
                        try {
                            response = chain.proceed(chain.request().newBuilder()
                                    .cacheControl(CacheControl.FORCE_NETWORK).build());
                        } catch (IOException e) {
                            e.printStackTrace();
                            response = chain.proceed(chain.request().newBuilder()
                                    .cacheControl(CacheControl.FORCE_CACHE).build());
                        }
                    }
                    Log.d("Interceptor1","end");
                    return response;
                }
            };

            // Makes successful responses cacheable for 30 days
            Interceptor cacheHeaderInterceptor = new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain)
                        throws IOException {
                    Log.d("Interceptor2","start");
                    Response response = chain
                            .proceed(chain.request().newBuilder().build());
                    if (response.isSuccessful()) {
                        response = response.newBuilder()
                                .removeHeader("Pragma")
                                .header("Cache-Control", "public, max-age=" + 60 * 60 * 24 * 30)
                                .build();
                    }
                    Log.d("Interceptor2","end");
                    return response;
                }
            };

            // Reads time out after 60 seconds. Application interceptors run logging, then
            // network-or-cache. The network logger is inner to the cache-header one, so it records
            // the server's own headers before they are rewritten.
            retrofit = new Retrofit.Builder()
                    .baseUrl(ValtezaConfig.getInstance().getHost())
                    .client(
                            new OkHttpClient.Builder()
                                    .readTimeout(60, TimeUnit.SECONDS)
                                    .addInterceptor(logging)
                                    .addInterceptor(networkOrCacheInterceptor)
                                    .addNetworkInterceptor(cacheHeaderInterceptor)
                                    .addNetworkInterceptor(logging)
                                    .cache(cache)
                                    .cookieJar(cookieJar)
                                    .build()
                    )
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
