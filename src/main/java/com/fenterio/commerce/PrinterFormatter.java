/*
 * Converts tagged receipt text into printer bytes, with the FormatProvider supplying every
 * printer-specific byte sequence. Text runs go through a word-wrapping stream limited to the
 * provider's width, while control bytes and images are written raw and do not count toward line
 * length. Two toggle tags make the following text run be decoded as a base64 image or a signature
 * bitmap. The output begins with the provider's initial bytes and ends with its feed bytes.
 */
package com.fenterio.commerce;

import nornelin.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PrinterFormatter {					

	/**
	 * Each tag is a tilde followed by two characters; the parser compares with endsWith, and only
	 * RED_TAG is compared ignoring case.
	 */
	static final String NEWLINE_TAG 		= "~0A";
	static final String RED_TAG 			= "~12";
	static final String IMAGE_TAG 			= "~0i";
	static final String SIGNATURE_TAG   	= "~0S";
	static final String CENTER_TAG 			= "~0C";
	static final String RIGHT_TAG 			= "~0R";
	static final String LEFT_TAG 			= "~0L";
	static final String BIG_FONT_ON_TAG 	= "~1B";
	static final String BIG_FONT_OFF_TAG 	= "~0B";
	static final String EMPHASIS_ON_TAG 	= "~1E";
	static final String EMPHASIS_OFF_TAG 	= "~0E";
	static final String FEED_TAG 			= "~0F";

	static byte[] formatText(String formattedText, FormatProvider formatProvider) throws IOException {
		WordWrappingOutputStream outputStream = new WordWrappingOutputStream(new ByteArrayOutputStream(), formatProvider.getWidthInCharacters(),
				formatProvider.getLeftAlignmentBytes(), formatProvider.getRightAlignmentBytes(), formatProvider.getCharset());

		// Each match is a run of plain text followed by an optional formatting tag.
		Matcher m = Pattern.compile("([^~]*)(~?..)?").matcher(formattedText);

		boolean imageTagOpen = false;
		boolean sigBinOpen = false;
		Bitmap bitmap;
		byte[] printImageBytes;

		outputStream.writeRaw(formatProvider.getInitialFormattingBytes());
		
		// For example, "Hi~0Athere" matches "Hi" with "~0A", which writes text and then a newline,
		// and then matches "there" with no tag; a final empty match at the end writes nothing.
		while (m.find()) {
			String sectionOfText = m.group(1);
			String indicator = m.group(2);

			// An image is written as "~0i", the data, then "~0i": the first tag opens the mode,
			// the next run holds the data up to the next tilde, and the closing tag turns the mode
			// off.
			if (imageTagOpen) {
				bitmap = formatProvider.convertBase64ToBitmap(sectionOfText);
				printImageBytes = formatProvider.getPrintImageBytes(bitmap, false);
				outputStream.writeRaw(printImageBytes);
			} else if (sigBinOpen) {
				bitmap = formatProvider.convertSigBin2ToBitmap(sectionOfText);
				printImageBytes = formatProvider.getPrintImageBytes(bitmap, false);
				outputStream.writeRaw(printImageBytes);
			} else {
				// Plain text goes through writeBytes, which breaks at exactly the width without
				// looking for spaces.
				outputStream.writeBytes(sectionOfText.getBytes(formatProvider.getCharset()));
			}

			// An unknown tag such as "~9Z" matches none of these branches and is dropped without
			// output.
			if(indicator != null) {
				if (indicator.equalsIgnoreCase(RED_TAG)) {
					outputStream.writeRaw(formatProvider.getColorBytes(FormatProvider.Color.RED));
				} else if (indicator.endsWith(NEWLINE_TAG)) {
					outputStream.newLine();
				} else if (indicator.endsWith(CENTER_TAG)) {
					byte[] center = formatProvider.getCenterAlignmentBytes();
					outputStream.writeRaw(center);
				} else if (indicator.endsWith(LEFT_TAG)) {
					byte[] left = formatProvider.getLeftAlignmentBytes();
					outputStream.writeRaw(left);
				} else if (indicator.endsWith(RIGHT_TAG)) {
					byte[] right = formatProvider.getRightAlignmentBytes();
					outputStream.writeRaw(right);
				} else if (indicator.endsWith(BIG_FONT_ON_TAG)) {
					byte[] big = formatProvider.getBigFontBytes(true);
					outputStream.writeRaw(big);
				} else if (indicator.endsWith(BIG_FONT_OFF_TAG)) {
					byte[] big = formatProvider.getBigFontBytes(false);
					outputStream.writeRaw(big);
				} else if (indicator.endsWith(EMPHASIS_ON_TAG)) {
					byte[] emp = formatProvider.getEmphasizedText(true);
					outputStream.writeRaw(emp);
				} else if (indicator.endsWith(EMPHASIS_OFF_TAG)) {
					byte[] emp = formatProvider.getEmphasizedText(false);
					outputStream.writeRaw(emp);
				} else if (indicator.endsWith(FEED_TAG)) {
					byte[] feed = formatProvider.getFeedBytes();
					outputStream.writeRaw(feed);
				} else if (indicator.endsWith(IMAGE_TAG)) {
					imageTagOpen = !imageTagOpen;
				} else if (indicator.endsWith(SIGNATURE_TAG)) {
					sigBinOpen = !sigBinOpen;
				}
			}
		}
		
		// Feed bytes always come last, after any text left on the final line.
		outputStream.writeRaw(formatProvider.getFeedBytes());

		return ((ByteArrayOutputStream) outputStream.getOutputStream()).toByteArray();
	}
}
