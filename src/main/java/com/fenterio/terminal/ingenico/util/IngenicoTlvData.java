/*
 * Collects tag values in two maps, EMV and non-EMV, both keyed by upper-cased tag, alongside
 * encryption and PIN block strings. EMV values are upper-cased on entry, while non-EMV values are
 * kept raw and decoded from hex to UTF-8 text on demand, which the language and account type
 * lookups rely on.
 */
package com.fenterio.terminal.ingenico.util;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.terminal.ingenico.IngenicoAccountType;
import com.fenterio.terminal.ingenico.IngenicoNonEmvTag;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IngenicoTlvData {

    // EMV tag values, keyed by upper-case tag
    private final Map<String, String> emvTags = new HashMap<>();

    // Non-EMV tag values, keyed by upper-case tag
    private final Map<String, String> nonEmvTags = new HashMap<>();

    /**
     * Plain string fields for encrypted track data, the PIN block and the key date, set and read
     * only through their accessors with no checks.
     */
    private String encryptionKsn;
    private String trackAllEncrypted;

    private String encryptedPinBlockKsn;
    private String encryptedPinBlock;
	private String emvKeyDate;

    /**
     * A null tag throws before anything is stored; a null value still records the tag, so it
     * appears in getEmvTags with a null value.
     */
    public void putEmvTagValue(String tag, String value) {
        if (value != null) {
            emvTags.put(tag.toUpperCase(), value.toUpperCase());
        } else {
            emvTags.put(tag.toUpperCase(), null);
        }
    }

    /**
     * Returns the map's live key view, so removing from it drops the tag.
     */
    public Set<String> getEmvTags() {
        return emvTags.keySet();
    }

    public String getEmvTagValue(String tag) {
        return emvTags.get(tag.toUpperCase());
    }

    /**
     * A null tag is accepted and removes nothing, since put never stores a null key.
     */
    public void removeEmvTagValue(String tag) {
        emvTags.remove(tag != null ? tag.toUpperCase() : null);
    }

    /**
     * Unlike EMV values, the value is stored as given, without upper-casing.
     */
    public void putNonEmvTagValue(String tag, String value) {
        nonEmvTags.put(tag.toUpperCase(), value);
    }

    public Set<String> getNonEmvTags() {
        return nonEmvTags.keySet();
    }

    public String getNonEmvTagValue(String tag) {
        return nonEmvTags.get(tag.toUpperCase());
    }

    public String getNonEmvTagHexValueAsString(String tag) {
        String value = getNonEmvTagValue(tag.toUpperCase());
        return decodeHexToString(value);
    }

    /**
     * Returns null when the value is absent or the hex conversion yields null; otherwise the bytes
     * are read as UTF-8.
     */
    private String decodeHexToString(String value) {
        if (value != null) {
            byte[] hexBytes = HexDataUtil.hexStringToByteArray(value);
            if (hexBytes != null) {
                return new String(hexBytes, StringUtil2.UTF8_CHARSET);
            }
        }
        return null;
    }

    public String getEncryptionKsn() {
        return encryptionKsn;
    }

    public void setEncryptionKsn(String encryptionKsn) {
        this.encryptionKsn = encryptionKsn;
    }

    public String getTrackAllEncrypted() {
        return trackAllEncrypted;
    }

    public void setTrackAllEncrypted(String trackAllEncrypted) {
        this.trackAllEncrypted = trackAllEncrypted;
    }

    public String getEncryptedPinBlockKsn() {
        return encryptedPinBlockKsn;
    }

    public void setEncryptedPinBlockKsn(String encryptedPinBlockKsn) {
        this.encryptedPinBlockKsn = encryptedPinBlockKsn;
    }

    public String getEncryptedPinBlock() {
        return encryptedPinBlock;
    }

    public void setEncryptedPinBlock(String encryptedPinBlock) {
        this.encryptedPinBlock = encryptedPinBlock;
    }
	public String getEmvKeyDate() {
		return emvKeyDate;
	}

	public void setEmvKeyDate(String emvKeyDate) {
		this.emvKeyDate = emvKeyDate;
	}

    /**
     * A present but blank language entry gives UNSET with no raw text, a missing one gives every
     * field UNSET or null, and otherwise the decoded text sets both the language code and the raw
     * string.
     */
    public ECLLanguageInformation getTransactionLanguage() {

        if (nonEmvTags.containsKey(IngenicoNonEmvTag.USER_LANGUAGE.getTagId())) {

            ECLLanguageCode language = ECLLanguageCode.UNSET;
            String rawLanguageCodeAscii = null;

            String rawLanguageCodeHex = nonEmvTags.get(IngenicoNonEmvTag.USER_LANGUAGE.getTagId());
            if (StringUtil2.isNotBlank(rawLanguageCodeHex)) {
                rawLanguageCodeAscii = new String(HexDataUtil.hexStringToByteArray(rawLanguageCodeHex), StringUtil2.UTF8_CHARSET);
                language = ECLLanguageCode.getLanguageCodeFromString(rawLanguageCodeAscii);
            }

            return new ECLLanguageInformation(language, ECLCountryCode.UNSET, rawLanguageCodeAscii, null);

        }

        return new ECLLanguageInformation(ECLLanguageCode.UNSET, ECLCountryCode.UNSET, null, null);

    }

    /**
     * UNSET unless the tag is present and its decoded text is non-blank, in which case the lookup
     * by that text decides.
     */
    public IngenicoAccountType getInteracCardAccountType() {

        IngenicoAccountType accountType = IngenicoAccountType.UNSET;

        if (nonEmvTags.containsKey(IngenicoNonEmvTag.ACCOUNT_TYPE_INTERAC.getTagId())) {

            String accountTypeAscii = getNonEmvTagHexValueAsString(IngenicoNonEmvTag.ACCOUNT_TYPE_INTERAC.getTagId());

            if (StringUtil2.isNotBlank(accountTypeAscii)) {
                accountType = IngenicoAccountType.getAccountTypeById(accountTypeAscii);
            }

        }

        return accountType;

    }

}
