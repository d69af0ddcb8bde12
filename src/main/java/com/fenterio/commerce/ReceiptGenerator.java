/*
 * Base for receipt formatters that write receipt bytes into a word-wrapping printer over an
 * in-memory buffer. The constructor fixes the currency format, the minor-unit scale and the line
 * width from the format provider, and subclasses call the print helpers from generate. Money is
 * held in minor units and divided by currencyScale for display.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLTransactionLineItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

abstract class ReceiptGenerator {

	private static final String INDENT = "  ";
	protected ReceiptInfoProvider receiptInfoProvider;
	protected FormatProvider formatProvider;
	protected Charset charset;
	protected NumberFormat currencyFormat;
	protected double currencyScale;
	protected WordWrappingOutputStream printer;

	ReceiptGenerator(ReceiptInfoProvider receipt, FormatProvider formatProvider) {
		this.receiptInfoProvider = receipt;
		this.formatProvider = formatProvider;
		this.charset = formatProvider.getCharset();

		ECLCurrencyCode currencyCode = receipt.getCurrencyCode();
		// An unknown or unset currency is printed as US dollars.
		if (currencyCode == ECLCurrencyCode.UNKNOWN || currencyCode == ECLCurrencyCode.UNSET) {
			currencyCode = ECLCurrencyCode.USD;
		}
		Locale locale = localeForCurrency(currencyCode);
		currencyFormat = NumberFormat.getCurrencyInstance(locale);
		try {
			// If the code is not a known ISO currency, the exception is ignored and the locale's
			// own currency stays.
			Currency currency = Currency.getInstance(currencyCode.toString());
			currencyFormat.setCurrency(currency);
		} catch (Exception ex) {
			// NOP - leave default
		}
		// Two fraction digits give 100, so 1234 minor units print as 12.34.
		currencyScale = Math.pow(10, currencyCode.getFractionDigits());

		printer = new WordWrappingOutputStream(new ByteArrayOutputStream(), formatProvider.getWidthInCharacters(),
				formatProvider.getLeftAlignmentBytes(), formatProvider.getRightAlignmentBytes(), charset);
	}

	/**
	 * generate the receipt bytes
	 */
	public abstract byte[] generate() throws IOException;

	protected void printItems(ECLItemizableInterface items) throws IOException {
		if (items == null) {
			return;
		}

		List<ECLTransactionLineItem> itemList = items.getItems();

		for (ECLTransactionLineItem item : itemList) {
			ECLMoney itemsTotalAmount = null;
			ECLMoney itemPrice = item.getPricePerUnit();

			// NOTE: The CA$ should be replaced with $.
			Locale locale = null;
			if (itemPrice != null) {
				// BigDecimal.equals also compares scale, so a quantity of 1.00 goes through the
				// multiplication below.
				if (item.getQuantity().equals(BigDecimal.ONE)) {
					itemsTotalAmount = itemPrice;
				} else {
					BigDecimal itemsTotalAmountBigDecimalMinorUnits =
							ECLMoneyUtil.multiplyAsBigDecimal(itemPrice, item.getQuantity());
					// The product is in minor units, and moving the point left by the fraction
					// digits gives major units, so 750 with two digits becomes 7.50.
					BigDecimal itemsTotalAmountBigDecimal =
							itemsTotalAmountBigDecimalMinorUnits.movePointLeft(itemPrice.getCurrencyCode().getFractionDigits());
					itemsTotalAmount =
							ECLMoneyUtil.mintMoneyFromBigDecimal(
									itemPrice.getCurrencyCode(), itemsTotalAmountBigDecimal);
				}
				locale = localeForCurrency(itemPrice.getCurrencyCode());
			}
			// With no unit price the amount prints as zero and the quantity uses the default
			// locale.
			String amountString = formatMoney(itemsTotalAmount);
			String countString = formatNumber(item.getQuantity(), locale);
			printWrappedLine(item.getDescription() + " x " + countString, amountString);
		}
	}

	protected String formatNumber(BigDecimal number, Locale locale) {
		NumberFormat numberFormat;
		if (locale != null) {
			numberFormat = NumberFormat.getNumberInstance(locale);
		} else {
			numberFormat = NumberFormat.getNumberInstance();
		}
		numberFormat.setMinimumFractionDigits(0);
		return numberFormat.format(number);
	}

	protected String formatMoney(ECLMoney money) {
		String formattedMoney;
		if (money == null) {
			formattedMoney = currencyFormat.format(0L);
		}  else {
			formattedMoney = currencyFormat.format(money.getAmount() / currencyScale);
		}
		// Canadian amounts are shown with a plain dollar sign.
		return formattedMoney.replace("CA$", "$");
	}

	protected void printDivider() throws IOException {
		byte[] dots = encodeText("------------------------------------------------");
		printer.endLineIfStarted();
		int width = formatProvider.getWidthInCharacters();
		// Repeats the 48-dash block while the width exceeds it, then writes the rest, so a width
		// of 100 gives 48, 48 and 4 dashes.
		while (width > dots.length) {
			printer.writeBytes(dots);
			width -= dots.length;
		}
		printer.writeBytes(Arrays.copyOfRange(dots, 0, width));
		printer.newLine();
	}

	protected void printWrappedLine(String name, String value) throws IOException {
		// Room for the label is the width minus the value and a two-space indent, so width 32 with
		// value $12.34 leaves 24.
		int widthForItems = formatProvider.getWidthInCharacters() - value.length() - INDENT.length();
		if (name.length() > widthForItems) {
			String[] tokens = name.split(" ");
			boolean firstLine = true;
			StringBuffer sb = new StringBuffer();
			for (String token : tokens) {
				// Tokens are added while they fit under that width less one for the trailing
				// space. The first full line carries the value and later lines get the indent as
				// their value. If the first token alone is too long, the first line holds only the
				// value.
				if (sb.length() + token.length() > widthForItems - 1) {
					if (firstLine) {
						printLabeledLine(sb.toString(), value, false);
						firstLine = false;
					} else {
						printLabeledLine(sb.toString(), INDENT, false);
					}
					sb = new StringBuffer();
					sb.append(INDENT);
				}
				sb.append(token);
				sb.append(" ");
			}
			if (sb.length() > 0) {
				printLabeledLine(sb.toString(), INDENT, false);
			}
		} else {
			printLabeledLine(name, value, false);
		}
	}

	protected void printLabeledLine(String name, String value, boolean useBigFont) throws IOException {
		// A null or one-character value prints nothing, which is why continuation lines pass the
		// two-space indent as their value.
		if (value != null && value.length() > 1) {
			// Alignment codes place the name left and the value right. Big font, when asked for,
			// covers only the value, and each line ends back in left alignment.
			printer.writeRaw(formatProvider.getLeftAlignmentBytes());
			printer.writeBytes(name.getBytes(charset));
			if (useBigFont) {
				printer.writeRaw(formatProvider.getBigFontBytes(true));
			}
			printer.writeRaw(formatProvider.getRightAlignmentBytes());
			printer.writeBytes(value.getBytes(charset));
			printer.newLine();
			if (useBigFont) {
				printer.writeRaw(formatProvider.getBigFontBytes(false));
			}
			printer.writeRaw(formatProvider.getLeftAlignmentBytes());
		}
	}

	protected byte[] encodeText(String string) {
		return string.getBytes(charset);
	}

	protected Locale localeForCurrency(ECLCurrencyCode currencyCode) {
		// Only CAD maps to the Canadian locale; every other currency uses the US locale.
		switch (currencyCode) {
		case CAD:
			return Locale.CANADA;
		default:
			return Locale.US;
		}
	}
}
