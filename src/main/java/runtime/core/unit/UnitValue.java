package runtime.core.unit;

/**
 * The value a function returns when it has nothing to return.
 */
public final class UnitValue
    {
    public static final UnitValue INSTANCE = new UnitValue ();

    private UnitValue ()
        {
        }

    @Override
    public final String toString ()
        {
        return "Unit";
        }
    }
