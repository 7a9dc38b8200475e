/*
 * Static guards that throw as soon as a value is null, each with its own exception type and
 * message, plus a two-string join for building messages.
 */
package checks;

/**
 * Null checks that name what was null, and string joining for messages.
 */
public final class Checks
    {
    /**
     * Only static members, so no instance is made.
     */
    private Checks ()
        {
        }

    public static void checkParameterNotNull (final String name, final Object value)
        {
        if (value == null)
            {
            throw new NullPointerException ("Parameter specified as non-null is null: " + name);
            }
        }

    /**
     * Reports a null expression result as an IllegalStateException rather than a
     * NullPointerException.
     */
    public static void checkExpressionNotNull (final String expression, final Object value)
        {
        if (value == null)
            {
            throw new IllegalStateException (expression + " must not be null");
            }
        }

    public static void checkNotNull (final String name, final Object value)
        {
        if (value == null)
            {
            throw new NullPointerException (name + " must not be null");
            }
        }

    public static void checkNotNull (final Object value)
        {
        if (value == null)
            {
            throw new NullPointerException ();
            }
        }

    public static String concat (final String a, final String b)
        {
        // Java string concatenation turns a null argument into the text "null" instead of
        // throwing.
        return a + b;
        }
    }
