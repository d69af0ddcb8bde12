/*
 * Maps a numeric prompt id shown after authorization to APPROVED, DECLINED or REENTER_PIN. The
 * lookup comes from a map built once when the class loads.
 */
package com.fenterio.terminal.ingenico;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IngenicoAuthorizationResponsePrompt {

    APPROVED (21),
    DECLINED (22),
    REENTER_PIN (128);

    private Integer id;

    /**
     * Keyed by Integer, so a lookup matches on numeric value whether the caller passes a boxed or
     * an autoboxed int.
     */
    private static final Map<Integer, IngenicoAuthorizationResponsePrompt> promptsById = new HashMap<Integer, IngenicoAuthorizationResponsePrompt>();

    static {
        for (IngenicoAuthorizationResponsePrompt responsePrompt : EnumSet.allOf(IngenicoAuthorizationResponsePrompt.class)) {
            promptsById.put(responsePrompt.getId(), responsePrompt);
        }
    }

    IngenicoAuthorizationResponsePrompt(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Unlike the sibling enums, this has no UNKNOWN fallback. An unlisted id such as 23, or null,
     * returns null, so callers must check for it.
     */
    public static IngenicoAuthorizationResponsePrompt getResponsePromptById(Integer id) {
        return promptsById.get(id);
    }

}
