package com.fenterio.terminal.ingenico;

/**
 * Beeps sent with M51: tone and duration as the message takes them.
 */
public enum IngenicoBeepType {
    ATTENTION_REQUESTED_NON_ERROR("2", "2");

    private final String tone;
    private final String duration;

    IngenicoBeepType(String tone, String duration) {
        this.tone = tone;
        this.duration = duration;
    }

    public String getTone() {
        return tone;
    }

    public String getDuration() {
        return duration;
    }
}
