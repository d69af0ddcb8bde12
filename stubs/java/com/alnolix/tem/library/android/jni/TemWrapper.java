/*
 * Stand-in for the vendor TEM agent's JNI wrapper (the native TEM library is not available
 * here). The management call to the estate server cannot be made without it, so it reports
 * failure.
 */
package com.alnolix.tem.library.android.jni;

public final class TemWrapper {

    private TemWrapper() {
    }

    /** Returns -1: no TEM agent is present to make the call. */
    public static int tem_performCall(int reasonForCalling, String rootDirectory) {
        return -1;
    }
}
