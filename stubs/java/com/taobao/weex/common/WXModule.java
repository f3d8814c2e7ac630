/*
 * Stand-in for the Weex SDK (the host that loads this app's modules; not served by a registry).
 * Only the members this app uses.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Base of a module that a Weex page calls. The host sets the instance of the page that uses it.
 */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
