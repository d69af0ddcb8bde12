/*
 * Answers the local IPv4 address from Android's connectivity service. It scans the active
 * network's link addresses and returns the first non-loopback IPv4 one as dotted text.
 */
package nornelin.network.android;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import nornelin.content.Context;
import nornelin.content.android.AndroidContext;
import nornelin.network.NetworkManager;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Reads the address from the link properties of Android's active network.
 */
public class AndroidNetworkManager implements NetworkManager {
    private final ConnectivityManager connectivityManager;

    public AndroidNetworkManager(Context context) {
        // The cast accepts only an AndroidContext. Any other Context fails with ClassCastException
        // here at construction.
        android.content.Context androidContext = ((AndroidContext) context).getContext();
        this.connectivityManager =
                (ConnectivityManager) androidContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public String getLocalIpAddress() {
        Network network = connectivityManager.getActiveNetwork();
        // Null comes back with no active network, with no link properties, or when the link holds
        // only IPv6 or loopback addresses.
        if (network == null) {
            return null;
        }
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        if (linkProperties == null) {
            return null;
        }
        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            InetAddress address = linkAddress.getAddress();
            // List order decides which address wins when the link has several IPv4 addresses.
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                return address.getHostAddress();
            }
        }
        return null;
    }
}
