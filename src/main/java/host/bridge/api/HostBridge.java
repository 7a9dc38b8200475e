package host.bridge.api;

/**
 * Marks the interfaces through which the host calls into a plugin.
 */
public interface HostBridge
    {
    }
