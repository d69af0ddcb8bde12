/*
 * Provides display, keypad and application-selection operations for Landi readers with a secure
 * pad. Each operation turns its arguments into a command string, wraps it in a LandiCommand with
 * the shared mTimeout and runs it over landiCommunicationManager, and the result reaches the
 * caller's handler through a LandiCommandCallback. Calls whose arguments fail a local check never
 * reach the device: they post an error map (Command, ResponseCode.Error,
 * ErrorCode.InvalidParameters) through postResponseOnUiThread. The display and keypad controls are
 * inner classes, created lazily once per manager, that read the enclosing manager's fields
 * directly. PIN prompts record the PIN type and set canCallCancelWait, both state held by the
 * enclosing reader.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommand;

import java.util.EnumMap;
import java.util.List;

/**
 * A base class for all the Landi Reader Managers supporting Bluetooth Interface and Secure Pad
 *
 */
abstract class BaseBluetoothDeviceManagerWithKeypadAndDisplay extends AbstractLandiEmvReader {

    /**
     * Timeout value written into the tip and zip code collection commands; it is separate from
     * mTimeout, which is what each LandiCommand itself is given.
     */
    private int keypadCollectTimeout = 60;

    @Override
    public DisplayControl getDisplayControl() {
        // Built on the first call and reused afterwards, so every caller of this manager shares
        // one display control.
        if (mDisplayControl == null) {
            mDisplayControl = new BaseDisplayControl(this);
        }
        return mDisplayControl;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        // Built on the first call and reused, so every caller of this manager shares one keypad
        // control.
        if (mKeyPadControl == null) {
            mKeyPadControl = new BaseKeypadControl(this);
        }
        return mKeyPadControl;
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption selectionFlag, DeviceResponseHandler deviceResponseHandler) {
        // The helper turns the selection option into the command payload; the device reply goes to
        // the handler through the LandiCommandCallback.
        String applicationSelectionFlagCommand = LandiCommandHelper.getApplicationSelectionFlagCommand(selectionFlag);
        LandiCommand landiCommand = new LandiCommand(Command.SetApplicationSelectionFlag,applicationSelectionFlagCommand, mTimeout);
        landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
    }

    protected class BaseDisplayControl implements DisplayControl {
        /**
         * The reader argument is not stored; the inner class reaches mTimeout and
         * landiCommunicationManager through the enclosing manager instance.
         */
        public BaseDisplayControl(LandiReader reader)    {

        }
        @Override
        public void clearDisplay(DeviceResponseHandler deviceResponseHandler) {
            // Fixed payload sent as is, since clearing takes no arguments to encode.
            LandiCommand command = new LandiCommand(Command.DisplayControl, "FF04000400", mTimeout);
            command.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
        }

        @Override
        public void enableBackLight(boolean enable, DeviceResponseHandler deviceResponseHandler) {
            String backlightOn = "FF04000300";
            String backlightOff = "FF04000200";
            // Only the payload differs between the two states; both are sent under the same
            // DisplayControl command.
            String displayControlCommand = (enable ? backlightOn : backlightOff);
            LandiCommand command = new LandiCommand(Command.DisplayControl, displayControlCommand, mTimeout);
            command.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
        }

        @Override
        public void returnToHomeScreen(DeviceResponseHandler deviceResponseHandler) {
            String returnToHomeScreenCommand = "FF0400FE0000";
            LandiCommand landiCommand = new LandiCommand(Command.DisplayControl, returnToHomeScreenCommand, mTimeout);
            landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
        }

        @Override
        public void showMenuOptions(String menuTitle, List<String> menuOptions, DisplayTextCharset charset, DeviceResponseHandler deviceResponseHandler) {
            // An empty option list is answered locally without contacting the device, and the
            // error names Command.DisplayControl, while a non-empty list is sent as
            // CustomMenuSelection.
            if (menuOptions.size() == 0) {
                EnumMap<Parameter, Object> result = new EnumMap<>(Parameter.class);
                result.put(Parameter.Command, Command.DisplayControl);
                result.put(Parameter.ResponseCode, ResponseCode.Error);
                result.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, result);
            } else {
                String customMenuSelectionCommand = LandiCommandHelper.getCustomMenuSelectionCommand(menuTitle, menuOptions, charset);
                LandiCommand landiCommand = new LandiCommand(Command.CustomMenuSelection, customMenuSelectionCommand, mTimeout);
                landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
            }
        }

