/*
 * Brings up the commerce library on Android in a fixed order. It loads the native security library
 * through SecurityProvider with an AndroidSecIFHelper, then builds the commerceFactories component
 * from the application. It may then reject a rooted device, and finally hands over to the
 * inherited initialize. Failures come back as a returned ECCError rather than an exception, and
 * the static field tied to the failed step is set back to null. Root detection has to follow the
 * component build because it takes its context from commerceFactories.getContext().
 */
package com.fenterio.commerce;

import android.app.Application;
import android.os.Environment;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import nornelin.NornelinAndroidModule;
import nornelin.security.android.AndroidRootDetection;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECLCommerceAndroid extends ECLCommerce
{
    private static final Logger logger = LoggerFactory.getLogger(ECLCommerceAndroid.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * Shared by every initialize variant; each call replaces the helper and root detector left by
     * an earlier call.
     */
    private static AndroidSecIFHelper securityHelper;
    private static AndroidRootDetection rootDetection;
    private static final String securityLibraryName = "commercesecurity";

    private static final String probeClassName = "com.fenterio.commerce.z";
    private static final String debugClassMarker = "ConvergeAccount";

    @SuppressWarnings("unused")
    public static ECCError initialize(Application aContext) {
        securityHelper = new AndroidSecIFHelper(aContext);

        // When the library cannot be loaded, the method stops before any factory component is
        // built and returns ECLSecurityLibraryNotFound.
        if (!SecurityProvider.init(securityHelper, securityLibraryName)) {
            securityHelper = null;
            return new ECLCommerceError(ECLCommerceError.Codes.ECLSecurityLibraryNotFound);
        }

        NornelinAndroidModule dam = new NornelinAndroidModule(aContext);
        commerceFactories = DaggerCommerceFactoriesAndroid.builder().nornelinAndroidModule(dam).build();

        // Stays true when the probe class cannot be loaded or its name lacks debugClassMarker;
        // only a loaded class name containing that marker turns the root check off.
        boolean runRootDetection = true;
        try {
            Class z = Class.forName(probeClassName);
            if (z != null) {
                String klassName = z.getName();
                commerceLogger.info(klassName);
                // In the obfuscated build this class name is obfuscated. Root detection is
                // skipped only when the debug version seems to be running
                if (klassName.contains(debugClassMarker)) {
                    runRootDetection = false;
                    commerceLogger.info("running debug version");
                } else {
                    commerceLogger.info("running obfuscated version");
                }
            } else {
                commerceLogger.info("running obfuscated version");
            }
        } catch (ClassNotFoundException ex) {
            commerceLogger.info("running obfuscated version");
        }
        if (runRootDetection) {
            rootDetection = new AndroidRootDetection(commerceFactories.getContext());

            // A rooted device ends initialization with ECLDeviceRooted, so the inherited
            // initialize is never reached.
            if(rootDetection.isRooted()){
                rootDetection = null;
                return new ECLCommerceError(ECLCommerceError.Codes.ECLDeviceRooted);
            }
        }

        return initialize(ECLEnvironment.ANDROID);
    }

    @SuppressWarnings("unused")
    public static ECCError initialize(Application aContext, Map<String, String> aStringTables) {
        // String tables are applied first; a non-null error is returned at once and the security,
        // factory and root steps are not run.
        ECCError err = ECLCommerce.replaceCustomTlvList(aStringTables);

        if (err != null){
            return err;
        }

        return initialize(aContext);
    }

    @SuppressWarnings("unused")
    public static ECCError initializeSimulator(Application aContext) {
        // Same sequence as initialize, but with the simulator component and a root check that
        // always runs. It also sets a save directory for BlobSaver and calls the no-argument
        // inherited initialize.
        securityHelper = new AndroidSecIFHelper(aContext);
        if (!SecurityProvider.init(securityHelper, securityLibraryName)) {
            securityHelper = null;
            return new ECLCommerceError(ECLCommerceError.Codes.ECLSecurityLibraryNotFound);

        }
        NornelinAndroidModule dam = new NornelinAndroidModule(aContext);
        commerceFactories = DaggerCommerceFactoriesAndroidSimulator.builder().nornelinAndroidModule(dam).build();

        rootDetection = new AndroidRootDetection(commerceFactories.getContext());
        if(rootDetection.isRooted()){
            rootDetection = null;
            return new ECLCommerceError(ECLCommerceError.Codes.ECLDeviceRooted);
        }

        // The directory is the external storage root with a trailing slash, and it is set only
        // after the security and root checks have passed.
        BlobSaver.setSaveDirectory(Environment.getExternalStorageDirectory()+"/");
        return initialize();
    }

}
