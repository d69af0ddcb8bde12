/*
 * Gets each RBA device found, by name and connection type, or search failure.
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.ECLConnectionType;

public interface RbaDeviceFindListener {
    void rbaDeviceFound(String name, ECLConnectionType connectionType);
    void rbaDeviceSearchFailed();
}
