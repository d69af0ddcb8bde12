/*
 * Describes a confirmation prompt by its prompt id or text and the labels for its buttons.
 */
package com.fenterio.terminal.ingenico.dto;

import java.util.HashMap;

public class IngenicoGenericConfirmationRequest {
    private String promptIdOrText = null;
    /**
     * Keys are only the names of the BUTTON_IDS constants, R for the positive button and L for the
     * negative one. The getter returns this map itself.
     */
    private final HashMap<String, String> buttonIdToPromptMap = new HashMap<String, String>();

    public void setPromptIdOrText(String promptIdOrText) {
        this.promptIdOrText = promptIdOrText;
    }

    public String getPromptIdOrText() {
        return this.promptIdOrText;
    }

    public HashMap<String, String> getButtonIdToPromptMap() {
        return this.buttonIdToPromptMap;
    }

    public void setButtonPositive(String promptIdOrText) {
        // Blank or null input leaves any earlier label in place; otherwise the trimmed text
        // replaces it, so "  Yes " is stored as "Yes".
        if (promptIdOrText != null && !promptIdOrText.trim().isEmpty()) {
            this.buttonIdToPromptMap.put(BUTTON_IDS.R.name(), promptIdOrText.trim());
        }
    }

    public void setButtonNegative(String promptIdOrText) {
        if (promptIdOrText != null && !promptIdOrText.trim().isEmpty()) {
            this.buttonIdToPromptMap.put(BUTTON_IDS.L.name(), promptIdOrText.trim());
        }
    }

    private enum BUTTON_IDS {
        L, // left hand side button
        R // right hand side button
    }
}
