package com.fenterio.commerce.datatype.logging;

import java.util.List;

import org.slf4j.Logger;

/**
 * CommerceLogger wraps up an SLF4J Logger and checks to see if logging should be done based on the configured log
 * level and the level of that logging event.  For example, if the effective log level of
 * {@code ECLCommerceLogLevel.INFO} is configured, log events with {@code debug()}, {@code trace()} will not be recorded.
 *
 * DEBUG and TRACE events are written to the wrapped logger at INFO level and are marked by a prefix that names
 * their actual level. ERROR events are always written.
 *
 */

public class CommerceLogger {

    /**
     * Levels are gated by the global configuration, not by this logger's own level. The SLF4J
     * backend still applies its own threshold to what is passed on.
     */
    private final Logger logger;

    private CommerceLogger(Logger logger) {
        this.logger = logger;
    }

    public static CommerceLogger getLogger(Logger logger) {
        return new CommerceLogger(logger);
    }

    /**
     * Read on every call, so a configuration change affects the next message. Checking first also
     * avoids building prefixed strings for disabled levels.
     */
    private static boolean isLevelEnabled (ECLCommerceLogLevel logLevel) {
        return ECLCommerceLoggerConfiguration.getInstance().isLogLevelEnabled(logLevel);
    }

    /**
     * Example: TRACE with "x={}" gives "[CSDK-TRACE] x={}". The prefix goes on the format string,
     * so the {} placeholders still resolve.
     */
    private static String addLevelPrefix(ECLCommerceLogLevel logLevel, String originalLogString) {
        String prefix = null;

        switch (logLevel) {
            case TRACE:
                prefix = "[CSDK-TRACE] ";
                break;

            case DEBUG:
                prefix = "[CSDK-DEBUG] ";
                break;

            // No prefix for other log levels
            default:
                break;
        }

        return (prefix != null) ? prefix + originalLogString : originalLogString;
    }

    public void trace(String msg) {
        if (isLevelEnabled(ECLCommerceLogLevel.TRACE)) {
            // Written at INFO so that TRACE and DEBUG output survives a backend configured at
            // INFO; the prefix keeps the real level visible.
            logger.info(addLevelPrefix(ECLCommerceLogLevel.TRACE, msg));
        }
    }

    public void trace(String format, Object arg) {
        if (isLevelEnabled(ECLCommerceLogLevel.TRACE)) {
            logger.info(addLevelPrefix(ECLCommerceLogLevel.TRACE, format), arg);
        }
    }

    public void trace(String format, Object arg1, Object arg2) {
        if (isLevelEnabled(ECLCommerceLogLevel.TRACE)) {
            logger.info(addLevelPrefix(ECLCommerceLogLevel.TRACE, format), arg1, arg2);
        }
    }

    /**
     * SLF4J treats a trailing Throwable in arguments as the exception to log, not as a placeholder
     * value.
     */
    public void trace(String format, Object... arguments) {
        if (isLevelEnabled(ECLCommerceLogLevel.TRACE)) {
            logger.info(addLevelPrefix(ECLCommerceLogLevel.TRACE, format), arguments);
        }
    }

    public void debug(String msg) {
        if (isLevelEnabled(ECLCommerceLogLevel.DEBUG)) {
            logger.info(addLevelPrefix(ECLCommerceLogLevel.DEBUG, msg));
        }
    }

    public void debug(String format, Object arg) {
        if (isLevelEnabled(ECLCommerceLogLevel.DEBUG)) {
            logger.info(addLevelPrefix(ECLCommerceLogLevel.DEBUG, format), arg);
        }
    }

    public void debug(String format, Object arg1, Object arg2) {
        if (isLevelEnabled(ECLCommerceLogLevel.DEBUG)) {
            logger.info(addLevelPrefix(ECLCommerceLogLevel.DEBUG, format), arg1, arg2);
        }
    }

    public void debug(String format, Object... arguments) {
        if (isLevelEnabled(ECLCommerceLogLevel.DEBUG)) {
            logger.info(addLevelPrefix(ECLCommerceLogLevel.DEBUG, format), arguments);
        }
    }

    public void info(String msg) {
        if (isLevelEnabled(ECLCommerceLogLevel.INFO)) {
            logger.info(msg);
        }
    }

    public void info(String format, Object arg) {
        if (isLevelEnabled(ECLCommerceLogLevel.INFO)) {
            logger.info(format, arg);
        }
    }

    public void info(String format, Object arg1, Object arg2) {
        if (isLevelEnabled(ECLCommerceLogLevel.INFO)) {
            logger.info(format, arg1, arg2);
        }
    }

    public void info(String format, Object... arguments) {
        if (isLevelEnabled(ECLCommerceLogLevel.INFO)) {
            logger.info(format, arguments);
        }
    }

    public void warn(String msg) {
        if (isLevelEnabled(ECLCommerceLogLevel.WARN)) {
            logger.warn(msg);
        }
    }

    public void warn(String format, Object arg) {
        if (isLevelEnabled(ECLCommerceLogLevel.WARN)) {
            logger.warn(format, arg);
        }
    }

    public void warn(String format, Object arg1, Object arg2) {
        if (isLevelEnabled(ECLCommerceLogLevel.WARN)) {
            logger.warn(format, arg1, arg2);
        }
    }

    public void warn(String format, Object... arguments) {
        if (isLevelEnabled(ECLCommerceLogLevel.WARN)) {
            logger.warn(format, arguments);
        }
    }

    /**
     * No configuration check: errors are passed on even when the configured levels allow nothing
     * else.
     */
    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String format, Object arg) {
        logger.error(format, arg);
    }

    public void error(String format, Object arg1, Object arg2) {
        logger.error(format, arg1, arg2);
    }

    public void error(String format, Object... arguments) {
        logger.error(format, arguments);
    }

    /**
     * Log sanitized XML.
     *
     * @param xmlString the initial raw XML
     * @param sensitiveNodesToMask a list of sensitive XML nodes that should have their values masked
     */
    public void debugSanitizedXml(String xmlString, List<String> sensitiveNodesToMask) {
        // Masking runs only when DEBUG is enabled. An empty list logs the XML unchanged.
        if (isLevelEnabled(ECLCommerceLogLevel.DEBUG)) {
            for (String node : sensitiveNodesToMask) {
                // Example: node "PIN" turns "<PIN>1234</PIN>" into "<PIN>***</PIN>". Only tags
                // written exactly as <PIN> with no attributes match, and the value must lie on one
                // line.
                xmlString = xmlString.replaceAll("(?<=<" + node + ">)(.*?)(?=</" + node + ">)", "***");
            }
            logger.info(addLevelPrefix(ECLCommerceLogLevel.DEBUG, xmlString));
        }
    }
}
