package plugin.view.factory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Creates the views of one plugin page whose names are fully qualified, through the class loader
 * of the inflater's context, so that the plugin's own view classes come from the plugin. Bare
 * names give null and are left to the inflater.
 */
public final class PluginViewFactory
    implements LayoutInflater.Factory2
    {
    public final String page;
    public final LayoutInflater inflater;

    public PluginViewFactory (final String page, final LayoutInflater inflater)
        {
        this.page = page;
        this.inflater = inflater;
        }

    @Override
    public final View onCreateView (final View parent, final String name, final Context context, final AttributeSet attrs)
        {
        return onCreateView (name, context, attrs);
        }

    @Override
    public final View onCreateView (final String name, final Context context, final AttributeSet attrs)
        {
        if (name.indexOf ('.') < 0)
            {
            return null;
            }
        try
            {
            final Class<? extends View> clazz = this.inflater.getContext ().getClassLoader ().loadClass (name).asSubclass (View.class);
            return clazz.getConstructor (Context.class, AttributeSet.class).newInstance (context, attrs);
            }
        catch (final ReflectiveOperationException e)
            {
            throw new InflateException (this.page + ": cannot create " + name, e);
            }
        }
    }
