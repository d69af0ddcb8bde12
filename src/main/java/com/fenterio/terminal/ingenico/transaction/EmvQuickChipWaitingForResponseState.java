/*
 * Waits for the QuickChip authorization response and shows approved or declined only once the
 * response has arrived and the card is out of the reader. attach must run before start, which
 * reads the EMV status once and counts anything but INSERTED as removed.
 * handleEmvAuthorizationResponse stores the response and either finishes or defers. A REMOVED card
 * status finishes a deferred response or, when no response exists yet, shows AUTHORIZING. Both
 * paths check and set the flags under one lock, so neither path misses the other's update.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.terminal.ingenico.CardStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoCardStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvCardInsertedStatus;
import com.fenterio.terminal.ingenico.IngenicoEmvStatusResponse;
import com.fenterio.terminal.ingenico.IngenicoPredefinedMessageType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvAuthorizationResponse;
import com.fenterio.terminal.ingenico.dto.IngenicoShowPredefinedMessageRequest;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowListener;

public class EmvQuickChipWaitingForResponseState extends TransactionState
{
  private TransactionFlowListener listener;
  private IngenicoRbaWrapper wrapper;
  private IngenicoOperation operation;
  private final Object lock = new Object();
  private volatile boolean responseDeferred;
  private volatile boolean cardRemoved = false;
  private IngenicoEmvAuthorizationResponse authResponse;

  public void attach(final TransactionFlowListener aListener, IngenicoRbaWrapper aWrapper)
  {
    listener = aListener;
    wrapper = aWrapper;
    operation = new IngenicoOperation(aWrapper);
  }

  @Override
  public TransactionStateType getStateType()
  {
    return TransactionStateType.EMV_TXN_AUTH_WAITING_RESPONSE_QUICKCHIP;
  }

  @Override
  public void start()
  {
    IngenicoEmvStatusResponse statusResponse = operation.getEmvStatus();

    if (statusResponse.getCardInsertedStatus() != IngenicoEmvCardInsertedStatus.INSERTED)
    {
      cardRemoved = true;
    }
  }

  @Override
  public boolean handleEmvAuthorizationResponse(final IngenicoEmvAuthorizationResponse emvAuthorizationResponse)
  {
    commerceLogger.debug("[INGENICO] - EmvQuickChipTransactionWaitingForResponseState::handleEmvAuthResponse");
    // Stored first so that finishTransaction, whichever path calls it, reads this response.
    authResponse = emvAuthorizationResponse;

    synchronized (lock)
    {
      if (cardRemoved)
      {
        finishTransaction();
      }
      else
      {
        commerceLogger.debug("[INGENICO] - EmvQuickChipTransactionWaitingForResponseState::handleEmvAuthResponse - wait for card removal");
        responseDeferred = true;
      }
    }

    // Returns true whether the transaction finished now or was deferred.
    return true;
  }

  private void finishTransaction()
  {
    // Any result that isApproved rejects maps to TXN_DECLINED.
    final boolean authorized = ECLTransactionAuthorizationResult.isApproved(authResponse
        .getTransactionAuthorizationResult());
    final IngenicoPredefinedMessageType messageType = authorized ? IngenicoPredefinedMessageType.TXN_APPROVED
        : IngenicoPredefinedMessageType.TXN_DECLINED;

    IngenicoShowPredefinedMessageRequest request = new IngenicoShowPredefinedMessageRequest();
    request.setPredefinedMessageType(messageType);
    IngenicoOperation.showPredefinedMessage(wrapper, request, null);

    // The flow is told the state is finished only after the result message has been requested.
    listener.onStateFinished();
  }

  @Override
  public boolean isSurchargeApplicable()
  {
    return true;
  }

  @Override
  public boolean isChangeCardAllowed()
  {
    return true;
  }

  @Override
  public boolean handleTransactionFlow(final DefaultTransactionFlow transactionFlow)
  {
    // Card reading restarts from reset reader modes, with null passed to startCardRead; true is
    // always returned.
    transactionFlow.resetCardReaderModes();
    transactionFlow.startCardRead(null);
    return true;
  }

  @Override
  public void handleStatus(final CardStatusResponse status)
  {
    if (status.getCardStatus() == IngenicoCardStatus.REMOVED)
    {
      commerceLogger.debug("[INGENICO] - EmvQuickChipTransactionWaitingForResponseState::onCardStatus - card removed");

      synchronized (lock)
      {
        cardRemoved = true;

        // Example: the response arrives while the card is inserted, so responseDeferred is set;
        // this REMOVED status clears it and finishes. If removal comes first, authResponse is
        // still null and AUTHORIZING is shown; the later response then finishes at once.
        if (responseDeferred)
        {
          responseDeferred = false;
          finishTransaction();
        }
        else if (authResponse == null)
        {
          IngenicoShowPredefinedMessageRequest request = new IngenicoShowPredefinedMessageRequest();
          request.setPredefinedMessageType(IngenicoPredefinedMessageType.AUTHORIZING);
          IngenicoOperation.showPredefinedMessage(wrapper, request, null);
        }
      }
    }
  }
}
