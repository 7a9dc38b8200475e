package plugin.classloading;

import checks.Checks;

import java.util.Collection;
import java.util.HashSet;

/**
 * A {@code ClassLoader} which generally defers to the plugin's own loader,
 * but which intercepts specific/exact classnames configured to be provided by the host.
 * Provides the plugin with access to the specified classes from the host.
 */
public final class HostDelegatingClassLoader
    extends ClassLoader
    {
    // Every class not listed in exactHostClassNames is loaded through this.
    public final ClassLoader pluginClassLoader;

    // Loads the classes listed in exactHostClassNames.
    public final ClassLoader hostClassLoader;

    @SuppressWarnings("CollectionDeclaredAsConcreteClass")
    public final HashSet<String> exactHostClassNames;

    /**
     * @param pluginClassLoader
     *     <p/>
     *     The {@code ClassLoader} of the plugin, also used as the parent of this one.
     *     Every class with a name other than those specified in {@code hostClassNames} is loaded through it.
     *     <p/>
     * @param hostClassLoader
     *     <p/>
     *     The {@code ClassLoader} of the host.
     *     <p/>
     * @param hostClassNames
     *     <p/>
     *     Exact names of the classes which are loaded from the host instead of the plugin.
     *     No wildcarding or other pattern matching occurs.
     *     <p/>
     */
    public HostDelegatingClassLoader(
        final ClassLoader pluginClassLoader,
        final ClassLoader hostClassLoader,
        final Collection<String> hostClassNames)
        {
        // With the plugin loader as parent, inherited lookups such as getResource resolve through
        // the plugin; loadClass below never consults the parent itself.
        super(pluginClassLoader);

        Checks.checkParameterNotNull("pluginClassLoader", pluginClassLoader);
        Checks.checkParameterNotNull("hostClassLoader", hostClassLoader);
        Checks.checkParameterNotNull("hostClassNames", hostClassNames);

        this.pluginClassLoader = pluginClassLoader;
        this.hostClassLoader = hostClassLoader;
        // Copied into a HashSet so later changes to the caller's collection have no effect, and
        // duplicates collapse into one entry.
        this.exactHostClassNames = new HashSet<>(hostClassNames);
        }


    @Override
    public Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException
        {
        Checks.checkParameterNotNull("name", name);

        final Class<?> clazz;
        final String expression;
        // Matching is exact and case-sensitive, so a nested class needs its own binary name
        // listed. A listed class the host cannot load throws ClassNotFoundException, with no
        // fallback to the plugin.
        if (this.exactHostClassNames.contains(name))
            {
            // Listed classes come from the host only.
            clazz = this.hostClassLoader.loadClass(name);
            // This text only labels the failure of the null check below.
            expression = "{\n            hostClassL\u2026loadClass(name)\n        }";
            }
        else
            {
            // Everything else comes from the plugin.
            clazz = this.pluginClassLoader.loadClass(name);
            expression = "{\n            pluginClas\u2026loadClass(name)\n        }";
            }

        // A loader that returns null instead of throwing fails here rather than passing null to
        // the caller.
        Checks.checkExpressionNotNull(expression, clazz);
        return clazz;
        }
    }
