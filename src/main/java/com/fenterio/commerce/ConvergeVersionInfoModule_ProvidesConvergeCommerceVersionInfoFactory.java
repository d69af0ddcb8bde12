/*
 * Dagger Factory that returns the module's providesConvergeCommerceVersionInfo list wrapped in a
 * one-element set. create() and the constructor only store the module, and the module method runs
 * again on each get().
 */
package com.fenterio.commerce;

import dagger.internal.Factory;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class ConvergeVersionInfoModule_ProvidesConvergeCommerceVersionInfoFactory implements Factory<Set<List<ECLVersionInfo>>> {
    private static final boolean assertionsDisabled;
    private final ConvergeVersionInfoModule module;

    public ConvergeVersionInfoModule_ProvidesConvergeCommerceVersionInfoFactory(ConvergeVersionInfoModule m) {
        if (!assertionsDisabled && (m == null)) {
            throw new AssertionError();
        }
        this.module = m;
    }

    @Override
    public Set<List<ECLVersionInfo>> get() {
        // Collections.singleton gives an immutable set of size one, holding the module's list
        // uncopied.
        return Collections.singleton(this.module.providesConvergeCommerceVersionInfo());
    }

    public static Factory<Set<List<ECLVersionInfo>>> create(ConvergeVersionInfoModule m) {
        return new ConvergeVersionInfoModule_ProvidesConvergeCommerceVersionInfoFactory(m);
    }

    static {
        assertionsDisabled = true;
    }
}
