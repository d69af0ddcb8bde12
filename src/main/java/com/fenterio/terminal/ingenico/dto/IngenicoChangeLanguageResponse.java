/*
 * Carries the language picked by a language change. It is set once in the constructor and is never
 * checked for null.
 */
package com.fenterio.terminal.ingenico.dto;

import com.fenterio.commerce.datatype.ECLLanguageCode;

public class IngenicoChangeLanguageResponse {

    private final ECLLanguageCode selectedLanguage;

    public IngenicoChangeLanguageResponse(ECLLanguageCode language) {
        this.selectedLanguage = language;
    }
    
    public ECLLanguageCode getSelectedLanguage() {
        return selectedLanguage;
    }
}
