package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLSessionKeyType;

import java.util.EnumSet;

/**
 * The session keys the card reader needs loaded before the transaction can go on. Null when the
 * tender has not been told which keys are needed.
 */
public class ECLCardReaderConfigurationSessionKeysRequirement {
    private final EnumSet<ECLSessionKeyType> sessionKeyTypes;

    public ECLCardReaderConfigurationSessionKeysRequirement(EnumSet<ECLSessionKeyType> sessionKeyTypes) {
        this.sessionKeyTypes = (sessionKeyTypes != null) ? EnumSet.copyOf(sessionKeyTypes) : null;
    }

    public EnumSet<ECLSessionKeyType> getSessionKeyTypes() {
        return sessionKeyTypes;
    }
}
