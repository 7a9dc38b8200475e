/*
 * Returns a context carrying the materialThemeOverlay style read from a view's attributes, with
 * the view's own theme applied over it. The base context comes back unchanged when the attribute
 * is absent (resource id 0) or is already a ThemedContextWrapper for the same overlay, so repeated
 * calls do not stack wrappers.
 */
package material.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.CakaYuka.R;

import context.ThemedContextWrapper;

public abstract class ThemeOverlayHelper
    {
    /**
     * Index 0 is android:theme and index 1 the app's theme attribute, and the lookup below reads
     * them in that order.
     */
    public static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    public static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    public static Context wrapWithOverlay (Context baseContext, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
        final TypedArray ta = baseContext.obtainStyledAttributes (attrs, overlayAttrs, defStyleAttr, defStyleRes);
        final int themeOverlayId = ta.getResourceId (0, 0);
        ta.recycle ();

        // Only the outermost wrapper is compared, so an equal overlay nested deeper is still
        // wrapped again.
        final boolean isWrapped = (baseContext instanceof ThemedContextWrapper) && (((ThemedContextWrapper) baseContext).themeResource == themeOverlayId);
        if (themeOverlayId == 0 || isWrapped)
            {
            // Already wrapped or nothing to do.
            return baseContext;
            }
        final ThemedContextWrapper wrappedContext = new ThemedContextWrapper (baseContext, themeOverlayId);

        // Apply the view's own theme, if any, on top of the overlay.
        final TypedArray appearance = baseContext.obtainStyledAttributes (attrs, themeAttrs);
        int viewAppearanceThemeResId = appearance.getResourceId (0, 0); // 'android:theme' attribute.
        if (viewAppearanceThemeResId == 0) viewAppearanceThemeResId = appearance.getResourceId (1, 0); // 'theme' fallback.
        appearance.recycle ();
        if (viewAppearanceThemeResId != 0)
            {
            // Passing true forces the view theme's values to replace any the overlay already set.
            wrappedContext.getTheme ().applyStyle (viewAppearanceThemeResId, true);
            }

        return wrappedContext;
        }
    }
