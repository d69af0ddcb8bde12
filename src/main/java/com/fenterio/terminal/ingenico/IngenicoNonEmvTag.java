/*
 * Identifies the custom, non-EMV tags carried in terminal data by their hexadecimal tag ids. A
 * static map indexes every constant by its id, and getTagById resolves an id case-insensitively
 * with an UNKNOWN fallback. The isKnownTag helpers build on that lookup to test whether an id or a
 * constant resolves to something other than UNKNOWN.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Ingenico non-emv custom tags
 */
public enum IngenicoNonEmvTag {

    UNKNOWN("-1"),
    ENCRYPTED_PAN("FF1D"),
    ENCRYPTED_TRACK_1_DATA("FF1E"),
    ENCRYPTED_TRACK_2_DATA("FF1F"),
    ENCRYPTED_ETB("FF20"),
    ENCRYPTED_TRACK_3_DATA("FF21"),
    ACCOUNT_TYPE_INTERAC("1000"),
    PIN_ENTRY_REQUIRED_FLAG("1001"),
    SIGNATURE_REQUIRED_FLAG("1002"),
    CONFIRMATION_RESPONSE_CODE("1003"),
    ECR_RESPONSE_AVAILABLE("1004"),
    TRANSACTION_TYPE_NON_EMV("1005"),
    AUTHORIZATION_REQUEST_MAC_VALUE("1006"),
    AUTHORIZATION_RESPONSE_MAC_VALUE("1007"),
    AUTHORIZATION_RESPONSE_TERMINAL_SERIAL_NUMBER("1008"),
    AUTHORIZATION_RESPONSE_BASE24_RESPONSE_CODE("1009"),
    AUTHORIZATION_RESPONSE_APPROVAL_CODE("100A"),
    AUTHORIZATION_RESPONSE_RETRIEVAL_REFERENCE_NUMBER("100B"),
    AUTHORIZATION_RESPONSE_MAC_SESSION_KEY("100C"),
    AUTHORIZATION_RESPONSE_PIN_SESSION_KEY("100D"),
    USER_LANGUAGE("100E"),
    PIN_ENTRY_SUCCESS_FLAG("100F"),
    ERROR_RESPONSE_CODE("1010"),
    AUTHORIZATION_SPECIAL_CASE("1011"),
    TRANSACTION_CONTACTLESS_OUTCOME("1012"),
    TRANSACTION_CONTACTLESS_PROFILE_UTILIZED("1013"),
    CARD_PAYMENT_TYPE("1014"),
    SUNCOR("1015"),
    US_COMMON_DEBIT_RELATION_FLAG("1016"),
    FALLBACK_MSR_TRACK_1("1017"),
    FALLBACK_MSR_TRACK_2("1018"),
    FALLBACK_MSR_TRACK_3("1019"),
    FALLBACK_MSR_STATUS("101A"),
    CONTACTLESS_ONLINE_PIN_CVM_FLAG("101B"),
    CONTACTLESS_NOCVM_FLAG("101C"),
    CONTACTLESS_MOBILE_CVM_FLAG("101D"),
    CONTACTLESS_MOBILE_CVM_RESULT("101E"),
    MOBILE_COUPON_DATA("1020"),
    CARD_PAYMENT_TYPE2("9000"),
    CARD_ENTRY_MODE("9001");

    private static final Map<String, IngenicoNonEmvTag> byTagId = new HashMap<>();

    static {
        for (IngenicoNonEmvTag tag : EnumSet.allOf(IngenicoNonEmvTag.class)) {
            byTagId.put(tag.tagId, tag);
        }
    }

    /**
     * Package-private and not final, so code in this package can read it directly, as the static
     * initializer does.
     */
    String tagId;

    IngenicoNonEmvTag(String tagId) {
        this.tagId = tagId;
    }

    /**
     * Null gives UNKNOWN. Otherwise the id is uppercased before lookup, so "ff1d" and "FF1D" both
     * give ENCRYPTED_PAN, and "100a" gives AUTHORIZATION_RESPONSE_APPROVAL_CODE.
     */
    public static IngenicoNonEmvTag getTagById(String id) {
        return (id == null) ? UNKNOWN : byTagId.containsKey(id.toUpperCase()) ? byTagId.get(id.toUpperCase()) : UNKNOWN;
    }

    public String getTagId() {
        return tagId;
    }

    /**
     * Delegates to the static form, passing this constant.
     */
    public boolean isKnownTag() {
        return isKnownTag(this);
    }

    /**
     * Checks whether the tag is known, i.e. not {@link IngenicoNonEmvTag#UNKNOWN}
     *
     * @return true if tag is known, false otherwise
     */
    public static boolean isKnownTag(IngenicoNonEmvTag tag) {
        // Round-trips the tag's own id through getTagById. Every listed id is already uppercase,
        // so this returns false only for UNKNOWN, whose id "-1" maps back to UNKNOWN. A null tag
        // throws NullPointerException at getTagId.
        return getTagById(tag.getTagId()) != UNKNOWN;
    }

    /**
     * Checks whether the given tag id belongs to a known non-emv tag, i.e. one other than {@link IngenicoNonEmvTag#UNKNOWN}
     */
    public static boolean isKnownTagId(String tagId) {
        // For example, "ff20" returns true, while "-1", null and unlisted ids such as "101F"
        // return false.
        return getTagById(tagId) != UNKNOWN;
    }

}
