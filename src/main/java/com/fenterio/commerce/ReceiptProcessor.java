/*
 * Runs receipt output requests (print, email, SMS, file, plain text) on a dispatcher taken from
 * the commerce factories, and builds receipts for current or historical transactions. Each output
 * request posts a runnable and then returns. The runnable wraps the caller's listener in a proxy
 * bound to queue, rejects a null receipt, and, for every output but text, checks that the receipt
 * type allows the output. It then validates and hands the receipt, cast to AbstractReceipt, to a
 * protected worker. Workers that format output get a ReceiptGenerator from the commerce factory,
 * using a format provider that suits the output, and report the outcome to the proxy. The account
 * is held only weakly, so receipt creation can find it gone.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLLanguageUtils;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public request methods only check the listener on the calling thread; all other checks and all
 * output work run later inside the posted runnable.
 */
abstract class ReceiptProcessor implements ECLReceiptProcessorInterface {
	private static final Logger logger = LoggerFactory.getLogger(ReceiptProcessor.class);

	/**
	 * Wraps the slf4j logger; every message from this class goes through this wrapper.
	 */
	private static final CommerceLogger receiptLogger = CommerceLogger.getLogger(logger);

	/**
	 * Handed to each listener proxy that the request methods create.
	 */
	protected ECLDispatcher queue;

	/**
	 * Held weakly so this processor does not keep the account alive; each use must check get() for
	 * null.
	 */
	protected WeakReference<Account> account;

	/**
	 * Obtained from the commerce factories rather than passed in, and separate from queue; every
	 * request runnable is posted here.
	 */
	private ECLDispatcher dispatcher;

	protected ReceiptProcessor(ECLDispatcher queue, Account account) {
		this.queue = queue;
		this.account = new WeakReference<>(account);
		dispatcher = ECLCommerce.commerceFactories.getDispatcher();
	}

