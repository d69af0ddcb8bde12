/*
 * Sets up the card reader SDK adapter and the commerce extensions from saved preferences, and
 * answers fixed feature questions for this build. initialize first installs or resets the plain
 * card number factories, then opens the CA and client keystore assets only when the enabled
 * connection types allow IP and the secured flag is on. It hands both to the adapter. The two
 * static streams are shared state: initialize replaces them, initializeCertificateFiles rewinds
 * them to their start, and uninitialize closes them. initializeForUsbDeviceConnection gives the
 * adapter an activity for USB use.
 */
package com.fenterio.commerce.sample.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenterio.commerce.ECLAccountInformation;
import com.fenterio.commerce.ECLCommerceExtension;
import com.fenterio.commerce.ECLConvergeExtension;
import com.fenterio.commerce.IECLCommerceFactory;
import com.fenterio.commerce.IECLConvergeFactory;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLTriState;
import com.alnolix.rbasdk_android_adapter.RBASDKAdapter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

class Flavor {

    private static final String TAG = "ConvergeFlavor";
    /**
     * Kept in fields so the streams can be rewound and closed later; they are null until
     * initialize reaches the certificate step.
     */
    private static BufferedInputStream clientCertKeyFileStream = null;
    private static BufferedInputStream caCertFileStream = null;

    /**
     * Loads the factory classes by name through reflection. Any exception, such as a missing class
     * or a failed cast, resets both extensions. If the commerce factory was set but the converge
     * one failed, it is undone too.
     */
    static void enablePlainCardNumberExtension(final boolean enableCardNumberExtension) {
        if (enableCardNumberExtension) {
            try {
                Class<?> cfpnClz = Class.forName("com.fenterio.commerce.ECLCommerceFactoryPlainCardNumber");
                Object cfpn = cfpnClz.newInstance();
                ECLCommerceExtension.Instance.setCommerceFactory((IECLCommerceFactory) cfpn);
    
                Class<?> cfpncClz = Class.forName("com.fenterio.commerce.ECLConvergeFactoryPlainCardNumber");
                Object cfpnc = cfpncClz.newInstance();
                ECLConvergeExtension.Instance.setConvergeFactory((IECLConvergeFactory) cfpnc);
                Log.d(TAG, "loaded Commerce and Converge extension");
            } catch (Exception e) {
                Log.d(TAG, "Failed to set Commerce and/or Converge extension");
                ECLCommerceExtension.Instance.reset();
                ECLConvergeExtension.Instance.reset();
            }
        } else {
            ECLCommerceExtension.Instance.reset();
            ECLConvergeExtension.Instance.reset();
        }
    }
    /**
     * Convenience method to help with Flavor support for the respective android APIs
     */
    static void initialize(final Context context) {
        RBASDKAdapter.SetApplicationContext(context);

        // Enable card number extension
        SharedPreferences settingsPreferences = context.getSharedPreferences(Defines.SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean enableCardNumberExtension = settingsPreferences.getBoolean(Defines.ENABLE_PLAIN_CARD_NUMBER_EXTENSION, false);
        // This runs before any connection check, so the extension setting applies even when
        // certificates are skipped.
        enablePlainCardNumberExtension(enableCardNumberExtension);

        // If the connection type is not IP, we don't need Certificates
        {
            boolean supportedEnabled = false;

            SharedPreferences connectionPreferences = context.getSharedPreferences(Defines.CONNECTION_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (null != connectionPreferences){
                // A missing set (null) counts as every type being allowed, so IP is treated as
                // enabled.
                Set<String> enabledConnectionTypes = connectionPreferences.getStringSet(Defines.ENABLED_CONNECTION_TYPES, null);
                if (null != enabledConnectionTypes){
                    for (String typeOfConnection : enabledConnectionTypes){
                        // A stored name that is not an ECLConnectionType constant makes valueOf
                        // throw IllegalArgumentException, and this method does not catch it.
                        boolean mappingResult = ECLConnectionType.valueOf(typeOfConnection) == ECLConnectionType.IP;
                        if (mappingResult){
                            supportedEnabled = true;
                            break;
                        }
                    }
                }else supportedEnabled = true;

                boolean secured = connectionPreferences.getBoolean(Defines.CARD_READER_INET_SECURED, false);
                // Certificates load only when IP is allowed and secured is true. For example,
                // types {IP} with secured false returns here with no streams opened.
                if ((!supportedEnabled) || (!secured))
                    return;
            }else
                return;

            try {
                // Closes a stream left from an earlier initialize before the field is replaced, so
                // calling initialize again leaves no open asset.
                closeStream(caCertFileStream);
                caCertFileStream = new BufferedInputStream(context.getAssets().open("CA.pem"));
                // The mark with the largest read limit lets initializeCertificateFiles reset to
                // the first byte however much the SDK has read.
                caCertFileStream.mark(Integer.MAX_VALUE);
            } catch (IOException e) {
                Log.e(TAG, "IO exception:" + e.toString());
                closeStream(caCertFileStream);
                return;
            }

            // Open the client certificate with its private key
            Log.d(TAG, "Open Certificate file with private key");
            try {
                closeStream(clientCertKeyFileStream);
                clientCertKeyFileStream = new BufferedInputStream(context.getAssets().open("CLIENT.bks"));
                clientCertKeyFileStream.mark(Integer.MAX_VALUE);
            } catch(IOException e) {
                Log.e(TAG, "IO exception:" + e.toString());
                // Closes the CA stream as well, so a failure leaves neither certificate open.
                closeStream(caCertFileStream);
                closeStream(clientCertKeyFileStream);
                return;
            }

            // Set CA and Local Certificate files
            Log.d(TAG,"Set CA and Local Certificate files available for RBA_SDK");
            char[] KeystorePass = { 'K','E','Y','S','T','O','R','E','_','P','A','S','S','W','O','R','D' };
            // The adapter receives the same stream objects that this class later rewinds and
            // closes.
            RBASDKAdapter.SetCaCerticicate(caCertFileStream);
            RBASDKAdapter.SetLocalCerticicate(
                clientCertKeyFileStream,
                KeystorePass);
        }
    }

    static void uninitialize(){

        closeStream(caCertFileStream);
        closeStream(clientCertKeyFileStream);
    }

    /**
     * Rewinds each stream to the mark set in initialize so the certificates can be read again.
     * Null checks make it a no-op when initialize skipped certificates, and an IOException from
     * reset reaches the caller.
     */
    static void initializeCertificateFiles() throws IOException {

        if (null != caCertFileStream)
            caCertFileStream.reset();

        if (null != clientCertKeyFileStream)
            clientCertKeyFileStream.reset();
    }

    /**
     * Accepts null, and logs and swallows a close failure so cleanup paths keep going.
     */
    private static void closeStream(InputStream inputStream)
    {
        if (null != inputStream){
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "IO exception closing stream:" + e.toString());
            }
        }
    }

