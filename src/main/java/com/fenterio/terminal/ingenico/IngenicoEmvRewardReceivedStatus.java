/*
 * Decodes the reward request status code into one of three states or UNKNOWN, using a
 * code-to-constant map populated in the static initializer.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Reward Request Received Status
 */
public enum IngenicoEmvRewardReceivedStatus {

    UNKNOWN("-1"),
    NOT_RECEIVED("-"), // 0x2D
    REQUEST_RECEIVED("R"), // 0x52
    RESPONSE_SENT("S"); // 0x53

    private static final Map<String, IngenicoEmvRewardReceivedStatus> byId = new HashMap<>();

    static {
        for (IngenicoEmvRewardReceivedStatus rewardReceivedStatus : EnumSet.allOf(IngenicoEmvRewardReceivedStatus.class)) {
            byId.put(rewardReceivedStatus.getId(), rewardReceivedStatus);
        }
    }

    private String code;

    IngenicoEmvRewardReceivedStatus(String id) {
        this.code = id;
    }

    public String getId() {
        return code;
    }

    /**
     * The match is on the whole string: "S" gives RESPONSE_SENT, but "S " or "s" gives UNKNOWN, as
     * does null.
     */
    public static IngenicoEmvRewardReceivedStatus getStatusById(String id) {
        return byId.containsKey(id) ? byId.get(id) : UNKNOWN;
    }

}
