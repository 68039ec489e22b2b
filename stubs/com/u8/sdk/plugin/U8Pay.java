package com.u8.sdk.plugin;

import android.util.Log;

import com.u8.sdk.PayParams;

/**
 * Stand-in for the U8 SDK's payment plug-in, which bills nothing: a request is logged under the
 * tag "U8SDK" and no payment is ever reported.
 */
public class U8Pay {
    private static final U8Pay instance = new U8Pay();

    public static U8Pay getInstance() {
        return instance;
    }

    public void pay(PayParams params) {
        Log.i("U8SDK", "pay " + params);
    }
}
