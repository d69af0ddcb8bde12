package com.fenterio.commerce.datatype.logging;

/**
 * The SDK-wide log level. CommerceLogger asks it on every call whether a level is logged. The
 * minimum level is INFO.
 */
public class ECLCommerceLoggerConfiguration {

    private static final ECLCommerceLoggerConfiguration INSTANCE = new ECLCommerceLoggerConfiguration();

    private final ECLCommerceLogLevel minimumLogLevel = ECLCommerceLogLevel.INFO;

    private ECLCommerceLoggerConfiguration() {
    }

    public static ECLCommerceLoggerConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * @return true if a message at logLevel is logged under the configured minimum level
     */
    public boolean isLogLevelEnabled(ECLCommerceLogLevel logLevel) {
        return ECLCommerceLogLevel.isEnabled(logLevel, minimumLogLevel);
    }
}
