/*
 * Wraps a Retrofit client for the sign-in and monitoring endpoints. Each public method builds a
 * fresh client through api(), enqueues one asynchronous call, and hands the response or failure to
 * the caller's Callback on the main thread. api() reads the base address from a system property
 * every time, so setting that property before a call redirects it without a restart. getWsUrl
 * reads the WebSocket address the same way.
 */
package com.galrivio.gameppmonitor.net;

import android.os.Handler;
import android.os.Looper;

import com.galrivio.gameppmonitor.bean.LoginResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Asynchronous calls to the sign-in / monitoring server. Its addresses are one setting, read on
 * each call: the system properties gameppmonitor.api (HTTP base) and gameppmonitor.ws (WebSocket).
 */
public class HttpManager {
    public static final String API_PROPERTY = "gameppmonitor.api";
    public static final String WS_PROPERTY = "gameppmonitor.ws";

    /**
     * Retrofit builds the implementation of this interface, and each path is resolved against the
     * base address from getApiUrl.
     */
    interface Api {
        @FormUrlEncoded
        @POST("user/login/email")
        Call<LoginResult> loginEmail(@Field("email") String email, @Field("password") String password);

        @FormUrlEncoded
        @POST("user/login/wechat")
        Call<LoginResult> loginWeChat(@Field("access_token") String accessToken,
                                      @Field("openid") String openId, @Field("unionid") String unionId);

        /**
         * uid and token travel in the query string, while the POST methods send their values as
         * form fields.
         */
        @GET("monitor/clients")
        Call<ServerInfo> getClientInfo(@Query("uid") String uid, @Query("token") String token);

        @GET("monitor/status")
        Call<ServerInfo> getMonitorStatus(@Query("uid") String uid, @Query("mid") String mid);

        @FormUrlEncoded
        @POST("monitor/start")
        Call<ServerInfo> startMonitor(@Field("uid") String uid, @Field("mid") String mid);
    }

    /**
     * Falls back to the built-in default when the property is unset. Retrofit's baseUrl rejects an
     * HTTP base whose path does not end in a slash, so a custom value needs one.
     */
    public static String getApiUrl() {
        return System.getProperty(API_PROPERTY, "https://api.hwmonitor.example/");
    }

    public static String getWsUrl() {
        return System.getProperty(WS_PROPERTY, "ws://ws.hwmonitor.example:7272");
    }

    private static Api api() {
        // Callbacks run on the main thread, where the callers touch views and show toasts.
        return new Retrofit.Builder().baseUrl(getApiUrl())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create()).build().create(Api.class);
    }

    /**
     * md5Password is sent unchanged as the password form field; no hashing happens here.
     */
    public static void loginEmail(String email, String md5Password, Callback<LoginResult> cb) {
        api().loginEmail(email, md5Password).enqueue(cb);
    }

    public static void loginWeChat(String accessToken, String openId, String unionId,
                                   Callback<LoginResult> cb) {
        api().loginWeChat(accessToken, openId, unionId).enqueue(cb);
    }

    public static void getClientInfo(String uid, String token, Callback<ServerInfo> cb) {
        api().getClientInfo(uid, token).enqueue(cb);
    }

    public static void getMonitorStatus(String uid, String mid, Callback<ServerInfo> cb) {
        api().getMonitorStatus(uid, mid).enqueue(cb);
    }

    public static void startMonitor(String uid, String mid, Callback<ServerInfo> cb) {
        api().startMonitor(uid, mid).enqueue(cb);
    }
}
