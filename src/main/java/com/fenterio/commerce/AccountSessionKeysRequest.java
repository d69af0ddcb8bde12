/*
 * Reads a flat XML reply for session keys, where the MAC and PIN key tags sit beside the status
 * and other fields rather than in a nested block. processResponse resets the status, walks each
 * child of the root, and for each tag readInTag records which key type the name denotes. It then
 * lets readTagBody store the leaf value, and after the closing tag pairs type and value into an
 * ECLSessionKey. keyType, keyValue, status and the key list are instance state shared by these
 * methods during one parse. validateResponse then decides between marking the request failed and
 * handing the collected keys to the response.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Encapsulates parameters to be sent to VM to retrieve session keys for merchant.
 * 
 */
/* pkg */class AccountSessionKeysRequest extends ConvergeBaseRequest
{
	private static final Logger logger = LoggerFactory.getLogger(AccountSessionKeysRequest.class);
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

	/**
	 * Tag names and the success value are all compared ignoring case.
	 */
	private static final String STATUS_TAG = "status";
	private static final String MAC_KEY_TAG = "ssl_mac_key";
	private static final String PIN_KEY_TAG = "ssl_pin_key";
	private static final String SUCCESS_VALUE = "SUCCESS";
	
	/**
	 * Scratch values for the tag being read; readInTag clears both after each tag so a key never
	 * pairs with a value from another tag.
	 */
	private ECLSessionKeyType keyType = null;
	private ECCSensitiveData keyValue = null;
	/**
	 * Holds the status tag's text for validation; null means no status tag was seen.
	 */
	private String status = null; 
	private List<ECLSessionKey> sessionKeys = null;
	
	AccountSessionKeysRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials)
	{
		super(terminalConfiguration, credentials, TransactionType.SESSION_KEYS_RETRIEVAL);
		sessionKeys = new ArrayList<>();
	}

	/**
	 * @see ConvergeBaseRequest#createResponse()
	 */
	@Override
	protected ConvergeResponse createResponse()
	{
		return new ConvergeAccountRetrieveSessionKeysResponse();
	}	
	
	/**
	 * In the case of this particular response, the key tags are at the same level as the other values, therefore this method is overridden to collect them.
	 * @see ConvergeBaseRequest#processResponse(InputStream)
	 */
	@Override
	public void processResponse(InputStream responseStream)
	        throws IOException
	{
		// Reset so a status from an earlier parse on this object cannot make a new response look
		// successful.
		this.status = null;

		// Reuses an existing response object so fields already set on it are kept.
		if (this.response == null)
        {
            this.response = createResponse();
        }
		
		try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(responseStream, null);
            // Moves to the root element, skipping any prolog or leading whitespace.
            parser.nextTag();

            // The root must be named response or txn, in any case; anything else is logged and
            // raised as a parser error.
            if (parser.getEventType() == XmlPullParser.START_TAG && ("response".equalsIgnoreCase(parser.getName()) || "txn".equalsIgnoreCase(parser.getName())))
            {
                // Loops until the root's END_TAG; text and other events between children are
                // skipped, and each child start tag is read in full by readInTag.
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                    {
                        continue;
                    }

                    readInTag(parser, responseStream);
                }
            }
            else
            {
            	String error = String.format("Expected event START_TAG with name 'response' OR 'txn',but got name '%s'", parser.getName());
                commerceLogger.error("Error occurred while parsing session keys response :: {}", error);
            	throw new XmlPullParserException(error);
            }

        }
        catch (XmlPullParserException xe)
        {
            // Parser errors surface as IOException, and validation below is then skipped, so
            // neither failed nor setSessionKeys is called.
            throw new IOException("xml parser exception", xe);
        }
		
		ECCError error = validateResponse();
		if (error != null)
		{
			commerceLogger.error("Error occurred while retrieving session keys :: {}", error);
			// A failed response records the error on the request instead of attaching keys.
			this.failed(error);
		}
		else
		{
			((ConvergeAccountRetrieveSessionKeysResponse) this.response).setSessionKeys(this.sessionKeys);
		}
		
		// cleanup
		this.sessionKeys.clear();
	}
	
	/**
	 * Tracks the session key tags while reading each tag.
	 * @see ConvergeBaseRequest#readInTag(org.xmlpull.v1.XmlPullParser, InputStream)
	 */
	@Override
	protected void readInTag(XmlPullParser parser, InputStream responseStream)
	        throws XmlPullParserException, IOException
	{
		String elementName = parser.getName();
		
		// The key type is set before the body is read so the pairing step below knows which key
		// the value belongs to.
		if (MAC_KEY_TAG.equalsIgnoreCase(elementName))
		{
			this.keyType = ECLSessionKeyType.CANADA_MAC;
		}
		else if (PIN_KEY_TAG.equalsIgnoreCase(elementName))
		{
			this.keyType = ECLSessionKeyType.CANADA_PIN;
		}		
		
		// Start and end tags must carry the same name; a mismatch throws and aborts the whole
		// parse.
		parser.require(XmlPullParser.START_TAG, null, elementName);
        readTagBody(parser, responseStream, elementName);
        parser.require(XmlPullParser.END_TAG, null, elementName);
		
        // now that we've read the tag body, add the key to list
        if (this.keyType != null && this.keyValue != null)
        {
        	// Example: a ssl_pin_key tag with text sets keyType to CANADA_PIN and keyValue from
        	// readTagBody, so one CANADA_PIN key is added; a key tag with no stored value adds
        	// nothing.
        	if (MAC_KEY_TAG.equalsIgnoreCase(elementName))
        	{
        		this.sessionKeys.add(new ECLSessionKey(ECLSessionKeyType.CANADA_MAC, this.keyValue));
        	}
        	else if (PIN_KEY_TAG.equalsIgnoreCase(elementName))
        	{
        		this.sessionKeys.add(new ECLSessionKey(ECLSessionKeyType.CANADA_PIN, this.keyValue));
        	}
        }

        //  blow away the members once we've added to list
        this.keyType = null;
        // Clearing here also covers non-key tags, so the next tag always starts with no type and
        // no value.
        this.keyValue = null;
	}
	
	/**
	 * @see ConvergeBaseRequest#readTagBody(org.xmlpull.v1.XmlPullParser, InputStream, String)
	 */
    @Override
	protected void readTagBody(XmlPullParser parser, InputStream responseStream, String name)
            throws XmlPullParserException,
                IOException
    {
        // After readText the parser is either on a child START_TAG, meaning the element has
        // children, or on this element's END_TAG, meaning it is a leaf.
        String value = readText(parser);
        // Each child is read in full and nextTag advances to the next child or to this element's
        // END_TAG, ending the loop.
        if (parser.getEventType() == XmlPullParser.START_TAG)
        {
            // we need to recursively readInTag
            while (parser.getEventType() == XmlPullParser.START_TAG)
            {
                readInTag(parser, responseStream);
                parser.nextTag();
            }
        }
        else
        {
            // We're on an END_TAG, so this is a "leaf."
            if (name != null)
            {
            	if (MAC_KEY_TAG.equalsIgnoreCase(name) || PIN_KEY_TAG.equalsIgnoreCase(name))
            	{
            		// Key text is wrapped in ECCSensitiveData at once; it is never stored as a
            		// response field.
            		this.keyValue = new ECCSensitiveData(value);
            	}
            	else if (STATUS_TAG.equalsIgnoreCase(name))
            	{
            		// The status goes only into this field for validateResponse, not into the
            		// response object.
            		this.status = value;
            	}
            	else
            	{
            		// Any other leaf is set on the response by tag name when a matching field
            		// exists; a null name drops the value.
            		setFieldInResponseIfExists(this.response, name, value);
            	}
            }
        }
    }	
	
	/**
	 * Flags failure when the response carries an error code or lacks the SUCCESS value in the status tag.
	 */
	private ECCError validateResponse()
	{
		// An error code in the response takes precedence; the status is checked only when there is
		// none.
		ECCError error = this.response.checkForErrorCode();
       
        // Example: status "success" passes; "DECLINED" or a missing status tag (null) fails with
        // the session-key retrieval error.
        if (error == null && !SUCCESS_VALUE.equalsIgnoreCase(this.status))
        {
        	error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionSessionKeyRetrievalFailed);
        }
        
        return error;
	}

}
