package plugin.marker;

/**
 * Marker type that only distinguishes a constructor overload.
 */
public class PluginMarker
    {
    // Empty marker.
    }
