/*
 * Requests EMV public keys and parses the XML reply by hand into a ConvergeEmvUpdateKeysResponse.
 * processResponse walks the children of the root txn element, and readInTag and readTagBody call
 * each other to descend into nested elements, sharing currentKey and currentTag as state. Fields
 * inside an emv_key element go into the current ECLPublicKeyData, which is added to the response
 * when its closing tag is read. Other fields go into the response by name, and after parsing an
 * error code in the response marks the request failed.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class EmvUpdateKeysRequest extends ConvergeBaseRequest {
    private static final Logger logger = LoggerFactory.getLogger(EmvUpdateKeysRequest.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
    /**
     * Non-null only while inside an emv_key element, where it holds the key being filled.
     */
    ECLPublicKeyData currentKey;
    /**
     * Name of the current child element of emv_key, or null between children.
     */
    String currentTag;

    public EmvUpdateKeysRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials) {
        super(terminalConfiguration, credentials, TransactionType.EMV_UPDATE_KEYS);
    }

    @Override // com.fenterio.commerce.ConvergeBaseRequest
    protected ConvergeResponse createResponse() {
        return new ConvergeEmvUpdateKeysResponse();
    }

    @Override // com.fenterio.commerce.ConvergeBaseRequest
    public void processResponse(InputStream responseStream) throws IOException {
        // The response is created only when none exists, so an existing response object is filled
        // rather than replaced.
        if (this.response == null) {
            this.response = createResponse();
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace processing is turned off on both the factory and the parser, so tag names
            // are matched as written.
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(responseStream, null);
            parser.nextTag();
            // Event code 2 is XmlPullParser.START_TAG and 3 is END_TAG. The document must start
            // with a txn element, or require throws.
            parser.require(2, null, "txn");
            while (true) {
                // Each child start tag is handed to readInTag, which consumes through that child's
                // end tag. Text events are skipped, and the next end tag at this level, the
                // closing txn, ends the loop.
                if (parser.next() == 3) {
                    break;
                } else if (parser.getEventType() == 2) {
                    readInTag(parser, responseStream);
                }
            }
        } catch (XmlPullParserException xe) {
            // Parser errors are rethrown as IOException, which is the method's declared exception
            // type.
            throw new IOException("xml parser exception", xe);
        }
        // The error check runs only after a complete parse; a parse failure throws before reaching
        // it.
        ECCError error = this.response.checkForErrorCode();
        if (error != null) {
            failed(error);
        }
    }

    @Override // com.fenterio.commerce.ConvergeBaseRequest
    protected void readInTag(XmlPullParser parser, InputStream responseStream) throws XmlPullParserException, IOException {
        // Inside a key, every tag name is recorded as the current field. Outside a key, only an
        // emv_key tag starts a new key, so the emv_key element itself leaves currentTag null.
        if (this.currentKey != null) {
            this.currentTag = parser.getName();
        } else if (parser.getName().equalsIgnoreCase("emv_key")) {
            this.currentKey = new ECLPublicKeyData();
        }
        String tagName = parser.getName();
        parser.require(2, null, tagName);
        readTagBody(parser, responseStream, tagName);
        // The body must have been fully consumed, leaving the parser on this element's end tag.
        parser.require(3, null, tagName);
        // Closing any element inside a key clears currentTag. Closing emv_key also stores the
        // finished key and resets currentKey, so later tags go to the response. For example, rid,
        // then public_key, then the end of emv_key yields one key with both values set.
        if (this.currentKey != null) {
            this.currentTag = null;
            if (parser.getName().equalsIgnoreCase("emv_key")) {
                ((ConvergeEmvUpdateKeysResponse) this.response).addPublicKey(this.currentKey);
                this.currentKey = null;
            }
        }
    }

    @Override // com.fenterio.commerce.ConvergeBaseRequest
    protected void readTagBody(XmlPullParser parser, InputStream responseStream, String fieldName) throws XmlPullParserException, IOException {
        // The event left after readText decides the branch: a start tag means nested elements,
        // which are handled by recursing through readInTag.
        String value = readText(parser);
        if (parser.getEventType() == 2) {
            while (parser.getEventType() == 2) {
                readInTag(parser, responseStream);
                // Moves to the next sibling's start tag, or to the parent's end tag, which ends
                // the loop.
                parser.nextTag();
            }
        } else if (fieldName != null) {
            // Text inside a key is stored according to the current tag name. Tag names not listed
            // below are ignored.
            if (this.currentKey != null) {
                if (this.currentTag != null) {
                    if (this.currentTag.equalsIgnoreCase("rid")) {
                        this.currentKey.setrId(value);
                    } else if (this.currentTag.equalsIgnoreCase("public_key_index")) {
                        this.currentKey.setcAPublicKeyIndex(value);
                    } else if (this.currentTag.equalsIgnoreCase("hash_id")) {
                        this.currentKey.setHashId(value);
                    } else if (this.currentTag.equalsIgnoreCase("signature_id")) {
                        this.currentKey.setDigitalSignatureId(value);
                    } else if (this.currentTag.equalsIgnoreCase("public_key")) {
                        this.currentKey.setcAPublicKey(value);
                    } else if (this.currentTag.equalsIgnoreCase("public_key_length")) {
                        this.currentKey.setcAPublicKeyLength(value);
                    } else if (this.currentTag.equalsIgnoreCase("exponent")) {
                        this.currentKey.setExponent(value);
                    } else if (this.currentTag.equalsIgnoreCase("checksum")) {
                        this.currentKey.setCheckSum(value);
                    }
                }
            } else {
                // Outside any key, the value is set on the response field named like the tag, if
                // such a field exists.
                setFieldInResponseIfExists(this.response, fieldName, value);
            }
        }
    }
}
