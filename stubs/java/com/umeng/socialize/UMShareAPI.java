/*
 * Stand-in for the WeChat sign-in SDK's entry point. There is no WeChat here: getPlatformInfo
 * reports the identity that a test or a run has set with setIdentity, or an error when none is set.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private Map<String, String> identity;

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    /** Sets the identity that sign-in reports; a null value leaves that key out. */
    public void setIdentity(String accessToken, String openid, String unionid) {
        identity = new HashMap<>();
        if (accessToken != null) identity.put("accessToken", accessToken);
        if (openid != null) identity.put("openid", openid);
        if (unionid != null) identity.put("unionid", unionid);
    }

    /** Answers later on the main thread, as an SDK that opens WeChat would. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data = identity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                if (data == null) {
                    listener.onError(platform, 0, new IllegalStateException("no WeChat sign-in here"));
                } else {
                    listener.onComplete(platform, 0, new HashMap<>(data));
                }
            }
        });
    }
}
