/*
 * Drives a receipt printer through the StarIO port library. Port work (status, model probe,
 * sending bytes) goes through executeOnPort, which opens the port by name, settings and timeout,
 * runs one task and then releases it. StarIOPortException is the failure path, and each caller
 * turns it into null, false or an error object. Formatting bytes come from the StarMobile and
 * StarLineMode helpers. Images are converted with StarBitmapAndroid at a width chosen by the paper
 * size, and the paper-size answer is cached after the first successful probe.
 */
package com.fenterio.commerce;

import android.graphics.BitmapFactory;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import nornelin.graphics.Bitmap;
import nornelin.graphics.android.AndroidBitmap;
import nornelin.graphics.android.AndroidBitmapUtil;
import nornelin.util.android.AndroidBase64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StarMicronicsPrinterAndroid extends AbstractPrinter {

  public static final String BUSINESS_NAME = "business_name";
  public static final String CUSTOM_MESSAGE = "custom_message";
  static final String TCP_PREFIX = "TCP:";
  static final String USB_PREFIX = "USB:";
  static final String EMPTY = "";
  private static final String TRANS_DATE = "trans_date";
  private static final String TRANS_TIME = "trans_time";
  private static final String TENDER_TYPE = "tender_type";
  private static final String CARD_NUMBER = "card_number";
  private static final String CARD_SCHEME = "card_scheme";
  private static final String AUTH_CODE = "auth_code";
  private static final String TRANS_REF = "trans_ref";
  private static final String TRANS_TYPE = "trans_type";
  private static final String TRANS_AMOUNT = "trans_amount";
  private static final String TRANS_TAX = "trans_tax";
  private static final String TRANS_TIP = "trans_tip";
  private static final String TRANS_DISCOUNT = "trans_discount";
  private static final String TRANS_TOTAL = "trans_total";
  private static final String SPACES = "  ";

  private static final int SHORT_TIMEOUT_MS = 10 * 1000;
  private static final int LONG_TIMEOUT_MS = 30 * 1000;
  private static final Logger LOGGER = LoggerFactory.getLogger(StarMicronicsPrinterAndroid.class);
  private static final CommerceLogger LOG = CommerceLogger.getLogger(LOGGER);
  /**
   * Model names compared case-insensitively with the firmware "ModelName"; a match means the
   * printer is treated as 3-inch.
   */
  private static final String[] SUPPORTED_MODELS = new String[]{EMPTY};
  String printerName;
  String portName;
  String portSettings;
  /**
   * Passed to StarIOPort.getPort on every port open, so a change takes effect on the next
   * operation.
   */
  int timeoutMilliseconds = 20000;
  /**
   * Stays null until a probe succeeds. A failed probe leaves it null, so the next call tries the
   * port again instead of caching the failure.
   */
  private Boolean is3inch = null;

  public StarMicronicsPrinterAndroid(ECLDispatcher dispatcher, String name, String portName) {
    super(dispatcher);
    this.printerName = name;
    this.portName = portName;
    // Default settings string handed to getPort unchanged; setPortSettings replaces it for later
    // operations.
    this.portSettings = "MINI;f;l";
  }


  public String getPortName() {
    return portName;
  }

  public void setPortName(String portName) {
    this.portName = portName;
  }

  public String getPortSettings() {
    return portSettings;
  }

  public void setPortSettings(String portSettings) {
    this.portSettings = portSettings;
  }

  public int getTimeoutMilliseconds() {
    return timeoutMilliseconds;
  }

  public void setTimeoutMilliseconds(int timeoutMilliseconds) {
    this.timeoutMilliseconds = timeoutMilliseconds;
  }

  @Override
  public String getPrinterName() {
    return printerName;
  }

  public void setPrinterName(String name) {
    this.printerName = name;
  }

  @Override
  public int getPaperSize() {
    // The first call may open the port to probe the model; afterwards the cached answer is used,
    // giving 48 or 32 characters per line.
    if (isPrinter3inch()) {
      return 48;
    }
    return 32;

  }

  /**
   * @return null if could not get status from port
   */
  public StarPrinterStatus getPrinterStatus() {
    // A one-element array lets the lambda store its result, because locals captured by a lambda
    // must be effectively final.
    final StarPrinterStatus[] status = {null};
    try {
      executeOnPort(
          port -> status[0] = port.retreiveStatus()
      );
    } catch (StarIOPortException e) {
      LOG.error("getPrinterStatus: StarIOPortException=" + e.getMessage());
      return null;
    }
    return status[0];
  }

  @Override
  public boolean isPrinterOnline() {
    // A null status (port unreachable) leaves this false, so a printer that cannot be reached is
    // reported as offline.
    boolean isOnline = false;
    StarPrinterStatus printerStatus = getPrinterStatus();

    if (printerStatus != null) {
      isOnline = !printerStatus.offline;
    }

    return isOnline;
  }

  public boolean isPrinter3inch() {
    // Only a successful probe sets the cache; on exception this returns false for now without
    // caching, and the next call probes again.
    if (is3inch == null) {
      try {
        final boolean[] result = new boolean[1];
        executeOnPort(
            port -> {
              Map<String, String> settings = port.getFirmwareInformation();
              String modelName = settings.get("ModelName");
              String[] supportedModels = SUPPORTED_MODELS;

              // A match sets true and returns early; if nothing matches, the line after the loop
              // records false so the cache always gets a definite value.
              for (String supported : supportedModels) {
                if (supported.equalsIgnoreCase(modelName)) {
                  result[0] = true;
                  return;
                }
              }

              result[0] = false;
            }
        );
        this.is3inch = result[0];
      } catch (StarIOPortException e) {
        LOG.error("Error in isPrinter3inch(): " + e.getLocalizedMessage());
        return false;
      }
    }

    return this.is3inch;
  }

  @Override
  protected ECCError sendToPrinter(byte[] byteList) {
    try {
      executeOnPort(port -> {
            // The checked block brackets the write. An offline status at the start aborts before
            // any bytes are sent. The status at the end is checked in order: cover open, then
            // paper empty, then offline.
            StarPrinterStatus status = port.beginCheckedBlock();

            if (status.offline) {
              throw new StarIOPortException("Printer is offline");
            }

            port.writePort(byteList, 0, byteList.length);
            status = port.endCheckedBlock();
            if (status.coverOpen) {
              throw new StarIOPortException("Printer cover is open");
            } else if (status.receiptPaperEmpty) {
              throw new StarIOPortException("Receipt paper is empty");
            } else if (status.offline) {
              throw new StarIOPortException("PRINTER is offline");
            }
          }
      );
    } catch (StarIOPortException e) {
      // Every failure, including the status checks above, ends up here as the same
      // communication-failure error; a null return means the write completed.
      LOG.error("sendToPrinter: StarIOPortException=" + e.getMessage());
      return new ECLCommerceError(ECLCommerceError.Codes.ECLPrinterCommunicationFailure);
    }
    return null;
  }

  /**
   * Each call waits one second before opening and one after, so any port operation takes at least
   * two seconds plus the open time. The finally block releases the port even when the task throws.
   * A release failure is only logged, so the task's own outcome is what the caller sees.
   */
  private void executeOnPort(PrinterTask printerTask) throws StarIOPortException {
    StarIOPort port = null;
    try {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }

      port = StarIOPort.getPort(portName, this.portSettings, timeoutMilliseconds);
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
      printerTask.execute(port);
    } finally {
      if (port != null) {
        try {
          StarIOPort.releasePort(port);
        } catch (StarIOPortException poe) {
          LOG.info("Unable to release port (" + port + "). Error: " + poe.getLocalizedMessage());
        }
      }
    }
  }

  @Override
  public int getWidthInCharacters() {
    // Characters per line are the same as the paper size, so this can also trigger the model
    // probe.
    return this.getPaperSize();
  }

  @Override
  public byte[] getRightAlignmentBytes() {
    return StarMobile.getAlignmentBytes(StarMobile.Alignment.Right);
  }

  @Override
  public byte[] getLeftAlignmentBytes() {
    return StarMobile.getAlignmentBytes(StarMobile.Alignment.Left);
  }

  @Override
  public byte[] getCenterAlignmentBytes() {
    return StarMobile.getAlignmentBytes(StarMobile.Alignment.Center);
  }

  @Override
  public byte[] getFeedBytes() {
    return StarLineMode.cutPaper(StarLineMode.FeedCutMode.FeedAndPartialCut);
  }

  @Override
  public byte[] getInitialFormattingBytes() {
    byte[] printRegionBytes = StarMobile.getPrintRegionBytes();
    return appendCodePage(printRegionBytes);

  }

  @Override
  public byte[] getEmphasizedText(boolean on) {
    return StarMobile.getEmphasizedBytes(on);
  }

  @Override
  public byte[] getBigFontBytes(boolean on) {
    return StarMobile.getBigFontBytes(on);
  }

  @Override
  public byte[] getColorBytes(FormatProvider.Color color) {
    // No colour support; returns an empty sequence so callers can append it harmlessly.
    return new byte[0];
  }

  public byte[] getBeginRasterDocumentBytes(boolean feedAndCut) throws IOException {
    StarRasterDocument rasterDoc;
    // With feedAndCut, both page-end modes are FeedAndFullCut; without it they are None. Speed,
    // top margin and the three zero values are the same in both cases.
    if (feedAndCut) {
      rasterDoc = new StarRasterDocument(StarRasterDocument.RasSpeed.Medium,
          StarRasterDocument.RasPageEndMode.FeedAndFullCut,
          StarRasterDocument.RasPageEndMode.FeedAndFullCut,
          StarRasterDocument.RasTopMargin.Standard,
          0, 0, 0
          , getCharset()
      );
    } else {
      rasterDoc = new StarRasterDocument(StarRasterDocument.RasSpeed.Medium,
          StarRasterDocument.RasPageEndMode.None,
          StarRasterDocument.RasPageEndMode.None,
          StarRasterDocument.RasTopMargin.Standard,
          0, 0, 0
          , getCharset()
      );
    }
    return rasterDoc.h();
  }

  /**
   * Builds the same document as the begin method for the same flag; only the final call on it
   * differs.
   */
  public byte[] getEndRasterDocumentBytes(boolean feedAndCut) {
    StarRasterDocument rasterDoc;
    if (feedAndCut) {
      rasterDoc = new StarRasterDocument(StarRasterDocument.RasSpeed.Medium,
          StarRasterDocument.RasPageEndMode.FeedAndFullCut,
          StarRasterDocument.RasPageEndMode.FeedAndFullCut,
          StarRasterDocument.RasTopMargin.Standard,
          0, 0, 0
          , getCharset()
      );
    } else {
      rasterDoc = new StarRasterDocument(StarRasterDocument.RasSpeed.Medium,
          StarRasterDocument.RasPageEndMode.None,
          StarRasterDocument.RasPageEndMode.None,
          StarRasterDocument.RasTopMargin.Standard,
          0, 0, 0
          , getCharset()
      );
    }
    return rasterDoc.i();
  }

  /**
   * Unlike getPrintImageBytes, the width limit comes from the caller instead of the paper size.
   */
  public byte[] getImageRasterBytes(nornelin.graphics.Bitmap bitmap, int maxWidth) {
    StarBitmapAndroid starBitmap = new StarBitmapAndroid(bitmap, false, maxWidth);
    return starBitmap.getImageRasterDataForPrinting_Standard(true);
  }

  @Override
  public byte[] getPrintImageBytes(nornelin.graphics.Bitmap bitmap, boolean doDebug) {
    // The image is 384 dots wide by default and 576 when the printer probes as 3-inch.
    int width = 384;
    if (isPrinter3inch()) {
      width = 576;
    }
    StarBitmapAndroid starBitmap = new StarBitmapAndroid(bitmap, false, width);

    try {
      return appendCodePage(
          starBitmap.getImageEscPosDataForPrinting(false, false));
    } catch (StarIOPortException e) {
      // A conversion failure yields an empty array, so the image is simply left out of the output.
      return new byte[0];
    }
  }

  /**
   * The original bytes come first and the code-page bytes follow. For example, 3 original bytes
   * and 2 code-page bytes give 5 bytes, with the code page at indices 3–4. StarMobile currently
   * returns an empty code page, so the result is a same-length copy.
   */
  private byte[] appendCodePage(byte[] originalBytes) {
    byte[] codePageBytes = StarMobile.getCodePageBytes();
    byte[] finalBytes = new byte[codePageBytes.length + originalBytes.length];
    System.arraycopy(originalBytes, 0, finalBytes, 0, originalBytes.length);
    System.arraycopy(codePageBytes, 0, finalBytes, originalBytes.length, codePageBytes.length);
    return finalBytes;
  }

  @Override
  public Bitmap convertBase64ToBitmap(String base64EncodedImage) {
    AndroidBase64 adb = new AndroidBase64();
    byte[] imageBytes = adb.decode(base64EncodedImage, 0);
    // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image; that
    // null is passed into AndroidBitmap.
    android.graphics.Bitmap androidBitmap = BitmapFactory
        .decodeByteArray(imageBytes, 0, imageBytes.length);
    AndroidBitmap bitmap = new AndroidBitmap(androidBitmap);
    return bitmap;
  }

  @Override
  public Bitmap convertSigBin2ToBitmap(String sigBin2Image) {
    // The signature text is encoded as UTF-8 bytes before conversion. An IOException is swallowed,
    // so the caller gets null.
    byte[] sigData = sigBin2Image.getBytes(Charset.forName("UTF-8"));
    Bitmap sigBitmap = null;
    try {
      sigBitmap = AndroidBitmapUtil.convertToBitmap(sigData, sigData.length);
    } catch (IOException e) {

    }

    return sigBitmap;
  }

  @Override
  public Charset getCharset() {
    return Charset.forName(EMPTY);
  }

  /**
   * A dedicated interface is used because the standard functional interfaces cannot throw the
   * checked StarIOPortException.
   */
  private interface PrinterTask {

    void execute(StarIOPort port) throws StarIOPortException;

  }


}
