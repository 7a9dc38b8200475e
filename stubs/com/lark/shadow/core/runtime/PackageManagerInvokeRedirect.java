/*
 * Stand-in for the outside plugin runtime's PackageManagerInvokeRedirect, which cannot be had:
 * the plugin loader registers each plugin's package manager under the plugin's class loader.
 */
package com.lark.shadow.core.runtime;

import android.content.pm.PackageManager;

import java.util.Map;
import java.util.WeakHashMap;

public final class PackageManagerInvokeRedirect {
    private static final Map<ClassLoader, PackageManager> PACKAGE_MANAGERS = new WeakHashMap<>();

    private PackageManagerInvokeRedirect() {
    }

    /** Called by the loader once it has loaded a plugin through classLoader. */
    public static synchronized void register(ClassLoader classLoader, PackageManager packageManager) {
        PACKAGE_MANAGERS.put(classLoader, packageManager);
    }

    /** The package manager of the plugin that classLoader loaded, or null for an unknown loader. */
    public static synchronized PackageManager getPluginPackageManager(ClassLoader classLoader) {
        return PACKAGE_MANAGERS.get(classLoader);
    }
}
