/*
 * Sends the application choice made outside the terminal back through an IngenicoOperation and
 * reports the outcome to the flow listener. The calls must come in order: attach creates the
 * operation and registers this state as its listener, setResponse stores the choice, and start
 * sends it; if setResponse was never called, start sends null. The operation's started callback is
 * reported as success, and a failure passes the error on unchanged.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvExtApplicationSelectionResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvExtApplicationSelectionResponseOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvExtApplicationSelectionResponseListener;
import com.alnolix.rba_sdk.MESSAGE_ID;

public class EmvExtApplicationSelectionResponseState extends TransactionState implements IngenicoEmvExtApplicationSelectionResponseOperationListener
{
  private TransactionFlowEmvExtApplicationSelectionResponseListener listener = null;
  private IngenicoOperation operation = null;
  private IngenicoEmvExtApplicationSelectionResponse response = null;

  public void attach(final IngenicoRbaWrapper aWrapper, final TransactionFlowEmvExtApplicationSelectionResponseListener aListener)
  {
    listener = aListener;
    // Each attach builds a fresh operation, so calling it again replaces the earlier one.
    operation = new IngenicoOperation(aWrapper);
    operation.setEmvExtApplicationSelectionListener(this);
  }

  @Override
  public TransactionStateType getStateType()
  {
    return TransactionStateType.EMV_TXN_EXT_APPLICATION_SELECTION_RESPONSE;
  }

  @Override
  public void start()
  {
    sendResponse();
  }

  @Override
  public void handleRbaMessage(final MESSAGE_ID messageId)
  {
    // M33_04 passes silently here; every other message is logged as unhandled.
    if (messageId != MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE)
    {
      logUnhandledRbaMessage(messageId);
    }
  }

  public void setResponse(final IngenicoEmvExtApplicationSelectionResponse emvExtApplicationSelectionResponse)
  {
    this.response = emvExtApplicationSelectionResponse;
  }

  private void sendResponse()
  {
    operation.sendEmvExtApplicationSelectionResponse(response);
  }

  @Override
  public void onEmvExtApplicationSelectionResponseFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError)
  {
    listener.onEmvExtApplicationSelectionResponseFailure(ingenicoRbaWrapperError);
  }

  @Override
  public void onEmvExtApplicationSelectionResponseStarted()
  {
    // Success is signalled as soon as the operation reports that sending started; no later
    // completion callback is handled in this state.
    listener.onEmvExtApplicationSelectionResponseSuccess();
  }
}
