package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoneyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Abstract superclass for request over the Converge protocol.
 *
 */
abstract class ConvergeBaseRequest extends TransportRequest {

    /**
     * Default timeout.
     */
    private static final int DEFAULT_TIMEOUT = 50;

    /**
     * Application identifier sent with every request.
     */
    private static final String APP_ID = "VMM";

    /**
     * We always send COMMERCE_SDK as the client API source.
     */
    private static final String CLIENT_API_SOURCE = "COMMERCE_SDK";

    /**
     * Indicates whether a form should be shown.
     */
    public Boolean ssl_show_form = null;

    // Terminal configuration this request is associated with.
    protected ECLTerminalConfiguration terminalConfiguration;

    // Transaction type for the transaction.
    protected TransactionType transactionType;

    /**
     * The transaction type.
     */
    public String ssl_transaction_type;

    /**
     * Merchant identifier.
     */
    public ECCSensitiveData ssl_merchant_id;

    /**
     * User account identifier.
     */
    public ECCSensitiveData ssl_user_id;

    /**
     * Merchant PIN used with the user account.
     */
    public ECCSensitiveData ssl_pin;

    /**
     * The vendor application name.
     */
    public ECCSensitiveData ssl_vendor_app_name;

    /**
     * The vendor application version.
     */
    public ECCSensitiveData ssl_vendor_app_version;

    /**
     * The vendor ID.
     */
    public ECCSensitiveData ssl_vendor_id;

    /**
     * The client API platform name.
     */
    public String ssl_client_api_platform;

    /**
     * The client API platform version.
     */
    public String ssl_client_api_platform_version;

    /**
     * The client API source.  Always COMMERCE_SDK.
     */
    public String ssl_client_api_source;

    /**
     * The client API source version, i.e. the Commerce API version.
     */
    public String ssl_client_api_source_version;

    /**
     * The application identifier.
     */
    public String ssl_app_id;

    /**
     * This value identifies the mobile device.
     */
    public String ssl_mobile_id;

    /**
     * This value identifies the mobile device platform.
     */
    public String ssl_vm_mobile_source;

    /**
     * Currency code to use.
     */
    protected ECLCurrencyCode currencyCode;

    /**
     * Response for this request.
     */
    protected ConvergeResponse response;

    /**
     * Formatter for producing the form data request.
     */
    protected RequestFieldCollector formatter;

    /**
     * Merchant transaction id.
     */
    public String ssl_merchant_txn_id;

    /**
     * Constructs the base request.
     *
     * @param terminalConfiguration Terminal configuration to use.
     * @param credentials Account credentials to use.
     * @param transactionType The transaction type (operation) to perform.
     */
    public ConvergeBaseRequest(ECLTerminalConfiguration terminalConfiguration,
            MerchantCredentials credentials,
            TransactionType transactionType) {
        // Every Converge request uses the same timeout value and content type.
        super(DEFAULT_TIMEOUT, "application/x-www-form-urlencoded");
        this.terminalConfiguration = terminalConfiguration;
        this.transactionType = transactionType;
        // transactionType must not be null; its toString() value is what is sent as the
        // transaction type.
        this.ssl_transaction_type = transactionType.toString();

        // credentials must not be null, and every field is copied from it once, at construction.
        this.ssl_merchant_id = credentials.getMerchantId();
        this.ssl_user_id = credentials.getUserId();
        this.ssl_pin = credentials.getPin();
        this.ssl_vendor_app_name = credentials.getVendorAppName();
        this.ssl_vendor_app_version = credentials.getVendorAppVersion();
        this.ssl_vendor_id = credentials.getVendorId();
        // The platform must be set on the credentials before a request is built. A null platform
        // throws NullPointerException here, even though getPlatformId accepts null.
        this.ssl_client_api_platform = credentials.getPlatform().name();
        this.ssl_client_api_platform_version = credentials.getPlatformVersion();
        this.ssl_client_api_source = CLIENT_API_SOURCE;
        this.ssl_client_api_source_version = ECLCoreInformation.getVersion();
        this.ssl_app_id = APP_ID;
        this.ssl_mobile_id = credentials.getMobileId();
        this.ssl_vm_mobile_source = credentials.getPlatformId();
    }

