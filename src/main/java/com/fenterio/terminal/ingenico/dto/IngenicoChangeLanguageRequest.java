/*
 * Holds the languages a language change may choose from and answers whether a given language is
 * one of them.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLLanguageCode;

import java.util.List;

public class IngenicoChangeLanguageRequest {

    private final List<ECLLanguageCode> supportedLanguages;

    /**
     * Construct an IngenicoChangeLanguageRequest with supported languages list.
     * @param supportedLanguages the list of supported languages.
     */
    public IngenicoChangeLanguageRequest(List<ECLLanguageCode> supportedLanguages) {
        this.supportedLanguages = supportedLanguages;
    }
    
    public boolean isLanguageSupported(ECLLanguageCode language) {
        boolean isSupported = false;
        // A null or empty list means no language is supported, so the method returns false instead
        // of throwing.
        if (supportedLanguages != null && !supportedLanguages.isEmpty()) {
            isSupported = supportedLanguages.contains(language);
        }
        return isSupported;
    }
}
