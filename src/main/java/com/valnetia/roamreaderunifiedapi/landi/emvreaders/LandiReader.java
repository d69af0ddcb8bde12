/*
 * Drives a card reader through one command pattern. Most configuration and transaction calls
 * either reject bad input or a missing capability at once, or build a command string, mostly
 * through LandiCommandHelper. They then wrap it in a LandiCommand with the shared timeout and run
 * it on the inherited communication manager with a fresh LandiCommandCallback. That callback turns
 * the reply into a Parameter map through LandiResponseParser and posts it to the caller's
 * DeviceResponseHandler, sometimes after sending follow-up commands itself: an
 * encrypted-data-status query, the next AID batch, the next log chunk or an automatic application
 * selection. Fields shared by both sides hold the DOL lists that steer EMV parsing, cached version
 * and capability replies, the last KSN, queued AIDs, a deferred start-transaction reply and the
 * cancel flags. Connection outcomes from openDevice and closeDevice reach LandiConnectionCallback,
 * and a headset receiver reopens an audio-jack reader when one is plugged in.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.EstateManagerCommand;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.BaseTrackData;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.EncryptedDataStatusResponse;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfoExt;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommand;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiDeviceStatus;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.AJConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.ValidParameters;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for a reader family. Subclasses answer the supports* questions, which gate the
 * contactless and RKI commands. The same object serves as both the configuration manager and the
 * transaction manager, so both roles share every field below.
 */
public abstract class LandiReader extends BaseDeviceManager implements ConfigurationManager, TransactionManager {
	private static final String logTag = "LandiReader";
	/**
	 * canCallCancelWait is raised when a command starts waiting for a card (EMVStartTransaction,
	 * WaitForMagneticCardSwipe) and by progress events that ask for a new card action. It is
	 * lowered on any success, error or timeout, and when a swipe, insert or tap is detected.
	 * cancelWait does nothing while it is false.
	 */
	protected boolean canCallCancelWait, isRegisteredForHeadsetPlugStateUpdates;
	/**
	 * Passed into every DeviceConnectionInfo built for an audio-jack open. It is set by the
	 * calibration initialize overload and cleared by release.
	 */
	protected CalibrationParameters calibrationParams;
	protected Context context;
	protected DeviceStatusHandler currentDeviceStatusHandler;
	/**
	 * Timeout handed to every LandiCommand created after it is set. waitForCardRemoval passes its
	 * own timeoutInSeconds in this slot instead of this value.
	 */
	protected int mTimeout = 10;
	/**
	 * Single connection callback shared by closeDevice and by the headset-triggered opens, so both
	 * report through the same status-handler logic.
	 */
	protected LandiConnectionCallback landiConnectionCallback = new LandiConnectionCallback();
	/**
	 * Set by release(ReleaseHandler) and fired once, then cleared, from
	 * LandiConnectionCallback.onClose through postReleaseStatus.
	 */
	private ReleaseHandler releaseHandler;
	/**
	 * Holds the status handler that release detached, so the close that release triggers can still
	 * report the disconnection once to whoever was listening.
	 */
	private DeviceStatusHandler releaseStatusHandler;

	/**
	 * One-shot callback for turnOnDeviceViaAudioJack. postTurnOnDeviceStatus clears it after the
	 * first report, so later connection events only log an error.
	 */
	private TurnOnDeviceCallback turnOnDeviceCallback;
	/**
	 * Last KSN and encrypted track seen. handleResponseMap copies it into later EMV responses that
	 * lack a KSN, so no extra status command is needed. EMVStartTransaction and release reset it
	 * so a new card never inherits an old KSN.
	 */
	private EncryptedDataStatusResponse encryptedDataStatus;
	/**
	 * Cached successful ReadVersion fields; readVersion answers from it without contacting the
	 * reader. It is filled only after validation in onSuccess, and cleared by clearCachedResponses
	 * on release and on every device-status post.
	 */
	private EnumMap<Parameter, Object> readVersionInfo;
	/**
	 * Cached successful ReadCapabilities fields, filled and cleared under the same rules as the
	 * version cache.
	 */
	private EnumMap<Parameter, Object> capabilitiesInfo;
	/**
	 * Queue of AIDs still to send. Each submit call replaces it, and takeNextAidBatch drains it
	 * from the front five at a time.
	 */
	private List<ApplicationIdentifier> pendingAids;
	/**
	 * isHeadsetPluggedIn is kept by the headset receiver and decides whether close messages are
	 * passed on. isCancelWaitSent marks an accepted cancel, so onError can drop the one
	 * cancel-failed error that may follow.
	 */
	private boolean isHeadsetPluggedIn, isCancelWaitSent;
	/**
	 * True while this code itself sent EMVFinalApplicationSelection after a LIST_OF_AIDS reply. It
	 * suppresses the command-sent progress, and the reply to that selection is relabelled as
	 * EMVStartTransaction.
	 */
	private boolean isSelectingApplication;
	/**
	 * Set from VirtualTrackData when an EMV reply carries magnetic card data. It is cleared on
	 * open success, on any error that is not ignored, and on timeout.
	 */
	protected String mOnGuardEncryptedPan;
	/**
	 * RP350x only: AID and raw reply bytes of an EMVStartTransaction answer that was held back and
	 * shown to the caller as a one-entry AID list. sendCommand replays them when the caller
	 * selects that same AID, and EMVTransactionStop discards them.
	 */
	private String pendingAid;
	private byte[] pendingResponseData = null;
	/**
	 * AIDs that the RP350x flow treats specially: in a LIST_OF_AIDS reply they are selected
	 * automatically, and in a contact amount-DOL reply they are never deferred. Only the AID
	 * strings are compared.
	 */
	private static final Set<ApplicationIdentifier> knownAids;
	/**
	 * Collects RetrieveLog chunks until the reader says none remain. It is emptied after posting
	 * and after a failed or timed-out RetrieveLog, so chunks never carry over into the next
	 * request.
	 */
	private StringBuilder deviceLogBuffer = new StringBuilder();

	protected final HeadsetPlugStateReceiver mHeadsetPlugStateReceiver = new HeadsetPlugStateReceiver();

	/**
	 * DOL lists handed to LandiResponseParser for every EMV reply. Their order decides how reply
	 * data is split into parameters, so they must be set before a transaction's replies arrive.
	 */
	protected List<Parameter> amountDOL;
	protected List<Parameter> onlineDOL;
	protected List<Parameter> responseDOL;
	protected List<Parameter> contactlessOnlineDOL;
	protected List<Parameter> contactlessResponseDOL;

	static {
		// Built once per class load. Priority and label are null because findKnownAid compares
		// only getAID values.
		knownAids = new HashSet<ApplicationIdentifier>();
		knownAids.add(new ApplicationIdentifier("A0000001524010", null, null));
		knownAids.add(new ApplicationIdentifier("A0000000042203", null, null));
		knownAids.add(new ApplicationIdentifier("A0000000980840", null, null));
	}

	protected abstract boolean supportsAudioJackInterface();

	protected abstract boolean supportsBluetoothInterface();

	protected abstract boolean supportsUSBInterface();

	/**
	 * Gates enableRkiMode, readCertificateFilesVersion, readKeyMappingInfo and triggerRki. When
	 * false, those calls answer with a not-supported error and send nothing.
	 */
	protected abstract boolean supportsRKI();

	/**
	 * Gates every contactless call: the enable and disable calls, the transaction options and both
	 * contactless DOL setters.
	 */
	protected abstract boolean supportsNFC();