	@Override
	public void printReceipt(final ECLReceiptInterface receiptInterface, final ECLPrinterInterface printerInterface, final ECLReceiptProcessingListener listener) {
		// A null listener ends the call before anything is posted, because nothing could receive
		// the result; only a warning is logged.
		if(listener == null) {
			receiptLogger.warn("ECLReceiptProcessingListener null in ReceiptProcessor. Receipt not printed");
			return;
		}

		// Everything inside runs later on the dispatcher, so the caller gets no result from this
		// method and must wait for a listener callback.
		dispatcher.postRunnable(() -> {
			ReceiptProcessingListenerDispatcher proxy = new ReceiptProcessingListenerDispatcher(listener, queue);

			// Both receipt and printer are required; the failure callback still carries whatever
			// receipt was given, which may be null.
			if ((receiptInterface == null) || (printerInterface == null)) {
				proxy.receiptDidFail(receiptInterface, ECLReceiptOutputType.PRINTER, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent));
				return;
			}

			// The allowed outputs depend on receipt type: TRANSACTION and HISTORICAL receipts each
			// have their own list, and any other type gets an empty list, so every output is
			// rejected.
			List<ECLReceiptOutputType> supportedOutputs = getSupportedOutputs(receiptInterface);
			if (!supportedOutputs.contains(ECLReceiptOutputType.PRINTER)) {
				proxy.receiptDidFail(receiptInterface, ECLReceiptOutputType.PRINTER, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptValidationUnsupportedOutputType));
				return;
			}

			// The printer is validated first, and the receipt only if the printer passes, so only
			// the first error found is reported.
			ECLCommerceError error = printerInterface.validate();
			if (error == null) {
				error = receiptInterface.validate();
			}
			if (error == null) {
				// The cast requires the receipt to extend AbstractReceipt, or a ClassCastException
				// is thrown inside the runnable.
				prvPrintReceipt((AbstractReceipt) receiptInterface, printerInterface, proxy);
			} else {
				proxy.receiptDidFail(receiptInterface, ECLReceiptOutputType.PRINTER, error);
			}
		});
		// Logged as soon as the runnable is posted, usually before printing has started.
		receiptLogger.info("printReceipt exit");
	}

	//Used to email Receipt to customer
	@Override
	public void emailReceipt(final ECLReceiptInterface receiptInterface, final String emailAddress, final ECLReceiptProcessingListener listener) {
		// Same as the four-argument form with willSaveEmailAddress set to false.
		emailReceipt(receiptInterface, emailAddress, false, listener);
	}

	//Used to email Receipt to customer, boolean flag to store email address for future use
	@Override
	public void emailReceipt(final ECLReceiptInterface receiptInterface, final String emailAddress, final boolean willSaveEmailAddress, final ECLReceiptProcessingListener listener) {
		if(listener == null) {
			receiptLogger.warn("ECLReceiptProcessingListener null in ReceiptProcessor. Receipt not emailed");
			return;
		}

		dispatcher.postRunnable(() -> {
			ReceiptProcessingListenerDispatcher proxy = new ReceiptProcessingListenerDispatcher(listener, queue);

			if (receiptInterface == null) {
				// With no receipt there is nothing to pass on, so null is reported as the receipt.
				proxy.receiptDidFail(null, ECLReceiptOutputType.EMAIL, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent));
				return;
			}

			List<ECLReceiptOutputType> supportedOutputs = getSupportedOutputs(receiptInterface);
			if (!supportedOutputs.contains(ECLReceiptOutputType.EMAIL)) {
				proxy.receiptDidFail(receiptInterface, ECLReceiptOutputType.EMAIL, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptValidationUnsupportedOutputType));
				return;
			}

			// The address check rejects only null or whitespace; for example "  " fails with
			// NoEmailAddress, while any other text, such as "x", goes on to receipt validation.
			ECLCommerceError error = validateEmailAddress(emailAddress);
			if (error == null) {
				error = receiptInterface.validate();
			}
			if (error == null) {
				// The proxy is passed as the listener, so the worker's callbacks go through it.
				prvEmailReceipt((AbstractReceipt) receiptInterface, emailAddress, willSaveEmailAddress, proxy);
			} else {
				proxy.receiptDidFail(receiptInterface, ECLReceiptOutputType.EMAIL, error);
			}
		});
	}

	//Used to text Receipt to customer
	@Override
	public void smsReceipt(final ECLReceiptInterface receiptInterface, final String phoneNumber, final ECLReceiptProcessingListener listener) {
		if(listener == null) {
			receiptLogger.warn("ECLReceiptProcessingListener null in ReceiptProcessor. Receipt not SMS-ed");
			return;
		}

		dispatcher.postRunnable(() -> {
			ReceiptProcessingListenerDispatcher proxy = new ReceiptProcessingListenerDispatcher(listener, queue);

			if (receiptInterface == null) {
				proxy.receiptDidFail(null, ECLReceiptOutputType.SMS, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent));
				return;
			}

			List<ECLReceiptOutputType> supportedOutputs = getSupportedOutputs(receiptInterface);
			if (!supportedOutputs.contains(ECLReceiptOutputType.SMS)) {
				proxy.receiptDidFail(receiptInterface, ECLReceiptOutputType.SMS, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptValidationUnsupportedOutputType));
				return;
			}

			// The phone check works like the email check: it rejects only null or blank input and
			// does not check the format.
			ECLCommerceError error = validatePhoneNumber(phoneNumber);
			if (error == null) {
				error = receiptInterface.validate();
			}
			if (error == null) {
				prvSmsReceipt((AbstractReceipt) receiptInterface, phoneNumber, proxy);
			} else {
				proxy.receiptDidFail(receiptInterface, ECLReceiptOutputType.SMS, error);
			}
		});
	}

	@Override
	public void saveReceiptToFile(final ECLReceiptInterface receiptInterface, final ECLReceiptProcessingListener listener, final File saveDir) {
		if(listener == null) {
			receiptLogger.warn("ECLReceiptProcessingListener null in ReceiptProcessor. Receipt not saved");
			return;
		}

		dispatcher.postRunnable(() -> {
			ReceiptProcessingListenerDispatcher proxy = new ReceiptProcessingListenerDispatcher(listener, queue);

			if (receiptInterface == null) {
				receiptLogger.error("required parameter 'receipt' is null, receipt not saved");
				proxy.receiptDidFail(null, ECLReceiptOutputType.FILE, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent));
				return;
			}

			List<ECLReceiptOutputType> supportedOutputs = getSupportedOutputs(receiptInterface);
			if (!supportedOutputs.contains(ECLReceiptOutputType.FILE)) {
				proxy.receiptDidFail(receiptInterface, ECLReceiptOutputType.FILE, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptValidationUnsupportedOutputType));
				return;
			}

			// File output has no address to check, so only the receipt itself is validated.
			ECLCommerceError error = receiptInterface.validate();
			if (error == null) {
				// A null saveDir is passed on as is; the worker then writes relative to the
				// working directory.
				writeReceiptToFile((AbstractReceipt) receiptInterface, proxy, saveDir);
			} else {
				proxy.receiptDidFail(receiptInterface, ECLReceiptOutputType.FILE, error);
			}
		});
	}

	@Override
	public void generateReceiptText(final ECLReceiptInterface receiptInterface, final ECLReceiptContentListener receiptContentListener) {
		// A null content listener ends the call before anything is posted.
		if(receiptContentListener == null) {
			receiptLogger.warn("ECLReceiptProcessingListener null in ReceiptProcessor. Receipt not saved");
			return;
		}

		dispatcher.postRunnable(() -> {
			// Text output uses the content-listener proxy, which can also deliver the generated
			// text.
			ReceiptContentListenerDispatcher proxy = new ReceiptContentListenerDispatcher(receiptContentListener, queue);

			if (receiptInterface == null) {
				receiptLogger.error("required parameter 'receipt' is null, receipt not saved");
				// Text output reports ECLTransactionReceiptFailure instead of ReceiptNotSent, and
				// it skips the supported-output check, so any receipt type that passes validation
				// can be rendered as text.
				proxy.receiptDidFail(null, ECLReceiptOutputType.TEXT, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptFailure));
				return;
			}

			ECLCommerceError error = receiptInterface.validate();
			if (error == null) {
				prvGenerateReceiptText((AbstractReceipt) receiptInterface, proxy);
			} else {
				proxy.receiptDidFail(receiptInterface, ECLReceiptOutputType.TEXT, error);
			}
		});
	}

	//Help to re-use validation of email method
	ECLCommerceError validateEmailAddress(String emailAddress) {
		// Trimming makes whitespace-only addresses count as missing. The error is returned, not
		// thrown, and null means the address is valid.
		return (emailAddress == null || emailAddress.trim().isEmpty())
					   ? new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptValidationNoEmailAddress)
					   : null;
	}

	//Help to re-use validation of phone number method
	ECLCommerceError validatePhoneNumber(String phoneNumber) {
		return (phoneNumber == null || phoneNumber.trim().isEmpty())
					   ? new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptValidationNoPhoneNumber)
					   : null;

	}

	//Returns a list of supported outputs for the given receipt
	List<ECLReceiptOutputType> getSupportedOutputs(ECLReceiptInterface receiptInterface) {
		List<ECLReceiptOutputType> supportedOutputs;

		// getType() is called without a null check; every caller rejects a null receipt before
		// calling this.
		switch (receiptInterface.getType()) {
			case TRANSACTION:
				supportedOutputs = supportedOutputsForCurrentTransaction();
				break;

			case HISTORICAL:
				supportedOutputs = supportedOutputsForHistoricalTransaction();
				break;

			default:
				// A fresh empty list, so every contains() check fails and the caller reports
				// UnsupportedOutputType.
				supportedOutputs = new ArrayList<>();
				break;
		}
		return supportedOutputs;
	}

	@Override
	public ECLReceiptInterface createReceiptForCurrentTransaction(ECLTransactionInterface currentTransaction, ECLTenderInterface currentTender, ECLTransactionOutcome currentTransactionOutcome, ECLAccountInformation currentAccountInformation) {

		// Account information may be null, because the account's own is used in its place below.
		if (currentTransaction == null || currentTender == null || currentTransactionOutcome == null) {
			receiptLogger.error("a required input parameter was null, unable to create receipt");
			return null;
		}

		// If the account has been collected, no receipt is built and the caller gets null.
		Account theAccount = account.get();
		if (theAccount == null) {
			receiptLogger.error("couldn't retrieve account");
			return null;
		}

		TransactionReceipt receipt = ECLCommerceExtension.Instance.getCommerceFactory().createTransactionReceipt(currentTransaction, currentTender, currentTransactionOutcome);
		// Account information given by the caller takes priority; without it, the account's own is
		// used.
		receipt.setAccountInformation((currentAccountInformation == null) ? theAccount.getAccountInformation() : currentAccountInformation);
		return receipt;
	}

	@Override
	public ECLReceiptInterface createReceiptForCurrentTransaction(ECLTransactionInterface currentTransaction, ECLTenderInterface currentTender, ECLTransactionOutcome currentTransactionOutcome, ECLAccountInformation currentAccountInformation, ECLLanguageInformation currentLang) {

		// This overload also requires a language, which decides the receipt locale.
		if (currentTransaction == null || currentTender == null || currentTransactionOutcome == null || currentLang == null) {
			receiptLogger.error("a required input parameter was null, unable to create receipt");
			return null;
		}

		Account theAccount = account.get();
		if (theAccount == null) {
			receiptLogger.error("couldn't retrieve account");
			return null;
		}

		TransactionReceipt receipt = ECLCommerceExtension.Instance.getCommerceFactory().createTransactionReceipt(currentTransaction, currentTender, currentTransactionOutcome);
		receipt.setAccountInformation((currentAccountInformation == null) ? theAccount.getAccountInformation() : currentAccountInformation);

		// The locale comes from the requested language if it is supported; otherwise it comes from
		// the fallback language that ECLLanguageUtils gives for it.
		if (ECLLanguageUtils.isLanguageSupported(currentLang)) {
			receipt.setLocale(StringTables.localeFor(currentLang));
		} else {
			// unsupported language, use its fallback
			receipt.setLocale(StringTables.localeFor(ECLLanguageUtils.getFallbackLanguage(currentLang)));
		}
		return receipt;
	}

	@Override
	public ECLReceiptInterface createReceiptForHistoricalTransaction(ECLTransactionSearchResult transaction) {

		if (transaction == null) {
			receiptLogger.error("search result parameter was null, unable to create receipt");
			return null;
		}

		HistoricalReceipt receipt = ECLCommerceExtension.Instance.getCommerceFactory().createHistoricalReceipt(transaction);
		// A collected account does not stop creation here, unlike for current transactions; the
		// receipt is returned without account information.
		Account ptr = account.get();
		if (ptr != null) {
			receipt.setAccountInformation(ptr.getAccountInformation());
		}
		return receipt;
	}

	protected void prvGenerateReceiptText(AbstractReceipt receipt, ReceiptContentListenerDispatcher proxy) {
		// The text provider wraps the content-listener proxy, so alignment bytes and line width
		// come from the caller's listener.
		ReceiptGenerator formatter = createFormatter(receipt, new ReceiptToTextFormatProvider(proxy));

		if (formatter != null) {
			try {
				// generate() can throw IOException, which is caught below and reported as
				// ECLTransactionReceiptFailure.
				byte[] receiptContents = formatter.generate();
				// The bytes are decoded with the platform default charset. The contents are
				// delivered before the success callback.
				proxy.notifyReceiptContents(receipt, new String(receiptContents));
				proxy.receiptDidSucceed(receipt, ECLReceiptOutputType.TEXT);
			} catch (IOException e) {
				proxy.receiptDidFail(receipt, ECLReceiptOutputType.TEXT, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptFailure));
			}
		} else {
			receiptLogger.warn("Failed to create formatter");
			proxy.receiptDidFail(receipt, ECLReceiptOutputType.TEXT, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptFailure));
		}
	}

	protected void prvEmailReceipt(AbstractReceipt receipt, String emailAddress, boolean willSaveEmailAddress, ECLReceiptProcessingListener listener) {}

	protected void prvSmsReceipt(AbstractReceipt receipt, String phoneNumber, ECLReceiptProcessingListener listener) {}

	/**
	 * Only ReceiptInfoProvider receipts are written, since the file name needs the transaction
	 * identifier.
	 */
	protected void writeReceiptToFile(AbstractReceipt receipt, ECLReceiptProcessingListener listener, File saveDir) {
		if(receipt instanceof ReceiptInfoProvider) {
			FileOutputStream fos = null;
			ECLCommerceError error = null;
			try {
				// For example, identifier 123 gives TransactionReceipt123.txt, so saving the same
				// transaction again replaces the earlier file.
				String fileName = "TransactionReceipt" + ((ReceiptInfoProvider)receipt).getTransactionIdentifier() + ".txt";
				if (saveDir == null) {
					// A bare file name resolves against the process working directory.
					fos = new FileOutputStream(fileName);
				} else {
					File file = new File(saveDir, fileName);
					fos = new FileOutputStream(file);
					receiptLogger.info("SaveTo " + file.getAbsolutePath());
				}
				// The stream is already open when the formatter is built, so a formatter failure
				// still leaves an empty file on disk.
				ReceiptGenerator formatter = createFormatter(receipt, new ReceiptToFileFormatProvider());
				if (formatter != null) {
					byte[] formattedByteArray = formatter.generate();
					fos.write(formattedByteArray);
				} else {
					receiptLogger.warn("Failed to create formatter");
					error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent);
				}
			} catch (IOException ioe) {
				receiptLogger.warn("An IOException occurred while writing receipt to file: ");
				receiptLogger.warn(ioe.getLocalizedMessage());
				error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent);
			} finally {
				// Closing happens in finally. A null stream means opening failed, which sets
				// NotSent, and a close failure replaces any earlier result with NotSent.
				try {
					if(fos != null) {
						fos.close();
					} else {
						receiptLogger.warn("Receipt writer was null");
						error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent);
					}
				} catch (IOException ioe) {
					receiptLogger.warn("An IOException occurred while writing receipt to file: ");
					receiptLogger.warn(ioe.getLocalizedMessage());
					error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent);
				}
			}
			// The listener gets exactly one callback, and only after the stream is closed.
			if(error == null) {
				listener.receiptDidSucceed(receipt, ECLReceiptOutputType.FILE);
			} else {
				listener.receiptDidFail(receipt, ECLReceiptOutputType.FILE, error);
			}
		}
	}

	protected void prvPrintReceipt(AbstractReceipt receipt, ECLPrinterInterface printerInterface, ECLReceiptProcessingListener listener) {

		// The printer must extend AbstractPrinter; this cast runs before the try block below.
		AbstractPrinter printer = (AbstractPrinter) printerInterface;

		receiptLogger.info("prvPrintReceipt");
		ECCError error = null;
		try {
			// The printer is itself the format provider, so its own control bytes shape the
			// formatted output.
			ReceiptGenerator formatter = createFormatter(receipt, printer);
			if (formatter != null) {
				// The printer's result is passed on as is, and a null result counts as success
				// below.
				error = printer.sendToPrinter(formatter.generate());
			} else {
				receiptLogger.error("failed to create formatter");
				error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent);
			}
		} catch (Throwable t) {
			receiptLogger.error("prvPrintReceipt", t);
			error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReceiptNotSent);
		}

		if (error == null) {
			listener.receiptDidSucceed(receipt, ECLReceiptOutputType.PRINTER);
		} else {
			listener.receiptDidFail(receipt, ECLReceiptOutputType.PRINTER, error);
		}
	}

	/**
	 * Returns null for receipts that are not ReceiptInfoProvider; each caller turns that null into
	 * a failure callback.
	 */
	private ReceiptGenerator createFormatter(AbstractReceipt receipt, FormatProvider formatProvider) {

		ReceiptGenerator callee = null;

		if (receipt instanceof ReceiptInfoProvider) {
			callee = ECLCommerceExtension.Instance.getCommerceFactory().createFormatterForReceipt((ReceiptInfoProvider) receipt, formatProvider);
		} else {
			receiptLogger.error("getFormatterForReceipt - NULL");
		}
		return callee;
	}


}
