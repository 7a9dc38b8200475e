package delegate.base;

import di.DI;

/**
 * Base of plugin activity delegates. The host that loads the plugin hands in the plugin activity
 * and its own delegator before it forwards any callback.
 */
public abstract class PluginActivityDelegate
    {
    public final DI mDI;
    public Object pluginActivity;
    public HostActivityDelegator hostDelegator;

    public PluginActivityDelegate (final DI mDI)
        {
        this.mDI = mDI;
        }

    public final HostActivityDelegator getHostDelegator ()
        {
        return this.hostDelegator;
        }
    }
