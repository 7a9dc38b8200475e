package delegate.base;

import android.content.pm.PackageManager;

/**
 * Implemented by the host's container activity, which drives a plugin activity through a delegate.
 */
public interface HostActivityDelegator
    {
    // The host activity's own package manager, not the one it gives out to the plugin.
    PackageManager superGetPackageManager();
    }
