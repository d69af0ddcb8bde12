package com.fenterio.commerce.sample;

import com.fenterio.commerce.ECLAccountInterface;
import com.fenterio.commerce.ECLCommerceError;
import com.fenterio.commerce.ECLCommerceException;
import com.fenterio.commerce.ECLConnectionConfiguration;
import com.fenterio.commerce.ECLFindDevicesListener;
import com.fenterio.commerce.ECLFindDevicesSearchResult;
import com.fenterio.commerce.ECLPrinterInterface;
import com.fenterio.commerce.ECLPrinterListener;
import com.fenterio.commerce.ECLSignatureData;
import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceType;

import nornelin.content.Context;
import nornelin.content.android.AndroidContext;

import java.util.EnumSet;
import java.util.List;

class PrintMan {

    /**
     * Passed as the timeout argument of findDevices.
     */
    private final static int FIND_DEVICES_TIMEOUT = 120;

    private final ECLAccountInterface account;
    private final MainActivity activity;
    private ECLPrinterInterface printerInterface = null;
    private ECLSignatureData mySignature = null;
    private String myMaskedPan = null;

    PrintMan(ECLAccountInterface account, MainActivity activity) {
        this.account = account;
        this.activity = activity;
    }

    void setSignatureData(ECLSignatureData sd) {
        this.mySignature = sd;
    }

    void setMaskedPan(String maskedPan) {
        this.myMaskedPan = maskedPan;
        System.out.println("PrintMan.setMaskedPan " + myMaskedPan);
    }

    /**
     * Without a selected printer the user is told to search first, and nothing is printed.
     */
    void printReceipt() {
        if (printerInterface == null) {
            activity.displayMessage("No printer selected, please Find Printer first");
        } else {
            String text = createPrintText();

            printReceipt(printerInterface, text);
        }
    }

    /**
     * The layout is a bold centred title, a left card line, a right enlarged total, an optional
     * signature and a closing line. Alignment markers take effect until the next one.
     */
    private String createPrintText() {
        StringBuilder sb = new StringBuilder();

         // add our signature in desktop app text format
        sb.append(FormattedText.newLine);
        sb.append(FormattedText.center);
        sb.append(FormattedText.boldOn);
        sb.append("Desktop Sample App");
        sb.append(FormattedText.boldOff);
        sb.append(FormattedText.newLine);
        sb.append(FormattedText.newLine);
        sb.append(FormattedText.left);

        sb.append("Card Number: ");
        // A null masked PAN leaves the card line with only its label.
        if (myMaskedPan!=null) {
            sb.append(myMaskedPan);
        }

        sb.append(FormattedText.newLine);
        sb.append(FormattedText.newLine);
        sb.append(FormattedText.right);

        sb.append(FormattedText.bigOn);
        sb.append("Total: $23.99");
        sb.append(FormattedText.bigOff);
        sb.append(FormattedText.newLine);

         // added signature to receipt
        if (mySignature!=null) {
            sb.append(FormattedText.left);

            // The signature payload is wrapped in the same marker on both sides. SIG_BIN_2 uses
            // the SigBin2 marker; every other format uses the base64 image marker.
            if(mySignature.getFormat() == ECLSignatureData.Format.SIG_BIN_2) {
                sb.append(FormattedText.sigBin2);
                sb.append(mySignature.getData());
                sb.append(FormattedText.sigBin2);

            } else {
                sb.append(FormattedText.base64EncodedImage);
                sb.append(mySignature.getData());
                sb.append(FormattedText.base64EncodedImage);
            }

            sb.append(FormattedText.newLine);
            sb.append(FormattedText.newLine);
        }
        sb.append(FormattedText.left);
        sb.append("Thank you.");
        sb.append(FormattedText.newLine);
        sb.append(FormattedText.newLine);
        sb.append(FormattedText.newLine);
        sb.append(FormattedText.newLine);

        return sb.toString();
    }