    /**
     * Constructs a new base request, but copies the necessary data from another base request.
     *
     * @param copy Original request to copy.
     */
    public ConvergeBaseRequest(ConvergeBaseRequest copy) {
        // Object fields are shared with copy, not duplicated. If copy had already built its
        // formatter, this request reuses that same formatter instead of building one from itself.
        super(copy);
        this.ssl_transaction_type = copy.ssl_transaction_type;
        this.ssl_show_form = copy.ssl_show_form;
        
        this.response = copy.response;
        this.currencyCode = copy.currencyCode;
        this.terminalConfiguration = copy.terminalConfiguration;
        this.formatter = copy.formatter;

        this.ssl_pin = copy.ssl_pin;
        this.ssl_user_id = copy.ssl_user_id;
        this.ssl_merchant_id = copy.ssl_merchant_id;
        this.ssl_vm_mobile_source = copy.ssl_vm_mobile_source;
        this.ssl_mobile_id = copy.ssl_mobile_id;
        this.ssl_app_id = copy.ssl_app_id;
        this.ssl_merchant_txn_id = copy.ssl_merchant_txn_id;

        this.ssl_vendor_id = copy.ssl_vendor_id;
        this.ssl_vendor_app_name = copy.ssl_vendor_app_name;
        this.ssl_vendor_app_version = copy.ssl_vendor_app_version;
        this.ssl_client_api_source = copy.ssl_client_api_source;
        this.ssl_client_api_source_version = copy.ssl_client_api_source_version;
        this.ssl_client_api_platform = copy.ssl_client_api_platform;
        this.ssl_client_api_platform_version = copy.ssl_client_api_platform_version;
    }

    /**
     * Constructs the base request.
     *
     * @param terminalConfiguration Terminal configuration to use.
     * @param credentials Account credentials to use.
     * @param transactionType The type of transaction.
     * @param currencyCode The currency code to use.
     */
    public ConvergeBaseRequest(ECLTerminalConfiguration terminalConfiguration,
            MerchantCredentials credentials,
            TransactionType transactionType,
            ECLCurrencyCode currencyCode) {
        // currencyCode is set only by this constructor. Requests built with the three-argument
        // constructor keep it null unless a subclass sets it.
        this(terminalConfiguration, credentials, transactionType);
        this.currencyCode = currencyCode;
    }

    /**
     * This method returns the main content for this request.
     *
     * @return Encoded in bytes, request.
     */
    @Override
    public byte[] getContent() {
        // The formatter is created on the first call and reused afterwards.
        return getRequestFormatter().toBytes();
    }

    /**
     * Gets whether IVU is enabled for the account.
     *
     * @return <code>true</code> if there is an account and it is enabled for IVU, <code>false</code>otherwise.
     */
    public boolean isIVUEnabled() {
        ECLTerminalConfiguration terminalConfiguration = this.terminalConfiguration;
        return terminalConfiguration != null && terminalConfiguration.isIvuEnabled();
    }

    /**
     * This method returns the request formatter used for this request.
     *
     * @return The request formatter to use.
     */
    protected RequestFieldCollector getRequestFormatter() {
        if (formatter == null) {
            // The currency factor is taken once, when the formatter is created. Changing
            // currencyCode later does not affect an existing formatter.
            long longCurrencyFactor = getCurrencyFactor();
            formatter = new TransactionXmlRequest(this, longCurrencyFactor);
        }
        return formatter;
    }

    /**
     * Sets the request formatter.
     *
     * @param formatter Formatter to use.
     */
    public void setRequestFormatter(RequestFieldCollector formatter) {
        this.formatter = formatter;
    }

    /**
     * Gets the currency factor for the transaction.
     */
    protected long getCurrencyFactor() {
        // currencyCode may be null here when the three-argument constructor was used.
        return ECLMoneyUtil.getCurrencyFactor(currencyCode);
    }