	@Override
	public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
		return super.initialize(context);
	}

	@Override
	public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler, CalibrationParameters calibrationParams) {
		// Stored before delegating, so audio-jack opens that happen during or after initialization
		// use these calibration values.
		this.calibrationParams = calibrationParams;
		return initialize(context, deviceStatusHandler);
	}

	@Override
	public boolean initialize(Context context, boolean noDelay, DeviceStatusHandler deviceStatusHandler) {
		return initialize(context, deviceStatusHandler);
	}

	@Override
	public boolean initialize(Context context, Boolean releaseActiveConnection, DeviceStatusHandler deviceStatusHandler, LedPairingCallback ledPairingCallback) {
		// LED pairing is reported as not supported first, then initialization continues normally.
		// A null callback or a null releaseActiveConnection throws before initialization.
		ledPairingCallback.notSupported();
		return initialize(context, releaseActiveConnection.booleanValue(), deviceStatusHandler);

	}

	@Override
	public boolean initialize(Context context, boolean noDelay, int connectionTimeout, DeviceStatusHandler deviceStatusHandler) {
		return initialize(context, deviceStatusHandler);
	}

	@Override
	public Boolean activateDevice(Device device) {
		LogUtils.write(logTag, "activateReader::" + device);
		landiCommunicationManager.setActivatedDevice(device);
		if ((device.getConnectionType() == CommunicationType.Bluetooth) && isHeadsetPluggedIn) {
			isHeadsetPluggedIn = false;
		}
		return true;
	}

	@Override
	public void addVasMerchant(VasMode mode, String merchantUniqueIdentifier, String merchantUrl, String categoryFilter,
	                           DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.AddVasMerchant,
				LandiCommandHelper.getVasModeWithTwoDataCommand(mode, merchantUniqueIdentifier, merchantUrl, categoryFilter),
				mTimeout).execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void clearAIDSList(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.ClearAIDsList, LandiCommandHelper.getClearAIDsListCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void clearPublicKeys(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.ClearPublicKeys, LandiCommandHelper.getClearPubliKeysCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void clearVasMerchants(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.ClearVasMerchants, LandiCommandHelper.getClearVasMerchantsCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public List<Device> getAvailableDevices() {
		// A new empty list on every call; this class does no device discovery.
		return new ArrayList<Device>();
	}

	@Override
	public boolean isReady() {
		// Ready only when the manager reports OPEN_DEVICE_SUCCESS. Any other state, including an
		// open in progress, counts as not ready.
		return landiCommunicationManager.getDeviceStatus() == LandiDeviceStatus.OPEN_DEVICE_SUCCESS;
	}

	@Override
	public CommunicationType getActiveCommunicationType() {
		return landiCommunicationManager.getActiveCommunicationType();
	}

	@Override
	public DeviceStatus getStatus() {
		// Always reports idle, whatever the connection or command state is.
		return DeviceStatus.STATE_IDLE;
	}

	@Override
	public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
		// Replaces the handler used by LandiConnectionCallback. release sets it back to null.
		currentDeviceStatusHandler = deviceStatusHandler;
	}


	@Override
	public void requestPairing(AudioJackPairingListener audioJackPairingListener) {
		audioJackPairingListener.onPairNotSupported();
	}

	@Override
	public void requestPairing(AudioJackPairingListenerWithDevice audioJackPairingListener) {
		audioJackPairingListener.onPairNotSupported();
	}

	@Override
	public void startCalibration(Context context, CalibrationListener calibrationListener) {
		landiCommunicationManager.startCalibration(calibrationListener);
	}

	@Override
	public void stopCalibration(Context context) {
		landiCommunicationManager.stopCalibration();
	}

	@Override
	public void stopInitialization() {
		landiCommunicationManager.cancelOpen();
	}

	@Override
	public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback callback) {
		turnOnDeviceCallback = callback;
		final DeviceType deviceType = getType();
		if(DeviceType.RP450c!=deviceType) {
			// Unsupported method.
			postTurnOnDeviceStatusOnUiThread(false, false, null);
			return;
		}
		if(!isWiredHeadsetConnected(context)) {
			// Headset not connected.
			postTurnOnDeviceStatusOnUiThread(true, false, "No audiojack device detected");
			return;
		}
		// Activate, initialize, then open, in that order. The open result reaches
		// TurnOnDeviceConnectionCallback rather than the shared connection callback, so only the
		// turn-on callback hears about it.
		final Device audioJackDevice = Device.newAudioJackDeviceInstance(getType());
		activateDevice(audioJackDevice);
		final DeviceConnectionInfo connectionInfo = new DeviceConnectionInfo(audioJackDevice, calibrationParams);
		initialize(context);
		openDevice(connectionInfo, new AJConnectionBehavior(), new TurnOnDeviceConnectionCallback());
	}

	@Override
	public void configureBeep(Boolean disableReadMagneticCard, Boolean disableRemoveCard,
							  Boolean disableEMVStartTransaction, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.ConfigureBeep, LandiCommandHelper.getConfigureBeepCommand(
				disableReadMagneticCard, disableRemoveCard, disableEMVStartTransaction), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void configureContactlessTransactionOptions(Boolean isCvmRequired, Boolean isAMEX,
													   Boolean isQVSDCCryptogram17, Boolean isQVSDCOnlineCryptogram, Boolean isOnlyQVSDC,
													   Boolean isContactlessMagStripeDisabled, Boolean isContactlessMagChipDisabled,
													   Boolean isContactlessQVSDCDisabled,Boolean isContactlessMSDDisabled,
													   DeviceResponseHandler deviceResponseHandler) {

		// -1 as the minimum outcome time selects the short command without a time field.
		configureContactlessTransactionOptions(isCvmRequired, isAMEX, isQVSDCCryptogram17, isQVSDCOnlineCryptogram, isOnlyQVSDC,
				isContactlessMagStripeDisabled, isContactlessMagChipDisabled, isContactlessQVSDCDisabled, isContactlessMSDDisabled,
				-1, deviceResponseHandler);
	}

	@Override
	public void configureContactlessTransactionOptions(Boolean isCvmRequired, Boolean isAMEX,
			Boolean isQVSDCCryptogram17, Boolean isQVSDCOnlineCryptogram, Boolean isOnlyQVSDC,
			Boolean isContactlessMagStripeDisabled, Boolean isContactlessMagChipDisabled,
			Boolean isContactlessQVSDCDisabled,Boolean isContactlessMSDDisabled,
			Integer contactLessMinTransactionOutcomesTime,
			DeviceResponseHandler deviceResponseHandler) {
		// The DPAS flags default to false here.
		configureContactlessTransactionOptions(isCvmRequired, isAMEX, isQVSDCCryptogram17, isQVSDCOnlineCryptogram, isOnlyQVSDC,
				isContactlessMagStripeDisabled, isContactlessMagChipDisabled, isContactlessQVSDCDisabled, isContactlessMSDDisabled,
				false, false, contactLessMinTransactionOutcomesTime, deviceResponseHandler);
	}

	@Override
	public void configureContactlessTransactionOptions(Boolean isCvmRequired, Boolean isAMEX,
													   Boolean isQVSDCCryptogram17, Boolean isQVSDCOnlineCryptogram, Boolean isOnlyQVSDC,
													   Boolean isContactlessMagStripeDisabled, Boolean isContactlessMagChipDisabled,
													   Boolean isContactlessQVSDCDisabled,Boolean isContactlessMSDDisabled,
													   Boolean isContactlessDPASEMVEnabled,
													   Boolean isContactlessDPASMSREnabled,
													   Integer contactLessMinTransactionOutcomesTime,
													   Boolean disableDiscoverIssuerScript,
													   DeviceResponseHandler deviceResponseHandler) {
		// Checks run before any bit is built: first the NFC capability, then the time range. Every
		// Boolean and the Integer are unboxed, so a null argument throws NullPointerException
		// instead of posting a response.
		if (!supportsNFC()) {
			sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, deviceResponseHandler);
			return;
		}

		// The time is written as four hex digits (%04X), so 65535 is the largest value that fits.
		// Every negative value passes this check and takes the short form below.
		if (contactLessMinTransactionOutcomesTime > 65535) {
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			response.put(Parameter.Command, Command.ConfigureContactlessTransaction);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(deviceResponseHandler, response);
			return;
		}

		// First flag byte: 0x80 disableDiscoverIssuerScript, 0x40 isCvmRequired, 0x10 DPAS EMV,
		// 0x08 DPAS MSR, 0x04 isAMEX, 0x02 isQVSDCCryptogram17 and 0x01 isQVSDCOnlineCryptogram.
		// 0x20 is never set.
		byte DataByte1BitField = (byte) (disableDiscoverIssuerScript ? 0x80 : 0x00);

		if(isContactlessDPASEMVEnabled) {
			DataByte1BitField |= 0x10;
		}

		if(isContactlessDPASMSREnabled) {
			DataByte1BitField |= 0x08;
		}

		if (isCvmRequired) {
			DataByte1BitField |= 0x40;
		}
		if (isAMEX) {
			DataByte1BitField |= 0x04;
		}
		if (isQVSDCCryptogram17) {
			DataByte1BitField |= 0x02;
		}
		if (isQVSDCOnlineCryptogram) {
			DataByte1BitField |= 0x01;
		}

		// Second flag byte: 0x80 isOnlyQVSDC, 0x10 mag stripe disabled, 0x08 mag chip disabled,
		// 0x04 qVSDC disabled and 0x01 MSD disabled. 0x40, 0x20 and 0x02 are never set.
		byte DataByte2BitField = (byte) (isOnlyQVSDC ? 0x80 : 0x00);
		if (isContactlessMagStripeDisabled) {
			DataByte2BitField |= 0x10;
		}
		if (isContactlessMagChipDisabled) {
			DataByte2BitField |= 0x08;
		}
		if (isContactlessQVSDCDisabled) {
			DataByte2BitField |= 0x04;
		}
		if (isContactlessMSDDisabled) {
			DataByte2BitField |= 0x01;
		}

		// Length field: 4 data bytes with the time, 2 without it. Masking with 0xFF keeps a byte
		// that has 0x80 set printing as two digits instead of a sign-extended int. Example: CVM
		// required and AMEX give 0x44, MSD disabled gives 0x01, and time 500 gives
		// "FF8124000004440101F400". With time -1 the command is "FF8124000002440100".
		final String dataLength = -1 < contactLessMinTransactionOutcomesTime ? "000004":"000002";
		final String cmdStr = -1 < contactLessMinTransactionOutcomesTime ? String.format("FF8124%s%02X%02X%04X00",dataLength, DataByte1BitField
				& 0xFF, DataByte2BitField & 0xFF, contactLessMinTransactionOutcomesTime) : String
				.format("FF8124000002%02X%02X00", DataByte1BitField & 0xFF, DataByte2BitField & 0xFF);
		new LandiCommand(Command.ConfigureContactlessTransaction, cmdStr, mTimeout).execute(landiCommunicationManager,
				new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void deleteLog(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.DeleteLog, LandiCommandHelper.getDeleteLogCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void deleteRsaOaepPublicKey(String rsaOaepKeyIndicatorToDelete, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.DeleteRsaOaepPublicKey,
				LandiCommandHelper.getDeleteRsaOaepPublicKeyCommand(rsaOaepKeyIndicatorToDelete), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void disableContactless(DeviceResponseHandler deviceResponseHandler) {
		if (!supportsNFC()) {
			sendCommandNotSupportedError(Command.DisableContactless, deviceResponseHandler);
			return;
		}
		// Disabling uses the same helper as enabling, with false.
		new LandiCommand(Command.DisableContactless, LandiCommandHelper.getEnableContactlessCommand(false), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void enableContactless(DeviceResponseHandler deviceResponseHandler) {
		if (!supportsNFC()) {
			sendCommandNotSupportedError(Command.EnableContactless, deviceResponseHandler);
			return;
		}
		new LandiCommand(Command.EnableContactless, LandiCommandHelper.getEnableContactlessCommand(true), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void enableFirmwareUpdateMode(DeviceResponseHandler deviceResponseHandler) {
		// Never reaches the reader: the caller always gets a not-supported error.
		sendCommandNotSupportedError(Command.EnableFirmwareUpdateMode, deviceResponseHandler);
	}

	@Override
	public void enableRkiMode(DeviceResponseHandler deviceResponseHandler) {
		if (!supportsRKI()) {
			sendCommandNotSupportedError(Command.EnableRkiMode, deviceResponseHandler);
			return;
		}
		new LandiCommand(Command.EnableRkiMode, LandiCommandHelper.getEnableRkiModeCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void enableVasMode(VasMode mode, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.EnableVasMode, LandiCommandHelper.getVasModeCommand(mode), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void enableVasModeForMerchant(VasMode mode, String merchantUniqueIdentifier,
	                                     DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.EnableVasModeForMerchant,
				LandiCommandHelper.getVasModeWithDataCommand(mode, merchantUniqueIdentifier), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void enableVasPlseState(Boolean isEnabled, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.EnableVasPlseState, LandiCommandHelper.getVasEnableCommand(isEnabled), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void generateBeep(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.GenerateBeep, LandiCommandHelper.getGenerateBeepCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getBatteryLevelWithChargingStatus(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.BatteryInfoWithChargingStatus, LandiCommandHelper.getBatteryLevelWithChargingStatusCommand(), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getBatteryStatus(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.BatteryInfo, LandiCommandHelper.getBatteryStatusCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getCardInsertionStatus(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.CardInsertionStatus, LandiCommandHelper.getCardInsertionStatusCommand(), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getCardPresenceInRFFieldStatus(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.CardPresenceInRFFieldStatus, LandiCommandHelper.getCardPresenceInRFFieldStatusCommand(), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler) {


		// Cache hit: a fresh map gets the command, Success and the cached fields, so the cache map
		// itself is never handed to the caller. Only a miss sends ReadCapabilities, whose
		// validated reply refills the cache in onSuccess.
		if (capabilitiesInfo != null) {
			EnumMap<Parameter, Object> cachedResponse = new EnumMap<Parameter, Object>(Parameter.class);
			cachedResponse.put(Parameter.Command, Command.ReadCapabilities);
			cachedResponse.put(Parameter.ResponseCode, ResponseCode.Success);
			cachedResponse.putAll(capabilitiesInfo);
			postResponseOnUiThread(deviceResponseHandler, cachedResponse);
		} else {
			new LandiCommand(Command.ReadCapabilities, LandiCommandHelper.getReadCapabilitiesCommand(), mTimeout).execute(
					landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
		}
	}

	@Override
	public void getDeviceStatistics(DeviceResponseHandler deviceResponseHandler) {
		sendCommandNotSupportedError(Command.DeviceStatistics, deviceResponseHandler);
	}

	@Override
	public void getFirmwareChecksumInfo(FirmwareChecksumType firmwareChecksumType,
	                                    DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.GetFirmwareChecksumInfo, LandiCommandHelper.getFirmwareChecksumCommand(firmwareChecksumType),
				mTimeout).execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getFirmwareVersion(FirmwareComponentType firmwareComponentType, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.GetFirmwareVersion, LandiCommandHelper.getGetFirmwareVersionCommand(firmwareComponentType),
				mTimeout).execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getVasDataForMerchant(Integer merchantIndex, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.GetVasDataForMerchant,
				LandiCommandHelper.getVasDataForMerchantCommand(merchantIndex.intValue()), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getVasErrorMessage(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.GetVasErrorMessage, LandiCommandHelper.getVasErrorMessageCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getVasExchangedMessageLog(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.GetVasExchangedMessageLog, LandiCommandHelper.getVasExchangedMessageLogCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getVasMerchantCount(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.GetVasMerchantCount, LandiCommandHelper.getVasMerchantCountCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void getVasVersion(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.GetVasVersion, LandiCommandHelper.getVasVersionCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void initializeEstateManager(String ipHost, int tcpPort, DeviceResponseHandler deviceResponseHandler) {
		sendCommandNotSupportedError(Command.InitializeEstateManager, deviceResponseHandler);
	}

	@Override
	public void loadSessionKey(Integer keyLength, String keySerialNumber, String customerExchangeBlob,
							   String firmwareId, String keyCheckValue, String randomNumber,
							   DeviceResponseHandler deviceResponseHandler) {

		// keyLength must be 0 or 1. The KSN, exchange blob and firmware id must be non-empty, and
		// keyCheckValue is required only when keyLength is 1. randomNumber is not checked.
		// Example: keyLength 1 with an empty check value gets InvalidParameters, while keyLength 0
		// with an empty check value is sent. A null keyLength throws when unboxed.
		if (TextUtils.isEmpty(keySerialNumber) || 1 < keyLength || 0 > keyLength || TextUtils.isEmpty(customerExchangeBlob)
				|| TextUtils.isEmpty(firmwareId) || (1 == keyLength && TextUtils.isEmpty(keyCheckValue))) {
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			response.put(Parameter.Command, Command.LoadSessionKey);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(deviceResponseHandler, response);
			return;
		}
		new LandiCommand(Command.LoadSessionKey, LandiCommandHelper.getLoadSessionKeyCommand(keyLength, keySerialNumber,
				customerExchangeBlob, firmwareId, keyCheckValue, randomNumber), mTimeout).execute(landiCommunicationManager,
				new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void readCertificateFilesVersion(DeviceResponseHandler deviceResponseHandler) {
		if (!supportsRKI()) {
			sendCommandNotSupportedError(Command.ReadCertificateFilesVersion, deviceResponseHandler);
			return;
		}
		new LandiCommand(Command.ReadCertificateFilesVersion, LandiCommandHelper.getReadCertificateFilesVersionCommand(), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void readKeyMappingInfo(DeviceResponseHandler deviceResponseHandler) {
		if (!supportsRKI()) {
			sendCommandNotSupportedError(Command.ReadKeyMappingInfo, deviceResponseHandler);
			return;
		}
		new LandiCommand(Command.ReadKeyMappingInfo, LandiCommandHelper.getReadKeyMappingInfoCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void readVersion(DeviceResponseHandler deviceResponseHandler) {
		// Served from the cache exactly as getDeviceCapabilities is. readVersionExt below is never
		// cached.
		if (readVersionInfo != null) {
			EnumMap<Parameter, Object> cachedResponse = new EnumMap<Parameter, Object>(Parameter.class);
			cachedResponse.put(Parameter.Command, Command.ReadVersion);
			cachedResponse.put(Parameter.ResponseCode, ResponseCode.Success);
			cachedResponse.putAll(readVersionInfo);
			postResponseOnUiThread(deviceResponseHandler, cachedResponse);
		} else {
			new LandiCommand(Command.ReadVersion, LandiCommandHelper.getReadVersionCommand(), mTimeout).execute(
					landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
		}
	}

	@Override
	public void readVersionExt(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.ReadVersionExt, LandiCommandHelper.getReadVersionCommandExt(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public boolean release() {
		// for internal handler

		releaseStatusHandler = currentDeviceStatusHandler;
		LogUtils.write(logTag, "release::setting status handler to null");
		currentDeviceStatusHandler = null;
		// A null message here means onClose posts a null status message and never starts the
		// audio-jack reinitialization.
		closeDevice(null);
		calibrationParams = null;
		encryptedDataStatus = null;
		clearCachedResponses();
		return super.release();
	}

	@Override
	public void resetDevice(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.ResetDevice, LandiCommandHelper.getResetReaderCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void resetLog(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.ResetLog, LandiCommandHelper.getResetLogCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void retrieveKSN(DeviceResponseHandler deviceResponseHandler) {
		// Without an explicit key location the flag 1 is sent.
		new LandiCommand(Command.RetrieveKSN, LandiCommandHelper.getRetrieveKSNCommand(1), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
    public void retrieveKSN(Integer deviceKeyLocationFlag, DeviceResponseHandler deviceResponseHandler) {
        new LandiCommand(Command.RetrieveKSN, LandiCommandHelper.getRetrieveKSNCommand(deviceKeyLocationFlag), mTimeout).execute(
                landiCommunicationManager,new LandiCommandCallback(deviceResponseHandler));
    }

	@Override
	public void retrieveLog(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.RetrieveLog, LandiCommandHelper.getRetrieveLogCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.RevokePublicKey, LandiCommandHelper.getRevokePublicKeyCommand(publicKey), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void selectE2EKey(Integer e2eKeyLocationToSelect, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.SelectE2EKey, LandiCommandHelper.getSelectE2ECommand(e2eKeyLocationToSelect), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void selectRsaOaepPublicKey(String rsaOaepKeyIndicatorToSelect, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.SelectRsaOaepPublicKey,
				LandiCommandHelper.getSelectRsaOaepPublicKeyCommand(rsaOaepKeyIndicatorToSelect), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void sendCommand(Map<Parameter, Object> dataObjects, DeviceResponseHandler deviceResponseHandler) {
		LogUtils.write(logTag, "sendCommand");
		// The Command is read before validation so that a missing-parameter error can still name
		// the command it belongs to.
		final Enum missingParameter = ValidParameters.check(dataObjects);
		final Command command = (Command) dataObjects.get(Parameter.Command);
		final EnumMap<Parameter, Object> error = new EnumMap<Parameter, Object>(Parameter.class);
		if (null != missingParameter) {
			error.put(Parameter.Command, command);
			error.put(Parameter.ResponseCode, ResponseCode.Error);
			error.put(Parameter.ErrorCode, ErrorCode.MISSING_MANDATORY_PARAMETERS);
			error.put(Parameter.ErrorDetails, "Missing mandatory paramerter " + missingParameter.toString());
			postResponseOnUiThread(deviceResponseHandler, error);
			return;
		}

		switch (command) {
			case EMVStartTransaction:
				// Starting a transaction opens the cancel window and forgets the previous card's
				// KSN, so handleResponseMap cannot attach stale encryption data to the new card's
				// replies.
				canCallCancelWait = true;
				encryptedDataStatus = null;
				new LandiCommand(command, LandiCommandHelper.getTransactionCommand(getType(), dataObjects), mTimeout).execute(
						landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
				break;
			case EMVTransactionData:
				new LandiCommand(command, LandiCommandHelper.getTransactionCommand(getType(), dataObjects), mTimeout).execute(
						landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
				break;
			case EMVCompleteTransaction:
				new LandiCommand(command, LandiCommandHelper.getTransactionCommand(getType(), dataObjects), mTimeout).execute(
						landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
				break;
			case EMVTransactionStop:
				// On RP350x a deferred start-transaction reply is discarded, so a later final
				// selection cannot replay it after the transaction was stopped.
				if (getType() == DeviceType.RP350x) {
					if (pendingResponseData != null) {
						pendingResponseData = null;
						pendingAid = null;
					}
				}
				new LandiCommand(command, LandiCommandHelper.getTransactionStopCommand(dataObjects), mTimeout).execute(
						landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
				break;
			case EMVFinalApplicationSelection:
				// RP350x replay path: if the caller selects the AID that was held back, no command
				// is sent. A fresh callback is driven through sent, ApplicationSelectionCompleted
				// progress and onSuccess with the stored bytes, so the caller gets the parsed
				// amount-DOL reply as the answer to its selection. The pending state is cleared
				// afterwards, so the replay happens at most once.
				if (getType() == DeviceType.RP350x && (pendingResponseData != null)) {
					if (dataObjects.containsKey(Parameter.ApplicationIdentifier) &&
							dataObjects.get(Parameter.ApplicationIdentifier).toString().equals(pendingAid)) {
						final LandiCommandCallback internalCallback = new LandiCommandCallback(deviceResponseHandler);
						internalCallback.onCommandSent(command, null);
						internalCallback.onProgress(Command.EMVFinalApplicationSelection, ProgressMessage.ApplicationSelectionCompleted, "C002");
						internalCallback.onSuccess(Command.EMVFinalApplicationSelection, pendingResponseData);
						pendingResponseData = null;
						pendingAid = null;
						return;
					}
				}
				new LandiCommand(command, LandiCommandHelper.getFinalAppSelectionCommand(dataObjects), mTimeout).execute(
						landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
				break;
			case EMVResumeTransaction:
				new LandiCommand(command, LandiCommandHelper.getResumeTransactionCommand(), mTimeout).execute(
						landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
				break;
			// Any other command posts no response at all.
			default:
				break;
		}
	}

	@Override
	public void sendEstateManagerCommand(EstateManagerCommand estateManagerCommand,
										 DeviceResponseHandler deviceResponseHandler) {
		sendCommandNotSupportedError(Command.EstateManagerCommand, deviceResponseHandler);
	}

	@Override
	public void sendRawcommand(String command, DeviceResponseHandler deviceResponseHandler) {
		// The string goes to the reader unchanged. The reply's raw hex comes back in RawResponse,
		// and a code is appended in RawResponseWithResponseCode: "9000" on success, or the error
		// code's value on failure.
		new LandiCommand(Command.RawCommand, command, mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void setAmountDOL(List<Parameter> dataObjectList, DeviceResponseHandler deviceResponseHandler) {
		// setExpectedAmountDOL stores the caller's list itself and removes KSN and EncryptedTrack
		// from it. The command is therefore built from that same, already trimmed list.
		setExpectedAmountDOL(dataObjectList);
		Command cmd = Command.ConfigureAmountDOLData;
		new LandiCommand(cmd, LandiCommandHelper.getConfigureDOLListCommand(cmd, dataObjectList), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void setApplicationSelectionFlag(ApplicationSelectionOption applicationSelectionOption,
	                                        DeviceResponseHandler deviceResponseHandler) {
		sendCommandNotSupportedError(Command.SetApplicationSelectionFlag, deviceResponseHandler);
	}

	@Override
	public void setCommandTimeout(Integer timeout) {
		// Only commands created after this call use the new value; a command already running keeps
		// its own timeout.
		mTimeout = timeout;
	}

	@Override
	public void setContactlessOnlineDOL(List<Parameter> dataObjectList, DeviceResponseHandler deviceResponseHandler) {
		if (!supportsNFC()) {
			sendCommandNotSupportedError(Command.ConfigureContactlessOnlineDOLData, deviceResponseHandler);
			return;
		}
		setExpectedContactlessOnlineDOL(dataObjectList);
		Command cmd = Command.ConfigureContactlessOnlineDOLData;
		// The stored field is the same list object that was passed in, so the command and later
		// parsing use identical entries.
		new LandiCommand(cmd, LandiCommandHelper.getConfigureDOLListCommand(cmd, contactlessOnlineDOL), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void setContactlessResponseDOL(List<Parameter> dataObjectList, DeviceResponseHandler deviceResponseHandler) {
		if (!supportsNFC()) {
			sendCommandNotSupportedError(Command.ConfigureContactlessResponseDOLData, deviceResponseHandler);
			return;
		}
		setExpectedContactlessResponseDOL(dataObjectList);
		Command cmd = Command.ConfigureContactlessResponseDOLData;
		new LandiCommand(cmd, LandiCommandHelper.getConfigureDOLListCommand(cmd, contactlessResponseDOL), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void setEnergySaverModeTime(Integer polltime, DeviceResponseHandler deviceResponseHandler) {
		// Allowed range 0 to 1800 (30 * 60). Example: 1800 is sent and 1801 gets
		// InvalidParameters. A null value throws when unboxed.
		if (polltime < 0 || polltime > 30 * 60) {
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			response.put(Parameter.Command, Command.EnergySaverModeTime);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(deviceResponseHandler, response);
			return;
		}
		new LandiCommand(Command.EnergySaverModeTime, LandiCommandHelper.getEnergySaverModeTimeCommand(polltime), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void setExpectedAmountDOL(List<Parameter> dataObjectList) {
		amountDOL = dataObjectList;
		amountDOL.remove(Parameter.KSN);
		amountDOL.remove(Parameter.EncryptedTrack);
		LogUtils.write(logTag, "setExpectedAmountDOL::" + amountDOL.toString());
	}

	@Override
	public void setExpectedContactlessOnlineDOL(List<Parameter> dataObjectList) {
		// Stored by reference, with no reordering, unlike the contact online and response lists.
		contactlessOnlineDOL = dataObjectList;
		LogUtils.write(logTag, "setExpectedContactlessOnlineDOL::" + contactlessOnlineDOL.toString());
	}

	@Override
	public void setExpectedContactlessResponseDOL(List<Parameter> dataObjectList) {
		contactlessResponseDOL = dataObjectList;
		LogUtils.write(logTag, "setExpectedContactlessResponseDOL::" + contactlessResponseDOL.toString());
	}

	@Override
	public void setExpectedOnlineDOL(List<Parameter> dataObjectList) {
		// Stored as a reordered copy that always ends with KSN then EncryptedTrack. Example: [A,
		// KSN, B] becomes [A, B, KSN, EncryptedTrack], and [A] becomes [A, KSN, EncryptedTrack].
		onlineDOL = moveKsnAndTrackToEnd(dataObjectList);
		LogUtils.write(logTag, "setExpectedOnlineDOL::" + onlineDOL.toString());
	}

	@Override
	public void setExpectedResponseDOL(List<Parameter> dataObjectList) {
		responseDOL = moveKsnAndTrackToEnd(dataObjectList);
		LogUtils.write(logTag, "setExpectedResponseDOL::" + responseDOL.toString());
	}

	@Override
	public void setFirmwareVersion(FirmwareComponentType firmwareComponentType, String firmwareVersionToSet,
								   DeviceResponseHandler deviceResponseHandler) {
		// More than 30 characters is rejected locally. A null version passes this check and goes
		// to the helper.
		if (null != firmwareVersionToSet && 30 < firmwareVersionToSet.length()) {
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			response.put(Parameter.Command, Command.SetFirmwareVersion);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(deviceResponseHandler, response);
			return;
		}

		new LandiCommand(Command.SetFirmwareVersion, LandiCommandHelper.getSetFirmwareVersionCommand(firmwareComponentType,
				firmwareVersionToSet), mTimeout).execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void setOnlineDOL(List<Parameter> dataObjectList, DeviceResponseHandler deviceResponseHandler) {
		setExpectedOnlineDOL(dataObjectList);
		Command cmd = Command.ConfigureOnlineDOLData;
		// The command is built from the reordered copy, so the reader is configured with KSN and
		// EncryptedTrack last, matching how replies are parsed.
		new LandiCommand(cmd, LandiCommandHelper.getConfigureDOLListCommand(cmd, onlineDOL), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void setResponseDOL(List<Parameter> dataObjectList, DeviceResponseHandler deviceResponseHandler) {
		setExpectedResponseDOL(dataObjectList);
		Command cmd = Command.ConfigureResponseDOLData;
		new LandiCommand(cmd, LandiCommandHelper.getConfigureDOLListCommand(cmd, responseDOL), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void setShutDownModeTime(Integer minutes, DeviceResponseHandler deviceResponseHandler) {
		// Allowed range 0 to 3600 (60 * 60), checked before any command is built. Example: 3600 is
		// sent and 3601 gets InvalidParameters.
		if (minutes < 0 || minutes > 60 * 60) {
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			response.put(Parameter.Command, Command.ShutDownModeTime);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(deviceResponseHandler, response);
			return;
		}
		new LandiCommand(Command.ShutDownModeTime, LandiCommandHelper.getShutDownModeTimeCommand(minutes), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}


	@Override
	public void configureContactlessTransactionOptions(Boolean isCvmRequired, Boolean isAMEX, Boolean isQVSDCCryptogram17, Boolean isQVSDCOnlineCryptogram, Boolean isOnlyQVSDC, Boolean isContactlessMagStripeDisabled, Boolean isContactlessMagChipDisabled, Boolean isContactlessQVSDCDisabled, Boolean isContactlessMSDDisabled, Boolean isContactlessDPASEMVEnabled, Boolean isContactlessDPASMSREnabled,Integer contactLessMinTransactionOutcomesTime, DeviceResponseHandler deviceResponseHandler) {
		// Issuer-script handling for Discover is left enabled, with its bit clear.
		configureContactlessTransactionOptions(isCvmRequired, isAMEX, isQVSDCCryptogram17, isQVSDCOnlineCryptogram, isOnlyQVSDC,
				isContactlessMagStripeDisabled, isContactlessMagChipDisabled, isContactlessQVSDCDisabled, isContactlessMSDDisabled,
				isContactlessDPASEMVEnabled, isContactlessDPASMSREnabled, contactLessMinTransactionOutcomesTime, Boolean.valueOf(false),
				deviceResponseHandler);
	}

	@Override
	public void setUserInterfaceOptions(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.ConfigureUserInterfaceOptions, LandiCommandHelper.getSetUserInterfaceOptionsCommand(), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void setUserInterfaceOptions(Integer timeoutInSeconds, LanguageCode languageCode, Byte rfu, Byte backlight, DeviceResponseHandler deviceResponseHandler) {
		// The timeout is checked in milliseconds: it must be between 3000 and 65535, so whole
		// seconds 3 to 65 pass. Example: 65 gives 65000 and is accepted, while 66 gives 66000 and
		// is rejected. The language must be non-null and backlight must be 0 or 1; rfu is not
		// checked.
		if (65535 < timeoutInSeconds * 1000 || null == languageCode
				|| (0 != backlight && 1 != backlight) || timeoutInSeconds * 1000 < 3000) {
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			response.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(deviceResponseHandler, response);
			return;
		}
		// Data layout: four hex digits of milliseconds, the language's hex code, one byte rfu and
		// one byte backlight. The length prefix counts bytes, which is hex characters / 2, in four
		// hex digits. Example: 30 seconds gives "7530" as the first field. The finished string is
		// the fixed prefix, the length, the data and a trailing "00".
		final String commandData = String.format("%04X%s%02X%02X", timeoutInSeconds * 1000,
				languageCode.getISO689CodeInHex(), rfu, backlight);
		String cmdStr = String.format("%04X%s00", commandData.length() / 2, commandData);
		cmdStr = "FF810600" + cmdStr;
		new LandiCommand(Command.ConfigureUserInterfaceOptions, cmdStr, mTimeout).execute(landiCommunicationManager,
				new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void startLogRecord(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.StartLogRecord, LandiCommandHelper.getStartLogRecordCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void startLogRecordViaUSB(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.StartLogRecordViaUSB, LandiCommandHelper.getStartLogRecordViaUSBCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void startVas(Integer timeoutInSeconds, Boolean canMagneticSwipeEventThatInteruptVASInDualMode,
	                     Boolean canChipCardInsertedEventThatInteruptVASInDualMode,
	                     Boolean canKeyPressEventThatInteruptVASInDualMode, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.StartVas, LandiCommandHelper.getStartVasCommand(timeoutInSeconds,
				canMagneticSwipeEventThatInteruptVASInDualMode, canChipCardInsertedEventThatInteruptVASInDualMode,
				canKeyPressEventThatInteruptVASInDualMode), mTimeout).execute(landiCommunicationManager,
				new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void stopLogRecord(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.StopLogRecord, LandiCommandHelper.getStopLogRecordCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void stopLogRecordViaUSB(DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.StopLogRecordViaUSB, LandiCommandHelper.getStopLogRecordViaUSBCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void stopWaitingForMagneticCardSwipe() {
		// Same path as cancelLastCommand: it only has an effect while canCallCancelWait is true.
		cancelWait();
	}

	@Override
	public void submitAIDList(Set<ApplicationIdentifier> applicationIdentifiers,
	                          DeviceResponseHandler deviceResponseHandler) {
		// The set is copied into a list in its iteration order, replacing any earlier queue, and
		// the first batch of at most five is sent. onSuccess keeps sending batches until the queue
		// is empty and only then posts a single response. Example: 12 AIDs are sent as 5, 5 and 2,
		// with one success at the end. If a batch fails, the error is posted and the AIDs left
		// over stay queued until the next submit replaces them.
		pendingAids = new ArrayList<ApplicationIdentifier>(applicationIdentifiers);
		submitAidBatch(Command.SubmitAIDsList, deviceResponseHandler);

	}

	@Override
	public void submitAIDWithTLVDataList(Set<ApplicationIdentifier> applicationIdentifiers,
	                                     DeviceResponseHandler deviceResponseHandler) {
		pendingAids = new ArrayList<ApplicationIdentifier>(applicationIdentifiers);
		submitAidBatch(Command.SubmitAIDsWithTLVDataList, deviceResponseHandler);

	}

	@Override
	public void submitContactlessAIDList(Set<ApplicationIdentifier> applicationIdentifiers,
	                                     DeviceResponseHandler deviceResponseHandler) {
		pendingAids = new ArrayList<ApplicationIdentifier>(applicationIdentifiers);
		submitAidBatch(Command.SubmitContactlessAIDsList, deviceResponseHandler);

	}

	@Override
	public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.SubmitPublicKey, LandiCommandHelper.getSubmitPublicKeyListCommand(publicKey), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void triggerRki(String brandName, DeviceResponseHandler deviceResponseHandler) {
		if (!supportsRKI()) {
			sendCommandNotSupportedError(Command.TriggerRki, deviceResponseHandler);
			return;
		}
		// Goes straight to the manager instead of through a LandiCommand. Replies still come back
		// through a LandiCommandCallback.
		landiCommunicationManager.triggerRki(brandName, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void updateFirmware(String fileName, DeviceResponseHandler deviceResponseHandler) {
		sendCommandNotSupportedError(Command.UpdateFirmware, deviceResponseHandler);
	}

	@Override
	public void updateFirmwareViaEstateManager(DeviceResponseHandler deviceResponseHandler) {
		final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
		sendCommandNotSupportedError(Command.EstateManagerUpdateFirmware, deviceResponseHandler);
	}

	@Override
	public void updateRsaOaepPublicKeyDynamically(String rsaOaepKeyIndicator, String rsaModulus,
												  String rsaExponent, DeviceResponseHandler deviceResponseHandler) {
		new LandiCommand(Command.UpdateRsaOaepPublicKeyDynamically, LandiCommandHelper.getUpdateRsaOaepPublicKeyDynamicallyCommand(
				rsaOaepKeyIndicator, rsaModulus, rsaExponent), mTimeout).execute(landiCommunicationManager, new LandiCommandCallback(
				deviceResponseHandler));
	}

	@Override
	public void waitForCardRemoval(Integer timeoutInSeconds, DeviceResponseHandler deviceResponseHandler) {
		// Null, negative, or more than 65 seconds once converted to milliseconds is rejected; 0 is
		// allowed. The reader gets milliseconds, and the command timeout uses the seconds value in
		// place of mTimeout. Example: 30 sends 30000, and 66 gives 66000, which is more than
		// 65535, so it is rejected.
		if (null == timeoutInSeconds || 65535 < timeoutInSeconds * 1000 || 0 > timeoutInSeconds) {
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			response.put(Parameter.Command, Command.WaitForCardRemoval);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			postResponseOnUiThread(deviceResponseHandler, response);
			return;
		}
		new LandiCommand(Command.WaitForCardRemoval, LandiCommandHelper.getWaitForCardRemovalCommand(timeoutInSeconds * 1000),
				timeoutInSeconds).execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	@Override
	public void waitForMagneticCardSwipe(DeviceResponseHandler deviceResponseHandler) {
		LogUtils.writeInfo(logTag, "startMagStripeTransaction");
		// Opens the cancel window so stopWaitingForMagneticCardSwipe can abort the wait until a
		// swipe is detected or the command ends.
		canCallCancelWait = true;
		new LandiCommand(Command.WaitForMagneticCardSwipe, LandiCommandHelper.getReadMagStripeCommand(), mTimeout)
				.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	private List<Parameter> moveKsnAndTrackToEnd(List<Parameter> dataObjectList) {
		// Works on a copy, so the caller's list is not modified. KSN and EncryptedTrack are
		// appended even when the input had neither.
		final List<Parameter> blah = new ArrayList<Parameter>(dataObjectList);
		blah.remove(Parameter.KSN);
		blah.remove(Parameter.EncryptedTrack);
		blah.add(Parameter.KSN);
		blah.add(Parameter.EncryptedTrack);
		return blah;
	}

	protected void openDevice(DeviceConnectionInfo deviceConnectionInfo, ConnectionBehavior connectionBehavior,
							  ConnectionCallback connectionCallback) {
		// The field is read once, so the null check and the call use the same reference.
		final LandiCommunicationManager thisLandiCommunicationManager = landiCommunicationManager;
		if (null != thisLandiCommunicationManager) {
			thisLandiCommunicationManager.open(deviceConnectionInfo, connectionBehavior, connectionCallback);
		} else {
			LogUtils.write(logTag, "Landi communication manager is null");
		}
	}

	protected void closeDevice(String errorMessage) {
		final LandiCommunicationManager thisLandiCommunicationManager = landiCommunicationManager;
		if (null != thisLandiCommunicationManager) {
			// The close outcome always reaches the shared landiConnectionCallback. A non-null
			// message there can trigger reinitialization on audio jack.
			thisLandiCommunicationManager.close(errorMessage, landiConnectionCallback);
		} else {
			LogUtils.write(logTag, "Landi communication manager is null");
		}
	}

	private EncryptedDataStatusResponse createEncryptedDataStatusResponse(EnumMap<Parameter, Object> response) {

		// Either value is null when its key is absent. The resulting object decides later whether
		// the track gets packed.
		return new EncryptedDataStatusResponse((String) response.get(Parameter.KSN),
				(String) response.get(Parameter.EncryptedTrack));
	}

	private boolean hasKsn(EnumMap<Parameter, Object> response) {

		// Key presence alone counts, even when the value is null or empty.
		return response.containsKey(Parameter.KSN);
	}

	boolean isHeadsetPlugged() {
		return isHeadsetPluggedIn;
	}

	@Override
	protected void postDeviceStatusOnStatusHandler(DeviceStatusHandler deviceStatusHandler, boolean isActive,
												   String message) {
		// Every status post, whether connect, disconnect or open error, drops the cached version
		// and capabilities, so a reconnected or different reader is read again.
		clearCachedResponses();

		super.postDeviceStatusOnStatusHandler(deviceStatusHandler, isActive, message);
	}

	private void clearCachedResponses() {
		capabilitiesInfo = null;
		readVersionInfo = null;
	}

	protected void postTurnOnDeviceStatus(boolean result, boolean statusValue, String message) {
		TurnOnDeviceCallback thisCallback = turnOnDeviceCallback;
		// The field is read once into a local and cleared after the first report, so each turn-on
		// request produces at most one callback.
		if(null==thisCallback) {
			LogUtils.writeError(logTag, "null turnOnDeviceCallback cannot post status::" + turnOnDeviceCallback + "::error::" + message);
		} else {
			if(!result) {
				thisCallback.notSupported();
			} else if(statusValue) {
				thisCallback.success();
			} else {
				thisCallback.failed(message);
			}
			turnOnDeviceCallback = null;
		}
	}

	protected void postTurnOnDeviceStatusOnUiThread(final boolean result, final boolean statusValue, final String message) {
		// The response goes to the UI thread only when the API is set to post there and the caller
		// is on another thread. Otherwise the callback runs on the current thread.
		if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
			postRunnableOnUiThread(new Runnable() {

				@Override
				public void run() {

					postTurnOnDeviceStatus(result, statusValue, message);
				}
			});
		} else {
			postTurnOnDeviceStatus(result, statusValue, message);
		}
	}

	/**
	 * Same thread rule as the turn-on status. done is called at most once, because the handler is
	 * cleared right after.
	 */
	private void postReleaseStatus() {
		if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
			postRunnableOnUiThread(new Runnable() {

				@Override
				public void run() {

					if(null == releaseHandler) {
						LogUtils.writeError(logTag, "Cannot post release status on null mReleaseHandler");
					} else {
						releaseHandler.done();
						releaseHandler = null;
					}
				}
			});
		} else {
			if(null != releaseHandler) {
				releaseHandler.done();
				releaseHandler = null;
			}
		}
	}

	private void sendEncryptedDataStatus(final Command cmd, final EnumMap<Parameter, Object> parameters,
				 final DeviceResponseHandler deviceResponseHandler) {
		// The follow-up callback remembers the original command and the response built so far. Its
		// reply, success or error, is relabelled with that command and carries those fields plus
		// the KSN and track it reads.
		new LandiCommand(Command.EncryptedDataStatus, LandiCommandHelper.getEncryptedDataStatusCommand(), mTimeout).execute(
				landiCommunicationManager, new LandiCommandCallback(cmd, parameters, deviceResponseHandler));
	}

	private boolean hasRsaEncryptedDataOaep(EnumMap<Parameter, Object> response) {

		// Any of the three RSA or WKPAN payloads, present and non-empty, lets handleResponseMap
		// post without a KSN.
		return response.containsKey(Parameter.RSAEncryptedDataOAEP) && !response.get(Parameter.RSAEncryptedDataOAEP).toString().isEmpty();
	}

	private boolean hasSwipedDataWkpan(EnumMap<Parameter, Object> response) {

		return response.containsKey(Parameter.SwipedDataWKPAN) && !response.get(Parameter.SwipedDataWKPAN).toString().isEmpty();
	}

	private boolean hasRsaEncryptedDataWm(EnumMap<Parameter, Object> response) {

		return response.containsKey(Parameter.RSAEncryptedDataWM) && !response.get(Parameter.RSAEncryptedDataWM).toString().isEmpty();
	}

	private boolean hasPendingAids() {

		// False for a null queue as well as for an empty one.
		return null != pendingAids && pendingAids.size() > 0;
	}

	// Takes up to five pending AIDs for the next submit command
	private List<ApplicationIdentifier> takeNextAidBatch(Command command) {
		final List<ApplicationIdentifier> blah;
		// Five or fewer: the whole queue is taken and cleared. More: the first five are removed
		// from the front. Example: 7 queued gives entries 0 to 4 now, leaving 2 for the next
		// success.
		if (5 >= pendingAids.size()) {
			blah = new ArrayList<ApplicationIdentifier>(pendingAids);
			pendingAids.clear();
		} else {
			blah = new ArrayList<ApplicationIdentifier>(5);
			for (int i = 0; i < 5; i++) {
				blah.add(pendingAids.remove(0));
			}
		}
		return blah;
	}

	private void submitAidBatch(Command command, DeviceResponseHandler deviceResponseHandler) {
		// Each batch gets a new callback with the same handler. Its onSuccess chains the next
		// batch, which is how the queue drains.
		new LandiCommand(command, LandiCommandHelper.getSubmitAIDListCommand(command, takeNextAidBatch(command)),
				mTimeout).execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
	}

	private void cancelWait() {
		final String LOG_TAG = logTag;
		LogUtils.write(LOG_TAG, "cancelWait");
		// Outside the cancel window nothing is sent. When the manager accepts the cancel,
		// isCancelWaitSent is set, so onError can ignore one later cancel-failed error.
		if (canCallCancelWait) {
			if (landiCommunicationManager.cancelExecute()) {
				isCancelWaitSent = true;
			}
		} else {
			LogUtils.write(LOG_TAG, "Cannot cancel at this point");
		}
	}

	@Override
	public void cancelLastCommand(){
		cancelWait();
	}

	@Override
	public void cancelFirmwareUpdate(){
		landiCommunicationManager.cancelFirmwareUpdate();
	}

	@Override
	public void cancelSearch() {
	}

	@Override
	public void release(ReleaseHandler releaseHandler) {
		// Stored before release runs, so the close started inside release can find it and call
		// done through LandiConnectionCallback.
		this.releaseHandler = releaseHandler;
		release();
	}

	@Override
	public void confirmPairing(Boolean isPairingConfirmed) {

	}

	@Override
	public ConfigurationManager getConfigurationManager() {
		// The same object serves both manager roles.
		return this;
	}

	@Override
	public TransactionManager getTransactionManager() {
		return this;
	}

	/**
	 * Connection callback used only by turnOnDeviceViaAudioJack. It turns open success into
	 * success, and an open error or a close into failed.
	 */
	private class TurnOnDeviceConnectionCallback implements ConnectionCallback {

		private TurnOnDeviceConnectionCallback() {
		}

		@Override
		public void onClose(String message) {
			LogUtils.write(logTag, "TurnOnDeviceLandiConnectionCallback::onClose::message::" + message);
			// After a successful turn-on the callback is already cleared, so a later close only
			// logs an error.
			postTurnOnDeviceStatusOnUiThread(true, false, message);
		}

		@Override
		public void onOpenError(LandiDeviceStatus deviceStatus) {
			final String message = deviceStatus.toString();
			// The caller gets the manager's current status text; the status passed in is only
			// logged.
			postTurnOnDeviceStatusOnUiThread(true, false, landiCommunicationManager.getDeviceStatus().toString());
			LogUtils.write(logTag, "TurnOnDeviceLandiConnectionCallback::onOpenError::message" + message);
		}

		@Override
		public void onOpenSuccess() {
			postTurnOnDeviceStatusOnUiThread(true, true, null);
			LogUtils.write(logTag, "TurnOnDeviceLandiConnectionCallback::onOpenSuccess");
		}
	}

	/**
	 * Returns false when the context is null or no AudioManager is available, and otherwise asks
	 * AudioManager whether a wired headset is on.
	 */
	boolean isWiredHeadsetConnected(Context context) {
		AudioManager audioManager = null;
		boolean isWiredHeadsetConnected = false;

		if (null != context) {
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}

		if (null != audioManager) {
			isWiredHeadsetConnected = audioManager.isWiredHeadsetOn();
		}
		return isWiredHeadsetConnected;
	}

	protected void raiseVolume() {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Computes the number of steps between the current and the maximum music volume, then
		// raises one step per loop. Example: max 15 and current 9 give 6 raises. The context field
		// must be set before calling.
		int volumes = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		for (int i = 0; i < volumes; i++) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
		}
	}

	/**
	 * Shared connection callback for normal opens and closes. It reports to the current status
	 * handler, or to the one detached by release, and then completes any pending release.
	 */
	protected class LandiConnectionCallback implements ConnectionCallback {

		@Override
		public void onClose(String message) {
			LogUtils.write(logTag, "LandiConnectionCallback::onClose::message::" + message);
			LogUtils.write(logTag, "LandiConnectionCallback::onClose::isHeadsetPluggedIn::" + isHeadsetPluggedIn);
			if (null != currentDeviceStatusHandler) {
				// A disconnection is posted with its message only while a headset is plugged in;
				// otherwise the message is null. A non-null close message on an audio-jack device,
				// or with no device activated, reinitializes using the same handler.
				postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, (!isHeadsetPluggedIn) ? null : message);
				if (null != message) {
					final CommunicationType deviceCommunicationType = getActivatedDeviceCommunicationType();
					if (deviceCommunicationType == CommunicationType.AudioJack) {
						initialize(context, currentDeviceStatusHandler);

					}
				}
			} else if (null != releaseStatusHandler) {
				LogUtils.write(logTag, "posting status on internal release handler");
				postDeviceStatusOnUiThread(releaseStatusHandler, false, (!isHeadsetPluggedIn) ? null : message);
				releaseStatusHandler = null;
			}

			// Runs after the status reports, so a release caller hears done only after the
			// listener saw the disconnection.
			if (releaseHandler != null) {
				postReleaseStatus();
			}
		}

		@Override
		public void onOpenError(LandiDeviceStatus deviceStatus) {
			final String message = deviceStatus.toString();
			LogUtils.writeError(logTag, "LandiConnectionCallback::onOpenError::message::" + message);
			// The failed status text becomes the status message for the current handler.
			postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, message);
		}

		protected LandiConnectionCallback() {
			super();
		}

		@Override
		public void onOpenSuccess() {
			LogUtils.write(logTag,
					"LandiConnectionCallback::onOpenSuccess::Open device in " + getActivatedDeviceCommunicationType() + " success");
			// A new connection starts with no stored OnGuard PAN before connected is reported.
			mOnGuardEncryptedPan = "";
			postDeviceStatusOnUiThread(currentDeviceStatusHandler, true, null);
		}

	}

	protected CommunicationType getActivatedDeviceCommunicationType() {
		// The communication type decides whether onClose reinitializes and whether a Bluetooth
		// not-connected error closes the device.
		if (landiCommunicationManager.getActivatedDevice() != null) {
			return landiCommunicationManager.getActivatedDevice().getConnectionType();
		} else {
			return CommunicationType.AudioJack; // audio jack is the default when no device is activated
		}
	}

	/**
	 * Reacts only to ACTION_HEADSET_PLUG. State 0 clears the flag and state 1 sets it; any other
	 * value, including the -1 default for a missing extra, is ignored. It has to be registered
	 * elsewhere for broadcasts to arrive.
	 */
	private class HeadsetPlugStateReceiver extends BroadcastReceiver {

		private HeadsetPlugStateReceiver() {
			super();
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {

				final int headsetPlugState = intent.getIntExtra("state", -1);
				switch (headsetPlugState) {
					case 0:
						LogUtils.write(logTag, "Headset is unplugged");
						isHeadsetPluggedIn = false;
						break;
					case 1:
						LogUtils.write(logTag, "Headset is plugged");
						isHeadsetPluggedIn = true;
						// A plug-in reopens only when initialization already happened. It
						// activates a new audio-jack device and opens it with the shared callback,
						// so the outcome reaches the current status handler.
						if (isInitialized()) {
							final Device audiojackReader = Device.newAudioJackDeviceInstance(getType());
							activateDevice(audiojackReader);
							DeviceConnectionInfo deviceConnectionInfo = new DeviceConnectionInfo(audiojackReader, calibrationParams);
							openDevice(deviceConnectionInfo, new AJConnectionBehavior(), landiConnectionCallback);
						}
						break;
				}
			}
		}
	}

	/**
	 * Walks the given list in order and returns the first AID string that matches any known AID,
	 * or null when nothing matches or the list is empty. Example: with [X, known2, known1] it
	 * returns known2.
	 */
	private String findKnownAid(List<ApplicationIdentifier> applicationIdentifiers) {
		for (ApplicationIdentifier applicationIdentifier : applicationIdentifiers) {
			for (ApplicationIdentifier aid : knownAids) {
				if (aid.getAID().equals(applicationIdentifier.getAID())) {
					return aid.getAID();
				}
			}
		}

		return null;
	}

	/**
	 * One instance per command. handler is set to null after the final post, so later events for a
	 * finished command cannot reach the caller. command and encryptedDataParams are set only for
	 * EncryptedDataStatus follow-ups, and they restore the original command's label and fields.
	 */
	class LandiCommandCallback implements CommandCallback {
		private final Command command;
		private EnumMap<Parameter, Object> encryptedDataParams = null;

		private LandiCommandCallback(Command command, EnumMap<Parameter, Object> encParams, DeviceResponseHandler deviceResponseHandler) {
			handler = deviceResponseHandler;
			this.command = command;
			encryptedDataParams = encParams;
		}

		LandiCommandCallback(DeviceResponseHandler deviceResponseHandler) {
			this(null, null, deviceResponseHandler);
		}

		private DeviceResponseHandler handler;

		@Override
		public void onCommandSent(Command command, String message) {
			// Progress text depends on the command. An automatic application selection is kept
			// silent so the caller sees no progress for a command it did not send.
			LogUtils.write(logTag, "LandiCommandCallback::onCaseSent::Command::" + command.toString() + "::message::" + message);
			if (null != handler) {
				switch (command) {
					case EMVStartTransaction:
						postProgressOnUiThread(handler, ProgressMessage.PleaseInsertCard, " Command " + command.toString()
								+ " sent. Please Insert Card after beep.");
						break;
					case EMVTransactionStop:
						postProgressOnUiThread(handler, ProgressMessage.PleaseRemoveCard, " Command " + command.toString()
								+ " sent. Please remove Card after beep.");
						break;
					case EMVFinalApplicationSelection:
						if (!isSelectingApplication) {
							postProgressOnUiThread(handler, ProgressMessage.CommandSent, " Command " + command.toString()
									+ " sent. Waiting for response.");
						}
						break;
					case WaitForMagneticCardSwipe:
						postProgressOnUiThread(handler, ProgressMessage.WaitingforCardSwipe, " Command " + command.toString()
								+ " sent. Please swipe the card.");
						break;
					default:
						postProgressOnUiThread(handler, ProgressMessage.CommandSent, " Command " + command.toString()
								+ " sent. Waiting for response.");
						break;
				}
			}

		}

		@Override
		public void onSuspended(Command command) {

			// A suspended command is reported with ResponseCode.Suspended, and the handler is
			// detached so nothing more is posted for it.
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			response.put(Parameter.Command, command);
			response.put(Parameter.ResponseCode, ResponseCode.Suspended);
			postResponseOnUiThread(handler, response);
			handler = null;
		}

		/** A command that timed out or failed leaves no application selection or log read in progress. */
		private void clearStateOfFailedCommand(Command command) {
			if (Command.EMVFinalApplicationSelection == command) {
				isSelectingApplication = false;
			}
			if (Command.RetrieveLog == command) {
				deviceLogBuffer.setLength(0);
			}
		}

		@Override
		public void onCommandTimeout(Command command, String message) {
			LogUtils.write(logTag, "LandiCommandCallback::onCaseTimeout::Command::" + command.toString() + "::message::" + message);
			// A timeout closes the cancel window and resets per-command state before ReaderTimeout
			// is posted.
			canCallCancelWait = false;
			clearStateOfFailedCommand(command);
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			response.put(Parameter.Command, command);
			response.put(Parameter.ResponseCode, ResponseCode.Error);
			response.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
			// Reset the stored OnGuard encrypted PAN
			mOnGuardEncryptedPan = "";
			postResponseOnUiThread(handler, response);
			handler = null;
		}

		@Override
		public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
			// When a cancel was sent, the cancel-failed error is dropped without posting and the
			// handler stays attached, so the original command's own outcome still reaches the
			// caller. Only one such error is dropped per cancel.
			if (isCancelWaitSent && errorCode == ErrorCode.CommandCancelFailedUponReceiptOfACancelWaitCommand) {
				isCancelWaitSent = false;
				LogUtils.write(logTag, "Ignoring cancelWait error::" + errorCode);
				return;
			}
			// Reset the stored OnGuard encrypted PAN
			mOnGuardEncryptedPan = "";

			if(LogUtils.isEnabled()) {
				if((null != data) && (0<data.length)) {
					LogUtils.write(logTag, "LandiCommandCallback::onError::Command::" + command.toString() + "::errorCode::" + errorCode
							+ "::message::" + message + "::response::" + ByteUtils.byteArray2HexString(data));
				} else {
					LogUtils.write(logTag, "LandiCommandCallback::onError::Command::" + command.toString() + "::errorCode::" + errorCode
							+ "::message::" + message);
				}
			}


			canCallCancelWait = false;
			clearStateOfFailedCommand(command);
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			// For a failed EncryptedDataStatus follow-up, the caller gets the original command's
			// label and fields, including its own response code. The status command's error is not
			// added, so the caller sees the original result without KSN data.
			if (Command.EncryptedDataStatus == command && encryptedDataParams != null) {
				//save the original values
				response.put(Parameter.Command, this.command);
				response.putAll(encryptedDataParams);
			}
			if(Command.EncryptedDataStatus!=command) {
				response.put(Parameter.Command, command);
				response.put(Parameter.ResponseCode, ResponseCode.Error);
				response.put(Parameter.ErrorCode, errorCode);
			}
			switch (errorCode) {
				// The error is posted and the handler detached first. The device is then closed,
				// except on Bluetooth when the message does not mention the Bluetooth channel,
				// where the connection is left as is.
				case CardReaderNotConnected:
					postResponseOnUiThread(handler, response);
					handler = null;
					final CommunicationType deviceCommunicationType = getActivatedDeviceCommunicationType();
					if (deviceCommunicationType == CommunicationType.Bluetooth) {
						if (!message.contains("Bluetooth channel")) {
							break;
						}
					}
					closeDevice(message);
					break;
				default:
					switch (command) {
						case RawCommand:
							if (null != data && 0 < data.length) {
								response.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(data));
								response.put(Parameter.RawResponseWithResponseCode, ByteUtils.byteArray2HexString(data)
										+ errorCode.getValue());
							}
							postResponseOnUiThread(handler, response);
							handler = null;
							break;
						// Even on error, any swipe data is parsed. postOrRetryResponse then
						// requests the encrypted status so the error reply still carries a KSN and
						// track, unless the error came from a cancel.
						case WaitForMagneticCardSwipe:
							response.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
							response.putAll(LandiResponseParser.parseReadMagneticCardDataCommandResponse(data));
							postOrRetryResponse(response, errorCode, message, command);
							break;
						case EMVStartTransaction:
						case EMVTransactionData:
						case EMVCompleteTransaction:
						case EMVFinalApplicationSelection:
						case EMVResumeTransaction:
							// A parse failure is only logged, so the error response still reaches
							// the caller, with whatever fields were parsed.
							try {
								response.putAll(LandiResponseParser.parseEMVCommandResponse(command, amountDOL, responseDOL, onlineDOL,
										contactlessResponseDOL, contactlessOnlineDOL, data));
							} catch (Exception e) {
								LogUtils.write(logTag, e);
							}
							postOrRetryResponse(response, errorCode, message, command);
							break;
						case CollectZipCode:
							// An error value of 65535 is reported as CollectZipCodeAborted instead
							// of the raw code; the tip and menu cases below do the same with their
							// own codes.
							if (errorCode.getErrorCodeValue() == 65535L) {
								response.put(Parameter.ErrorCode, ErrorCode.CollectZipCodeAborted);
							}
							postResponseOnUiThread(handler, response);
							handler = null;
							break;
						case CollectTipAmount:
							if (errorCode.getErrorCodeValue() == 65535L) {
								response.put(Parameter.ErrorCode, ErrorCode.TipEntryAborted);
							}
							postResponseOnUiThread(handler, response);
							handler = null;
							break;
						case CustomMenuSelection:
							if (errorCode.getErrorCodeValue() == 65535L) {
								response.put(Parameter.ErrorCode, ErrorCode.CustomMenuSelectionAborted);
							}
							postResponseOnUiThread(handler, response);
							handler = null;
							break;
						case UpdateRsaOaepPublicKeyDynamically:
							response.putAll(LandiResponseParser.parseRsaOaepVerifyResponse(data));
							postResponseOnUiThread(handler, response);
							handler = null;
							break;
						case DeleteRsaOaepPublicKey:
						case SelectRsaOaepPublicKey:
							response.putAll(LandiResponseParser.parseRsaOaepDeleteResponse(data));
							postResponseOnUiThread(handler, response);
							handler = null;
							break;
						case LoadValidationPublicKeyCertificate:
						case LoadIntermediateCertificate:
						case LoadRsaOaepPublicKeyCertificate:
						case LoadP2PEIssuingCertificate:
							response.putAll(LandiResponseParser.parseRsaOaepLoadResponse(data));
							postResponseOnUiThread(handler, response);
							handler = null;
							break;
						default:
							postResponseOnUiThread(handler, response);
							handler = null;
							break;
					}
					break;
			}

		}

		/**
		 * A cancelled wait is posted as is. Any other error goes through EncryptedDataStatus with
		 * this callback's handler, which ends up posting the merged reply, so this callback keeps
		 * no further duty.
		 */
		private void postOrRetryResponse(EnumMap<Parameter, Object> response, ErrorCode errorCode, String message, Command command) {
			if(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand==errorCode) {
				postResponseOnUiThread(handler, response);
				handler = null;
			} else {
				sendEncryptedDataStatus(command, response, handler);
			}
		}

		@Override
		public void onProgress(Command command, ProgressMessage status, String additionalData) {
			// Swipe, insert and tap close the cancel window, because card data is now being
			// processed.
			if (status == ProgressMessage.SwipeDetected || status == ProgressMessage.CardInserted || status == ProgressMessage.TapDetected) {
				canCallCancelWait = false;
			}

			// These statuses ask the cardholder to act again, so the cancel window reopens until
			// the next card event.
			if (status == ProgressMessage.UnknownAID ||
					status == ProgressMessage.ICCErrorSwipeCard ||
					status == ProgressMessage.ReinsertCard ||
					status == ProgressMessage.SwipeErrorReswipeMagStripe ||
					status == ProgressMessage.PleaseInsertCard ||
					status == ProgressMessage.ContactlessTransactionRevertedToContact ||
					status == ProgressMessage.ContactlessInterfaceFailedTryContact) {
				canCallCancelWait = true;
			}

			LogUtils.write(logTag, "LandiCommandCallback::onProgress::Command::" + command.toString() + "::message::" + additionalData);
			postProgressOnUiThread(handler, status, additionalData);
		}

		@Override
		public void onSuccess(Command command, byte[] data) {
			if(LogUtils.isEnabled()) {
				if((null != data) && (0<data.length)) {
					LogUtils.write(logTag, "LandiCommandCallback::onSuccess::Command::" + command.toString() + "::message::" + ByteUtils.byteArray2HexString(data));
				} else {
					LogUtils.write(logTag, "LandiCommandCallback::onSuccess::Command::" + command.toString());
				}
			}

			// Any success closes the cancel window, including a success that is only one step of a
			// chained sequence.
			canCallCancelWait = false;
			final EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
			response.put(Parameter.Command, command);
			response.put(Parameter.ResponseCode, ResponseCode.Success);
			switch (command) {
				case EMVStartTransaction:
				case EMVFinalApplicationSelection:
					// Parsed with all five DOL lists. The ResponseType chosen by the parser
					// decides whether the reply is posted, enriched with a KSN, or turned into a
					// follow-up command.
					response.putAll(LandiResponseParser.parseEMVCommandResponse(command, amountDOL, responseDOL, onlineDOL,
							contactlessResponseDOL, contactlessOnlineDOL, data));
					if(response.containsKey(Parameter.ResponseType)) {
						final ResponseType responseType = (ResponseType) response.get(Parameter.ResponseType);
						switch (responseType) {
							case CONTACTLESS_ONLINE_DOL:
							case CONTACTLESS_RESPONSE_DOL:
								// A contactless reply gets an extra TapDetected progress before
								// the KSN handling.
								postProgressOnUiThread(handler, ProgressMessage.TapDetected, null);
								handleResponseMap(command, response);
								break;
							case CONTACT_ONLINE_DOL:
							case CONTACT_RESPONSE_DOL:
							case CONTACT_QUICK_CHIP_RESPONSE_DOL:
								handleResponseMap(command, response);
								break;
							case MAGNETIC_CARD_DATA:
								postProgressOnUiThread(handler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
								handleResponseMap(command, response);
								// The PAN is stored after handleResponseMap, which may already
								// have posted the reply.
								mOnGuardEncryptedPan = (String) response.get(Parameter.VirtualTrackData);
								break;
							// On RP350x, when any listed AID is known, the first known one is
							// selected right away through sendCommand with the same handler.
							// isSelectingApplication makes that selection's reply come back
							// labelled EMVStartTransaction, so the caller sees a single answer to
							// its start. Otherwise the list is posted for the caller to choose
							// from.
							case LIST_OF_AIDS: {
								final List<ApplicationIdentifier> applicationIdentifiers = (List<ApplicationIdentifier>) response
										.get(Parameter.ListOfApplicationIdentifiers);
								final String aid = findKnownAid(applicationIdentifiers);
								if (getType() == DeviceType.RP350x && aid != null) {
									isSelectingApplication = true;
									Map<Parameter, Object> map = new HashMap<Parameter, Object>();
									map.put(Parameter.Command, Command.EMVFinalApplicationSelection);
									map.put(Parameter.ApplicationIdentifier, aid);
									sendCommand(map, handler);
									break;
								} else {
									postResponseOnUiThread(handler, response);
									handler = null;
									break;
								}
							}
							// RP350x start reply carrying AID, label and priority: if the
							// priority's first byte has 0x80 set and the AID is not known, the raw
							// reply is held and the caller gets a one-entry LIST_OF_AIDS plus
							// ApplicationSelectionStarted. Example: "81" gives 0x81 & 0x80 = 0x80,
							// so the reply is deferred; "01" is posted unchanged. A final
							// selection of that AID then replays it.
							case CONTACT_AMOUNT_DOL:
								if (getType() == DeviceType.RP350x) {
									switch (command) {
										case EMVStartTransaction:
											if (response.containsKey(Parameter.ApplicationIdentifier) && response.containsKey(Parameter.ApplicationLabel) && response.containsKey(Parameter.ApplicationPriorityIndicator)) {
												final byte[] apiByte = HexUtils.convertHexToByteArray(response.get(Parameter.ApplicationPriorityIndicator).toString());
												List<ApplicationIdentifier> list = new ArrayList<ApplicationIdentifier>();
												list.add(new ApplicationIdentifier(response.get(Parameter.ApplicationIdentifier).toString(),
														response.get(Parameter.ApplicationPriorityIndicator).toString(), response.get(Parameter.ApplicationLabel).toString()));
												if (((apiByte[0] & 0x80) > 0) && findKnownAid(list) == null) {
													pendingAid = response.get(Parameter.ApplicationIdentifier).toString();
													pendingResponseData = data;
													response.clear();
													response.put(Parameter.Command, Command.EMVStartTransaction);
													response.put(Parameter.ResponseCode, ResponseCode.Success);
													response.put(Parameter.ResponseType, ResponseType.LIST_OF_AIDS);
													response.put(Parameter.CardType, CardType.ContactEMV);
													response.put(Parameter.ListOfApplicationIdentifiers, list);
													onProgress(Command.EMVStartTransaction, ProgressMessage.ApplicationSelectionStarted, "C001");
												}
											}
											break;
										// Reply to the automatic selection: relabelled as the
										// start transaction and the flag cleared. This case and
										// the start case fall into default so the reply, changed
										// or not, is posted.
										case EMVFinalApplicationSelection:
											if (isSelectingApplication) {
												response.put(Parameter.Command, Command.EMVStartTransaction);
												isSelectingApplication = false;
											}
											break;
									}
								}
							default:
								postResponseOnUiThread(handler, response);
								handler = null;
								break;
						}
					} else {
						// With no ResponseType the parsed reply is posted unchanged.
						postResponseOnUiThread(handler, response);
						handler = null;
					}
					break;
				case EMVTransactionData:
				case EMVCompleteTransaction:
				case EMVResumeTransaction:
					response.putAll(LandiResponseParser.parseEMVCommandResponse(command, amountDOL, responseDOL, onlineDOL,
							contactlessResponseDOL, contactlessOnlineDOL, data));
					// Later EMV steps reuse the last known KSN when their reply has none; see
					// handleResponseMap.
					handleResponseMap(command, response);
					break;
				case SubmitAIDsList:
				case SubmitAIDsWithTLVDataList:
				case SubmitContactlessAIDsList:
					// More AIDs queued: the next batch goes out under the same handler, and
					// nothing is posted until the last batch succeeds.
					if (hasPendingAids()) {
						submitAidBatch(command, handler);
					} else {
						postResponseOnUiThread(handler, response);
						handler = null;
					}
					break;
				case WaitForMagneticCardSwipe:
					response.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
					response.putAll(LandiResponseParser.parseReadMagneticCardDataCommandResponse(data));
					postProgressOnUiThread(handler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
					// A swipe's success is posted only after the EncryptedDataStatus follow-up
					// adds KSN and track. The follow-up callback takes over the handler.
					sendEncryptedDataStatus(command, response, handler);
					break;
				case RawCommand:
					if (null != data && 0 < data.length) {
						response.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(data));
						response.put(Parameter.RawResponseWithResponseCode, ByteUtils.byteArray2HexString(data) + "9000");
					}
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case ReadVersion:
					// The reply is parsed into the cache first and dropped again if validation
					// below fails, so readVersion serves only validated data.
					readVersionInfo = LandiResponseParser.parseReaderVersion(data);
					final ReaderVersionInfo readerVersionInfo = (ReaderVersionInfo) readVersionInfo.get(Parameter.ReaderVersionInfo);
					/*
				     * a response shorter than 190 bytes or without a hardware type
				     * is reported as an error and not cached
				     */
					if (190 > data.length || null == readerVersionInfo || TextUtils.isEmpty(readerVersionInfo.getHardwareType())) {
						readVersionInfo = null;
						postResponseOnUiThread(handler, createErrorResponseMap(Command.ReadVersion, ErrorCode.UnknownError));
					} else {
						response.putAll(readVersionInfo);
						postResponseOnUiThread(handler, response);
					}
					handler = null;
					break;
				case ReadKeyMappingInfo:
					response.putAll(LandiResponseParser.parseKeyMappingInfo(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case ReadCertificateFilesVersion:
					response.putAll(LandiResponseParser.parseCertificateFilesVersion(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case EncryptedDataStatus: {
					// Relabels the reply with the original command and merges its fields before
					// the status fields. The result is also kept as encryptedDataStatus for later
					// EMV replies.
					response.put(Parameter.Command, this.command);
					if(null!=encryptedDataParams) {
						response.putAll(encryptedDataParams);
					}
					response.putAll(LandiResponseParser.parseEncryptedDataStatusCommandResponse(data));
					encryptedDataStatus = createEncryptedDataStatusResponse(response);
					if (encryptedDataStatus.isRoamE2E()) {
						BaseTrackData.addPackEncryptedTrackData(response);
					}
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				}
				case ReadCapabilities:
					// Cached only when the reply has at least 31 bytes and contains both the
					// serial number and the terminal capabilities. Otherwise the cache is cleared
					// and UnknownError is posted.
					capabilitiesInfo = LandiResponseParser.parseReaderCapabilities(getType(), data);
					if (31 > data.length || !capabilitiesInfo.containsKey(Parameter.InterfaceDeviceSerialNumber)
							|| !capabilitiesInfo.containsKey(Parameter.TerminalCapabilities)) {// if caps response is invalid post an error immediately
						capabilitiesInfo = null;
						postResponseOnUiThread(handler, createErrorResponseMap(Command.ReadCapabilities, ErrorCode.UnknownError));
					} else {
						response.putAll(capabilitiesInfo);
						postResponseOnUiThread(handler, response);
					}
					handler = null;
					break;
				case RetrieveKSN:
					// The whole reply payload, as hex, is the KSN.
					response.put(Parameter.KSN, ByteUtils.byteArray2HexString(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case CollectKeyedCardData:
					response.putAll(LandiResponseParser.parseKeyedCardDataReturned(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case KeyPadControl:
					// An empty reply is reported as a PIN_BY_PASS error. Otherwise it is parsed
					// according to the keypad control's PIN type, and any other PIN type posts
					// success with no PIN fields.
					if (null != data && 0 != data.length) {
						if (null != getKeypadControl() && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN) {
							response.putAll(LandiResponseParser.parseTDESBlockPINKeypadControlResponse(ByteUtils.byteArray2HexString(data)));
						}
						if (null != getKeypadControl() && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN) {
							response.putAll(LandiResponseParser.parseMasterSessionPINKeypadControlResponse(ByteUtils.byteArray2HexString(data)));
						}
					} else {
						response.put(Parameter.ResponseCode, ResponseCode.Error);
						response.put(Parameter.ErrorCode, ErrorCode.PIN_BY_PASS);
					}
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case BatteryInfo: {
					response.put(Parameter.BatteryLevel, Integer.valueOf(HexUtils.byteArrayToInt(data)));
				}
				// A value of 0xFF means charging and gives level -1; any other value is the level
				// with charging false. Example: 0x55 gives level 85, not charging.
				case BatteryInfoWithChargingStatus:{
					final int batteryInfo = HexUtils.byteArrayToInt(data);
					if(batteryInfo == 0xFF) {
						response.put(Parameter.IsDeviceCharging, Boolean.valueOf(true));
						response.put(Parameter.BatteryLevel, Integer.valueOf(-1));
					}
					else {
						response.put(Parameter.IsDeviceCharging, Boolean.valueOf(false));
						response.put(Parameter.BatteryLevel, Integer.valueOf(batteryInfo));
					}
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				}
				case DeviceStatistics:
					response.putAll(LandiResponseParser.parseDeviceStatistics(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case EnableRkiMode:
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case GetVasVersion:
					response.putAll(LandiResponseParser.parseSingleParameter(data, Parameter.VasVersion));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case GetVasMerchantCount:
					response.put(Parameter.VasMerchantCount, Integer.valueOf(HexUtils.byteArrayToInt(data)));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case GetVasErrorMessage:
					response.putAll(LandiResponseParser.parseSingleParameter(data, Parameter.LastVasErrorMessage));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case GetVasExchangedMessageLog:
					response.putAll(LandiResponseParser.parseSingleParameter(data, Parameter.VasExchangedMessageLog));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case SetVasUnpredictableNumber:
				case SetVasApplicationVersion:
					// Only a first byte of 3 turns the success into an error; any other value
					// stays Success.
					if (3 == data[0]) {
						// bad length
						response.put(Parameter.ResponseCode, ResponseCode.Error);
						response.put(Parameter.ErrorCode, ErrorCode.VasBadLength);
					}
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case EnableVasMode:
				case EnableVasPlseState:
					// Only a first byte of 2 turns the success into VasBadValue.
					if (2 == data[0]) {
						// bad value
						response.put(Parameter.ResponseCode, ResponseCode.Error);
						response.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
					}
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case GetFirmwareChecksumInfo:
					// The checksum bytes are read as ASCII text, not hex.
					response.put(Parameter.FirmwareChecksum, ByteUtils.byteArray2ASCIIString(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case GetFirmwareVersion:
					response.putAll(LandiResponseParser.parseFirmwareVersion(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case GetVasDataForMerchant:
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case EnableVasModeForMerchant:
				case AddVasMerchant:
					/*
                     * 2 = VAS service: bad value
                     * 32 = VAS service: parameter not set
                     */
					if (0 != data[0]) {
						if (2 == data[0]) {
							// bad value
							response.put(Parameter.ResponseCode, ResponseCode.Error);
							response.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
						} else if (32 == data[0]) {
							//parameter not set
							response.put(Parameter.ResponseCode, ResponseCode.Error);
							response.put(Parameter.ErrorCode, ErrorCode.VasParameterNotSet);
						}
					}
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case UpdateRsaOaepPublicKeyDynamically:
					response.putAll(LandiResponseParser.parseRsaOaepVerifyResponse(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case StartVas:
					// A first byte other than 0 or 1 leaves VasShouldProceedWithPayment unset. The
					// second byte always maps to a VasResponseCode.
					if (0 == data[0]) {
						// payment should not be executed
						response.put(Parameter.VasShouldProceedWithPayment, Boolean.FALSE);
					} else if (1 == data[0]) {
						// payment should be executed
						response.put(Parameter.VasShouldProceedWithPayment, Boolean.TRUE);
					}
					final VasResponseCode vasResponseCode = VasResponseCode.getEnum(data[1]);
					response.put(Parameter.VasResponseCodeInfo, vasResponseCode);
				case CollectZipCode:
					response.put(Parameter.ZipCode, ByteUtils.byteArray2ASCIIString(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case CollectTipAmount:
					response.put(Parameter.TipAmount, ByteUtils.byteArray2ASCIIString(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case CaptureKeyPress:
					response.putAll(LandiResponseParser.parseKeyPressedCaptured(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case ReadVersionExt:
					response.put(Parameter.ReaderVersionInfoExt, ReaderVersionInfoExt.newInstance(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case CardInsertionStatus:
					response.put(Parameter.CardInsertionStatus, LandiResponseParser.parseCardInsertionStatus(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case CardPresenceInRFFieldStatus:
					response.put(Parameter.IsCardPresentInRFField, Boolean.valueOf(LandiResponseParser.isCardInserted(data)));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case CustomMenuSelection:
					response.put(Parameter.CustomMenuSelectionResponse, Integer.valueOf(LandiResponseParser.parseCustomMenuSelectionResponse(data)));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case RetrieveLog:
				{
					// Each chunk is added to the buffer. While the reader reports more remaining,
					// another RetrieveLog goes out with the same handler and nothing is posted.
					// Example: three chunks make three commands and one response holding all three
					// joined in order.
					final Map<String, Object> map = LandiResponseParser.parseDeviceLogsResponse(data);
					deviceLogBuffer.append(map.get("logKey"));

					if((Boolean)map.get("logRemainingIndicatorKey")) {
						getConfigurationManager().retrieveLog(handler);
					} else {
						response.put(Parameter.DeviceLogs, deviceLogBuffer.toString());
						postResponseOnUiThread(handler, response);
						handler = null;
						deviceLogBuffer.setLength(0);
					}
				}
				break;
				case RequestStateInformation:
					// Only the raw hex is returned; the state data is not parsed further.
					if (null != data && 0 < data.length) {
						response.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(data));
					}
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case DeleteRsaOaepPublicKey:
				case SelectRsaOaepPublicKey:
					response.putAll(LandiResponseParser.parseRsaOaepDeleteResponse(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				case LoadValidationPublicKeyCertificate:
				case LoadIntermediateCertificate:
				case LoadRsaOaepPublicKeyCertificate:
				case LoadP2PEIssuingCertificate:
					response.putAll(LandiResponseParser.parseRsaOaepLoadResponse(data));
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
				default:
					postResponseOnUiThread(handler, response);
					handler = null;
					break;
			}
		}

		/**
		 * Order of checks: a reply with its own KSN becomes the new encryptedDataStatus and is
		 * posted. An RSA or WKPAN payload is posted as is. Otherwise an earlier status supplies
		 * the KSN, and the track as well when it is Roam E2E. Only when none applies is an
		 * EncryptedDataStatus command sent. Example: a start reply with a KSN lets a later
		 * complete-transaction reply without one be posted without an extra command.
		 */
		private void handleResponseMap(final Command command, final EnumMap<Parameter, Object> response) {
			if (hasKsn(response)) {
				encryptedDataStatus = createEncryptedDataStatusResponse(response);
				if (encryptedDataStatus.isRoamE2E()) {
					BaseTrackData.addPackEncryptedTrackData(response);
				}
				postResponseOnUiThread(handler, response);
				handler = null;
				return;
			}

			if (hasRsaEncryptedDataOaep(response) || hasSwipedDataWkpan(response) || hasRsaEncryptedDataWm(response)) {
				postResponseOnUiThread(handler, response);
				handler = null;
			} else if (null != encryptedDataStatus) {
				response.put(Parameter.KSN, encryptedDataStatus.getKSN());
				if (encryptedDataStatus.isRoamE2E()) {
					response.put(Parameter.EncryptedTrack, encryptedDataStatus.getEncryptedTrack());
					BaseTrackData.addPackEncryptedTrackData(response);
				}
				postResponseOnUiThread(handler, response);
				handler = null;
			} else {
				sendEncryptedDataStatus(command, response, handler);
			}
		}

	}
}
