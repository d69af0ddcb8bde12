package com.fenterio.commerce;

import com.fenterio.commerce.common.ECLServerType;

import nornelin.content.Context;

/**
 * Account listener for a Converge account. Besides the account events it supplies the
 * credentials, server and platform settings the account reads whenever it builds a request.
 * A credential getter may return null when the value is not known.
 */
public interface ECLConvergeAccountListener extends ECLAccountListener {
    Context getApplicationContext();

    ECCSensitiveData getMerchantId(ECLAccountInterface account);

    ECCSensitiveData getUserId(ECLAccountInterface account);

    ECCSensitiveData getPin(ECLAccountInterface account);

    ECCSensitiveData getVendorId(ECLAccountInterface account);

    ECCSensitiveData getVendorAppName(ECLAccountInterface account);

    ECCSensitiveData getVendorAppVersion(ECLAccountInterface account);

    /**
     * Proxy to reach the server through, or null for a direct connection.
     */
    ECLProxyInfo getProxyInfo();

    ECLPersistentSettingsInterface getPersistentSettings();

    ECLServerType getServerType();
}
