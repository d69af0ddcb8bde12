/*
 * Turns the EMV applications held by a new IngenicoTlvDataFactory into a selection request and
 * hands it to the flow listener, so the choice is made outside the terminal. attach must run
 * before start, because start calls the listener straight away. The operation callbacks this state
 * implements go to the same listener: a failure is passed on without its error object, and a start
 * becomes the EXTERNAL_APPLICATION_SELECTION_STARTED status. No RBA message is consumed; each one
 * is only logged as unhandled.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.IngenicoTlvDataFactory;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvApplication;
import com.fenterio.terminal.ingenico.dto.IngenicoEmvExtApplicationSelectionRequest;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.operation.listener.IngenicoEmvExtApplicationSelectionRequestOperationListener;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowEmvExtApplicationSelectionRequestListener;
import com.fenterio.terminal.ingenico.util.StringUtil2;
import com.alnolix.rba_sdk.MESSAGE_ID;

import java.util.ArrayList;
import java.util.List;

public class EmvExtApplicationSelectionRequestState extends TransactionState implements IngenicoEmvExtApplicationSelectionRequestOperationListener
{
  private IngenicoRbaWrapper wrapper = null;
  private TransactionFlowEmvExtApplicationSelectionRequestListener listener = null;

  public void attach(final IngenicoRbaWrapper aWrapper, final TransactionFlowEmvExtApplicationSelectionRequestListener aListener)
  {
    listener = aListener;
    wrapper = aWrapper;
  }

  @Override
  public TransactionStateType getStateType()
  {
    return TransactionStateType.EMV_TXN_EXT_APPLICATION_SELECTION_REQUEST;
  }

  @Override
  public void start()
  {
    requestApplicationSelection();
  }

  @Override
  public void handleRbaMessage(final MESSAGE_ID messageId)
  {
    logUnhandledRbaMessage(messageId);
  }

  @Override
  public boolean isBlocking()
  {
    return true;
  }

  private void requestApplicationSelection()
  {
    IngenicoTlvDataFactory tlvDataFactory = new IngenicoTlvDataFactory();
    List<IngenicoEmvApplication> appList = tlvDataFactory.getEmvExtApplications();
    List<ECLEmvApplication> eclEmvApplicationList = new ArrayList<>();

    // The output keeps the factory's order, one entry per application; an empty list still yields
    // a request with no entries, and that request is still passed to the listener.
    for (IngenicoEmvApplication ingenicoEmvApplication : appList)
    {
      String appDisplayName = ingenicoEmvApplication.getApplicationPreferredName();

      // The preferred name is used when StringUtil2 reports it as not blank; otherwise the label
      // stands in. For example, a blank preferred name with label CREDIT gives the display name
      // CREDIT. The label itself is not checked.
      if (!StringUtil2.isNotBlank(appDisplayName))
      {
        appDisplayName = ingenicoEmvApplication.getApplicationLabel();
      }

      // Only the application identifier and the display name are carried over; the two middle
      // constructor arguments stay null.
      ECLEmvApplication eclEmvApplication = new ECLEmvApplication(ingenicoEmvApplication.getApplicationIdentifier(),
          null, null, appDisplayName);

      eclEmvApplicationList.add(eclEmvApplication);
    }

    IngenicoEmvExtApplicationSelectionRequest request = new IngenicoEmvExtApplicationSelectionRequest(eclEmvApplicationList);
    listener.onEmvExtApplicationSelectionRequestDataAvailable(request);
  }

  @Override
  public void onEmvExtApplicationSelectionRequestFailure(final IngenicoRbaWrapperError ingenicoRbaWrapperError)
  {
    listener.onEmvExtApplicationSelectionRequestFailure();
  }

  @Override
  public void onEmvExtApplicationSelectionRequestStarted()
  {
    listener.onStatusUpdate(IngenicoRbaWrapperStatus.EXTERNAL_APPLICATION_SELECTION_STARTED);
  }
}
