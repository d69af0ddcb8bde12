package com.fenterio.commerce;

/**
 * Module the Android and simulator components are built with. It provides nothing of its own.
 */
@dagger.Module
public class AndroidModule {
}
