package ralvonix.alloc;

import reflection.InstantiationChecks;

import support.alloc.core.InstanceAllocator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates instances by reflectively invoking a static factory method with the requested class and a fixed
 * int argument.
 */
public final class ReflectiveUnsafeAllocator
    extends InstanceAllocator
    {
    public final Method factoryMethod;
    public final int tag;

    public ReflectiveUnsafeAllocator(final Method factoryMethod, final int tag)
        {
        super();

        this.factoryMethod = factoryMethod;
        this.tag = tag;
        }

    @Override
    public final Object newInstance(Class c)
        throws IllegalAccessException, InvocationTargetException
        {
        // Refuse types that cannot be instantiated.
        final String problemClassName = InstantiationChecks.checkInstantiable(c);
        if (problemClassName != null) {
            // AssertionError marks this as misuse, not a recoverable failure. A null result from
            // checkInstantiable means c is acceptable.
            throw new AssertionError("UnsafeAllocator is used for non-instantiable type: " + problemClassName);
        }
        final Object[] args = new Object[] { c, this.tag };
        // The null receiver requires factoryMethod to be static. tag is boxed to Integer, so the
        // second parameter must accept an int.
        return this.factoryMethod.invoke(null, args);
        }
    }
