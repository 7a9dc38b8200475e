package reflection;

import java.lang.reflect.Modifier;

public final class InstantiationChecks
    {
    private InstantiationChecks ()
        {
        }

    /**
     * Null when c can be instantiated; the class's name when it is an interface or abstract.
     */
    public static String checkInstantiable (final Class<?> c)
        {
        final int modifiers = c.getModifiers ();
        if (Modifier.isInterface (modifiers) || Modifier.isAbstract (modifiers))
            {
            return c.getName ();
            }
        return null;
        }
    }
