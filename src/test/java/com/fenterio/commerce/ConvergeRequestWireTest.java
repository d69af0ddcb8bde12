/*
 * Checks Converge requests on the wire without a network. Request bodies are built with getContent
 * and inspected as text. Canned XML responses are fed through processResponse to check field
 * mapping and error translation.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;

import nornelin.content.Platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvergeRequestWireTest {

    // Credential values need the native security library; left null they are not sent, so these
    // tests check the request's own fields.
    private static MerchantCredentials credentials() {
        // Only platform and platform version are set, and both go into the body as
        // ssl_client_api_platform and a mobile source tag.
        MerchantCredentials credentials = new MerchantCredentials(null, null, null, null, null, null);
        credentials.setPlatform(Platform.ANDROID);
        credentials.setPlatformVersion("14");
        return credentials;
    }

    private static void respond(TransportRequest request, String xml) throws IOException {
        // Feeds the XML to the request as a UTF-8 byte stream.
        request.processResponse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void tipAdjustSerialisesToXmldataFormBody() {
        // The tip is 200 minor units in USD, which the body must show as 2.00. The transaction id
        // contains a space and an ampersand to exercise escaping.
        TipAdjustRequest request = new TipAdjustRequest(new ECLTerminalConfiguration(), credentials(), ECLCurrencyCode.USD,
                null, "LS0001 & 2", new ECLMoney(ECLCurrencyCode.USD, 200L), true);
        // Set directly so the annotation-name mapping can be checked below.
        request.ssl_bypass_credit_surcharge = "Y";

        String body = new String(request.getContent(), StandardCharsets.UTF_8);

        // The body is a single form field named xmldata whose value is the txn XML.
        assertTrue(body, body.startsWith("xmldata=<txn>") && body.endsWith("</txn>"));
        assertTrue(body, body.contains("<ssl_transaction_type>ccupdatetip</ssl_transaction_type>"));
        assertTrue(body, body.contains("<ssl_tip_amount>2.00</ssl_tip_amount>"));
        assertTrue(body, body.contains("<ssl_verify>Y</ssl_verify>"));
        // The id is XML-escaped and then form-encoded. "&" first becomes "&amp;"; then spaces
        // become "+", "&" becomes %26 and ";" becomes %3B.
        assertTrue(body, body.contains("<ssl_txn_id>LS0001+%26amp%3B+2</ssl_txn_id>"));
        assertTrue(body, body.contains("<ssl_client_api_platform>ANDROID</ssl_client_api_platform>"));
        // The mobile source sent is the platform name followed by "2".
        assertTrue(body, body.contains("<ssl_vm_mobile_source>ANDROID2</ssl_vm_mobile_source>"));
        // The annotated field goes out under its annotation name.
        assertTrue(body, body.contains("<bypass_credit_surcharge>Y</bypass_credit_surcharge>"));
        // The Java field name itself never appears, so the value is not sent under both names.
        assertFalse(body, body.contains("ssl_bypass_credit_surcharge"));
    }

    @Test
    public void accountInformationResponseMapsTagsToFields() throws IOException {
        AccountInformationRequest request = new AccountInformationRequest(new ECLTerminalConfiguration(), credentials());

        // The response includes an XML declaration and an Unknown tag that matches no field. Both
        // must be tolerated without raising an error.
        respond(request, "<?xml version=\"1.0\"?>\n<txn><vm_currency>USD</vm_currency><vm_region>USA</vm_region>"
                + "<POSLanguage>EN_US</POSLanguage><billingMerchantId>B1</billingMerchantId><Unknown>x</Unknown></txn>");

        assertNull(request.getError());
        ConvergeAccountInformationResponse response = (ConvergeAccountInformationResponse) request.getResponse();
        assertEquals("USD", response.vm_currency);
        assertEquals("USA", response.vm_region);
        assertEquals("EN_US", response.POSLanguage);
        assertEquals("B1", response.billingMerchantId);
    }

    @Test
    public void errorCodeInResponseFailsRequest() throws IOException {
        EmailReceiptRequest request = new EmailReceiptRequest(new ECLTerminalConfiguration(), credentials(), "a@b.example", "LS0001-0002");

        // The test expects errorCode 4025 to turn into ECLTransactionInvalidCredentials on the
        // request. The error message text is not checked.
        respond(request, "<txn><errorCode>4025</errorCode><errorMessage>bad credentials</errorMessage></txn>");

        assertEquals(ECLCommerceError.Codes.ECLTransactionInvalidCredentials, ((ECLCommerceError) request.getError()).getCode());
    }
}
