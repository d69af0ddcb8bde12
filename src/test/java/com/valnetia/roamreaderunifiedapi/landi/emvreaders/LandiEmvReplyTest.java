/*
 * Feeds hand-built reader replies to LandiResponseParser and checks the EnumMap of Parameter
 * values it returns. Also checks the commands LandiCommandHelper builds and how the USB
 * auto-detect manager handles a device of another maker. Replies are written as hex strings, so
 * each byte can be traced in the test. In the EMV start transaction replies shown, the first byte
 * selects the response type, and each type has its own layout after it: length-prefixed DOL
 * fields, fixed-length fields or a list of applications.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.fenterio.terminal.roam.transaction.RuaTrackDataFormat;
import com.fenterio.terminal.roam.util.RuaTlvData;
import com.landicorp.usb.manager.SimulatedReader;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reader EMV replies read with the data object metadata of Parameter, as the transaction flow
 * gets them.
 */
@RunWith(RobolectricTestRunner.class)
public class LandiEmvReplyTest {

    /**
     * Order matters: the parser assigns the reply's fields to these parameters in this order, one
     * Parameter per field.
     */
    private static final List<Parameter> ONLINE_DOL = Arrays.asList(
            Parameter.AmountAuthorizedNumeric, Parameter.IssuerApplicationData, Parameter.ApplicationLabel);

    @Test
    public void contactlessOnlineRequestBecomesTheCardsEmvTags() {
        // Type byte 04, then three fields each with a two-byte length: 0006 with six amount bytes,
        // 0003 with three bytes, and 0004 with four label bytes.
        byte[] reply = HexUtils.convertHexToByteArray("04" + "0006000000001234" + "00030A0B0C" + "000456495341");

        EnumMap<Parameter, Object> data = LandiResponseParser.parseEMVCommandResponse(Command.EMVStartTransaction,
                null, null, null, null, ONLINE_DOL, reply);
        // The map is turned into EMV tags; the tag lookup accepts lowercase, as "9f10" shows, and
        // the label appears as hex under tag 50 while the map keeps it as text. Only the three DOL
        // fields become tags.
        RuaTlvData tlv = RuaTlvData.fromReaderResponse(data, "20260101", RuaTrackDataFormat.EMV);

        assertEquals(ResponseType.CONTACTLESS_ONLINE_DOL, data.get(Parameter.ResponseType));
        assertEquals("VISA", data.get(Parameter.ApplicationLabel));
        assertEquals("000000001234", tlv.getEmvTagValue("9F02"));
        assertEquals("0A0B0C", tlv.getEmvTagValue("9f10"));
        assertEquals("56495341", tlv.getEmvTagValue("50"));
        assertEquals(3, tlv.getEmvTags().size());
    }

    /** Key press capture carries its timeout in the two bytes its header declares. */
    @Test
    public void keyPressCaptureWritesItsTimeoutAsTwoBytes() {
        // 30 seconds is written as the two bytes 001E.
        assertEquals("FF09000002001E00", LandiCommandHelper.getCaptureKeyPressCommandWithTimeout(30));
    }

