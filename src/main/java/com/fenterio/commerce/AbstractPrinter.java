/*
 * Turns marked-up text or a bitmap into printer bytes and hands them to the subclass through
 * sendToPrinter. The printing work runs on the dispatcher taken from the commerce factories, and
 * the success or failure is posted back to the printer's own dispatcher, so listeners are called
 * there. Pairing is not offered: pair reports a failure asynchronously. refreshStatus reports an
 * unimplemented error through a status dispatcher built on the printer's dispatcher. Status
 * listeners are kept in a list without duplicates.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import nornelin.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractPrinter implements ECLPrinterInterface, FormatProvider {

	private static final Logger logger = LoggerFactory.getLogger(AbstractPrinter.class);
	private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

	private ECLDispatcher dispatcher;
	private ECLDispatcher factoryDispatcher;
	private ECLPrinterStatusListener statusDispatcher;
	private List<ECLDeviceStatusListener> deviceStatusListeners = new ArrayList<>();

	public AbstractPrinter(ECLDispatcher dispatcher) {
		this.dispatcher = dispatcher;
		// Read once here, so the commerce factories must already be set up when a printer is
		// constructed.
		this.factoryDispatcher = ECLCommerce.commerceFactories.getDispatcher();
		this.statusDispatcher = new PrinterStatusListenerDispatcher(dispatcher);
	}

	@Override
	public void deviceWillBeReleased() {
	}

	@Override
	public boolean isCapableOfPairing() {
		return false;
	}

	@Override
	public void pair(final ECLDevicePairingListener listener) {
		if (listener == null) {
			return;
		}

		final AbstractPrinter device = this;

		// The failure is posted rather than called, so pair returns before the listener hears of
		// it; a null listener makes the call do nothing.
		dispatcher.postRunnable(() -> listener.devicePairingFailed(device, new ECLCommerceError(
				ECLCommerceError.Codes.ECLDevicePairingNotSupported)));
	}

	@Override
	public void printFormattedText(final String formattedText, final ECLPrinterListener listener) {
		final AbstractPrinter device = this;

		// Printing runs on the factory dispatcher; the result is reported on the printer's dispatcher.
		factoryDispatcher.postRunnable(() -> {
			ECCError printError = null;
			try {
				// An exception from formatting or from sendToPrinter ends up in the catch below
				// and is reported as ECLPrinterBadFormatting rather than rethrown.
				byte[] byteArray = PrinterFormatter.formatText(formattedText, device);
				printError = sendToPrinter(byteArray);
			} catch (Exception e) {
				commerceLogger.info(e.getMessage());
				printError = new ECLCommerceError(ECLCommerceError.Codes.ECLPrinterBadFormatting);
			}

			// Copied into a final local so the inner lambda can capture it; a null error from
			// sendToPrinter counts as success.
			final ECCError pError = printError;
			dispatcher.postRunnable(() -> {
				if (pError == null) {
					listener.printDidSucceed(device);
				} else {
					listener.printDidFail(device, pError);
				}
			});
		});
	}

	@Override
	public void printImage(final Bitmap image, final ECLPrinterListener listener){
		final AbstractPrinter device = this;
		// Printing runs on the factory dispatcher; the result is reported on the printer's dispatcher.
		factoryDispatcher.postRunnable(() -> {
			ECCError printError = null;
			try {
				byte[] byteArray = getPrintImageBytes(image, true);

				printError = sendToPrinter(byteArray);
			} catch (Exception e) {
				commerceLogger.info(e.getMessage());
				printError = new ECLCommerceError(ECLCommerceError.Codes.ECLPrinterBadFormatting);
			}

			final ECCError pError = printError;
			dispatcher.postRunnable(() -> {
				if (pError == null) {
					listener.printDidSucceed(device);
				} else {
					listener.printDidFail(device, pError);
				}
			});
		});
	}

	protected abstract ECCError sendToPrinter(byte[] byteArray);

	public abstract int getPaperSize();

	@Override
	public ECLCommerceError validate() {
		commerceLogger.info("printer.validate");
		if (!isPrinterOnline()) {
			commerceLogger.info("printer.validate failed");
			return new ECLCommerceError(ECLCommerceError.Codes.ECLPrinterOffline);
		}

		commerceLogger.info("printer.validate ok");
		return null;
	}

	@Override
	public boolean isNameEqual(String s) {
		// Case-insensitive; s must not be null, because the call is made on it.
		return s.equalsIgnoreCase(getPrinterName());
	}

	@Override
	public void addDevicePairingListener(ECLDevicePairingListener listener) {

	}

	@Override
	public void addStatusListener(ECLDeviceStatusListener listener) {
		// contains uses equals, so adding the same listener twice keeps one entry.
		if (this.deviceStatusListeners.contains(listener) == false) {
			this.deviceStatusListeners.add(listener);
		}
	}

	@Override
	public void removeStatusListener(ECLDeviceStatusListener listener) {
		this.deviceStatusListeners.remove(listener);
	}

	@Override
	public void refreshStatus() {
		List<ECCError> errors = new ArrayList<>();
		errors.add(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionUnimplemented));

		// Always reports failure with a single ECLTransactionUnimplemented error; no status is
		// read from the device.
		this.statusDispatcher.refreshStatusDidFail(this, errors);
	}

}
