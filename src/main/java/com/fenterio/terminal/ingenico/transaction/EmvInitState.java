/*
 * Starts EMV transaction initiation on the terminal with the steps gathered beforehand and reports
 * the outcome to the flow listener. attach must come first so the operation and listener exist,
 * and addStep calls must come before start, since start passes the current step set to the
 * operation. When the operation reports it has started, the listener gets the SMARTCARD_PROCESSING
 * status and then the success call, in that order. M33_00 messages pass silently; others are
 * logged.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoEmvTransactionStep;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvInitOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvInitListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class EmvInitState extends TransactionState implements IngenicoEmvInitOperationListener
{
  private TransactionFlowEmvInitListener listener = null;
  private IngenicoOperation operation = null;
  /**
   * Sorted and free of duplicates: adding b, A and B leaves [A, B], whatever the order of the
   * calls.
   */
  private final SortedSet<String> stepIds = new TreeSet<String>();

  public void attach(final IngenicoRbaWrapper aWrapper, final TransactionFlowEmvInitListener aListener)
  {
    listener = aListener;
    operation = new IngenicoOperation(aWrapper);
    operation.setEmvInitListener(this);
  }

  public void addStep(final IngenicoEmvTransactionStep transactionStep)
  {
    // Upper-casing makes ids that differ only in case collapse into one entry.
    String stepLetterString = transactionStep.getId().toUpperCase();
    stepIds.add(stepLetterString);
  }

  private Collection<String> getStepIds()
  {
    // The live set is handed out, not a copy.
    return stepIds;
  }

  @Override
  public TransactionStateType getStateType()
  {
    return TransactionStateType.EMV_INIT;
  }

  @Override
  public void start()
  {
    sendInit();
  }

  @Override
  public void handleRbaMessage(final MESSAGE_ID messageId)
  {
    if (messageId != MESSAGE_ID.M33_00_EMV_TRANSACTION_INITIATION)
    {
      logUnhandledRbaMessage(messageId);
    }
  }

  private void sendInit()
  {
    operation.startEmvInit(getStepIds());
  }

  @Override
  public void onEmvInitFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError)
  {
    listener.onEmvInitFailure(ingenicoRbaWrapperError);
  }

  @Override
  public void onEmvInitStarted()
  {
    listener.onStatusUpdate(IngenicoRbaWrapperStatus.SMARTCARD_PROCESSING);
    listener.onEmvInitSuccess();
  }
}
