/*
 * Stand-in for the Weex SDK (the host that loads this app's modules; not served by a registry).
 * Only the members this app uses.
 */
package com.taobao.weex;

import android.content.Context;

/**
 * One rendered Weex page and the context it runs in.
 */
public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