    @Test
    public void contactAmountRequestReadsFixedLengthFieldsWithoutLengthPrefix() {
        List<Parameter> amountDol = Arrays.asList(Parameter.TransactionCurrencyCode, Parameter.ApplicationIdentifier);
        // Type byte 00; the currency code is two fixed bytes with no length, while the AID carries
        // its length, 0007.
        byte[] reply = HexUtils.convertHexToByteArray("00" + "0840" + "0007A0000000031010");

        EnumMap<Parameter, Object> data = LandiResponseParser.parseEMVCommandResponse(Command.EMVStartTransaction,
                amountDol, null, null, null, null, reply);

        assertEquals(ResponseType.CONTACT_AMOUNT_DOL, data.get(Parameter.ResponseType));
        assertEquals("0840", data.get(Parameter.TransactionCurrencyCode));
        assertEquals("A0000000031010", data.get(Parameter.ApplicationIdentifier));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void applicationListGivesEachAidWithItsLabel() {
        // Type byte 01, then 02 applications; each entry is a one-byte AID length and the AID, a
        // one-byte label length and the label, then one more byte.
        byte[] reply = HexUtils.convertHexToByteArray("0102"
                + "07A0000000031010" + "04" + HexUtils.convertASCII2HexaDecimal("VISA") + "01"
                + "07A0000000041010" + "0A" + HexUtils.convertASCII2HexaDecimal("MASTERCARD") + "02");

        EnumMap<Parameter, Object> data = LandiResponseParser.parseEMVCommandResponse(Command.EMVStartTransaction,
                null, null, null, null, null, reply);
        List<ApplicationIdentifier> aids = (List<ApplicationIdentifier>) data.get(Parameter.ListOfApplicationIdentifiers);

        assertEquals(ResponseType.LIST_OF_AIDS, data.get(Parameter.ResponseType));
        assertEquals(2, aids.size());
        assertEquals("A0000000041010", aids.get(1).getAID());
        assertEquals("MASTERCARD", aids.get(1).getApplicationLabel());
    }

    /** A swipe reply ends after the last track the card has, and that is a card read. */
    @Test
    public void swipeReplyEndingAfterAnyTrackGivesTheCard() {
        // track() subtracts 0x20 from track 1 characters and 0x30 from track 2 characters, the
        // encoding the parser reverses.
        String track1 = track("%B4111111111111111^DOE/JOHN^2512101000?", 0x20);
        String track2 = track(";4111111111111111=25121010000000?", 0x30);
        // Track 1 alone, tracks 1 and 2, and all three tracks must each parse with no response
        // code set.
        for (String reply : new String[] {track1, track1 + track2, track1 + track2 + track("1", 0x30)}) {
            EnumMap<Parameter, Object> data = LandiResponseParser.parseReadMagneticCardDataCommandResponse(HexUtils.convertHexToByteArray(reply));
            assertNull(reply, data.get(Parameter.ResponseCode));
            assertEquals(CardType.MagneticStripe, data.get(Parameter.CardType));
            assertEquals("4111111111111111", data.get(Parameter.PAN));
        }
    }

    /** A block whose length has a low byte of 128 or more is read whole. */
    @Test
    public void blocksOf128BytesOrMoreAreReadWhole() {
        String block = String.join("", Collections.nCopies(128, "AB"));
        // After three short tracks, 000080 gives a no-error flag and a length of 0x0080 = 128; its
        // low byte 0x80 is negative as a Java byte, so the length must be read unsigned.
        byte[] swipe = HexUtils.convertHexToByteArray(track("A", 0x20) + track("1", 0x30) + track("1", 0x30) + "000080" + block);
        assertEquals(block, LandiResponseParser.parseReadMagneticCardDataCommandResponse(swipe).get(Parameter.VirtualTrackData));
        // Here too the block length is 0080, 128 bytes, and the whole block must come back.
        byte[] startReply = HexUtils.convertHexToByteArray("02" + "04" + "0000" + "0080" + block);
        assertEquals(block, LandiResponseParser.parseEMVCommandResponse(Command.EMVStartTransaction,
                null, null, null, null, null, startReply).get(Parameter.VirtualTrackData));
        String text = String.join("", Collections.nCopies(200, "A"));
        // The log length is the single byte C8, 200, which is also negative as a signed byte.
        byte[] log = HexUtils.convertHexToByteArray("C8" + HexUtils.convertASCII2HexaDecimal(text));
        assertEquals(text, LandiResponseParser.parseSingleParameter(log, Parameter.VasExchangedMessageLog).get(Parameter.VasExchangedMessageLog));
        // The VAS data length byte 80 is 128, matching the 200 − 72 characters that follow.
        byte[] vas = HexUtils.convertHexToByteArray("0141" + "0142" + "80" + HexUtils.convertASCII2HexaDecimal(text.substring(72)));
        assertTrue(LandiResponseParser.parseVasData(vas).get(Parameter.VasData).toString().contains("vasData=" + text.substring(72)));
    }

    /** Seven version fields of 64 bytes fill 448 bytes; the four certificates after them end at 704. */
    @Test
    public void certificateVersionsAreReadFromSevenFieldsAndCertificatesFromAllEleven() {
        // 448 bytes hold exactly the seven version fields, and 500 adds only part of the
        // certificate area, so only 704 yields the customer certificate.
        for (int length : new int[] {448, 500, 704}) {
            byte[] reply = new byte[length];
            Arrays.fill(reply, (byte) '1');
            CertificateFilesVersionInfo info = (CertificateFilesVersionInfo) LandiResponseParser.parseCertificateFilesVersion(reply).get(Parameter.CertificateFilesVersionInfo);
            assertNotNull("" + length, info.getTarcVersion());
            assertEquals("" + length, length == 704, info.getCustomerCertificate() != null);
        }
        // One byte short of the seven version fields gives an error code instead of version info.
        assertEquals(ErrorCode.CertificateFilesVersionInfoNotAvailable, LandiResponseParser.parseCertificateFilesVersion(new byte[447]).get(Parameter.ErrorCode));
    }

    @Test
    public void dataObjectListCommandCarriesEachTagWithItsMaximumLength() {
        String command = LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureOnlineDOLData,
                Arrays.asList(Parameter.AmountAuthorizedNumeric, Parameter.IssuerApplicationData, Parameter.EncryptedTrack));

        // Each tag is followed by its maximum length: 9F02 with 06, 9F10 with 20 (32 bytes), and
        // the encrypted track with FF. 0009 counts the bytes of the three entries, so the
        // encrypted track tag takes two bytes.
        assertEquals("FF8107" + "01" + "0009" + "9F0206" + "9F1020" + Parameter.EncryptedTrack.getTagString() + "FF" + "00", command);
        assertFalse(Parameter.EncryptedTrack.getTagString().isEmpty());
    }

