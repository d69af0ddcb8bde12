package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Base class of a transport request. It holds the content type, the timeout, the response status and the error of a request.
 * <p>
 * This is an abstract class because specific request types are expected to be sub-classed from this.
 */
public abstract class TransportRequest {
    /**
     * Fields are public and can also be set directly, bypassing the setters.
     */
    public String contentType;

    public long timeoutInSeconds;
    public String responseContentType;
    public int responseStatus;

    /**
     * The error that occurred if the transport failed. This is null if the transaction did not fail.
     */
    public ECCError error;

    /**
     * Initializes this request with the specified settings.
     *
     * @param timeoutDuration The <i>maximum</i> time, in seconds, that the request will wait.
     * @param type            The content-type header to associate with this request.
     */
    public TransportRequest(final int timeoutDuration, final String type) {
        super();
        // The int timeout is widened to long so the millisecond conversion works in long
        // arithmetic.
        this.timeoutInSeconds = timeoutDuration;
        this.contentType = type;
    }

    /**
     * Initializes this request in the same way as an existing request.
     *
     * @param existingRequest The existing request from which to copy settings.
     */
    public TransportRequest(final TransportRequest existingRequest) {
        super();
        // Copies the response state as well, including any earlier error, not just the request
        // settings.
        this.error = existingRequest.error;
        this.timeoutInSeconds = existingRequest.timeoutInSeconds;
        this.responseContentType = existingRequest.responseContentType;
        this.responseStatus = existingRequest.responseStatus;
        this.contentType = existingRequest.contentType;
    }

    /**
     * Reports the specified error for this transaction.
     *
     * @param theError The error which occurred.
     */
    public void failed(final ECCError theError) {
        this.error = theError;
    }

    /**
     * Provides the timeout for this transaction, in milliseconds.
     *
     * @return The number of milliseconds to wait before timing out the request.
     */
    public long getTimeoutInMilliseconds() {
        // Long arithmetic means large second values do not wrap around as an int would. For
        // example, 30 seconds gives 30000.
        return this.timeoutInSeconds * 1000;
    }

    /**
     * Specifies the mime content-type header to associate with this transaction.
     *
     * @return The value to use for the content-type header when sending this request.
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * Sets the content-type of the response.
     *
     * @param process The mime type of the response data.
     */
    public void setResponseContentType(final String process) {
        this.responseContentType = process;
    }

    /**
     * Sets the response status.
     */
    public void setResponseStatus(final int status) {
        this.responseStatus = status;
    }

    /**
     * Returns the response status.
     *
     * @return The HTTP response code provided by the transport.
     */
    public int getResponseStatus() {
        return this.responseStatus;
    }

    /**
     * Provides the bytes which represent the content of request.
     *
     * @return Payload to send to the server.
     */
    public abstract byte[] getContent();

    /**
     * Provides any fields that should be suppressed from log data
     *
     * @return List of fields to be suppressed
     */
    public List<String> getSensitiveFields() {
        // By default no fields are masked in logs; subclasses override this to list theirs.
        return Collections.emptyList();
    }

    /**
     * Processes the data from the server.
     *
     * @param data Incoming data steam.
     * @throws IOException
     */
    public abstract void processResponse(final InputStream data) throws IOException;

    /**
     * Resets the response data by clearing the error.
     */
    public void resetResponse() {
        // Only the error is cleared; responseStatus and responseContentType keep their previous
        // values.
        this.error = null;
    }

    /**
     * Returns the error object reported by the transport in case of an error. This will be {@code null} if no problem occurred during the transaction.
     *
     * @return The error reported, or {@code null} if no error occurred.
     */
    public ECCError getError() {
        return this.error;
    }

    /**
     * Indicates whether this request accepts a response with the specified code and type. A 200 code with a Content-Type
     * containing 'text/xml' is considered a valid response.
     *
     * @param responseCode:The response code provided by the server.
     * @param contentTypeParam:  The response content-type reported by the server.
     * @return {@code false} if this type and code combination should be treated as a failure.
     */
    boolean acceptsResponse(final int responseCode, final String contentTypeParam) {
        boolean accepts = false;
        // Any code other than 200 is rejected without looking at the content type. With 200,
        // contentTypeParam must be non-null, and the lowercase match accepts values such as
        // "Text/XML; charset=UTF-8".
        if (responseCode == 200) {
            accepts = contentTypeParam.toLowerCase().contains("text/xml");
        }
        return accepts;
    }

}
