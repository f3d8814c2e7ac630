/*
 * Stand-in for the Weex SDK (the host that loads this app's modules; not served by a registry).
 * Only the members this app uses, and getModule, which does what the host does when a page asks
 * for a module.
 */
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the module classes registered by name and hands a page a new module of that class.
 */
public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> sModules = new HashMap<>();

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) {
        if (moduleName == null || moduleClass == null) {
            return false;
        }
        sModules.put(moduleName, moduleClass);
        return true;
    }

    /**
     * Returns a new module of the class registered under the name, attached to the page's
     * instance, or null when nothing is registered under it.
     */
    public static WXModule getModule(String moduleName, WXSDKInstance instance) throws Exception {
        Class<? extends WXModule> moduleClass = sModules.get(moduleName);
        if (moduleClass == null) {
            return null;
        }
        WXModule module = moduleClass.newInstance();
        module.mWXSDKInstance = instance;
        return module;
    }
}
