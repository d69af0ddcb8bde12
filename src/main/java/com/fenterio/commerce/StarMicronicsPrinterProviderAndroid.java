/*
 * Discovers printers through StarIOPort.searchPrinter and creates StarMicronicsPrinterAndroid
 * instances for a chosen name. findDevice runs the search on the dispatcher and reports each name
 * and then completion to the listener. Between steps it checks a stop flag that stopFindingDevice
 * sets from the caller's thread. provide runs the search again, matches the requested name
 * case-insensitively, and takes the port name from the text inside the parentheses of the match.
 * The remaining provider hooks are empty or return fixed answers.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StarMicronicsPrinterProviderAndroid implements DeviceProvider<ECLPrinterInterface> {

  private static final String
                  EMPTY = "";
  private static final Logger LOGGER = LoggerFactory
          .getLogger(StarMicronicsPrinterProviderAndroid.class);
  private static final CommerceLogger LOG = CommerceLogger.getLogger(LOGGER);
  private static final List<ECLHostAccountType> SUPPORTED_ACCOUNT_TYPES =
          Collections.singletonList(ECLHostAccountType.Converge);
  /**
   * Atomic because stopFindingDevice writes it on the caller's thread while the posted search
   * reads it on the dispatcher.
   */
  private AtomicBoolean stopRequested = new AtomicBoolean();
  private ECLDispatcher dispatcher;

  public StarMicronicsPrinterProviderAndroid(ECLDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public void setPersistentSettings(ECLPersistentSettingsInterface persistentSettings) {
  }

  @Override
  public void setCardReaderDailyRebootNotificationListener(
      ECLCardReaderDailyRebootNotificationListener
          cardReaderDailyRebootNotificationListener) {

  }

  @Override
  public void setTerminalConfiguration(ECLTerminalConfiguration terminalConfiguration) {
  }

  /**
   * Builds one formatted name per port found, passing the port name without its first three
   * characters. Returns null on StarIOPortException, which is distinct from an empty list meaning
   * nothing was found, so callers must check for null.
   */
  private List<String> searchPrinters(String portName) {
    List<String> availableStarPrinterNames = new ArrayList<>();
    try {
      List<PortInfo> starPrinters = StarIOPort.searchPrinter(portName);
      for (PortInfo info : starPrinters) {
        LOG.debug("Star Printer found: mac={},model={},port={}",
				info.getMacAddress(), info.getModelName(), info.getPortName());
        availableStarPrinterNames.add(
            String.format(EMPTY, info.getPortName().substring(3),
				info.getMacAddress())
        );
      }
      return availableStarPrinterNames;
    } catch (StarIOPortException poe) {
      LOG.error("Unable to find star printers: exception = {}", poe.getMessage());
    }
    return null;
  }

  private List<String> listPrinterNames() {
    return searchPrinters(EMPTY);
  }

  @Override
  public void findDevice(DeviceProviderSearchingListener deviceProviderSearchingListener,
							EnumSet<ECLDeviceConnectionType> ecldeviceConnectionTypes,
							ECLConnectionCriteria eclConnectionCriteria, boolean forceToDisconnect,
							int timeoutInSeconds) {
    // Cleared before posting, so a stop from an earlier search does not cancel this one.
    this.stopRequested.set(false);
    this.dispatcher.postRunnable(() -> {
      // The body runs unless WIRED is requested and a stop is already set. In that case the
      // listener gets no done call.
      if (!ecldeviceConnectionTypes.contains(ECLDeviceConnectionType.WIRED) ||
							!this.stopRequested.get()) {
          // Searching happens only when WIRELESS is requested and the criteria enable BT;
          // otherwise the runnable goes straight to the done notification.
          if (ecldeviceConnectionTypes.contains(ECLDeviceConnectionType.WIRELESS) &&
								eclConnectionCriteria.getEnabledConnectionTypes()
										.contains(ECLConnectionType.BT)) {
              if (this.stopRequested.get()) {
                return;
              }
							List<String> names = listPrinterNames();
              if (names != null) {
                for (String name : names) {
                  // Stopping mid-list returns without calling deviceProviderSearchDone.
                  if (this.stopRequested.get()) {
                    return;
                  }

								deviceProviderSearchingListener.deviceProviderSearchFound(this, name,
										ECLConnectionType.BT,
										ECLDeviceType.PRINTER
									);
                }
              }
            }

        deviceProviderSearchingListener.deviceProviderSearchDone(this);
      }
    });
  }

  @Override
  public void findPairableDevice(
      DeviceProviderSearchingListener deviceProviderSearchingListener,
      int timeoutInSeconds) {
    // Pairing is not supported; completion is posted immediately with no devices found.
    this.dispatcher.postRunnable(() -> deviceProviderSearchingListener.deviceProviderSearchDone(this));
  }

  @Override
  public void stopFindingDevice() {
    this.stopRequested.set(true);
  }

  @Override
  public ECLPrinterInterface getDefaultDevice() {
    return null;
  }

  @Override
  public ECLPrinterInterface provide(String name,
                                      EnumSet<ECLConnectionType> connectionTypes) {
    // Only BT is handled; any other connection set, or a failed search, returns null.
    if (connectionTypes.contains(ECLConnectionType.BT)) {
      List<String> availableStarPrinterNames = listPrinterNames();
      if (availableStarPrinterNames == null) {
        return null;
      }
      for (String bluetoothPrinterName : availableStarPrinterNames) {
        if (bluetoothPrinterName.equalsIgnoreCase(name)) {
          LOG.debug("star printer to provide: {}", bluetoothPrinterName);
          // The MAC address is taken from between the first '(' and the last character. For
          // example, "X (AB)" gives index 2 and substring(3, 5), which is "AB". A name without '('
          // returns null.
          int index = bluetoothPrinterName.indexOf('(');
          if (index == -1) {
            return null;
          }
          String macAddress = bluetoothPrinterName
              .substring(index + 1, bluetoothPrinterName.length() - 1);
          LOG.debug("star printer to provide: mac address= {}", macAddress);
          // The port name is the extracted address with an empty prefix.
          String portName = ""
							+ macAddress;
          return new StarMicronicsPrinterAndroid(dispatcher, name,
              portName);
        }
      }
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
    return Collections
						.singletonList(new ECLVersionInfo("StarIO", StarIOPort.getStarIOVersion()));
  }

  @Override
  public List<ECLHostAccountType> getSupportedHostAccountType() {
    return SUPPORTED_ACCOUNT_TYPES;
  }

  @Override
  public EnumSet<ECLDeviceProviderType> getDeviceProviderTypes() {
    return EnumSet.of(ECLDeviceProviderType.STAR);
  }
}
