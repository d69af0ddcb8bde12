/*
 * Simulates a printer provider that finds and creates one USB printer. findDevice posts a runnable
 * to the dispatcher. It reports a printer named SimulatedPrinter when wired discovery is requested
 * and USB is enabled in the criteria, then always reports the search done. Passing that name back
 * to provide yields a new SimulatedPrinter on the same dispatcher. A pairable search finds
 * nothing, there is no default printer, and settings and lifecycle callbacks do nothing.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

class SimulatedPrinterProvider implements DeviceProvider {
	private ECLDispatcher dispatcher;
	/**
	 * The simulator reports support only for the Undefined host account type; the list is
	 * immutable and shared by every instance.
	 */
	private static final List<ECLHostAccountType> SUPPORTED_HOST_ACCOUNT_TYPES = Collections.singletonList(ECLHostAccountType.Undefined);

	public SimulatedPrinterProvider(ECLDispatcher dispatcher) {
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

		dispatcher.postRunnable(() -> {
			if (connectionType.contains(ECLDeviceConnectionType.WIRED)     // If the application asked us to find wired USB devices.
					&& connectionCriteria.getEnabledConnectionTypes().contains(ECLConnectionType.USB)) {  // and we are enabling USB
				// This name must match the check in createPrinter for provide to return a printer.
				listener.deviceProviderSearchFound(provider, "SimulatedPrinter", ECLConnectionType.USB, ECLDeviceType.PRINTER);    // We found a device!
			}

			// Done is reported whether or not the printer was found, so a search without wired USB
			// ends with only this callback.
			listener.deviceProviderSearchDone(provider);
		});
	}

	@Override
	public void findPairableDevice(final DeviceProviderSearchingListener listener, int timeoutInSeconds) {
		final DeviceProvider provider = this;
		dispatcher.postRunnable(() -> listener.deviceProviderSearchDone(provider));
	}

	@Override
	public void stopFindingDevice() {
	}

	@Override
	public ECLDeviceInterface getDefaultDevice() {
		return getDefaultPrinter();
	}

	/**
	 * Returns the default printer; the simulator has none.
	 * @return null
	 */
	public ECLPrinterInterface getDefaultPrinter() {
		return null;
	}

	@Override
	public ECLDeviceInterface provide(String name, EnumSet connectionType) {
		return createPrinter(name, connectionType);
	}

	/**
	 * Creates a printer object.
	 * @param name
	 * @param connectionType
	 * @return PrinterInterface
	 */
	public ECLPrinterInterface createPrinter(String name, EnumSet<ECLConnectionType> connectionType) {
		// Each matching call builds a new SimulatedPrinter, so two calls return two distinct
		// objects. Any other name, or a set without USB, gives null.
		if(connectionType.contains(ECLConnectionType.USB) && name.equalsIgnoreCase("SimulatedPrinter")){
			return new SimulatedPrinter(this.dispatcher);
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
		return Collections.singletonList(new ECLVersionInfo("Simulated Printer", "1.0"));
	}

	@Override
	public EnumSet<ECLDeviceProviderType> getDeviceProviderTypes() {
		// No provider types are declared; callers get null, not an empty set.
		return null;
	}
	
	@Override
	public List<ECLHostAccountType> getSupportedHostAccountType() {
		return SUPPORTED_HOST_ACCOUNT_TYPES;
	}
}
