package com.alnolix.tem.library.android;

import android.content.Context;

import com.alnolix.tem.library.android.Config.ConfigParameters;
import com.alnolix.tem.library.android.Config.Ntpt3Config;
import com.alnolix.tem.library.android.Config.Ntpt3Init;
import com.alnolix.tem.library.android.jni.TemWrapper;
import com.alnolix.tem.library.android.mpos.MposMngmt;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;

/**
 * Static entry point. Every call uses the instances made by the most recent init. Before any init,
 * the other methods do nothing or return their fallback value.
 */
public class TemLibrary {
    private static Ntpt3Config ntpt3Config = null;
    private static Ntpt3Init ntpt3Init = null;
    private static MposMngmt mposMngmt = null;

    public static final int REASON_FOR_CALL_MANUAL = 0;
    public static final int REASON_FOR_CALL_REPORT = 4;

    public static void init(Context context,DeviceManager deviceManager, String tid) {
        //set post response on UI Thread to false for TEM framework
        RoamReaderUnifiedAPI.setPostResponseOnUIThread(false);

        ntpt3Config = new Ntpt3Config(context);
        ntpt3Init = new Ntpt3Init(context);
        mposMngmt = new MposMngmt(context, deviceManager, tid);

        // An existing config file is kept as it is. Default values are written only when no file
        // exists yet.
        if (!ntpt3Config.isNtpt3Configured())
            ntpt3Config.saveNtpt3Config();

        // Calling this again on every init is harmless, because each sandbox directory is created
        // only if it is missing.
        ntpt3Init.CreateSandBox();
    }

    /**
     * Unlike the other overload, this one always overwrites the config file with the given
     * parameters.
     */
    public static void init(Context context, DeviceManager deviceManager, String tid, ConfigParameters configParameters) {
        //set post response on UI Thread to false for TEM framework
        RoamReaderUnifiedAPI.setPostResponseOnUIThread(false);

        ntpt3Config = new Ntpt3Config(context, configParameters);
        ntpt3Config.saveNtpt3Config();

        ntpt3Init = new Ntpt3Init(context);
        mposMngmt = new MposMngmt(context, deviceManager, tid);
        ntpt3Init.CreateSandBox();
    }

    /**
     * Returns false before init.
     */
    public static boolean actionRequired()	{
        return (null != mposMngmt) ? mposMngmt.UnsUpdateIsRequired() : false;
    }
    /**
     * Returns 0 before init.
     */
    public static int executeMngmtPlan()
    {
        return (null != mposMngmt) ? mposMngmt.CheckForUnsUpdate() : 0;
    }

    /**
     * Perform the call for management operation with device
     *
     * @param reasonForCalling reason For Calling (0 for manual, 4 to report informations)
     * @param rootDirectory the path to the root directory in the package to promote
     * @return the result of the native call, or -1 if the library is not initialised
     */
    public static int performCall(int reasonForCalling, String rootDirectory) {
        if (null != mposMngmt) {
            mposMngmt.ReportState();
            return TemWrapper.tem_performCall(reasonForCalling, rootDirectory);
        }
        return -1;
    }

    public static void cancelCurrentOperation() {
        if (null != mposMngmt) mposMngmt.CancelCurrentOperation();
    }
}
