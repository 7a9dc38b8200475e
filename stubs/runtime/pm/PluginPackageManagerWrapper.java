/*
 * Stand-in for a full delegating PackageManager: PackageManager has some 180 abstract methods, so
 * this extends android-all's concrete ApplicationPackageManager, whose methods not overridden here
 * answer from the platform's package state (the host's; under Robolectric, its package state).
 * Package lookups ask the plugin's package manager first and the host's second.
 */
package runtime.pm;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

public final class PluginPackageManagerWrapper extends ApplicationPackageManager {
    private interface Lookup<T> {
        T on(PackageManager pm) throws NameNotFoundException;
    }

    public final PackageManager plugin;
    public final PackageManager host;

    public PluginPackageManagerWrapper(PackageManager plugin, PackageManager host) {
        super(null, null);
        this.plugin = plugin;
        this.host = host;
    }

    // A miss in the plugin (NameNotFoundException or null) falls through to the host.
    private <T> T pluginFirst(Lookup<T> lookup) throws NameNotFoundException {
        if (plugin != null) {
            try {
                T found = lookup.on(plugin);
                if (found != null) return found;
            } catch (NameNotFoundException e) {
                // Not the plugin's: ask the host.
            }
        }
        return lookup.on(host);
    }

    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        return pluginFirst(pm -> pm.getPackageInfo(packageName, flags));
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
        return pluginFirst(pm -> pm.getApplicationInfo(packageName, flags));
    }

    @Override
    public ActivityInfo getActivityInfo(ComponentName component, int flags) throws NameNotFoundException {
        return pluginFirst(pm -> pm.getActivityInfo(component, flags));
    }

    @Override
    public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws NameNotFoundException {
        return pluginFirst(pm -> pm.getReceiverInfo(component, flags));
    }

    @Override
    public ServiceInfo getServiceInfo(ComponentName component, int flags) throws NameNotFoundException {
        return pluginFirst(pm -> pm.getServiceInfo(component, flags));
    }

    @Override
    public ProviderInfo getProviderInfo(ComponentName component, int flags) throws NameNotFoundException {
        return pluginFirst(pm -> pm.getProviderInfo(component, flags));
    }
}
