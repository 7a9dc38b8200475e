package runtime.lambda;

/**
 * Base of function objects; keeps how many arguments the function takes.
 */
public abstract class AbstractLambda
    {
    public final int arity;

    public AbstractLambda (final int arity)
        {
        this.arity = arity;
        }
    }
