/*
 * Bundles the inputs for an extra charge lookup: ksn, encrypted track data, its encryption format
 * and the lookup type. All four are public final fields assigned once in the constructor, with no
 * null checks.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLCardEncryptionFormat;
import com.fenterio.commerce.datatype.ECLExtraChargeType;

public class IngenicoExtraChargeLookupRequest {

    public final String ksn;
    public final String encryptedTrackData;
    public final ECLCardEncryptionFormat encryptionFormat;
    public final ECLExtraChargeType extraChargeLookupType;

    public IngenicoExtraChargeLookupRequest(String ksn, String encryptedTrackData, ECLCardEncryptionFormat encryptionFormat, ECLExtraChargeType extraChargeLookupType) {
        this.ksn = ksn;
        this.encryptedTrackData = encryptedTrackData;
        this.encryptionFormat = encryptionFormat;
        this.extraChargeLookupType = extraChargeLookupType;
    }
}
