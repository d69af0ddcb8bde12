/*
 * Response for manual card entry whose PAN details are read from the terminal lazily, on the first
 * call to getManualCardEntryData, by fetching four P19 parameters through an
 * IngenicoParameterReader. The PanDetails object is then cached, so later calls return the same
 * instance without reading again; handle() passes the response to handleManualCardEntry before
 * dispatch().
 */
package com.fenterio.terminal.ingenico;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.dto.ResponseBase;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualCardEntryResponse extends ResponseBase {

	private PanDetails manualCardEntryData;

	public ManualCardEntryResponse(MESSAGE_ID messageId) {
		super(messageId);
	}

	/**
	 * Synchronized so that two threads making the first call cannot each build their own
	 * PanDetails; the null check and the filling of the fields run under one lock.
	 */
	public synchronized PanDetails getManualCardEntryData()
    {
        if (manualCardEntryData == null)
        {
            manualCardEntryData = new PanDetails();

            IngenicoParameterReader parameterHelper = new IngenicoParameterReader();

            // Each parameter is logged at debug level, then stored as returned in its PanDetails
            // field.
            String val = parameterHelper.getParameter(PARAMETER_ID.P19_REQ_COUNTER);
            commerceLogger.debug("[INGENICO] getCardDataForManualCardEntryRequest - P19_REQ_COUNTER: "+ val);
            manualCardEntryData.setRequestCounter(val);

            val = parameterHelper.getParameter(PARAMETER_ID.P19_REQ_PAN_LENGTH);
            commerceLogger.debug("[INGENICO] getCardDataForManualCardEntryRequest - P19_REQ_PAN_LENGTH: "+ val);
            manualCardEntryData.setPanLength (val);

            val = parameterHelper.getParameter(PARAMETER_ID.P19_REQ_LEADING_PAN_DIGS);
            commerceLogger.debug("[INGENICO] getCardDataForManualCardEntryRequest - P19_REQ_LEADING_PAN_DIGS: "+ val);
            manualCardEntryData.setLeadingDigits (val);

            val = parameterHelper.getParameter(PARAMETER_ID.P19_REQ_TRAILING_PAN_DIGS);
            commerceLogger.debug("[INGENICO] getCardDataForManualCardEntryRequest - P19_REQ_TRAILING_PAN_DIGS: "+ val);
            manualCardEntryData.setTrailingDigits (val);
        }
        return manualCardEntryData;
    }

	@Override
	public void handle(ResponseHandler handled) {
		handled.handleManualCardEntry(this);
		dispatch();
	}

	 private static final Logger logger = LoggerFactory.getLogger(ManualCardEntryResponse.class);
	    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
}
