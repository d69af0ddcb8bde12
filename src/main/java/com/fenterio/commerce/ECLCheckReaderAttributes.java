/*
 * Plain mutable holder for what a check reader reports about itself: counts of scanned items and
 * magnetic swipes, plus name, merchant, owner code, scanner type and serial number. Getters and
 * setters store and return values as given, with no validation. Counts start at 0 and strings at
 * null until set.
 */
package com.fenterio.commerce;

public class ECLCheckReaderAttributes {

    /**
     * The counts are plain ints with no range check, so a negative value is kept as passed.
     */
    private int itemScanCount;
    private int msrSwipeCount;
    private String name;
    private String merchant;
    private String ownerCode;
    private String scannerType;
    private String serialNumber;

    public int getItemScanCount() {
        return itemScanCount;
    }

    public void setItemScanCount(int itemScanCount) {
        this.itemScanCount = itemScanCount;
    }

    public int getMsrSwipeCount() {
        return msrSwipeCount;
    }

    public void setMsrSwipeCount(int msrSwipeCount) {
        this.msrSwipeCount = msrSwipeCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getOwnerCode() {
        return ownerCode;
    }

    public void setOwnerCode(String ownerCode) {
        this.ownerCode = ownerCode;
    }

    public String getScannerType() {
        return scannerType;
    }

    public void setScannerType(String scannerType) {
        this.scannerType = scannerType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
