/*
 * Turns an EMV card transaction outcome into a map of TLV tag names to hex or text values: issuer
 * authentication data (91), the authorization response code (8A), an issuer script (71 or 72),
 * custom tags configured in ECLCommerce, and a response code under D1. A null outcome yields an
 * empty map.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLEmvApplicationProviderRid;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import nornelin.util.Hex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class EmvCardTransactionOutcomeTLVConversion {

    private final static Logger classLogger = LoggerFactory.getLogger(EmvCardTransactionOutcomeTLVConversion.class);
    public final static CommerceLogger logger = CommerceLogger.getLogger(classLogger);

    public static Map<String, String> toMap(ECLEmvCardTransactionOutcome outcome, boolean isAmex) {
        HashMap<String, String> tlvData = new HashMap<>();
        if (outcome == null) return tlvData;

        String issuerAuthData = outcome.getIccIssuerAuthorization();
        if (issuerAuthData != null) {
            tlvData.put("91", issuerAuthData);
        }

        // ARC Authorization Response Code
        String arc = outcome.getIssuerResponse();
        // Reads as isAmex || (aid present && aid contains the Amex RID), so the flag alone is
        // enough to take this path.
        if (isAmex || outcome.getIccAid() != null && outcome.getIccAid().contains(ECLEmvApplicationProviderRid.AMEX.getRid())) {
            if (issuerAuthData != null && !issuerAuthData.isEmpty()) {
                // Expects the issuer authentication data to hold at least four hex characters; its
                // last two bytes are taken as the ARC.
                String tag8AInArpcHex = issuerAuthData.substring(issuerAuthData.length() - 4);     // last 4 characters are a Tag '8A' 2-byte format
                arc = Hex.decode(tag8AInArpcHex);     // convert hex representation to printable characters
            }
        }
        // Covers both no ARC from the issuer and an Amex path that found no issuer data.
        if (arc == null || arc.isEmpty()) {
            // no ARC provided: send the default approval or decline ARC matching the authorization result
            ECLTransactionAuthorizationResult authorizationResult = outcome.getAuthorizationResult();
            logger.debug("no ARC provided, use default for authorization result{}", authorizationResult);
            arc = ECLTransactionAuthorizationResult.isApproved(authorizationResult) ? ResponseCode2.DEFAULT_APPROVAL.toString() : ResponseCode2.DEFAULT_DECLINE.toString();
        }
        tlvData.put("8A", arc);

        // scripts
        ECLIssuerScript script = outcome.getIccIssuerScript();
        if (script != null) {
            String k;
            if (script.getType() == ECLIssuerScript.IssuerScriptType.IssuerScriptType_1) {
                k = "71";
            } else {
                k = "72";
            }
            String s = script.getScript();
            if (s != null && !s.isEmpty()) {
                tlvData.put(k, s);
            }
        }

        // Add in custom tags
        for (String tag : ECLCommerce.getCustomTlvList().keySet()) {
            // Custom tags are inserted after 91, 8A and 71/72, so a custom entry with one of those
            // keys replaces the computed value; D1 is written afterwards and always wins over a
            // custom D1.
            String value = (String) ECLCommerce.getCustomTlvList().get(tag);
            tlvData.put(tag, value);
            logger.debug("inserting custom tag: {} with value: {}", tag, value);
        }

        // Response Code
        tlvData.put("D1", outcome.getResponseCode().getCode());

        return tlvData;
    }

}
