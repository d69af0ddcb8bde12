/*
 * Converts between the vendor SDK's DeviceCommunicationChannel, the library's CommunicationType
 * and plain integer indexes, and turns reader progress code strings into ProgressMessage values.
 * Every method is static and no state is kept. A lookup that finds no match falls back to a
 * default instead of failing, though a null argument makes the switch or the equalsIgnoreCase call
 * throw NullPointerException. The two channel mappings are not inverses: USB_HID maps to UNKNOWN,
 * and UNKNOWN maps back to AUDIOJACK.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public class LandiHelper {
    /**
     * Log tag used only by getCommunicationType.
     */
    private static final String TAG = "LandiHelper";

    public static CommunicationType getCommunicationType(DeviceCommunicationChannel commChannel) {
        // Stays UNKNOWN for any constant the switch does not list, because the switch has no
        // default branch.
        CommunicationType communicationType = CommunicationType.UNKNOWN;

        // A null channel throws NullPointerException here, as any switch on a null enum does.
        switch (commChannel) {
            case AUDIOJACK:
                communicationType = CommunicationType.AudioJack;
                break;
            case BLUETOOTH:
                communicationType = CommunicationType.Bluetooth;
                break;
            case USB_HID:
                // USB HID has no CommunicationType of its own and is reported as UNKNOWN; only
                // USB_TLV becomes Usb.
                communicationType = CommunicationType.UNKNOWN;
                break;
            case USB_TLV:
                communicationType = CommunicationType.Usb;
                break;
        }

        // Every call logs the chosen type, including UNKNOWN results.
        LogUtils.write(TAG, "getCommunicationType::" + communicationType);
        return communicationType;
    }

    /**
     * Reverse direction for Bluetooth, AudioJack and Usb; Usb always picks USB_TLV, never USB_HID.
     */
    public static DeviceCommunicationChannel getDeviceCommunicationChannel(CommunicationType communicationType) {
        switch (communicationType) {
            case Bluetooth:
                return DeviceCommunicationChannel.BLUETOOTH;
            case AudioJack:
                return DeviceCommunicationChannel.AUDIOJACK;
            case Usb:
                return DeviceCommunicationChannel.USB_TLV;
            // UNKNOWN and any other type fall back to the audio jack channel, so
            // getDeviceCommunicationChannel(getCommunicationType(USB_HID)) yields AUDIOJACK rather
            // than USB_HID.
            default:
                return DeviceCommunicationChannel.AUDIOJACK;
        }
    }

    /**
     * Compares the code with each known string in turn, ignoring case, and returns the first
     * match. For example "C00A" matches "c00a" and gives ICCErrorSwipeCard, while " c000" with a
     * leading space, or an unlisted code such as "c0a0", gives Unknown. The string is not trimmed,
     * and a null code throws NullPointerException on the first comparison.
     */
    public static ProgressMessage getProgressMessage(String progressCode) {
        // Returned unchanged when no branch matches.
        ProgressMessage progressMessage = ProgressMessage.Unknown;

        // Branch order does not change the result, because each code string appears in only one
        // branch; testing c019 before c018 has no effect.
        if (progressCode.equalsIgnoreCase("c000")) {
            progressMessage = ProgressMessage.CardInserted;
        } else if (progressCode.equalsIgnoreCase("c001")) {
            progressMessage = ProgressMessage.ApplicationSelectionStarted;
        } else if (progressCode.equalsIgnoreCase("c002")) {
            progressMessage = ProgressMessage.ApplicationSelectionCompleted;
        } else if (progressCode.equalsIgnoreCase("c003")) {
            progressMessage = ProgressMessage.FirstPinEntryPrompt;
        } else if (progressCode.equalsIgnoreCase("c004")) {
            progressMessage = ProgressMessage.RetrytPinEntryPrompt;
        } else if (progressCode.equalsIgnoreCase("c005")) {
            progressMessage = ProgressMessage.LasttPinEntryPrompt;
        } else if (progressCode.equalsIgnoreCase("c006")) {
            progressMessage = ProgressMessage.PinEntryInProgress;
        } else if (progressCode.equalsIgnoreCase("c007")) {
            progressMessage = ProgressMessage.PinEntrySuccessful;
        } else if (progressCode.equalsIgnoreCase("c008")) {
            progressMessage = ProgressMessage.PinEntryFailed;
        } else if (progressCode.equalsIgnoreCase("c009")) {
            progressMessage = ProgressMessage.ReinsertCard;
        } else if (progressCode.equalsIgnoreCase("c00a")) {
            progressMessage = ProgressMessage.ICCErrorSwipeCard;
        } else if (progressCode.equalsIgnoreCase("c00b")) {
            progressMessage = ProgressMessage.SwipeErrorReswipeMagStripe;
        } else if (progressCode.equalsIgnoreCase("c00c")) {
            progressMessage = ProgressMessage.PleaseInsertCard;
        } else if (progressCode.equalsIgnoreCase("c00d")) {
            progressMessage = ProgressMessage.ContactlessTransactionRevertedToContact;
        } else if (progressCode.equalsIgnoreCase("c00e")) {
            progressMessage = ProgressMessage.MultipleContactlessCardsDetected;
        } else if (progressCode.equalsIgnoreCase("c00f")) {
            progressMessage = ProgressMessage.CardHolderPressedCancelKey;
        } else if (progressCode.equalsIgnoreCase("c010")) {
            progressMessage = ProgressMessage.ErrorReadingContactlessCard;
        } else if (progressCode.equalsIgnoreCase("c011")) {
            progressMessage = ProgressMessage.ContactlessCardStillInField;
        } else if (progressCode.equalsIgnoreCase("c012")) {
            progressMessage = ProgressMessage.FirstEnterNewPINPrompt;
        } else if (progressCode.equalsIgnoreCase("c013")) {
            progressMessage = ProgressMessage.ValidateNewPINPrompt;
        } else if (progressCode.equalsIgnoreCase("c014")) {
            progressMessage = ProgressMessage.RetryEnterNewPINPrompt;
        } else if (progressCode.equalsIgnoreCase("c015")) {
            progressMessage = ProgressMessage.PINChangeFailed;
        } else if (progressCode.equalsIgnoreCase("c016")) {
            progressMessage = ProgressMessage.PINChangeEnded;
        } else if (progressCode.equalsIgnoreCase("c017")) {
            progressMessage = ProgressMessage.ContactlessInterfaceFailedTryContact;
        } else if (progressCode.equalsIgnoreCase("c019")) {
            progressMessage = ProgressMessage.CardHolderLanguageChoice;
        } else if (progressCode.equalsIgnoreCase("c01a")) {
            progressMessage = ProgressMessage.PleaseSeePhone;
        } else if (progressCode.equalsIgnoreCase("c01b")) {
            progressMessage = ProgressMessage.PresentCardAgain;
        } else if (progressCode.equalsIgnoreCase("c018") || progressCode.equalsIgnoreCase("c0fb")) {
            progressMessage = ProgressMessage.CardRemoved;
        } else if (progressCode.equalsIgnoreCase("c0fc")) {
            progressMessage = ProgressMessage.CardBlocked;
        } else if (progressCode.equalsIgnoreCase("c0fd")) {
            progressMessage = ProgressMessage.NotAuthorized;
        } else if (progressCode.equalsIgnoreCase("c0fe")) {
            progressMessage = ProgressMessage.CompleteCardRemove;
        } else if (progressCode.equalsIgnoreCase("c0ff")) {
            progressMessage = ProgressMessage.PleaseRemoveCard;
        } else if (progressCode.equalsIgnoreCase("c0fa")) {
            progressMessage = ProgressMessage.InsertOrSwipeCard;
        } else if (progressCode.equalsIgnoreCase("c0e0")) {
            progressMessage = ProgressMessage.TransactionVoid;
        } else if (progressCode.equalsIgnoreCase("c0e1")) {
            progressMessage = ProgressMessage.CardReadOkRemoveCard;
        } else if (progressCode.equalsIgnoreCase("c0f8")) {
            progressMessage = ProgressMessage.ProcessingTransaction;
        } else if (progressCode.equalsIgnoreCase("c0e2")) {
            progressMessage = ProgressMessage.CardHolderBypassedPIN;
        } else if (progressCode.equalsIgnoreCase("c0e3") || progressCode.equalsIgnoreCase("c0e6")) {
            progressMessage = ProgressMessage.NotAccepted;
        } else if (progressCode.equalsIgnoreCase("c0e4")) {
            progressMessage = ProgressMessage.ProcessingDoNotRemoveCard;
        } else if (progressCode.equalsIgnoreCase("c0e5")) {
            progressMessage = ProgressMessage.Authorizing;
        } else if (progressCode.equalsIgnoreCase("c0e7") || progressCode.equalsIgnoreCase("c0ea")) {
            progressMessage = ProgressMessage.NotAcceptedRemoveCard;
        } else if (progressCode.equalsIgnoreCase("c0e8")) {
            progressMessage = ProgressMessage.CardError;
        } else if (progressCode.equalsIgnoreCase("c0e9")) {
            progressMessage = ProgressMessage.CardErrorRemoveCard;
        } else if (progressCode.equalsIgnoreCase("c0eb")) {
            progressMessage = ProgressMessage.Cancelled;
        } else if (progressCode.equalsIgnoreCase("c0ec")) {
            progressMessage = ProgressMessage.CancelledRemoveCard;
        } else if (progressCode.equalsIgnoreCase("c0ed")) {
            progressMessage = ProgressMessage.TransactionVoid;
        } else if (progressCode.equalsIgnoreCase("c0ee")) {
            progressMessage = ProgressMessage.TransactionVoidRemoveCard;
        } else if (progressCode.equalsIgnoreCase("c0ef")) {
            progressMessage = ProgressMessage.UnknownAID;
        } else if (progressCode.equalsIgnoreCase("c0d0")) {
            progressMessage = ProgressMessage.Approved;
        } else if (progressCode.equalsIgnoreCase("c0d1")) {
            progressMessage = ProgressMessage.CompleteRemoveCard;
        } else if (progressCode.equalsIgnoreCase("c0d2")) {
            progressMessage = ProgressMessage.Complete;
        } else if (progressCode.equalsIgnoreCase("c0b1")) {
            progressMessage = ProgressMessage.WaitChipCard;
        } else if (progressCode.equalsIgnoreCase("c0b2")) {
            progressMessage = ProgressMessage.WaitSwipeCard;
        } else if (progressCode.equalsIgnoreCase("c0b3")) {
            progressMessage = ProgressMessage.WaitChipAndSwipe;
        } else if (progressCode.equalsIgnoreCase("c0b4")) {
            progressMessage = ProgressMessage.WaitTapCard;
        } else if (progressCode.equalsIgnoreCase("c0b5")) {
            progressMessage = ProgressMessage.WaitChipAndTap;
        } else if (progressCode.equalsIgnoreCase("c0b6")) {
            progressMessage = ProgressMessage.WaitSwipeAndTap;
        } else if (progressCode.equalsIgnoreCase("c0b7")) {
            progressMessage = ProgressMessage.WaitChipSwipeAndTap;
        } else if (progressCode.equalsIgnoreCase("c0c0")) {
            progressMessage = ProgressMessage.WaitFallbackSwipe;
        } else if (progressCode.equalsIgnoreCase("c0c1")) {
            progressMessage = ProgressMessage.WaitReinsertChip;
        } else if (progressCode.equalsIgnoreCase("c0c2")) {
            progressMessage = ProgressMessage.WaitReinsertAll;
        } else if (progressCode.equalsIgnoreCase("c0c3")) {
            progressMessage = ProgressMessage.WaitSwipeError;
        } else if (progressCode.equalsIgnoreCase("c0c4")) {
            progressMessage = ProgressMessage.WaitTapCardCollision;
        } else if (progressCode.equalsIgnoreCase("c0c5")) {
            progressMessage = ProgressMessage.WaitCardFullRemoval;
        } else if (progressCode.equalsIgnoreCase("c0c6")) {
            progressMessage = ProgressMessage.WaitFallbackChip;
        } else if (progressCode.equalsIgnoreCase("c0c7")) {
            progressMessage = ProgressMessage.WaitPleaseSeePhone;
        } else if (progressCode.equalsIgnoreCase("c0c8")) {
            progressMessage = ProgressMessage.WaitTapAgain;
        } else if (progressCode.equalsIgnoreCase("c0d4")) {
            progressMessage = ProgressMessage.WaitTapOther;
        } else if (progressCode.equalsIgnoreCase("c0d5")) {
            progressMessage = ProgressMessage.WaitChipAndTapOther;
        } else if (progressCode.equalsIgnoreCase("c0d6")) {
            progressMessage = ProgressMessage.WaitSwipeChipAndTapOther;
        } else if (progressCode.equalsIgnoreCase("c0d7")) {
            progressMessage = ProgressMessage.WaitChipAndSwipeOther;
        }

        return progressMessage;
    }

    /**
     * Maps a zero-based index to a channel in the order AUDIOJACK, BLUETOOTH, USB_HID, USB_TLV;
     * for example 2 gives USB_HID.
     */
    public static DeviceCommunicationChannel getDeviceCommunicationChannel(int index) {
        switch (index) {
            case 0:
                return DeviceCommunicationChannel.AUDIOJACK;
            case 1:
                return DeviceCommunicationChannel.BLUETOOTH;
            case 2:
                return DeviceCommunicationChannel.USB_HID;
            case 3:
                return DeviceCommunicationChannel.USB_TLV;
            // Negative or larger indexes, such as -1 or 4, fall back to AUDIOJACK instead of
            // failing, the same default the CommunicationType overload uses.
            default:
                return DeviceCommunicationChannel.AUDIOJACK;
        }
    }
}
