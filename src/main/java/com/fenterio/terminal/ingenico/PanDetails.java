/*
 * Plain holder for a PAN request counter, length, and leading and trailing digits, all kept as
 * Strings with no parsing or validation; unset fields stay null.
 */
package com.fenterio.terminal.ingenico;

/**
 * Encapsulates PAN details.
 */
public class PanDetails {
    private String requestCounter;
    /**
     * Kept as a String, so a value such as "16" is never checked against the lengths of the digit
     * fields.
     */
    private String panLength;
    private String leadingDigits;
    private String trailingDigits;

    public String getRequestCounter() {
        return requestCounter;
    }

    public void setRequestCounter(String requestCounter) {
        this.requestCounter = requestCounter;
    }

    public String getPanLength() {
        return panLength;
    }

    public void setPanLength(String panLength) {
        this.panLength = panLength;
    }

    public String getLeadingDigits() {
        return leadingDigits;
    }

    public void setLeadingDigits(String leadingDigits) {
        this.leadingDigits = leadingDigits;
    }

    public String getTrailingDigits() {
        return trailingDigits;
    }

    public void setTrailingDigits(String trailingDigits) {
        this.trailingDigits = trailingDigits;
    }
}