    /** A USB device of another maker, such as a keyboard, is neither opened nor reported. */
    @Test
    public void usbDeviceOfAnotherMakerIsNotOpenedAsAReader() throws Exception {
        // With the simulated reader detached, only the blank shadow device is attached, and it
        // matches no reader maker.
        SimulatedReader.detach();
        List<String> statuses = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        new USBAutoDetectDeviceManager(null).initialize(app, new DeviceStatusHandler() {
            public void onConnected() { statuses.add("connected"); }
            public void onDisconnected() { statuses.add("disconnected"); }
            public void onError(String message) { statuses.add(message); }
        });

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, Shadow.newInstanceOf(UsbDevice.class)));
        // Delivers the attach broadcast on the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch opened = new CountDownLatch(1);
        // Waits up to five seconds for a task posted to Runner, so any work the attach posted
        // there gets a chance to run; the main looper is then drained again so any status callback
        // posted back is recorded before the check.
        Runner.getInstance().run(opened::countDown);
        opened.await(5, TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // No connected, disconnected or error status may appear: the device is neither opened nor
        // reported.
        assertEquals(Collections.emptyList(), statuses);
    }

    /** A track of a swipe reply: no-error flag, two-byte length, and each character less the track's offset. */
    private static String track(String chars, int offset) {
        // "00" is the no-error flag, and the length is four hex digits, two bytes.
        StringBuilder hex = new StringBuilder(String.format("00%04X", chars.length()));
        for (char c : chars.toCharArray()) {
            // Example: '%' 0x25 less 0x20 is 05, and ';' 0x3B less 0x30 is 0B.
            hex.append(String.format("%02X", c - offset));
        }
        return hex.toString();
    }
}
