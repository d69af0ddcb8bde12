package com.fenterio.commerce.datatype.logging;

/**
 * The SDK-wide log level. CommerceLogger asks it on every call whether a level is logged, so a
 * change takes effect with the next message. The minimum level starts at INFO.
 */
public class ECLCommerceLoggerConfiguration {

    private static final ECLCommerceLoggerConfiguration INSTANCE = new ECLCommerceLoggerConfiguration();

    private volatile ECLCommerceLogLevel minimumLogLevel = ECLCommerceLogLevel.INFO;

    private ECLCommerceLoggerConfiguration() {
    }

    public static ECLCommerceLoggerConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * @param minimumLogLevel the least severe level still logged; null logs nothing
     */
    public void setMinimumLogLevel(ECLCommerceLogLevel minimumLogLevel) {
        this.minimumLogLevel = minimumLogLevel;
    }

    /**
     * @return true if a message at logLevel is logged under the configured minimum level
     */
    public boolean isLogLevelEnabled(ECLCommerceLogLevel logLevel) {
        return ECLCommerceLogLevel.isEnabled(logLevel, minimumLogLevel);
    }
}
