package com.fenterio.commerce;

/**
 * Market segment of a merchant account, as the host reports it.
 */
public enum ECLAccountMarketSegment {
    SERVICE,
    UNKNOWN;

    /**
     * Looks up the segment the host names, ignoring case and surrounding blanks.
     *
     * @param id the segment as sent by the host (vm_market_segment)
     * @return the matching segment, or UNKNOWN for null, blank or unknown text
     */
    public static ECLAccountMarketSegment getAccountMarketSegmentById(String id) {
        if (id != null) {
            String trimmed = id.trim();
            for (ECLAccountMarketSegment segment : values()) {
                if (segment != UNKNOWN && segment.name().equalsIgnoreCase(trimmed)) {
                    return segment;
                }
            }
        }
        return UNKNOWN;
    }
}
