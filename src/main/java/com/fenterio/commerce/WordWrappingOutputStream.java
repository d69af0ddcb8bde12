/*
 * Writes bytes to a stream and tracks the length of the current line, inserting a newline when
 * text would pass the width. With word wrapping, a line breaks at the last space that fits;
 * without it, the line breaks at exactly the width. Raw writes bypass the count. After a wrap, the
 * next explicit newLine also writes the left-alignment bytes.
 */
package com.fenterio.commerce;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

class WordWrappingOutputStream {
	private OutputStream outputStream;
	private int width;
	/**
	 * Counted in bytes, except in fillWithCharacter, which adds one per character.
	 */
	private int lineLength;
	private byte[] leftAlignmentBytes;
	private boolean indentPending;
	protected Charset charset;

	public WordWrappingOutputStream(OutputStream outputStream, int width, byte[] leftAlignmentBytes, byte[] rightAlignmentBytes, Charset charset) {
		this.outputStream = outputStream;
		this.width = width;
		this.lineLength = 0;
		this.leftAlignmentBytes = leftAlignmentBytes;
		this.indentPending = false;
		this.charset = charset;
	}

	void writeText(String appendMe) throws IOException {
		writeWithWrap(appendMe.getBytes(charset), false);
	}

	void writeBytes(byte[] appendMe) throws IOException {
		writeWithWrap(appendMe, false);
	}

	void writeWrappedText(String appendMe) throws IOException {
		this.writeWrappedBytes(appendMe.getBytes(charset));
	}

	void writeWrappedBytes(byte[] appendMe) throws IOException {
		writeWithWrap(appendMe, true);
	}

	private void writeWithWrap(byte[] appendMe, boolean wordWrap) throws IOException {
		int length = appendMe.length;
		int index = 0;
		// Example with width 10 on an empty line: wrapping "hello world again" writes "hello" and
		// "world" on separate lines and leaves "again" with lineLength 5; without wrapping, 25
		// bytes go out as 10, 10 and 5.
		while (lineLength + length > width) {
			int numberOfCharsOnLine = width;
			boolean reduced = false;
			if (wordWrap) {

				int foundWhiteSpace = -1;
				// Scans back from the last byte that fits and stops just after index; if no space
				// is found, the line breaks at the full width.
				for (int i = index + width - lineLength - 1; i > index; i--) {
					if (appendMe[i] == ' ') {
						foundWhiteSpace = i;
						break;
					}
				}
				if (foundWhiteSpace != -1) {
					numberOfCharsOnLine = foundWhiteSpace - index + lineLength;
					reduced = true;
				}
			}
			outputStream.write(appendMe, index, numberOfCharsOnLine - lineLength);
			outputStream.write("\n".getBytes(charset));
			indentPending = true;
			
			/**
			 * If the line was broken at a space, skip past that space
			 */
			
			if (reduced) {
				numberOfCharsOnLine++;
			}
			index += numberOfCharsOnLine - lineLength;
			length -= numberOfCharsOnLine - lineLength;
			lineLength = 0;
		}

		outputStream.write(appendMe, index, length);
		this.lineLength += length;

	}

	void writeRaw(byte[] appendMe) throws IOException {
		outputStream.write(appendMe);
	}

	void endLineIfStarted() throws IOException {
		if (lineLength > 0) {
			newLine();
		}
	}

	void newLine() throws IOException {
		byte[] newlineBytes = new byte[1];
		newlineBytes[0] = ((byte) 0x0a);
		outputStream.write(newlineBytes);
		// The left-alignment bytes follow only the first explicit newline after a wrap.
		if (indentPending) {
			outputStream.write(leftAlignmentBytes);
			indentPending = false;
		}

		lineLength = 0;
	}

	void writeSpaces(int numberOfSpaces) throws IOException {
		byte[] spaceByte = " ".getBytes(charset);
		for (int i = 0; i < numberOfSpaces; i++) {
			outputStream.write(spaceByte);
		}
	}



	OutputStream getOutputStream() {
		return outputStream;
	}

	void fillWithCharacter(Character whichCharacter) throws IOException {	
		byte[] whichCharacterBytes = whichCharacter.toString().getBytes(charset);
		while (this.lineLength < width) {
			outputStream.write(whichCharacterBytes);
			this.lineLength += 1;
		}

	}
}
