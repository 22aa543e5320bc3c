/*
 * Handles its callbacks entirely through WXCallbackActivity; the onCreate override only passes
 * both bundles to the superclass.
 */
package com.galrivio.gameppmonitor.wxapi;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