    /**
     * This method returns the current currency code.
     *
     * @return The currency code for this request.
     */
    ECLCurrencyCode getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Gets the terminal configuration of this request.
     *
     * @return The terminal configuration.
     */
    ECLTerminalConfiguration getTerminalConfiguration() {
        return terminalConfiguration;
    }

    /**
     * Creates the response for this request.  Subclasses should override this method
     * to return their own response objects.
     *
     * @return A response object for this request.
     */
    protected ConvergeResponse createResponse() {
        return ECLConvergeExtension.Instance.getConvergeFactory().createConvergeResponse();
    }

    /**
     * This method returns the response for this request.
     *
     * @return Response object for the request.
     */
    public ConvergeResponse getResponse() {
        return response;
    }

    /**
     * Parses the response stream into the response object and fails the request
     * if the response carries an error code.
     *
     * @param responseStream Stream of data containing the response to parse.
     */
    @Override
    public void processResponse(InputStream responseStream)
            throws IOException {

        // Any earlier response is replaced before parsing. If parsing fails midway, the partly
        // filled response remains.
        response = createResponse();

        try {
            // Initialize the pull parser.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace processing is off so tag names match plain names such as "txn".
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // Process the XML response.
            parser.setInput(responseStream, null);
            parser.nextTag();
            // The root element must be txn; anything else throws XmlPullParserException, which is
            // rethrown as IOException.
            parser.require(XmlPullParser.START_TAG, null, "txn");

            // Now process elements within the transaction tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                // Skip anything that's not a start tag.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    readInTag(parser, responseStream);
                }
            }
        } catch (XmlPullParserException xe) {
            // Parser errors leave this method as IOException, so the error-code check below does
            // not run.
            throw new IOException("xml parser exception", xe);
        }

        // Now see if we have an error.
        ECCError error = response.checkForErrorCode();
        // Runs only after a complete parse; an error code in the response fails the request.
        if (error != null) {
            failed(error);
        }
    }

    /**
     * Extracts the text for an element.
     *
     * @param parser XMl parser to use.
     *
     * @exception IOException
     * @exception XmlPullParserException
     */
    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Returns "" rather than null when the element has no text. When text exists, the parser
        // moves on to the next tag, which is either this element's end tag or a child's start tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * On return the parser must sit on this element's end tag, or require throws.
     */
    protected void readInTag(XmlPullParser parser, InputStream responseStream)
            throws XmlPullParserException, IOException {
        String name = parser.getName();
        parser.require(XmlPullParser.START_TAG, null, name);
        readTagBody(parser, responseStream, name);
        parser.require(XmlPullParser.END_TAG, null, name);
    }

    protected void readTagBody(XmlPullParser parser, InputStream responseStream, String name)
            throws XmlPullParserException, IOException {

        // After readText the parser is on either this element's end tag (a leaf) or a child's
        // start tag.
        String value = readText(parser);

        if (parser.getEventType() == XmlPullParser.START_TAG) {
            // Nested elements: read each child tag.
            while (parser.getEventType() == XmlPullParser.START_TAG) {
                readInTag(parser, responseStream);
                // After each child, nextTag moves to the next sibling's start tag or to this
                // element's end tag, which ends the loop.
                parser.nextTag();
            }
        } else {
            // Only leaf elements set response fields; names of elements that contain children are
            // never stored.
            if (name != null) {
                setFieldInResponseIfExists(response, name, value);
            }
        }
    }

    /**
     * Hook for subclasses that need to intercept response fields.
     */
    protected void setFieldInResponseIfExists(ConvergeResponse response, String name, String value) {
        response.setValueForProperty(name, value);
    }

    /**
     * Truncates to at most max chars and passes null through; for example, "ABCDEF" with max 4
     * gives "ABCD".
     */
    protected String ensureMaxLength(String string, int max) {
        if (string != null && string.length() > max) {
            return string.substring(0, max);
        } else {
            return string;
        }
    }

    @Override
    public List<String> getSensitiveFields() {
        // Builds the formatter if needed and returns the formatter's own list.
        return getRequestFormatter().sensitiveNames;
    }
}
