/*
 * Simulates a card reader provider that finds and creates one USB card reader with no hardware
 * behind it. A device search posts its work to the dispatcher. That work reports a single reader
 * named SimulatedCardReader when wired discovery is requested and USB is enabled in the criteria,
 * then signals that the search is done. Passing that name back to provide builds a CardReader
 * wrapping a SimulatedCardReader on the same dispatcher. Settings, lifecycle and stop calls are
 * accepted and ignored.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

class SimulatedCardReaderProvider implements DeviceProvider {
	private ECLDispatcher dispatcher;
	/**
	 * The simulator reports support only for the Undefined host account type; the list is
	 * immutable and shared by every instance.
	 */
	private static final List<ECLHostAccountType> SUPPORTED_HOST_ACCOUNT_TYPES = Collections.singletonList(ECLHostAccountType.Undefined);

	public SimulatedCardReaderProvider(ECLDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void setPersistentSettings(ECLPersistentSettingsInterface persistentSettings) {
	}

	@Override
	public void setCardReaderDailyRebootNotificationListener(ECLCardReaderDailyRebootNotificationListener listener) {
	}

	@Override
	public void setTerminalConfiguration(ECLTerminalConfiguration terminalConfiguration) {
	}

	@Override
	public void findDevice(final DeviceProviderSearchingListener listener, EnumSet connectionType, ECLConnectionCriteria connectionCriteria, boolean forceToDisconnect, int timeoutInSeconds) {
		final DeviceProvider provider = this;

		// Results go out through the runnable posted to the dispatcher, not straight from this
		// method, so the listener callbacks run wherever the dispatcher runs them.
		dispatcher.postRunnable(() -> {
			if (connectionType.contains(ECLDeviceConnectionType.WIRED)     // If the application asked us to find wired USB devices.
					&& connectionCriteria.getEnabledConnectionTypes().contains(ECLConnectionType.USB)) {  // and we are enabling USB
				listener.deviceProviderSearchFound(provider, "SimulatedCardReader", ECLConnectionType.USB, ECLDeviceType.CARD_READER);    // We found a device!
			}

			// Done is reported whether or not a device was found, so a search with USB disabled
			// ends with no found callback.
			listener.deviceProviderSearchDone(provider);
		});
	}

	@Override
	public void findPairableDevice(final DeviceProviderSearchingListener listener, int timeoutInSeconds) {
		final DeviceProvider provider = this;
		// The simulator has no pairable devices; the posted runnable only reports completion.
		dispatcher.postRunnable(() -> listener.deviceProviderSearchDone(provider));
	}

	@Override
	public void stopFindingDevice() {
	}

	@Override
	public ECLDeviceInterface getDefaultDevice() {
		// There is no default device, so callers get null here.
		return getDefaultCardReader();
	}

	/**
	 * Returns the default card reader; the simulator has none.
	 * @return null
	 */
	public ECLCardReaderInterface getDefaultCardReader() {
		return null;
	}

	@Override
	public ECLDeviceInterface provide(String name, EnumSet connectionType) {
		return createCardReader(name, connectionType);
	}

	/**
	 * Creates a card reader object.
	 * @param name
	 * @param connectionType
	 * @return CardReaderInterface
	 */
	public ECLCardReaderInterface createCardReader(String name, EnumSet<ECLConnectionType> connectionType) {
		// The name check ignores case, so "simulatedcardreader" also matches; any other name, or a
		// set without USB, yields null.
		if(connectionType.contains(ECLConnectionType.USB) && name.equalsIgnoreCase("SimulatedCardReader")){
			return new CardReader(this.dispatcher, new SimulatedCardReader(this.dispatcher));
		}
		return null;
	}

	@Override
	public void applicationMovingToBackground() {
	}

	@Override
	public void applicationMovingToForeground() {
	}

	@Override
	public List<ECLVersionInfo> getVersionInfos() {
		return Collections.singletonList(new ECLVersionInfo("Simulated Card Reader", "1.0"));
	}

	@Override
	public EnumSet<ECLDeviceProviderType> getDeviceProviderTypes() {
		return null;
	}
	
	@Override
	public List<ECLHostAccountType> getSupportedHostAccountType() {
		return SUPPORTED_HOST_ACCOUNT_TYPES;
	}
}
