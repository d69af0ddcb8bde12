/*
 * Runs a single sale transaction for an amount of 100 in USD against an Ingenico reader, driven by
 * callbacks. start first sets a debit network preference that routes VISA to US common debit. It
 * then builds an English, US, USD terminal configuration carrying that preference and passes it to
 * the inherited initialize and findDevice. Once the superclass reports a connected reader through
 * onReaderConnected, runTransaction creates a DefaultTransactionFlow, attaches a listener and
 * starts the sale. The listener prints status updates and every TLV tag of the EMV authorization
 * request, approves that request, loads fixed session keys on demand and prints the final outcome;
 * its remaining callbacks have empty bodies.
 */
package com.fenterio.terminal.ingenico.demo;

import com.fenterio.commerce.datatype.ECLCardBrand;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkChoice;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkPreferences;
import com.fenterio.terminal.ingenico.IngenicoAccountType;
import com.fenterio.terminal.ingenico.IngenicoPaymentType;
import com.fenterio.terminal.ingenico.IngenicoRbaInitializationException;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoSignatureRequestReason;
import com.fenterio.terminal.ingenico.IngenicoTransactionType;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityEntryResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoSessionKeysLoadRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoSignatureCaptureResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoTransactionFlowProperties;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.transaction.DefaultTransactionFlow;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoDefaultTransactionFlowListener;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

import java.util.EnumSet;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Depends on DemoWrapperListener for initialize, findDevice, the wrapper field and LOG; only the
 * configuration, the debit preference and the sale itself are defined here.
 */
public class SaleFlowDemo extends DemoWrapperListener {

    /**
     * An initialization failure leaves main as IngenicoRbaInitializationException, so the demo
     * ends before any reader search.
     */
    public static void main(String[] args) throws IngenicoRbaInitializationException {
        new SaleFlowDemo().start();
    }

    private void start() throws IngenicoRbaInitializationException {
        // Set before initialize and findDevice, so anything they log through the inherited LOG
        // field is attributed to this class.
        LOG = LoggerFactory.getLogger(SaleFlowDemo.class);

        ECLDebitNetworkPreferences debitPrefs = new ECLDebitNetworkPreferences();
        // Maps the VISA card brand to the US_COMMON_DEBIT network choice; this one entry is the
        // only preference the configuration below receives.
        debitPrefs.setPreference(ECLCardBrand.VISA, ECLDebitNetworkChoice.US_COMMON_DEBIT);

        // Arguments are two English language codes, country US, currency USD, and the debit
        // preferences built above, which take the slot that ReturnFlowDemo leaves null.
        IngenicoTerminalConfiguration terminalConfiguration = new IngenicoTerminalConfiguration(
                ECLLanguageCode.ENGLISH,
                ECLLanguageCode.ENGLISH,
                ECLCountryCode.US,
                ECLCurrencyCode.USD,
                debitPrefs
        );

        // The configuration goes to initialize before findDevice searches for a reader; the sale
        // itself starts only after onReaderConnected fires.
        initialize(terminalConfiguration);
        findDevice();
    }

    /**
     * Both arguments go unused here, because runTransaction works through the inherited wrapper
     * field instead.
     */
    @Override
    protected void onReaderConnected(IngenicoRbaWrapper theWrapper, IngenicoDeviceInformation deviceInformation) {
        runTransaction();
    }

