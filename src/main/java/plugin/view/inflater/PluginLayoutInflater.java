/*
 * Inflater for a plugin page whose views are created by a PluginViewFactory built from the page
 * and this inflater, installed as Factory2 right after the shadow base is set up.
 */
package plugin.view.inflater;

import android.content.Context;
import android.view.LayoutInflater;

import com.lark.shadow.core.runtime.ShadowLayoutInflater;

import plugin.marker.PluginMarker;

import plugin.view.factory.PluginViewFactory;

public class PluginLayoutInflater
    extends ShadowLayoutInflater
    {
    private PluginLayoutInflater (LayoutInflater original, Context newContext, String page)
        {
        super (original, newContext, page, null);

        // Views inflated through this inflater are created by the plugin's factory.
        setFactory2 (new PluginViewFactory (page, this));
        }

    /**
     * The marker is never read; it only selects this public overload.
     */
    public PluginLayoutInflater (LayoutInflater original, Context newContext, String page, PluginMarker marker)
        {
        this (original, newContext, page);
        }
    }
