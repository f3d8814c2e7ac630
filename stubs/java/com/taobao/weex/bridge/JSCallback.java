/*
 * Stand-in for the Weex SDK (the host that loads this app's modules; not served by a registry).
 * Only the members this app uses.
 */
package com.taobao.weex.bridge;

/**
 * The page's function that a module answers once.
 */
public interface JSCallback {
    void invoke(Object data);
}
