/*
 * Checks ECLConnectionCriteria.validate through its Builder. Default criteria pass, and a provider
 * type must support both the enabled device type and the enabled connection type. An IP link needs
 * an acceptable address, and empty sets are reported before other checks. The helper builds
 * criteria from one value of each kind plus an optional address. Each case can therefore change
 * one input and read the single error returned, where null means valid.
 */
package com.fenterio.commerce.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.EnumSet;

import org.junit.Test;

public class ECLConnectionCriteriaTest {

    private static ECLConnectionCriteriaValidationError validate(ECLDeviceProviderType provider, ECLDeviceType device,
                                                                  ECLConnectionType connection, ECLInetAddress address) {
        return new ECLConnectionCriteria.Builder()
                .setEnabledDeviceProviderTypes(EnumSet.of(provider))
                .setEnabledDeviceTypes(EnumSet.of(device))
                .setEnabledConnectionTypes(EnumSet.of(connection))
                .setInetAddress(address)
                .build()
                .validate();
    }

    @Test
    public void defaultCriteriaAreValid() {
        assertNull(new ECLConnectionCriteria.Builder().build().validate());
    }

    @Test
    public void providerMustOfferAnEnabledDeviceOverAnEnabledLink() {
        // These combinations pass: a card reader over Bluetooth and over audio, each with a
        // different provider, and a printer over Bluetooth.
        assertNull(validate(ECLDeviceProviderType.INGENICO_RBA_UPP, ECLDeviceType.CARD_READER, ECLConnectionType.BT, null));
        assertNull(validate(ECLDeviceProviderType.ROAM_RUA, ECLDeviceType.CARD_READER, ECLConnectionType.AUDIO, null));
        assertNull(validate(ECLDeviceProviderType.STAR, ECLDeviceType.PRINTER, ECLConnectionType.BT, null));
        // The provider that passed with a printer rejects a card reader, which gives the
        // device-type error.
        assertEquals(ECLConnectionCriteriaValidationError.InvalidDeviceTypesForProviderTypes,
                validate(ECLDeviceProviderType.STAR, ECLDeviceType.CARD_READER, ECLConnectionType.BT, null));
        // The provider that passed over Bluetooth rejects audio. Its device type is accepted, so
        // the connection-type error is the one returned.
        assertEquals(ECLConnectionCriteriaValidationError.InvalidConnectionTypesForProviderTypes,
                validate(ECLDeviceProviderType.INGENICO_RBA_UPP, ECLDeviceType.CARD_READER, ECLConnectionType.AUDIO, null));
    }

    @Test
    public void ipLinkNeedsAValidAddress() {
        // IP with no address is rejected.
        assertEquals(ECLConnectionCriteriaValidationError.InvalidInetAddress,
                validate(ECLDeviceProviderType.INGENICO_RBA_UPP, ECLDeviceType.CARD_READER, ECLConnectionType.IP, null));
        // Between this rejected address and the accepted one below, both the port and the
        // encryption scheme change, so either may be what validate checks.
        assertEquals(ECLConnectionCriteriaValidationError.InvalidInetAddress,
                validate(ECLDeviceProviderType.INGENICO_RBA_UPP, ECLDeviceType.CARD_READER, ECLConnectionType.IP,
                        new ECLInetAddress("reader.example", 80, ECLEncryptionScheme.NONE)));
        assertNull(validate(ECLDeviceProviderType.INGENICO_RBA_UPP, ECLDeviceType.CARD_READER, ECLConnectionType.IP,
                new ECLInetAddress("reader.example", 12000, ECLEncryptionScheme.TLS_12)));
    }

    @Test
    public void emptySetsAreReportedFirst() {
        // The provider set and the connection set are both empty, yet the provider error is
        // returned, so provider types are checked first.
        assertEquals(ECLConnectionCriteriaValidationError.EmptyDeviceProviderTypes, new ECLConnectionCriteria.Builder()
                .setEnabledDeviceProviderTypes(EnumSet.noneOf(ECLDeviceProviderType.class))
                .setEnabledConnectionTypes(EnumSet.noneOf(ECLConnectionType.class)).build().validate());
        // An empty device-type set alone gives its own error; the other sets keep the builder's
        // defaults.
        assertEquals(ECLConnectionCriteriaValidationError.EmptyDeviceTypes, new ECLConnectionCriteria.Builder()
                .setEnabledDeviceTypes(EnumSet.noneOf(ECLDeviceType.class)).build().validate());
    }
}
