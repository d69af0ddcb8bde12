package com.fenterio.commerce.datatype.logging;

/**
 * Log levels based around the SLF4J levels.
 * Each value has an associated "int" level where lower values mean the level is more "severe" (e.g. ERROR) and
 * higher values mean the level is more "verbose" (e.g. TRACE).
 *
 */

public enum ECLCommerceLogLevel {

    /**
     * isEnabled relies on lower numbers meaning more severe. A new level needs a number matching
     * its place, for example between 200 and 300 for one between WARN and INFO.
     */
    ERROR(100),
    WARN(200),
    INFO(300),
    DEBUG(400),
    TRACE(500);

    private final int intLevel;

    private ECLCommerceLogLevel(int val) {
        intLevel = val;
    }

    /**
     * Retrieve the integer value representing this log level.
     *
     * @return an integer representing this log level
     */
    public int getIntLevel() {
        return intLevel;
    }

    /**
     * Returns true if the logLevel is as severe as or more severe than the minimum log level.
     *
     * <p>
     * For example:<br>
     *
     * isEnabled(ECLCommerceLogLevel.TRACE, ECLCommerceLogLevel.WARN) returns false<br>
     * isEnabled(ECLCommerceLogLevel.WARN, ECLCommerceLogLevel.WARN) returns true<br>
     * isEnabled(ECLCommerceLogLevel.INFO, ECLCommerceLogLevel.WARN) returns false<br>
     *
     * <p>
     * Thus, if the minimumLevel is set to {@code ECLCommerceLogLevel.WARN}, only {@code ECLCommerceLogLevel.WARN} and
     * {@code ECLCommerceLogLevel.ERROR} messages will be logged.
     *
     * @param logLevel the log level where the message is being logged
     * @param minimumLevel the minimum log level value potentially enabled for this log level
     * @return true if logLevel is more "severe" than or equal to minLevel (i.e. event is logged), false otherwise
     */
    public static boolean isEnabled(ECLCommerceLogLevel logLevel, ECLCommerceLogLevel minimumLevel) {
        // if either level is null, log NOTHING!
        if (logLevel == null || minimumLevel == null) {
            return false;
        }

        // Example: DEBUG (400) with minimum INFO (300) fails because 400 <= 300 is false. ERROR
        // (100) passes every minimum.
        return logLevel.getIntLevel() <= minimumLevel.getIntLevel();
    }

    /**
     * Case-insensitive: "debug" gives DEBUG. Callers must handle a null result, which isEnabled
     * treats as logging nothing.
     */
    public static ECLCommerceLogLevel getLogLevelFromString(String logLevelAsString) {
        try {
            return ECLCommerceLogLevel.valueOf(logLevelAsString.toUpperCase());
        }
        catch (Exception e) {
            // null or unknown level names yield null
            return null;
        }
    }


}
