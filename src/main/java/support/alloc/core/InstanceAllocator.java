package support.alloc.core;

/**
 * Creates instances of a class without running a constructor the caller chooses.
 */
public abstract class InstanceAllocator
    {
    public abstract Object newInstance (Class c)
        throws Exception;
    }
