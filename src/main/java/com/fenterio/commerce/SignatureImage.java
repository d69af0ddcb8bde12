/*
 * Turns captured signature data into the compressed string and format code that a signature
 * request sends. Both are fixed when the object is built.
 */
package com.fenterio.commerce;

class SignatureImage {

	private static final int maxCompressedSize = 100;

	private String compressedData;
	private String format;

	public SignatureImage(ECLSignatureData signature) {
		this.compressedData = signature.getCompressedSignatureData(maxCompressedSize);
		this.format = formatCode(signature.getFormat());
	}

	public String getCompressedData() {
		return compressedData;
	}

	public String getFormat() {
		return format;
	}

	private String formatCode(ECLSignatureData.Format format) {
		switch(format) {
			case JPG:
				return "JPG";
			case SIG_BIN_2:
				return "SIG_BIN_2";
		}
		// Any format other than JPG and SIG_BIN_2 falls through the switch and is sent as "?".
		return "?";
	}
}
