/*
 * Builds a QUERY request from transaction search criteria and parses the XML reply into
 * ConvergeEmvResponse objects. The constructor fills the ssl_ fields. processResponse then reads
 * either one txn root or a txnlist root, and handleTransaction fills one response per txn element
 * through handleTag. The parsed responses collect in a shared list that getResponses hands to
 * callers, such as the search receiver.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCurrencyCode;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Virtual Merchant request used to look up information about previous
 * transactions.
 */
class TransactionSearchRequest extends ConvergeBaseRequest {
    /**
     * Responses are appended in document order. The list is never cleared, so a second
     * processResponse call would add to the earlier results.
     */
    protected List<ConvergeEmvResponse> responses = new ArrayList<>();

    /* base fields */

    /**
     * The track data from the card.
     */
    public String ssl_track_data;
    /**
     *  The transaction identifier assigned by the virtual merchant & vmpc server
     */
    public String ssl_txn_id;
    /**
     * The (possibly partial) card number to use for the search.
     */
    public String ssl_card_number;

    /**
     * Set only when the criteria give no full card number but do give the last four digits.
     */
    public String ssl_card_suffix;
    /**
     * The date range of the search.
     */
    public String ssl_search_start_date;
    public String ssl_search_end_date;
    /**
     * Flag to include the signature in the search results.
     */
    public boolean ssl_include_signature;

    /**
     * The constructor always sets this and ssl_include_signature to true.
     */
    public boolean ssl_include_merchant_txn_id;
    /**
     * The unique identifier created by the merchant system
     */
    public String ssl_merchant_txn_id;

    /**
     * Build up the request for looking up transaction information.
     *
     * @param terminalConfiguration authentication information and terminal ID
     * @param credentials other credential information for transaction
     * @param searchCriteria criteria of transaction to search for
     * @param currencyCode the currency information for the ECL consumer
     */
    TransactionSearchRequest(
            ECLTerminalConfiguration terminalConfiguration,
            MerchantCredentials credentials,
            ECLTransactionSearchCriteriaInterface searchCriteria,
            ECLCurrencyCode currencyCode) {
        super(terminalConfiguration, credentials, TransactionType.QUERY, currencyCode);
        // A transaction identifier takes precedence: when one is present, the card and date fields
        // stay null, but the merchant reference below is still applied.
        if (searchCriteria.getTransactionIdentifier() != null) {
            this.ssl_txn_id = searchCriteria.getTransactionIdentifier();
        } else {
            // A full card number wins over the last four digits, so at most one of ssl_card_number
            // and ssl_card_suffix is set.
            if (searchCriteria.getCardNumber() != null) {
                this.ssl_card_number = searchCriteria.getCardNumber().getData();
            } else if (searchCriteria.getLastFourDigitsOfCardNumber() != null) {
                this.ssl_card_suffix = searchCriteria.getLastFourDigitsOfCardNumber();
            }
            if (searchCriteria.getFrom() != null || searchCriteria.getTo() != null) {
                // Dates are written as two-digit month, two-digit day and four-digit year. Each
                // bound is set on its own, so a search can have only a start or only an end.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                if (searchCriteria.getFrom() != null) {
                    this.ssl_search_start_date = sdf.format(searchCriteria.getFrom());
                }
                if (searchCriteria.getTo() != null) {
                    this.ssl_search_end_date = sdf.format(searchCriteria.getTo());
                }
            }
        }
        this.ssl_include_signature = true;
        this.ssl_include_merchant_txn_id = true;
        if (searchCriteria.getMerchantTransactionReference() != null) {
            // The reference is trimmed, and a blank result leaves the field null. For example, "
            // R1 " is sent as "R1" and "   " is not sent.
            String merchantTransactionId = searchCriteria.getMerchantTransactionReference().trim();
            if (merchantTransactionId.length() > 0) {
                this.ssl_merchant_txn_id = merchantTransactionId;
            }
        }

    }

    @Override
    ECLCurrencyCode getCurrencyCode() {
        return this.currencyCode;
    }

    @Override
    public void processResponse(InputStream response) throws IOException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(response, null);
            // Moves to the root start tag, skipping whitespace before it.
            parser.nextTag();
            String rootTagName = parser.getName(); // should be txnlist, but could be txn on single response
            String tagName;
            if (rootTagName.equalsIgnoreCase("txn")) {
                this.handleTransaction(parser);
            } else if (rootTagName.equalsIgnoreCase("txnlist")) {
                // Stops at the txnlist end tag. Each txn end tag has already been consumed by
                // handleTransaction, and the end tag of any other child element has been consumed
                // by readText and require.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    tagName = parser.getName();
                    parser.require(XmlPullParser.START_TAG, null, tagName);
                    if (tagName.equalsIgnoreCase("txn")) {
                        this.handleTransaction(parser);
                    } else {
                        TransactionSearchRequest.this.readText(parser);
                        parser.require(XmlPullParser.END_TAG, null, tagName);
                    }
                }

            } else {
                // Any other root is a parse error, which the catch below rethrows as an
                // IOException.
                throw new XmlPullParserException("invalid start tag for txn query");
            }
        } catch (XmlPullParserException xe) {
            // wrap XmlPullParserException in IOException
            throw new IOException("xml parser exception", xe);
        }
        // The error code is checked only when there is exactly one response. With zero or several
        // responses, nothing is checked here.
        if (responses.size() == 1) {
            ConvergeResponse response1 = responses.get(0);
            ECCError error = response1.checkForErrorCode();
            if(error != null) {
                this.failed(error);
            }
        }
    }

    protected void handleTransaction(XmlPullParser parser) throws IOException {
        try {
            // A fresh response object is made for each txn element.
            ConvergeEmvResponse currentResponse = ECLConvergeExtension.Instance.getConvergeFactory().createConvergeEmvResponse();
            // Treats each child of txn as a flat element with text. The loop ends at the txn end
            // tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();
                parser.require(XmlPullParser.START_TAG, null, tagName);
                String tagValue = TransactionSearchRequest.this.readText(parser);

                parser.require(XmlPullParser.END_TAG, null, tagName);
                // handleTag is protected, so a subclass can override it to treat particular tags
                // differently.
                this.handleTag(currentResponse, tagName, tagValue);

            }
            // The response is added only after the whole txn element has parsed, so a parse
            // failure leaves it out of the list.
            responses.add(currentResponse);
        } catch (XmlPullParserException xe) {
            throw new IOException("xml parser exception", xe);
        }
    }

    protected void handleTag(ConvergeResponse currentResponse, String tagName, String tagValue) {
        this.setFieldInResponseIfExists(currentResponse, tagName, tagValue);
    }

    /**
     * Returns the live list, not a copy.
     */
    List<ConvergeEmvResponse> getResponses() {
        return this.responses;
    }

}