    /**
     * USB connections need an activity as well as the application context, unlike the context-only
     * setup in initialize.
     */
    static void initializeForUsbDeviceConnection(final Activity activity) {

        RBASDKAdapter.SetApplicationContext(activity.getApplicationContext());
        RBASDKAdapter.SetActivity(activity);
    }

    /**
     * Fixed capability answers for this flavor; most return constants, and only the methods that
     * take account information inspect it.
     */
    static boolean supportTokenOptions() {

        return true;
    }

    static boolean supportVoidTransaction() {

        return true;
    }

    static boolean supportRefundTransaction() {

        return true;
    }

    static boolean supportGratuityOnCardReaderOptions() {

        return true;
    }

    static boolean supportCancelTransaction() {

        return true;
    }

    static boolean supportAutomation() {

        return true;
    }

    static boolean supportConnectionConfiguration() {

        return true;
    }

    static boolean supportTokenEntry() {

        return true;
    }

    static boolean supportManualEntry(final ECLAccountInformation accountInformation) {

        // True only for non-null account information whose CVV flag is YES; NO or any other
        // tri-state value gives false.
        return null != accountInformation && accountInformation.isCvvEnabled() == ECLTriState.YES;
    }

    static boolean supportTaxInTransactionDialog() {

        return true;
    }

    static boolean supportGratuityOptionInTransactionDialog(final ECLAccountInformation accountInformation) {

        // The account information is ignored here; the answer is always true.
        return true;
    }

    static boolean supportAVSInTransactionDialog(final ECLAccountInformation accountInformation) {

        return null != accountInformation && accountInformation.isAvsEnabled() == ECLTriState.YES;
    }

    static boolean needCsdkToRetrieveAccountInformation() {

        return true;
    }

    static boolean supportSearchTransaction() {

        return true;
    }

    static boolean requireAmountForPreAuthComplete() {
        return false;
    }

    /**
     * The printer search waits 30 seconds.
     */
    static int getPrinterSearchTimeoutInSeconds() {

        return 30;
    }
}
