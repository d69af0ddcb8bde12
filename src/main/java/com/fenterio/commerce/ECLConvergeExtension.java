package com.fenterio.commerce;

/**
 * Shared holder for the Converge factory. The stored factory is never null, because null input
 * falls back to the default.
 */
public class ECLConvergeExtension {
    public final static ECLConvergeExtension Instance = new ECLConvergeExtension();

    private IECLConvergeFactory convergeFactory;

    private ECLConvergeExtension() {
        convergeFactory = new ECLDefaultConvergeFactory();
    }

    /**
     * Allows custom IECLConvergeFactory to be specified
     *
     * @param convergeFactory to use within the application.
     *                        Passing null will set the value back to the default implementation.
     */
    public void setConvergeFactory(IECLConvergeFactory convergeFactory) {
        this.convergeFactory = convergeFactory != null ? convergeFactory : new ECLDefaultConvergeFactory();
    }

    /**
     * Drops any custom factory in favour of a fresh default instance.
     */
    public void reset() {
        convergeFactory = new ECLDefaultConvergeFactory();
    }


    public IECLConvergeFactory getConvergeFactory() {
        return convergeFactory;
    }
}