        @Override
        public void writeText(Integer row, Integer offset, DisplayTextCharset textCharset, String textToDisplay, DeviceResponseHandler deviceResponseHandler) {
            // A missing row or offset, or the EMVL9 charset, is answered locally with
            // InvalidParameters; any other charset and the text go to the helper unchanged.
            if (row == null || offset == null || textCharset==DisplayTextCharset.EMVL9) {
                EnumMap<Parameter, Object> result = new EnumMap<>(Parameter.class);
                result.put(Parameter.Command, Command.DisplayControl);
                result.put(Parameter.ResponseCode, ResponseCode.Error);
                result.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, result);
            } else {
                LandiCommand landiCommand = new LandiCommand(Command.DisplayText, LandiCommandHelper.getWriteTextCommand(row, offset, textCharset, textToDisplay), mTimeout);
                landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(deviceResponseHandler));
            }
        }
    }

    protected class BaseKeypadControl extends KeyPadControl  {

        /**
         * As with the display control, the reader argument is ignored and the enclosing manager's
         * fields are used.
         */
        BaseKeypadControl(LandiReader reader) {

        }

        @Override
        public void captureKeyPress(Integer timeout, DeviceResponseHandler callback) {
            // The caller's timeout is encoded inside the command payload, while mTimeout still
            // bounds the LandiCommand exchange.
            String captureKeyPressCommand = LandiCommandHelper.getCaptureKeyPressCommandWithTimeout(timeout);
            LandiCommand landiCommand = new LandiCommand(Command.CaptureKeyPress, captureKeyPressCommand, mTimeout);
            landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(callback));
        }

        @Override
        public void collectKeyedCardData(DeviceResponseHandler callback) {
            String command = LandiCommandHelper.getCollectKeyedCardDataCommand();
            LandiCommand landiCommand = new LandiCommand(Command.CollectKeyedCardData,command, mTimeout);
            landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(callback));
        }


        @Override
        public void collectTipAmount(DeviceResponseHandler callback) {
            // Uses the fixed keypadCollectTimeout rather than a caller value; the same helper
            // builds the zip code command, with only the Command argument changed.
            String command = LandiCommandHelper.getKeypadCollectCommand(Command.CollectTipAmount, keypadCollectTimeout);
            LandiCommand landiCommand = new LandiCommand(Command.CollectTipAmount, command, mTimeout);
            landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(callback));
        }

        @Override
        public void collectZipCode(DeviceResponseHandler callback) {
            String command = LandiCommandHelper.getKeypadCollectCommand(Command.CollectZipCode, keypadCollectTimeout);
            LandiCommand landiCommand = new LandiCommand(Command.CollectZipCode, command, mTimeout);
            landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(callback));
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String masterSessionKeyLocator, String cardLast4Digits, Boolean clearOnlyLastDigitEntered, Integer timeOut, DeviceResponseHandler callback) {
            String pinCommandWithEncryptedPan = LandiCommandHelper.getLanguageCommand(languageCode, pinBlockFormat, masterSessionKeyLocator, cardLast4Digits, clearOnlyLastDigitEntered, timeOut);
            // Records the PIN type on the reader before the command is dispatched.
            setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            LandiCommand landiCommand = new LandiCommand(Command.KeyPadControl, pinCommandWithEncryptedPan, mTimeout);
            landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(callback));
                    // Here the flag is set after execute is called, whereas both TDES prompts set
                    // it before dispatch.
                    canCallCancelWait = true;
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keySetCode, String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered, Integer timeOut, DeviceResponseHandler callback) {
            // Delegates to the full overload with PinByPassOptionDefault, so it gets that method's
            // parameter checks and command building.
            promptPinTDESBlockWithEncryptedPAN(languageCode, pinBlockFormat, keySetCode, cardLast4Digits, macData, clearOnlyLastDigitEntered, timeOut, PinByPassOption.PinByPassOptionDefault, callback);
        }

        @Override
        public void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keySetCode, String macData, Boolean clearOnlyLastDigitEntered, Integer timeOut, PinByPassOption pinByPassOption, DeviceResponseHandler callback) {
            // Rejects a timeout above 65535, or an empty PIN block format or key set code; for
            // example timeOut 70000 yields InvalidParameters with no device traffic. No card
            // digits are checked because the PAN comes from mOnGuardEncryptedPan.
            if (timeOut > 65535 || TextUtils.isEmpty(pinBlockFormat) || TextUtils.isEmpty(keySetCode)) {
                EnumMap<Parameter, Object> result = new EnumMap<>(Parameter.class);
                result.put(Parameter.Command, Command.KeyPadControl);
                result.put(Parameter.ResponseCode, ResponseCode.Error);
                result.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(callback, result);
            } else {
                // mOnGuardEncryptedPan, held by the enclosing reader, takes the place of the last
                // four card digits that the other TDES prompt passes.
                String pinCommandWithEncryptedPan = LandiCommandHelper.getPinByPassCommand(languageCode, pinBlockFormat, keySetCode, macData, clearOnlyLastDigitEntered, timeOut, pinByPassOption, mOnGuardEncryptedPan);
                setPinType(PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                LandiCommand landiCommand = new LandiCommand(Command.KeyPadControl, pinCommandWithEncryptedPan, mTimeout);
                landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(callback));

            }
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keySetCode, String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered, Integer timeOut, PinByPassOption pinByPassOption, DeviceResponseHandler callback) {
            // Same limits as the OnGuard variant plus a non-empty cardLast4Digits;
            // TextUtils.isEmpty treats null and an empty string alike.
            if (timeOut > 65535 || TextUtils.isEmpty(pinBlockFormat) || TextUtils.isEmpty(keySetCode) || TextUtils.isEmpty(cardLast4Digits)) {
                EnumMap<Parameter, Object> result = new EnumMap<>(Parameter.class);
                result.put(Parameter.Command, Command.KeyPadControl);
                result.put(Parameter.ResponseCode, ResponseCode.Error);
                result.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(callback, result);
            } else {
                String pinCommandWithEncryptedPan = LandiCommandHelper.getPinByPassLanguageCommand(languageCode, pinBlockFormat, keySetCode, cardLast4Digits, macData, clearOnlyLastDigitEntered, timeOut, pinByPassOption);
                setPinType(PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                LandiCommand landiCommand = new LandiCommand(Command.KeyPadControl, pinCommandWithEncryptedPan, mTimeout);
                landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(callback));

            }
        }



        @Override
        public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler callback) {
            // Set at the start, since this method has no local validation path and always sends a
            // command.
            canCallCancelWait = true;
            // The payload is FF8401, then a two-digit code chosen by KeyedData, then 00; for
            // example OnlyCVV builds FF84010300. A value matching no branch, including null,
            // appends no code and sends FF840100.
            StringBuilder commandBuilder = new StringBuilder("FF8401");
            if(keyedData == KeyedData.AllDataSwipeOrKeyed)
                commandBuilder.append("00");
            else if(keyedData == KeyedData.ExceptCVVSwipeOrKeyed)
                commandBuilder.append("01");
            else if(keyedData == KeyedData.ExceptCVVChipOrSwipeOrKeyed)
                commandBuilder.append("02");
            else if(keyedData == KeyedData.OnlyCVV)
                commandBuilder.append("03");
            else if(keyedData == KeyedData.OnlyCVVFourDigitsAllowed)
                commandBuilder.append("04");
            else if(keyedData == KeyedData.AllDataKeyedOnly)
                commandBuilder.append("05");
            else if(keyedData == KeyedData.ExceptCVVKeyedOnly)
                commandBuilder.append("06");
            // Appended in every case, after whatever code the chain above added.
            commandBuilder.append("00");


            // mTimeout bounds this exchange; the payload carries no timeout of its own.
            LandiCommand landiCommand = new LandiCommand(Command.CollectKeyedCardData, commandBuilder.toString(), mTimeout);
            landiCommand.execute(landiCommunicationManager, new LandiCommandCallback(callback));
        }


    }
}
