/*
 * Describes the capabilities held for one aid value in three sorted enum sets: card input, CVM and
 * security. Each set can be read live, extended through its setter, or folded into a single byte
 * by summing the bit values of its members. The three byte getters differ only in which set they
 * fold.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.EmvTerminalCardInputCapabilityType;
import com.fenterio.commerce.datatype.EmvTerminalCvmCapabilityType;
import com.fenterio.commerce.datatype.EmvTerminalSecurityCapabilityType;

import java.util.Set;
import java.util.TreeSet;

public class IngenicoEmvTerminalCapabilities {
    private String aid = null;
    /**
     * The TreeSet orders enum values by declaration order and holds each one at most once, so
     * adding a type twice does not add its bit value twice to the byte.
     */
    private final Set<EmvTerminalCardInputCapabilityType> cardInputCapabilities = new TreeSet<EmvTerminalCardInputCapabilityType>();
    private final Set<EmvTerminalCvmCapabilityType> cvmCapabilities = new TreeSet<EmvTerminalCvmCapabilityType>();
    private final Set<EmvTerminalSecurityCapabilityType> securityCapabilities = new TreeSet<EmvTerminalSecurityCapabilityType>();

    public String getAid() {
        return this.aid;
    }

    public void setAid(String aid) {
        // Stores the value upper-cased; a null argument throws NullPointerException.
        this.aid = aid.toUpperCase();
    }

    // Terminal Capabilities
    // ---------------------

    public Set<EmvTerminalCardInputCapabilityType> getCardInputCapabilities() {
        return this.cardInputCapabilities;
    }

    /**
     * Sums getBitValue over the set and keeps the low eight bits. Example: types with bit values
     * 0x40 and 0x08 give 0x48. An empty set gives 0x00, and byteValue truncates any sum above
     * 0xFF.
     */
    public byte getCardInputCapabilitiesAsByte() {
        Integer capabilitiesIntValue = 0x00;
        if (!this.cardInputCapabilities.isEmpty()) {
            for (EmvTerminalCardInputCapabilityType type : this.cardInputCapabilities) {
                capabilitiesIntValue += type.getBitValue();
            }
        }

        return capabilitiesIntValue.byteValue();
    }

    public void setCardInputCapabilities(Set<EmvTerminalCardInputCapabilityType> cardInputCapabilities) {
        // Adds to the types already present rather than replacing them; this setter never removes
        // earlier entries.
        this.cardInputCapabilities.addAll(cardInputCapabilities);
    }

    public Set<EmvTerminalCvmCapabilityType> getCvmCapabilities() {
        return this.cvmCapabilities;
    }

    public byte getCvmCapabilitiesAsByte() {
        Integer capabilitiesIntValue = 0x00;
        if (!this.cvmCapabilities.isEmpty()) {
            for (EmvTerminalCvmCapabilityType type : this.cvmCapabilities) {
                capabilitiesIntValue += type.getBitValue();
            }
        }

        return capabilitiesIntValue.byteValue();
    }

    public void setCvmCapabilities(Set<EmvTerminalCvmCapabilityType> cvmCapabilities) {
        this.cvmCapabilities.addAll(cvmCapabilities);
    }

    // Security Capabilities
    // ---------------------

    public Set<EmvTerminalSecurityCapabilityType> getSecurityCapabilities() {
        return this.securityCapabilities;
    }

    public byte getSecurityCapabilitiesAsByte() {
        Integer capabilitiesIntValue = 0x00;
        if (!this.securityCapabilities.isEmpty()) {
            for (EmvTerminalSecurityCapabilityType type : this.securityCapabilities) {
                capabilitiesIntValue += type.getBitValue();
            }
        }

        return capabilitiesIntValue.byteValue();
    }

    public void setSecurityCapabilities(Set<EmvTerminalSecurityCapabilityType> securityCapabilities) {
        this.securityCapabilities.addAll(securityCapabilities);
    }
}
