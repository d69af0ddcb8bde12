/*
 * Stand-in for the vendor PCL add-on's PclBinder (the real library is not available here): the
 * binder a bound client casts to in order to reach the service.
 */
package com.alnolix.pclservice;

import android.os.Binder;

public abstract class PclBinder extends Binder {
    public abstract PclService getService();
}
