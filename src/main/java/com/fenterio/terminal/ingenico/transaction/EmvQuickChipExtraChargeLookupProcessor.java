/*
 * Runs the extra-charge lookup for a QuickChip card, holding back the confirmation step until the
 * card is out of the reader. The constructor reads the EMV status once and treats anything but
 * INSERTED as removed. startConfirmation then either goes straight to the inherited confirmation
 * or stores the outcome, state and base amount and waits; a later REMOVED card status sets the
 * flag and replays the stored call. Both methods hold the same lock, so a removal landing between
 * the check and the store is not lost. A failed lookup and a confirmed charge end the same way:
 * AUTHORIZING is shown and the flow moves to a QuickChip authorization request.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.terminal.ingenico.CardStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoCardStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvCardInsertedStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRestartCardReadReason;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationConfirmation;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupOutcome;
import com.fenterio.terminal.ingenico.transaction.listener.IngenicoDefaultTransactionFlowListener;
import com.fenterio.terminal.ingenico.util.IngenicoTlvData;

public class EmvQuickChipExtraChargeLookupProcessor extends EmvContactUppExtraChargeLookupProcessor
{
  private final Object lock = new Object();
  private volatile boolean cardRemoved = false;
  private volatile boolean outcomePending;
  /**
   * The TLV data passed to the constructor, kept here to build EmvQuickChipAuthRequestState later.
   */
  IngenicoTlvData tlvData2;

  TransactionState initiatingState;
  ECLMoney baseAmount;

  EmvQuickChipExtraChargeLookupProcessor(final DefaultTransactionFlow transactionFlow, final IngenicoDefaultTransactionFlowListener transactionFlowListener,
                                         final IngenicoTlvData anEmvAuthConfirmationTlvData, final IngenicoRbaWrapper aWrapper, final IngenicoEmvAuthorizationRequest emvAuthorizationRequest, final
                                         ECLExtraChargeType anExtraChargeLookupType)
  {
    super(transactionFlow, transactionFlowListener, anEmvAuthConfirmationTlvData, aWrapper, emvAuthorizationRequest, anExtraChargeLookupType);

    tlvData2 = anEmvAuthConfirmationTlvData;
    // Runs during construction and relies on the inherited operation being ready by then; the card
    // state recorded is the one at that moment.
    checkCardInserted();
  }

  @Override
  boolean onEmvAuthorizationConfirmation(final IngenicoEmvAuthorizationConfirmation emvAuthorizationConfirmation)
  {
    // Returns false for every confirmation without inspecting it.
    return false;
  }

  private void checkCardInserted() {
    IngenicoEmvStatusResponse statusResponse = operation.getEmvStatus();

    if (statusResponse.getCardInsertedStatus() != IngenicoEmvCardInsertedStatus.INSERTED) {
      cardRemoved = true;
    }
  }

  @Override
  protected void onBeforeStart()
  {
    commerceLogger.debug("[INGENICO] - EmvQuickChipUppExtraChargeLookupProcessor::uponStartExtraChargeLookup");
  }

  @Override
  void startConfirmation(final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome, final TransactionState currentTransactionState, final ECLMoney transactionBaseAmount)
  {
    commerceLogger.debug("[INGENICO] - EmvQuickChipUppExtraChargeLookupProcessor::onStateExtraChargeConfirmation");

    synchronized (lock)
    {
      if (cardRemoved)
      {
        super.startConfirmation(extraChargeLookupOutcome, currentTransactionState, transactionBaseAmount);
      }
      else
      {
        commerceLogger.debug("[INGENICO] - EmvQuickChipUppExtraChargeLookupProcessor::onStateExtraChargeConfirmation - wait for card removal");
        outcomePending = true;
        // lookupOutcome is the inherited field; onCardReaderStatus takes it being null to mean no
        // outcome has arrived yet.
        lookupOutcome = extraChargeLookupOutcome;
        initiatingState = currentTransactionState;
        baseAmount = transactionBaseAmount;
      }
    }
  }
  @Override
  protected void onOutcomeReceived()
  {
    commerceLogger.debug("[INGENICO] - EmvQuickChipUppExtraChargeLookupProcessor::uponReceiveExtraChargeLookupResult");
  }

  @Override
  protected void onLookupFailed()
  {
    commerceLogger.debug("[INGENICO] - EmvQuickChipUppExtraChargeLookupProcessor::processExtraChargeLookupOutcomeChargeNotAllowed");
    showPredefinedMessage(IngenicoPredefinedMessageType.AUTHORIZING);
    // The stored authorization request is processed after the state switch, so the new QuickChip
    // state is already current when processing begins.
    transactionFlow.setCurrentState(new EmvQuickChipAuthRequestState(tlvData2));
    transactionFlow.processEmvAuthRequest(emvAuthorizationRequest);
  }

  @Override
  protected void onLookupAllowed()
  {
    commerceLogger.debug("[INGENICO] - EmvQuickChipUppExtraChargeLookupProcessor::uponSendExtraChargeConfirmationFormToCardReader");
  }

  @Override
  protected void processConfirmedExtraCharge(final TransactionState initiatingState, final IngenicoExtraChargeLookupOutcome extraChargeLookupOutcome, final IngenicoRbaWrapper aWrapper)
  {
    commerceLogger.debug("[INGENICO] - EmvQuickChipUppExtraChargeLookupProcessor::processExtraChargeConfirmationAccepted");
    showPredefinedMessage(IngenicoPredefinedMessageType.AUTHORIZING);
    transactionFlow.setCurrentState(new EmvQuickChipAuthRequestState(tlvData2));
    transactionFlow.processEmvAuthRequest(emvAuthorizationRequest);
  }

  @Override
  protected boolean handleRestartCardRead(final IngenicoRestartCardReadReason reason)
  {
    // Reader modes are reset before a new card read is started, and true is returned for every
    // reason.
    transactionFlow.resetCardReaderModes();
    transactionFlow.startCardRead(null);
    return true;
  }

  @Override
  void onCardReaderStatus(final CardStatusResponse status)
  {
    if (status.getCardStatus() == IngenicoCardStatus.REMOVED)
    {
      commerceLogger.debug("[INGENICO] - EmvQuickChipUppExtraChargeLookupProcessor::onCardStatus - card removed");

      synchronized (lock)
      {
        cardRemoved = true;

        // Example: the card is inserted at construction and the outcome arrives, so it is stored
        // with outcomePending set; this REMOVED status then clears the flag and runs the stored
        // confirmation. If removal comes first instead, startConfirmation later finds cardRemoved
        // set and proceeds at once.
        if (outcomePending)
        {
          // Cleared before the replay so a repeated REMOVED status cannot start the confirmation a
          // second time.
          outcomePending = false;
          super.startConfirmation(lookupOutcome, initiatingState, baseAmount);
        }
        else if (lookupOutcome == null)
        {
          // Show wait message while the lookup outcome is still outstanding.
          showPredefinedMessage(IngenicoPredefinedMessageType.WAIT_PLEASE);
        }
      }
    }
  }
}
