/*
 * This class is the keypad interface made an abstract class so that it can also hold one piece of
 * state: the PIN type, which only a subclass or a class in this package can set, and which any
 * caller can read. Implementations are expected to record the kind of PIN prompt they issue so
 * that reply handling can branch on getPinType().
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

/**
 * The reader's keypad: key presses, keyed card data, tip and ZIP entry, and PIN entry. It
 * remembers the kind of the last PIN prompt so the reply can be read accordingly.
 */
public abstract class KeyPadControl {

    /**
     * There are two kinds: the master/session-key prompt and the TDES-block prompts.
     */
    public enum PIN_TYPE {
        MASTER_SESSION_PIN,
        TDES_BLOCK_PIN
    }

    public enum PinByPassOption {
        PinByPassOptionDefault,
        PinByPassOptionNotAllowed,
        PinByPassOptionAllowedRedKey,
        PinByPassOptionAllowedEnterKey,
        PinByPassOptionNotSupported
    }

    /**
     * This is null until setPinType is called; the stub keypad from BaseDeviceManager never sets
     * it.
     */
    private PIN_TYPE pinType;

    public PIN_TYPE getPinType() {
        return pinType;
    }

    protected void setPinType(PIN_TYPE pinType) {
        this.pinType = pinType;
    }

    public abstract void captureKeyPress(Integer timeout, DeviceResponseHandler handler);

    public abstract void collectKeyedCardData(DeviceResponseHandler handler);

    public abstract void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler handler);

    public abstract void collectTipAmount(DeviceResponseHandler handler);

    public abstract void collectZipCode(DeviceResponseHandler handler);

    /**
     * This prompt names a master session key locator where the TDES prompts take a key set code
     * and MAC data.
     */
    public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
            String masterSessionKeyLocator, String cardLast4Digits, Boolean clearOnlyLastDigitEntered, Integer timeOut,
            DeviceResponseHandler handler);

    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
            String keySetCode, String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered, Integer timeOut,
            DeviceResponseHandler handler);

    /**
     * Same as the overload above, plus a PinByPassOption before the handler.
     */
    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
            String keySetCode, String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered, Integer timeOut,
            PinByPassOption pinByPassOption, DeviceResponseHandler handler);

    /**
     * The OnGuard variant drops cardLast4Digits but keeps the PinByPassOption.
     */
    public abstract void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
            String keySetCode, String macData, Boolean clearOnlyLastDigitEntered, Integer timeOut,
            PinByPassOption pinByPassOption, DeviceResponseHandler handler);
}
