package com.fenterio.commerce;

/**
 * A check reader found and selected through the account's check reader devices.
 */
public interface ECLCheckReaderInterface extends ECLDeviceInterface {
}
