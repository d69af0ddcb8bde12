/*
 * Mutable request carrying the account number for a PIN entry; the number stays null until it is
 * set.
 */
package com.fenterio.terminal.ingenico.dto;

public class IngenicoPinEntryRequest {
    private String accountNumber = null;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }
}