    private void runTransaction() {
        // A fresh flow is built per call, with its own listener and properties, and
        // setIngenicoRbaWrapper ties it back to the inherited wrapper that created it.
        DefaultTransactionFlow transactionFlow = wrapper.createDefaultTransactionFlow();
        transactionFlow.setIngenicoRbaWrapper(wrapper);
        // The listener captures the local transactionFlow so the EMV callback can send its reply
        // to this flow; callbacks with empty bodies answer nothing, so no payment type, account
        // type or EMV application selection is made from this listener.
        transactionFlow.setTransactionFlowListener(new IngenicoDefaultTransactionFlowListener() {
            @Override
            public void onStatusUpdate(IngenicoRbaWrapperStatus statusUpdate) {
                System.out.println("onStatusUpdate: " + statusUpdate);
            }

            @Override
            public void onAuthRequestDataAvailable(IngenicoTransactionFlowAuthorizationRequest authorizationRequest) {

            }

            @Override
            public void onExtraChargeLookupRequestDataAvailable(IngenicoExtraChargeLookupRequest binLookupRequest) {

            }

            @Override
            public void onExtPaymentTypeSelectionRequired(EnumSet<IngenicoPaymentType> paymentTypes) {

            }

            @Override
            public void onExtAccountTypeSelectionRequired(EnumSet<IngenicoAccountType> paymentTypes) {

            }

            @Override
            public void onEmvExtApplicationSelectionRequired(List<ECLEmvApplication> emvApplicationList) {

            }

            @Override
            public void onIgnoredExtPaymentTypeSelectionResponse() {

            }

            @Override
            public void onIgnoredExtAccountTypeSelectionResponse() {

            }

            @Override
            public void onIgnoredEmvExtApplicationSelectionResponse() {

            }

            @Override
            public void onEmvAuthRequestDataAvailable(IngenicoEmvAuthorizationRequest emvAuthorizationRequest) {
                System.out.println("onEmvAuthRequestDataAvailable...");

                // EMV and non-EMV tags are held as two separate sets, each read with its own
                // getter pair; both loops print every tag with its value on a separate line,
                // formatted as a tab followed by [tag] :: [value].
                IngenicoTlvData tlvData = emvAuthorizationRequest.getTlvData();

                System.out.println("onEmvAuthRequestDataAvailable...");

                System.out.println("onEmvAuthRequestDataAvailable :: EMV TLV Data");
                for (String emvTag : tlvData.getEmvTags()) {
                    System.out.println(String.format("\t[%s] :: [%s]", emvTag, tlvData.getEmvTagValue(emvTag)));
                }

                System.out.println("onEmvAuthRequestDataAvailable :: Non-EMV TLV Data");
                for (String nonEmvTag : tlvData.getNonEmvTags()) {
                    System.out.println(String.format("\t[%s] :: [%s]", nonEmvTag, tlvData.getNonEmvTagValue(nonEmvTag)));
                }

                // The demo has no host: it approves the request (8A "00") so the flow can finish.
                IngenicoEmvAuthorizationResponse emvAuthorizationResponse = new IngenicoEmvAuthorizationResponse(ECLTransactionAuthorizationResult.APPROVED);
                // 8A is the EMV Authorisation Response Code tag; it is set alongside the APPROVED
                // result, and the response then returns to the flow through sendEmvAuthResponse.
                emvAuthorizationResponse.putEmvTagValue("8A", "00");
                transactionFlow.sendEmvAuthResponse(emvAuthorizationResponse);
            }

            @Override
            public void onEmvAuthConfirmationDataAvailable(IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation) {

            }

            @Override
            public void onIgnoredAuthResponse() {

            }

            @Override
            public void onSignatureRequired(IngenicoSignatureRequestReason signatureRequestReason) {

            }

            @Override
            public void onGratuityEntryAvailable(IngenicoGratuityEntryResponse ingenicoGratuityEntryResponse) {

            }

            @Override
            public void onSignatureCaptureDataAvailable(IngenicoSignatureCaptureResponse ingenicoSignatureCaptureResponse) {

            }

            @Override
            public void onConfigurationRequiresSessionKeys(EnumSet<ECLSessionKeyType> sessionKeyTypes) {
                // The same fixed key strings are used whatever sessionKeyTypes contains, since the
                // set is never read; loading goes through the wrapper rather than the flow.
                IngenicoSessionKeysLoadRequest request = new IngenicoSessionKeysLoadRequest("0000000011111111", "1E46EBF680997ppp");
                wrapper.loadSessionKeys(request);

            }

            @Override
            public void onIgnoredEmvTransactionStart() {

            }

            @Override
            public void onEmvTransactionCompleted() {
                // Success is only printed; neither this callback nor the failure callback below
                // takes any further step.
                System.out.println("onEmvTransactionCompleted!");
            }

            @Override
            public void onEmvTransactionFailed(IngenicoRbaWrapperError error) {
                // Prints the error code alone, with no other detail of the failure.
                System.out.println("onEmvTransactionFailed: " + error.getCode());
            }

            @Override
            public void onIgnoredEmvTransactionEnd() {

            }

            @Override
            public void onIgnoredExtraChargeLookupOutcome() {

            }

            @Override
            public void onLanguageChangedOnCardReader(ECLLanguageInformation language) {

            }
        });

        // The transaction type is SALE, and the base amount of 100 uses USD to match the
        // configured currency; the gratuity flow is turned off.
        IngenicoTransactionFlowProperties flowProperties = new IngenicoTransactionFlowProperties();
        flowProperties.setTransactionType(IngenicoTransactionType.SALE);
        flowProperties.setTransactionBaseAmount(new ECLMoney(ECLCurrencyCode.USD, 100));
        flowProperties.setUseGratuityFlow(false);
        transactionFlow.startTransaction(flowProperties);

        try {
            // Keeps the thread that ran runTransaction waiting 60000 ms, that is 60 seconds, after
            // startTransaction; if interrupted, the wait ends early and only a stack trace is
            // printed.
            Thread.sleep(60000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
