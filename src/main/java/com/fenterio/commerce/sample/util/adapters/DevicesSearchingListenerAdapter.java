/*
 * Gives empty bodies for the three device search callbacks, so a subclass can override only the
 * stages it needs: search start, each device found and search completion.
 */
package com.fenterio.commerce.sample.util.adapters;

import com.fenterio.commerce.ECLDeviceConnectionType;
import com.fenterio.commerce.ECLDeviceSearchResult;
import com.fenterio.commerce.ECLDevicesSearchingListener;
import com.fenterio.commerce.datatype.ECLConnectionMethod;

import java.util.List;

public class DevicesSearchingListenerAdapter implements ECLDevicesSearchingListener
{

    @Override
    public void uponSearchingDevice(ECLConnectionMethod connectionMethod)
    {
    }

    @Override
    public void devicesSearchFound(String name, ECLDeviceConnectionType deviceType)
    {
    }

    /**
     * The result list is ignored here. A subclass that needs the found devices must override this
     * method.
     */
    @Override
    public void devicesSearchDone(List<ECLDeviceSearchResult> searchResults)
    {
    }
}
