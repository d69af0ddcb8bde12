/*
 * Names the progress events a reader command reports while it runs. CommandCallback.onProgress
 * receives one together with its Command and text, and DeviceResponseHandler.onProgress receives
 * one with additional text. The constants carry no codes or data, only their names.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ProgressMessage {
    /**
     * Kept in alphabetical order. valueOf matches these names exactly, including case, and throws
     * IllegalArgumentException for any other string.
     */
    ApplicationSelectionCompleted, ApplicationSelectionStarted, Approved, Authorizing, Cancelled, CancelledRemoveCard,
    CardBlocked, CardError, CardErrorRemoveCard, CardHolderBypassedPIN, CardHolderLanguageChoice,
    CardHolderPressedCancelKey, CardInserted, CardReadOkRemoveCard, CardRemoved, CommandSent, Complete,
    CompleteCardRemove, CompleteRemoveCard, ContactlessCardStillInField, ContactlessInterfaceFailedTryContact,
    ContactlessTransactionRevertedToContact, DeviceBusy, ErrorReadingContactlessCard, FirstEnterNewPINPrompt,
    FirstPinEntryPrompt, ICCErrorSwipeCard, InsertOrSwipeCard, LasttPinEntryPrompt, MultipleContactlessCardsDetected,
    NotAccepted, NotAcceptedRemoveCard, NotAuthorized, PINChangeEnded, PINChangeFailed, PinEntryFailed,
    PinEntryInProgress, PinEntrySuccessful, PleaseInsertCard, PleaseRemoveCard, PleaseSeePhone, PresentCardAgain,
    ProcessingDoNotRemoveCard, ProcessingTransaction, ReinsertCard, RetryEnterNewPINPrompt, RetrytPinEntryPrompt,
    SwipeDetected, SwipeErrorReswipeMagStripe, TapDetected, TransactionVoid, TransactionVoidRemoveCard, Unknown,
    UnknownAID, UpdatingFirmware, ValidateNewPINPrompt, WaitCardFullRemoval, WaitChipAndSwipe, WaitChipAndSwipeOther,
    WaitChipAndTap, WaitChipAndTapOther, WaitChipCard, WaitChipSwipeAndTap, WaitFallbackChip, WaitFallbackSwipe,
    WaitingforCardSwipe, WaitPleaseSeePhone, WaitReinsertAll, WaitReinsertChip, WaitSwipeAndTap, WaitSwipeCard,
    WaitSwipeChipAndTapOther, WaitSwipeError, WaitTapAgain, WaitTapCard, WaitTapCardCollision, WaitTapOther
}
