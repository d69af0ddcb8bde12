package com.fenterio.commerce.datatype;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Possible values to put into the Key/Type map for a connection parameter setting. The type of each below is the type
 * of the associated value, for fast input checking.
 */
public enum ECLConnectionParameter {
    /**
     * type is the class a value must be an instance of; validateValue checks it before any
     * constant-specific constraints.
     */
    INET_HOST( String.class ) {
        @Override
        void checkConstraints(Object v) {
            String value = cast(v);

            // Checked first for a clearer message; an empty host would fail the URI check anyway.
            if (value.isEmpty()) {
                fail(this, "cannot be empty");
            }
            try {
                // The value must parse back as exactly the URI host. Example: "example.com"
                // passes; "example.com:80" fails because the host comes back without the port, and
                // "a b" throws URISyntaxException.
                if ( ! value.equals(new URI ("scheme://" + value).getHost())) {
                    fail(this, "was not a proper IP address or hostname");
                }
            } catch (URISyntaxException ex) {
                fail(this, "was not a proper IP address or hostname");
            }
        }
    },
    INET_PORT( Integer.class ) {
        @Override
        void checkConstraints(Object v) {
            Integer port = cast(v);
            // Inclusive range 1024 to 65535, so 80 is rejected. The value cannot be null here
            // because validateValue rejects null first.
            if (port < INET_PORT_MIN || port > INET_PORT_MAX) {
                fail(this, "must be in the range [%1$d, %2$d]", INET_PORT_MIN, INET_PORT_MAX);
            }
        }
    },
    // no constraints are checked on these
    SSL_CLIENT_CERTIFICATE_FILE( String.class ),
    SSL_CLIENT_CERTIFICATE_KEY_FILE( String.class ),
    SSL_SECURE_PROTOCOL( String.class );

    private static void fail(ECLConnectionParameter parameter, String formatString, Object... args)
                throws IllegalArgumentException {
        // With no arguments the text is used as is, so a '%' in it is not treated as a format
        // specifier.
        String what = (0 == args.length) ? formatString : String.format(formatString, args);
        throw new IllegalArgumentException(String.format("Value for %1$s %2$s", parameter, what));
    }

    public static final int INET_PORT_MIN = 1024;
    public static final int INET_PORT_MAX = 65535;

    public final Class<?> type;

    private ECLConnectionParameter( Class<?> valueType ) {
        type = valueType;
    }

    /**
     * Scan the value to verify that it is of the correct type and meets any other constraints placed on it.
     */
    void validateValue(Object value) {
        // A null value fails isInstance and is rejected here, before checkConstraints can cast or
        // unbox it.
        if( ! type.isInstance(value)) {
            throw new IllegalArgumentException(
                    String.format(
                            "For ECLConnectionParameter.%s, the value must be an instance of %s",
                            this.name(),
                            type));
        }
        checkConstraints(value);
    }

    /**
     * Apply any additional constraints as needed. Fail only if the value cannot be used.
     * @param value The ostensible value to be checked
     * @throws IllegalArgumentException if value is outside  constraints
     */
    void checkConstraints(Object value) {
    }

    /**
     * Convenience Method cast a value of type T, typically used by {@linkplain #checkConstraints(java.lang.Object)
     * checkConstraints}
     * @param <T> The desired cast type
     * @param value the value to be cast
     * @return the value cast to this parameter's type
     * @throws ClassCastException if the value is not an instance of this parameter's type.
     */
    @SuppressWarnings("unchecked")
    <T> T cast(Object value) {
        // Throws ClassCastException on a wrong type; validateValue checks the type before this is
        // reached.
        return (T) type.cast(value);
    }
}
