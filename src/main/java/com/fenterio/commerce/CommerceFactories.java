package com.fenterio.commerce;

import nornelin.content.Context;
import nornelin.graphics.BitmapFactory;
import nornelin.hardware.Connections;
import nornelin.network.NetworkManager;
import nornelin.util.Base64;

import java.util.List;
import java.util.Set;

/**
 * The objects the SDK takes from its platform component (ECLCommerce.commerceFactories): the
 * dispatcher, platform services, device providers, account creators and version lists.
 */
public interface CommerceFactories {

    ECLDispatcher getDispatcher();

    Context getContext();

    BitmapFactory getBitmapFactory();

    Set<DeviceProvider<ECLCardReaderInterface>> getCardReaders();

    Set<DeviceProvider<ECLPrinterInterface>> getConvergePrinters();

    Set<DeviceProvider<ECLCheckReaderInterface>> getConvergeCheckReaders();

    Base64 getBase64();

    void injectTransport(HttpTransport transport);

    Set<AccountCreator> getAccountCreators();

    Connections getConnections();

    NetworkManager getNetworkManager();

    Set<List<ECLVersionInfo>> getVersionInfo();
}
