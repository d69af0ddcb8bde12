package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom IngenicoRbaWrapper exception to let user know about error that occurred in a process.
 * Contains error message but also has an option to include root exception in case if any.
 * Also it can include a more detailed error.
 *
 */
public class IngenicoRbaWrapperException extends RuntimeException {

    private static final long serialVersionUID = 2937743923523462405L;
    private static final Logger logger = LoggerFactory.getLogger(IngenicoRbaWrapperException.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * Null when built by the first two constructors. setError can replace it at any time.
     */
    private IngenicoRbaWrapperError error;

    /**
     * Every constructor logs at error level, so each creation is logged even if the exception is
     * later caught.
     */
    public IngenicoRbaWrapperException(String message) {
        super(message);
        commerceLogger.error("message: {}", message);
    }

    public IngenicoRbaWrapperException(String message, Throwable cause) {
        super(message, cause);
        commerceLogger.error("message: {}, cause: {}", message, cause);
    }

    /**
     * error must not be null, because its code is read for the log line.
     */
    public IngenicoRbaWrapperException(String message, IngenicoRbaWrapperError error) {
        super(message);
        this.setError(error);
        commerceLogger.error("message: {}, error: {}", message, error.getCode());
    }

    public IngenicoRbaWrapperError getError() {
        return error;
    }

    public void setError(IngenicoRbaWrapperError error) {
        this.error = error;
    }

}
