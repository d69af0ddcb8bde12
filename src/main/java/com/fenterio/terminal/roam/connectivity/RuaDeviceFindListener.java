/*
 * Search callbacks: each found reader is reported with its name and connectivity type, and
 * ruaDeviceSearchDone signals the end.
 */
package com.fenterio.terminal.roam.connectivity;

import com.fenterio.terminal.roam.ConnectivitySettings;

public interface RuaDeviceFindListener {
    void ruaDeviceFound(String name, ConnectivitySettings.ConnectivityType connectivityType);

    void ruaDeviceSearchDone();
}
