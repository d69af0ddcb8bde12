/*
 * Connects to a device at a fixed network address and port with no encryption. From the connection
 * hook, it writes one bundled resource file to the device with a single file-write message sent
 * through static RbaOperation calls. The file's path on disk is resolved from the classpath and
 * packed into a parameter list with the transfer options and the name the file gets on the device.
 * The result code is then printed.
 */
package com.fenterio.terminal.ingenico.demo;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLEncryptionScheme;
import com.fenterio.commerce.datatype.ECLInetAddress;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoRbaInitializationException;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.connectivity.InetConnectivitySettings;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;
import com.alnolix.rba_sdk.RBA_API;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class FileWriteDemo extends DemoWrapperListener {

    public static void main(String[] args) throws IngenicoRbaInitializationException {
        new FileWriteDemo().startDemo();
    }

    private void startDemo() throws IngenicoRbaInitializationException {
        LOG = LoggerFactory.getLogger(FileWriteDemo.class);

        IngenicoTerminalConfiguration tc = new IngenicoTerminalConfiguration(ECLLanguageCode.FRENCH, ECLLanguageCode.FRENCH,
                ECLCountryCode.CA, ECLCurrencyCode.CAD, null);
        initialize(tc);
        connectivitySettings = new InetConnectivitySettings(new ECLInetAddress("10.167.6.133", 12000,
                ECLEncryptionScheme.NONE), null);
        findDevice();
    }

    private void sendResourceFile() {
        String resourceFilePath = null;
        // A missing resource yields null here, and toURI on the next line would then throw a
        // NullPointerException, which the catch below does not handle.
        URL path = IngenicoRbaWrapper.class.getResource("/ipp320_0840/R04200004B3.OGZ");
        try {
            resourceFilePath = Paths.get(path.toURI()).toFile().getPath();
        } catch (URISyntaxException e) {
            System.out.println("URISyntaxException :: " + e.getMessage());
        }

        System.out.println("Resource File Path :: " + resourceFilePath);

        List<ParamData> params = new ArrayList<>();
        params.add(new ParamData(PARAMETER_ID.P62_REQ_UNPACK_FLAG, "0", 0));
        params.add(new ParamData(PARAMETER_ID.P62_REQ_FAST_DOWNLOAD, "1", 0));
        params.add(new ParamData(PARAMETER_ID.P62_REQ_ENCODING_FORMAT, "8", 0));
        params.add(new ParamData(PARAMETER_ID.P62_REQ_LAST_MESSAGE_TIMEOUT_SEC, "300", 0));
        // Timeouts are set on RbaOperation itself, before the message is processed. The three
        // values are passed as given.
        RbaOperation.setTimeouts(0, 6, 6);
        params.add(new ParamData(PARAMETER_ID.P62_REQ_OS_FILE_NAME, resourceFilePath, 0));
        params.add(new ParamData(PARAMETER_ID.P62_REQ_FILE_NAME, "R04200004B3.OGZ", 0));
        // Logging drops to info only around the file write and is set to trace afterwards, so the
        // transfer is not logged at trace level.
        RbaOperation.setDefaultLogLevel(RBA_API.LOG_LEVEL.LTL_INFO);
        ERROR_ID result = RbaOperation.processMessageWithParameters(MESSAGE_ID.M62_FILE_WRITE, params, null);
        RbaOperation.setDefaultLogLevel(RBA_API.LOG_LEVEL.LTL_TRACE);

        // Only RESULT_SUCCESS counts as sent. Any other ERROR_ID is printed together with the
        // path.
        if (result == ERROR_ID.RESULT_SUCCESS) {
            System.out.println("Successfully Sent " + resourceFilePath);
        } else {
            System.out.println("Failed to Send " + resourceFilePath + " with Error = " + result);
        }
    }

    @Override
    protected void onReaderConnected(IngenicoRbaWrapper theWrapper, IngenicoDeviceInformation deviceInformation) {
        sendResourceFile();
    }
}
