/*
 * Stand-in for the reader device itself (a USB reader of the RP750x class), which can't be had
 * here. While one is attached (attach(card), or at start when the system property
 * "landicorp.simulated.reader" names a properties file of the card, or "default"), the USB search
 * reports it under DEVICE_NAME and UsbManagerAPI opens it when no real reader is plugged in; each
 * command frame written to it is answered here as payload + status word 9000. The answers are
 * worked out from the configured test card and from the command: the data object lists set by
 * FF8107 give the layout of the EMV replies, the amount and terminal data of the transaction
 * commands are echoed, the cryptogram, the transaction counter, the KSN counter and the
 * encrypted card data are computed. The card is "swiped" or "inserted" as soon as the reader
 * asks for it; a swipe at the EMV start also gives virtual track 6 (first 6 and last 4 PAN digits,
 * expiry, service code, name). The encryption is this stand-in's own (AES under a key taken from the KSN), not
 * the key scheme of a real reader. The reader answers on the audio jack too (opened while a
 * headset is plugged in). Given a "bluetoothAddress", its version carries that address and it
 * answers at it over Bluetooth; asked to pair, it shows a random LED sequence (a new one on
 * restart) and takes the confirmation or cancellation of it.
 */
package com.landicorp.usb.manager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SimulatedReader {

    public static final String DEVICE_NAME = "RP750X-SIM";
    public static final String PRODUCT_NAME = "RP750x";

    private static volatile SimulatedReader attached;

    /** The card's and reader's data; keys not given take these values. */
    private static final String[][] DEFAULTS = {
            {"serial", "SN0012345678901234567"}, {"model", "RP750X"}, {"ksn", "FFFF9876543210E00000"},
            {"pan", "4111111111111111"}, {"name", "DOE/JOHN"}, {"expiry", "2512"}, {"serviceCode", "201"},
            {"discretionary", "000"}, {"aid", "A0000000031010"}, {"label", "VISA"}, {"panSequence", "01"},
            {"aip", "1800"}, {"iad", "06010A03A00000"}, {"cvm", "1E0300"}, {"atc", "0000"}, {"cardKey", "00112233445566778899AABBCCDDEEFF"}, {"bluetoothAddress", ""}};

    private final Properties card = new Properties();
    private final Map<Integer, List<String>> dataObjectLists = new HashMap<Integer, List<String>>();
    private final Map<String, byte[]> transaction = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private int ksnCounter;
    private int atc;
    private String cardData = "";
    private final List<String> received = new ArrayList<String>();

    private SimulatedReader(Properties values) {
        for (String[] entry : DEFAULTS) {
            card.setProperty(entry[0], values.getProperty(entry[0], entry[1]));
        }
        ksnCounter = Integer.parseInt(card.getProperty("ksn").substring(15), 16);
        atc = Integer.parseInt(card.getProperty("atc"), 16);
    }

    /** Plugs in a reader holding this test card (keys as in DEFAULTS); replaces one attached before. */
    public static synchronized void attach(Properties card) {
        attached = new SimulatedReader(card);
    }

    public static synchronized void detach() {
        attached = null;
    }

    public static SimulatedReader attached() {
        return attached;
    }

    public String bluetoothAddress() {
        return card.getProperty("bluetoothAddress");
    }

    /** Answers the command on a thread of its own, handing the reply frame to replies. */
    public void answerLater(final byte[] command, final java.util.function.Consumer<byte[]> replies) {
        Thread answer = new Thread(() -> replies.accept(answer(command)), "simulated-reader");
        answer.setDaemon(true);
        answer.start();
    }

    /** The command frames received so far, as hex, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    /** One command frame (FF INS P1 P2 [Lc(2) data] Le) in, the reply frame out. */
    public synchronized byte[] answer(byte[] command) {
        received.add(toHex(command));
        int ins = command.length > 1 ? command[1] & 0xFF : -1;
        int p1 = command.length > 2 ? command[2] & 0xFF : -1;
        int p2 = command.length > 3 ? command[3] & 0xFF : -1;
        byte[] data = command.length > 6 ? Arrays.copyOfRange(command, 6, Math.min(command.length, 6 + (((command[4] & 0xFF) << 8) | (command[5] & 0xFF)))) : new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (ins == 0xFF) {
            // LED pairing (FFFFFFFF0x): start or restart answers the new sequence, one LED step a byte
            return p2 == 0xFF && (command[4] == 1 || command[4] == 4) ? randomBytes(4) : new byte[0];
        } else if (ins == 0x00 && p1 == 0x01 && !card.getProperty("bluetoothAddress").isEmpty()) {
            // long version block: model 16, boot/control/user/font/4 parameter files 64 each,
            // kernel, key and PED 10 each, serial 32, Bluetooth address 19
            write(out, padded(card.getProperty("model"), 16), padded("BOOT SIM 1.0", 64), padded("CTRL SIM 1.0", 64),
                    padded("USER SIM 1.0", 64), padded("EMV SIM", 10), padded("KEY SIM", 10), padded("PED SIM", 10),
                    padded("", 5 * 64), padded(card.getProperty("serial"), 32), padded(card.getProperty("bluetoothAddress"), 19));
        } else if (ins == 0x00 && p1 == 0x01) {
            // version block: model 16, boot/control/user file 48 each, kernel, key and PED 10 each
            write(out, padded(card.getProperty("model"), 16), padded("BOOT SIM 1.0", 48), padded("CTRL SIM 1.0", 48),
                    padded("USER SIM 1.0", 48), padded("EMV SIM", 10), padded("KEY SIM", 10), padded("PED SIM", 10));
        } else if (ins == 0x00 && p1 == 0x02) {
            // capabilities: terminal type, terminal and additional capabilities, interface flags, serial
            write(out, hex("22E0F8C86000F0A001010101000000"), ascii(card.getProperty("serial")));
        } else if (ins == 0x03 && p1 == 0x02) {
            String track1 = "B" + card.getProperty("pan") + "^" + card.getProperty("name") + "^" + track2Tail();
            String track2 = card.getProperty("pan") + "=" + track2Tail();
            write(out, track(track1, 0x20), track(track2, 0x30), new byte[]{1});
            encryptCardData(track2);
        } else if (ins == 0x84 && p1 == 0x00) {
            byte[] encrypted = encrypted();
            write(out, new byte[]{2, 0}, padded(ksn(), 41), new byte[3]);
            if (encrypted.length > 127) {
                write(out, new byte[]{(byte) 0x81});
            }
            write(out, new byte[]{(byte) encrypted.length}, encrypted);
        } else if (ins == 0x81 && p1 == 0x07) {
            List<String> tags = new ArrayList<String>();
            for (int i = 0; i < data.length; i += tagLength(data, i) + 1) {
                tags.add(toHex(Arrays.copyOfRange(data, i, i + tagLength(data, i))));
            }
            dataObjectLists.put(p2, tags);
        } else if (ins == 0x81 && p1 == 0x10) {
            transaction.clear();
            readTlv(data);
            if ("26".indexOf(card.getProperty("serviceCode").charAt(0)) >= 0) {
                write(out, new byte[]{0}, layout(dataObjectLists.get(0)));
            } else {
                // a card without a chip (service code not 2xx or 6xx) is swiped: its tracks as type, status 0000, length, characters;
                // virtual track 6: first 6 and last 4 PAN digits, expiry, service code, name
                String pan = card.getProperty("pan");
                String track1 = "B" + pan + "^" + card.getProperty("name") + "^" + track2Tail();
                String track2 = pan + "=" + track2Tail();
                String track6 = pan.substring(0, 6) + pan.substring(pan.length() - 4) + card.getProperty("expiry") + card.getProperty("serviceCode") + card.getProperty("name");
                write(out, new byte[]{2, 1, 0, 0, 0, (byte) track1.length()}, ascii(track1), new byte[]{2, 0, 0, 0, (byte) track2.length()}, ascii(track2),
                        new byte[]{6, 0, 0, 0, (byte) track6.length()}, ascii(track6));
                encryptCardData(track2);
            }
        } else if (ins == 0x81 && p1 == 0x13) {
            readTlv(data);
            atc++;
            transaction.put("9F37", randomBytes(4));
            generateCryptogram("80");
            encryptCardData(toHex(value("57")));
            write(out, new byte[]{1}, layout(dataObjectLists.get(1)));
        } else if (ins == 0x81 && p1 == 0x15) {
            readTlv(data);
            generateCryptogram(Arrays.equals(value("8A"), ascii("00")) ? "40" : "00");
            transaction.put("9B", hex("6800"));
            write(out, new byte[]{0}, layout(dataObjectLists.get(2)));
        }
        // any other command (AID and key lists, stop, display...) is taken with an empty success
        write(out, new byte[]{(byte) 0x90, 0});
        return out.toByteArray();
    }

    private String track2Tail() {
        return card.getProperty("expiry") + card.getProperty("serviceCode") + card.getProperty("discretionary");
    }

    /** The value of one data object: from the running transaction, else the card's or the reader's. */
    private byte[] value(String tag) {
        if (transaction.containsKey(tag)) {
            return transaction.get(tag);
        }
        String pan = card.getProperty("pan");
        switch (tag) {
            case "9F06":
            case "84":
                return hex(card.getProperty("aid"));
            case "50":
                return ascii(card.getProperty("label"));
            case "5A":
                return hex(pan.length() % 2 == 0 ? pan : pan + "F");
            case "57":
                String equivalent = pan + "D" + track2Tail();
                return hex(equivalent.length() % 2 == 0 ? equivalent : equivalent + "F");
            case "5F24":
                return hex(card.getProperty("expiry") + "31");
            case "5F20":
                return ascii(card.getProperty("name"));
            case "5F34":
                return hex(card.getProperty("panSequence"));
            case "82":
                return hex(card.getProperty("aip"));
            case "9F10":
                return hex(card.getProperty("iad"));
            case "9F34":
                return hex(card.getProperty("cvm"));
            case "9F36":
                return hex(String.format("%04X", atc));
            case "95":
                return new byte[5];
            case "9A":
                return hex(new SimpleDateFormat("yyMMdd").format(new Date()));
            case "9F1E":
                String serial = card.getProperty("serial");
                return ascii(serial.substring(Math.max(0, serial.length() - 8)));
            case "9F33":
                return hex("E0F8C8");
            case "9F35":
                return hex("22");
            case "9F39":
                return hex("05");
            case "DFAE01":
                return ascii(ksn());
            case "DF90":
                return encrypted();
            default:
                return new byte[0];
        }
    }

    /** The data objects of a list in its order: the reader's own (DF) and variable binary ones with a two-byte length, the others at their fixed length. */
    private byte[] layout(List<String> tagsAndLengths) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String tag : tagsAndLengths == null ? new ArrayList<String>() : tagsAndLengths) {
            byte[] value = value(tag);
            if (tag.startsWith("DF") || VARIABLE_BINARY.contains(tag)) {
                write(out, new byte[]{(byte) (value.length >> 8), (byte) value.length}, value);
            } else {
                write(out, Arrays.copyOf(value, FIXED_LENGTHS.getOrDefault(tag, value.length)));
            }
        }
        return out.toByteArray();
    }

    private static final List<String> VARIABLE_BINARY = Arrays.asList("9F06", "84", "9F10", "9F5B", "57", "9F6B", "91", "71", "72", "9F1D");
    private static final Map<String, Integer> FIXED_LENGTHS = new HashMap<String, Integer>();

    static {
        String[] fixed = {"50:16", "5A:10", "5F20:26", "9F02:6", "9F03:6", "9F26:8", "9F27:1", "95:5", "9F37:4", "9F36:2", "9A:3", "9C:1",
                "5F2A:2", "82:2", "9F1A:2", "9F34:3", "9F33:3", "9F35:1", "5F34:1", "5F24:3", "9F1E:8", "9F39:1", "9B:2", "8A:2"};
        for (String entry : fixed) {
            FIXED_LENGTHS.put(entry.substring(0, entry.indexOf(':')), Integer.valueOf(entry.substring(entry.indexOf(':') + 1)));
        }
    }

    /** The tags the terminal sends with a transaction command (tag, length, value) join the transaction's data. */
    private void readTlv(byte[] data) {
        int i = 0;
        while (i < data.length) {
            int tagLength = tagLength(data, i);
            String tag = toHex(Arrays.copyOfRange(data, i, i + tagLength));
            i += tagLength;
            int length = data[i++] & 0xFF;
            transaction.put(tag, Arrays.copyOfRange(data, i, Math.min(data.length, i + length)));
            i += length;
        }
    }

    /** EMV tags take one byte, or two when the low five bits of the first are set; the reader's DFAE0x tags take three. */
    private static int tagLength(byte[] data, int offset) {
        if ((data[offset] & 0x1F) != 0x1F) {
            return 1;
        }
        return (data[offset] & 0xFF) == 0xDF && offset + 1 < data.length && (data[offset + 1] & 0xFF) == 0xAE ? 3 : 2;
    }

    /** The card's application cryptogram: the first 8 bytes of SHA-256 over its key, the amount, ATC, UN and type. */
    private void generateCryptogram(String cryptogramInformation) {
        transaction.put("9F27", hex(cryptogramInformation));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String tag : new String[]{"9F02", "9F36", "9F37", "9F27"}) {
                digest.update(value(tag));
            }
            digest.update(hex(card.getProperty("cardKey")));
            transaction.put("9F26", Arrays.copyOf(digest.digest(), 8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new card read: the KSN moves on and the card data is kept for encryption under it. */
    private void encryptCardData(String clear) {
        ksnCounter++;
        cardData = clear;
    }

    private String ksn() {
        return card.getProperty("ksn").substring(0, 15) + String.format("%05X", ksnCounter);
    }

    private byte[] encrypted() {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(ascii(ksn())), 16);
            byte[] clear = ascii(cardData);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(Arrays.copyOf(clear, (clear.length + 15) / 16 * 16));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A track block: status 0, two-byte length, the characters less the track's base. */
    private static byte[] track(String text, int base) {
        byte[] block = new byte[3 + text.length()];
        block[1] = (byte) (text.length() >> 8);
        block[2] = (byte) text.length();
        for (int i = 0; i < text.length(); i++) {
            block[3 + i] = (byte) (text.charAt(i) - base);
        }
        return block;
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] padded(String text, int length) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) ' ');
        byte[] bytes = ascii(text);
        System.arraycopy(bytes, 0, data, 0, Math.min(bytes.length, length));
        return data;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    // after the tables above, which a reader attached here needs
    static {
        String file = System.getProperty("landicorp.simulated.reader");
        if (file != null) {
            Properties card = new Properties();
            if (!file.isEmpty() && !"default".equals(file)) {
                try (InputStream in = new FileInputStream(file)) {
                    card.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("can't read the simulated reader's card " + file, e);
                }
            }
            attach(card);
        }
    }

    private static void write(ByteArrayOutputStream out, byte[]... parts) {
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
    }
}
