/*
 * Static helpers that send tagged messages to one shared slf4j logger. write logs at debug level,
 * while writeError and writeInfo use their own levels. isEnabled lets callers skip building debug
 * text when debug is off.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging of the reader API, through slf4j under the logger "roamreaderunifiedapi".
 */
public class LogUtils {

    private static final Logger logger = LoggerFactory.getLogger("roamreaderunifiedapi");

    private LogUtils() {
    }

    public static boolean isEnabled() {
        return logger.isDebugEnabled();
    }

    public static void write(String tag, String message) {
        logger.debug("{}: {}", tag, message);
    }

    public static void write(String tag, Throwable throwable) {
        // Here the tag itself is the message text, and slf4j logs the throwable with its stack
        // trace.
        logger.debug(tag, throwable);
    }

    public static void writeError(String tag, String message) {
        logger.error("{}: {}", tag, message);
    }

    public static void writeInfo(String tag, String message) {
        logger.info("{}: {}", tag, message);
    }
}
