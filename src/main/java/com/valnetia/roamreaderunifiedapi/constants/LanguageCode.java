package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Languages of the reader prompts: the two-letter ISO 639 code, sent as ASCII hex, and the
 * reader's system language number.
 */
public enum LanguageCode {
    ENGLISH("en", "00"),
    FRENCH("fr", "01"),
    SPANISH("es", "02"),
    GERMAN("de", "03");

    private final String isoCode;
    private final String systemLanguageCommand;

    LanguageCode(String isoCode, String systemLanguageCommand) {
        this.isoCode = isoCode;
        this.systemLanguageCommand = systemLanguageCommand;
    }

    public String getISO689CodeInHex() {
        StringBuilder hex = new StringBuilder();
        for (char c : isoCode.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    public String getSystemLanguageCommand() {
        return systemLanguageCommand;
    }
}
