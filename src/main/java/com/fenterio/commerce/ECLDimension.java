/*
 * Mutable width and height pair whose equality and hash both depend on the two values together.
 */
package com.fenterio.commerce;

/**
 * Mutable pair of integer width and height.
 */
public class ECLDimension {
    private int width;
    private int height;

    public ECLDimension() {
    }

    /**
     * Copies the two values, so later changes to either object do not affect the other, and a null
     * argument throws NullPointerException.
     */
    public ECLDimension(ECLDimension other) {
        this.width = other.width;
        this.height = other.height;
    }

    public ECLDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void set(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void set(ECLDimension dimension) {
        this.width = dimension.width;
        this.height = dimension.height;
    }

    /**
     * Compares against raw values without building a second object, and equals(Object) delegates
     * here.
     */
    public final boolean equals(int width, int height) {
        return this.width == width && this.height == height;
    }

    @Override
    public final boolean equals(Object obj) {
        // The instanceof test also rejects null, and the identity check skips the field comparison
        // for the same object.
        return obj instanceof ECLDimension && (this == obj || this.equals(((ECLDimension) obj).width, ((ECLDimension) obj).height));
    }

    @Override
    public final int hashCode() {
        // Combines both fields so equal dimensions hash alike; for example, 2 by 3 gives 31*2+3 =
        // 65. The final modifiers stop subclasses from changing this or equals separately.
        return 31 * width + height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
