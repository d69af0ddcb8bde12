/*
 * Stand-in for the vendor TEM agent's mPOS management (the TEM library is not available here).
 * Without the agent no management plan is ever received, so no update is required and none is
 * run.
 */
package com.alnolix.tem.library.android.mpos;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;

public class MposMngmt {

    private final Context context;
    private final DeviceManager deviceManager;
    private final String terminalId;
    private volatile boolean cancelled;

    public MposMngmt(Context context, DeviceManager deviceManager, String terminalId) {
        this.context = context;
        this.deviceManager = deviceManager;
        this.terminalId = terminalId;
    }

    /** No plan was received, so no update is required. */
    public boolean UnsUpdateIsRequired() {
        return false;
    }

    /** Runs the pending plan: there is none, so nothing is done (0). */
    public int CheckForUnsUpdate() {
        return 0;
    }

    /** Reporting the reader state needs the agent: -1. */
    public int ReportState() {
        return -1;
    }

    public void CancelCurrentOperation() {
        cancelled = true;
    }
}
