package com.valnetia.roamreaderunifiedapi.data;

import java.util.Locale;

/**
 * An EMV application: its AID (hex), priority indicator and label. Two identifiers are the same
 * application when their AIDs are.
 */
public class ApplicationIdentifier {

    private final String aid;
    private final String priorityIndicator;
    private final String applicationLabel;

    public ApplicationIdentifier(String aid, String priorityIndicator, String applicationLabel) {
        this.aid = aid;
        this.priorityIndicator = priorityIndicator;
        this.applicationLabel = applicationLabel;
    }

    public String getAID() {
        return aid;
    }

    public String getPriorityIndicator() {
        return priorityIndicator;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    /**
     * The AID as the reader's AID list takes it: one length byte, then the AID bytes.
     */
    public String getFormattedString() {
        return String.format(Locale.US, "%02X%s", aid.length() / 2, aid.toUpperCase(Locale.US));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApplicationIdentifier)) {
            return false;
        }
        ApplicationIdentifier other = (ApplicationIdentifier) o;
        return aid == null ? other.aid == null : aid.equalsIgnoreCase(other.aid);
    }

    @Override
    public int hashCode() {
        return aid == null ? 0 : aid.toUpperCase(Locale.US).hashCode();
    }

    @Override
    public String toString() {
        return "ApplicationIdentifier{aid=" + aid + ", priority=" + priorityIndicator + ", label=" + applicationLabel + "}";
    }
}
