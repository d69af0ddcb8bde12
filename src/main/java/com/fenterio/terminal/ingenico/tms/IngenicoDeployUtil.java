/*
 * Pushes files to a payment device through RbaOperation and reports each outcome both as a boolean
 * return value and through a listener. Resource files are downloaded from a local path, and PBT
 * files are created on the device from a content string. A deployed file can then be activated by
 * name. On success the deploy listener gets a SUCCESS status and then finishedSuccessfully; on
 * failure it gets the device's write status and then finishedWithError. All three public methods
 * are static synchronized, so calls from different threads run one at a time on the class monitor.
 */
package com.fenterio.terminal.ingenico.tms;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoDeployListener;
import com.fenterio.terminal.ingenico.IngenicoDeviceState;
import com.fenterio.terminal.ingenico.IngenicoErrorResult;
import com.fenterio.terminal.ingenico.IngenicoFileWriteStatus;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IngenicoDeployUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(IngenicoDeployUtil.class);
  private static final CommerceLogger COMMERCE_LOGGER = CommerceLogger.getLogger(LOGGER);

  /**
   * When doUnpack is null, the unpack flag is taken from the destination name: it is true only if
   * the upper-cased destination contains ".OGZ", so "forms.ogz" unpacks and "forms.tgz" does not.
   * In that case the destination must not be null, because it is upper-cased.
   */
  public static synchronized boolean deployResourceFile(File resourceFileSrc,
                                                        String resourceFileDest,
                                                        boolean doFast,
                                                        Boolean doUnpack,
                                                        IngenicoDeployListener deployListener) {
    if (doUnpack == null) {
      doUnpack = resourceFileDest.toUpperCase().contains(".OGZ");
    }
    return doDeployResourceFile(resourceFileSrc, resourceFileDest, doUnpack, doFast, deployListener);
  }

  private static synchronized boolean doDeployResourceFile(File resourceFileSrc,
                                                           String resourceFileDest,
                                                           boolean doUnpack,
                                                           boolean doFast,
                                                           IngenicoDeployListener deployListener) {
    boolean hasSuccessfullyDeployedResourceFile = false;

    String resourceFilePath = resourceFileSrc.getAbsolutePath();

    COMMERCE_LOGGER.info("Deploying resource file: {}", resourceFilePath);
    boolean IsUppSupported = false;
    if(IngenicoDeviceState.getInstance().hasUppDevice()) {
      IsUppSupported = true;
    }
    // The UPP flag comes from the shared IngenicoDeviceState singleton, so the same call sends a
    // different flag depending on whether that state reports a UPP device.
    ERROR_ID result = RbaOperation.downloadFile(resourceFilePath, resourceFileDest, doUnpack, doFast,IsUppSupported);

    if (result == ERROR_ID.RESULT_SUCCESS) {
      COMMERCE_LOGGER.info("Resource file {} successfully deployed.", resourceFilePath);
      deployListener.onStatusUpdate(IngenicoFileWriteStatus.SUCCESS);
      deployListener.finishedSuccessfully();
      hasSuccessfullyDeployedResourceFile = true;
    } else {
      // On failure, the device's resource status is read as a separate parameter after the
      // download call and mapped to an IngenicoFileWriteStatus. The listener receives that status
      // before the error result built from the returned ERROR_ID.
      String fileWriteStatusCodeString = RbaOperation.getStringParam(PARAMETER_ID.P62_RES_STATUS);
      IngenicoFileWriteStatus fileWriteStatus = IngenicoFileWriteStatus.getFileWriteStatusById(fileWriteStatusCodeString);
      COMMERCE_LOGGER.error("Deploying resource file {} FAILED with status {} and error {}",
        resourceFilePath, fileWriteStatus, result);
      deployListener.onStatusUpdate(fileWriteStatus);
      deployListener.finishedWithError(new IngenicoErrorResult(result));
    }

    return hasSuccessfullyDeployedResourceFile;
  }

  /**
   * Creates the file on the device directly from the given content, with unpack and fast mode both
   * forced on. It then reports through the listener in the same order as resource deployment:
   * status first, then the finished callback.
   */
  public static synchronized boolean deployPBTFile(String pbtFileName, String pbtFileContent, IngenicoDeployListener deployListener) {
    boolean hasSuccessfullyDeployedPBTFile = false;
    boolean doUnpack = true;
    boolean doFast = true;
    ERROR_ID result = RbaOperation.createNewFileOnDevice(pbtFileContent, pbtFileName, doUnpack, doFast);

    if (result == ERROR_ID.RESULT_SUCCESS) {
      COMMERCE_LOGGER.debug("IngenicoDeployUtil::deployPBTFile - successfully deployed PBT {}", pbtFileName);
      deployListener.onStatusUpdate(IngenicoFileWriteStatus.SUCCESS);
      deployListener.finishedSuccessfully();
      hasSuccessfullyDeployedPBTFile = true;
    } else {
      COMMERCE_LOGGER.error("IngenicoDeployUtil::deployPBTFile - failed to deploy PBT {}", pbtFileName);
      String fileWriteStatusCodeString = RbaOperation.getStringParam(PARAMETER_ID.P62_RES_STATUS);
      IngenicoFileWriteStatus fileWriteStatus = IngenicoFileWriteStatus.getFileWriteStatusById(fileWriteStatusCodeString);
      deployListener.onStatusUpdate(fileWriteStatus);
      deployListener.finishedWithError(new IngenicoErrorResult(result));
    }

    return hasSuccessfullyDeployedPBTFile;
  }

  /**
   * Activation reports only success or failure to its listener, with no status lookup; the boolean
   * return matches which callback ran.
   */
  public static synchronized boolean activateDeployedFile(String fileToActivate, IngenicoActivateFileListener activationListener) {
    boolean hasSuccesfullyActivatedFile = false;

    COMMERCE_LOGGER.debug("IngenicoDeployUtil::activateDeployedFile - activating file on device: {}", fileToActivate);
    ERROR_ID rbaResult = RbaOperation.activateFile(fileToActivate);

    if (rbaResult == ERROR_ID.RESULT_SUCCESS) {
      COMMERCE_LOGGER.debug("IngenicoDeployUtil::activateDeployedFile - successfully activated file {}", fileToActivate);
      hasSuccesfullyActivatedFile = true;
      activationListener.onSuccessfullyActivatedFile();
    } else {
      COMMERCE_LOGGER.error("IngenicoDeployUtil::activateDeployedFile - failed to activate file {}", fileToActivate);
      activationListener.onFailedToActivateFile();
    }

    return hasSuccesfullyActivatedFile;
  }

}
