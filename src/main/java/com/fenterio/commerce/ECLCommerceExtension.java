package com.fenterio.commerce;

/**
 * Singleton that holds the IECLCommerceFactory object.
 *
 * The default commerce factory object is created when the singleton is constructed.
 */
public class ECLCommerceExtension
{
    public static final ECLCommerceExtension Instance = new ECLCommerceExtension();

    private IECLCommerceFactory commerceFactory;

    private ECLCommerceExtension() {
        this.commerceFactory = new ECLDefaultCommerceFactory();
    }

    /**
     * Passing null installs a fresh default factory, just like reset(). Because of this,
     * getCommerceFactory never returns null.
     */
    public void setCommerceFactory(IECLCommerceFactory aCommerceFactory) {
        if (aCommerceFactory == null) {
            this.commerceFactory = new ECLDefaultCommerceFactory();
        } else {
            this.commerceFactory = aCommerceFactory;
        }
    }

    /**
     * Resets the commerce factory object to the default one
     */
    public void reset() {
        this.commerceFactory = new ECLDefaultCommerceFactory();
    }

    public IECLCommerceFactory getCommerceFactory() {
        return this.commerceFactory;
    }
}
