package com.fenterio.commerce;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Settings of a raster print job: print speed, what the printer does at the end of a page and at
 * the end of the document, top margin, page length and side margins. h() gives the commands that
 * open raster mode with these settings, i() the command that leaves it. Numeric parameters are sent
 * as decimal text in the given charset, each command ending with NUL.
 */
class StarRasterDocument {

    private static final byte ESC = 0x1b;
    private static final byte NUL = 0x00;

    enum RasSpeed {
        Medium(1);

        final int code;

        RasSpeed(int code) {
            this.code = code;
        }
    }

    enum RasPageEndMode {
        None(1),
        FeedAndFullCut(9);

        final int code;

        RasPageEndMode(int code) {
            this.code = code;
        }
    }

    enum RasTopMargin {
        Standard(0);

        final int code;

        RasTopMargin(int code) {
            this.code = code;
        }
    }

    private final RasSpeed speed;
    private final RasPageEndMode endOfPageBehaviour;
    private final RasPageEndMode endOfDocumentBehaviour;
    private final RasTopMargin topMargin;
    private final int pageLength;
    private final int leftMargin;
    private final int rightMargin;
    private final Charset charset;

    StarRasterDocument(RasSpeed speed, RasPageEndMode endOfPageBehaviour, RasPageEndMode endOfDocumentBehaviour,
                       RasTopMargin topMargin, int pageLength, int leftMargin, int rightMargin, Charset charset) {
        this.speed = speed;
        this.endOfPageBehaviour = endOfPageBehaviour;
        this.endOfDocumentBehaviour = endOfDocumentBehaviour;
        this.topMargin = topMargin;
        this.pageLength = pageLength;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.charset = charset;
    }

    /**
     * Enter raster mode, then quality/speed, top margin, page length (0 = continuous), left and
     * right margins, end-of-page and end-of-document modes.
     */
    byte[] h() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command('A'));
        out.write(command('Q', speed.code));
        out.write(command('T', topMargin.code));
        out.write(command('P', pageLength));
        out.write(command("ml", leftMargin));
        out.write(command("mr", rightMargin));
        out.write(command('F', endOfPageBehaviour.code));
        out.write(command('E', endOfDocumentBehaviour.code));
        return out.toByteArray();
    }

    /**
     * Leave raster mode.
     */
    byte[] i() {
        return command('B');
    }

    private static byte[] command(char name) {
        return new byte[] {ESC, '*', 'r', (byte) name};
    }

    private byte[] command(char name, int value) {
        return command(String.valueOf(name), value);
    }

    private byte[] command(String name, int value) {
        byte[] nameBytes = name.getBytes(charset);
        byte[] valueBytes = Integer.toString(value).getBytes(charset);
        byte[] bytes = new byte[3 + nameBytes.length + valueBytes.length + 1];
        bytes[0] = ESC;
        bytes[1] = '*';
        bytes[2] = 'r';
        System.arraycopy(nameBytes, 0, bytes, 3, nameBytes.length);
        System.arraycopy(valueBytes, 0, bytes, 3 + nameBytes.length, valueBytes.length);
        bytes[bytes.length - 1] = NUL;
        return bytes;
    }
}