    void findPrinter() {
        account.getPrinters();
        // The current criteria are copied with device types narrowed to printers. The result
        // replaces the shared configuration, so later searches also see printer-only types.
        ECLConnectionCriteria existingConnectionCriteria = ECLConnectionConfiguration.getInstance().getConnectionCriteria();

        EnumSet<ECLDeviceType> expectedDeviceTypes = EnumSet.of(ECLDeviceType.PRINTER);
        ECLConnectionCriteria.Builder builder = new ECLConnectionCriteria.Builder();
        builder.setEnabledDeviceTypes(expectedDeviceTypes)
               .setConnectionParameters(existingConnectionCriteria.getConnectionParameters())
               .setEnabledConnectionTypes(existingConnectionCriteria.getEnabledConnectionTypes())
               .setEnabledDeviceProviderTypes(existingConnectionCriteria.getEnabledDeviceProviderTypes())
               .setInetAddress(existingConnectionCriteria.getInetAddress());

        try {
            ECLConnectionConfiguration.getInstance().setConnectionCriteria(builder.build());
        } catch (ECLCommerceException ecce) {
            // On failure the search below still runs, using whatever criteria the configuration
            // already held.
            activity.displayMessage("Invalid device searching criteria...");
        }

        final ECLFindDevicesListener findDevicesListener = new ECLFindDevicesListener() {
            public Context getApplicationContext() {
                return new AndroidContext(activity.getApplicationContext());
            }

            /**
             * Indicates the search has begun for the specified connection type.
             * @param connectionType
             * the connection types being searched.
             */
            public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionType) {}

            /**
             * Indicates a device was found and the identifier of that device.
             *
             * @param identifier
             * The identifier for the device that was found.
             *
             * @param connectionType
             * The connection type that was used to find the device.
             */
            public void devicesSearchFound(String identifier,
                                           ECLConnectionType connectionType) {
                activity.displayMessage("devicesSearchFound (Printer)"+identifier);
            }

            /**
             * Indicates to the caller that the search has completed regardless of whether devices were found.
             *
             * @param results
             * A list of devices that matched the connection criteria.  If no devices were found matching the
             * connection criteria a zero length list is returned.
             */
            public void devicesSearchDone(List<ECLFindDevicesSearchResult> results) {

                // Per the listener contract, results is a zero length list when nothing matched.
                if (!results.isEmpty()) {
                    activity.handler.post(() -> {
                        // The first printer found is selected and kept for printReceipt.
                        printerInterface = account.getPrinters().selectDevice(results.get(0).getName(), results.get(0).getConnectionTypes());
                    });
                 } else {
                    activity.displayMessage("devicesSearchDone - no devices");
                }
            }
        };

        System.out.println("start printers search...");

        // The search runs on the account held in TransactionSavedState, not the one passed to this
        // object. A non-null error means the search did not start.
        ECCError error = TransactionSavedState.INSTANCE.account.findDevices(findDevicesListener, false, FIND_DEVICES_TIMEOUT);
        if (error != null) {
            activity.displayMessage("search failed: " + error.getDebugDescription());
        }
    }

    private void printReceipt(ECLPrinterInterface printerIF, String printText) {
        System.out.println("PrintMan.printReceipt " + printText);
        ECLPrinterListener printerListener = new ECLPrinterListener() {
            public void printDidSucceed(ECLPrinterInterface printer) {
                System.out.println("print succeeded!");
            }

            public void printDidFail(ECLPrinterInterface printer, ECCError error) {
                // The cast assumes the error is an ECLCommerceError; any other ECCError type
                // throws ClassCastException.
                String errorStr = ((ECLCommerceError)error).getCode().name();
                System.out.println("receipt print failed! error: " + errorStr);
            }
        };
        printerIF.printFormattedText(printText, printerListener);
    }

    /**
     * Inline printer control codes, each "~" followed by two characters, mixed into the receipt
     * text.
     */
    private class FormattedText {
        /** tells printer to start a new line, can be in the middle of a line */
        static final String newLine = "~0A";
        /** tells printer to center the text */
        static final String center = "~0C";
        /** tells printer to turn on bolding */
        static final String boldOn = "~1E";
        /** tells printer to turn off bolding */
        static final String boldOff = "~0E";
        /** tells printer to align the text to the left side */
        static final String left = "~0L";
        /** tells printer to align the text to the right side */
        static final String right = "~0R";
        /** tells printer to increase the size of the text */
        static final String bigOn = "~1B";
        /** tells printer to stop increasing the size of the text */
        static final String bigOff = "~0B";
        /** placed before and after base64-encoded text of a signature as bitmap */
        static final String base64EncodedImage = "~0i";
        /** placed before and after base64-encoded text of a signature as SigBin2 */
        static final String sigBin2 = "~0S";
    }
}
