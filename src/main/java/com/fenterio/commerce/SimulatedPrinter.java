/*
 * Simulates a printer that is always online and sends nothing anywhere. Each formatting query
 * returns an empty byte array, so no control bytes are produced. The width in characters equals
 * the 48-column paper size and text is encoded as US-ASCII. Image conversions return either a
 * bitmap that does nothing or null.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import nornelin.graphics.Bitmap;

import java.io.OutputStream;
import java.nio.charset.Charset;

class SimulatedPrinter extends AbstractPrinter {

	SimulatedPrinter(ECLDispatcher dispatcher) {
		super(dispatcher);
	}

	@Override
	public boolean isPrinterOnline() {
		return true;
	}

	@Override
	public byte[] getInitialFormattingBytes() {
		return new byte[0];
	}

	@Override
	public String getPrinterName() {
		return "SimulatedPrinter";
	}

	@Override
	public int getPaperSize() {
		return 48;
	}

	@Override
	public byte[] getRightAlignmentBytes() {
		return new byte[0];
	}

	@Override
	public byte[] getLeftAlignmentBytes() {
		return new byte[0];
	}

	@Override
	public byte[] getCenterAlignmentBytes() {
		return new byte[0];
	}

	@Override
	public byte[] getFeedBytes() {
		return new byte[0];
	}

	@Override
	public byte[] getEmphasizedText(boolean toggleOn) {
		return new byte[0];
	}

	@Override
	public byte[] getBigFontBytes(boolean toggleOn) {
		return new byte[0];
	}

	@Override
	public byte[] getColorBytes(FormatProvider.Color color) {
		return new byte[0];
	}

	@Override
	public int getWidthInCharacters() {
		// The width follows the paper size, so changing 48 in getPaperSize changes both values.
		return getPaperSize();
	}

	@Override
	protected ECCError sendToPrinter(byte[] bytes) {
		// No bytes leave the process; every print job gets a null error back.
		return null;
	}

	@Override
	public byte[] getPrintImageBytes(Bitmap img, boolean feedAndCut) {
		return new byte[0];
	}

	@Override
	public Bitmap convertBase64ToBitmap(String base64Image) {
		// The base64 input is ignored. The returned bitmap reports zero width and height, reads 0
		// for every pixel, ignores every drawing call and fails to compress.
		Bitmap b = new Bitmap() {
			@Override
			public void initialize(int width, int height, Bitmap.Config config) {
				return;
			}

			@Override
			public int getWidth() {
				return 0;
			}

			@Override
			public int getHeight() {
				return 0;
			}

			@Override
			public int getRGB(int x, int y) {
				return 0;
			}

			@Override
			public void fillWithColor(int left, int top, int right, int bottom, nornelin.graphics.Color color) {

			}

			@Override
			public void overlayWithText(String text, nornelin.graphics.Color color) {

			}

			@Override
			public void scaleImage(int newWidth, int newHeight, boolean filter) {

			}

			@Override
			public void convertToBlackAndWhite() {

			}

			@Override
			public void trimWhiteSpaceAroundEdges() {
			}


			@Override
			public boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
				return false;
			}
		};

		return b;
	}

	@Override
	public Bitmap convertSigBin2ToBitmap(String data) {
		// Signature data is not converted; callers receive null and must handle it.
		return null;
	}

	@Override
	public Charset getCharset() {
		return Charset.forName("US-ASCII");
	}

}
