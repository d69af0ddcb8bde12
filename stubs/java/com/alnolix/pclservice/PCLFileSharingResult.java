/*
 * Stand-in for the vendor PCL add-on's PCLFileSharingResult (the real library is not available
 * here): the outcome of a file sharing task, from the native result code.
 */
package com.alnolix.pclservice;

public enum PCLFileSharingResult {
    PCLFileSharingResultOk,
    PCLFileSharingResultConnectionError;

    /** 0 is success; any other code, or none, is a failure of the link to the terminal. */
    public static PCLFileSharingResult get(Integer code) {
        return (code != null && code == 0) ? PCLFileSharingResultOk : PCLFileSharingResultConnectionError;
    }
}
