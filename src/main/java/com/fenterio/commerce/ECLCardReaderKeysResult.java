/*
 * Carries a single update date string, set once by a package-private constructor and only read
 * afterwards.
 */
package com.fenterio.commerce;

public class ECLCardReaderKeysResult {

    private String updatedDate;

    ECLCardReaderKeysResult(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }
}
