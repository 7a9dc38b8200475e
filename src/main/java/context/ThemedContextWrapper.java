package context;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * A ContextThemeWrapper that keeps the theme it was made with, so that the same overlay is not
 * applied twice.
 */
public class ThemedContextWrapper
    extends ContextThemeWrapper
    {
    public final int themeResource;

    public ThemedContextWrapper (final Context base, final int themeResource)
        {
        super (base, themeResource);
        this.themeResource = themeResource;
        }
    }
