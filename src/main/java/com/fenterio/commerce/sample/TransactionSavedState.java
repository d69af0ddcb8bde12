package com.fenterio.commerce.sample;

import android.os.Bundle;

import com.fenterio.commerce.ECLAccountInformation;
import com.fenterio.commerce.ECLAccountInterface;
import com.fenterio.commerce.ECLCardTransactionOutcome;
import com.fenterio.commerce.ECLTenderInterface;
import com.fenterio.commerce.ECLTransactionInterface;
import com.fenterio.commerce.ECLTransactionOutcome;
import com.fenterio.commerce.ECLTransactionProcessingListener;
import com.fenterio.commerce.ECLTransactionType;
import com.fenterio.commerce.datatype.ECLTransactionLevel3Info;
import com.fenterio.commerce.datatype.ECLTransactionLineItem;

import java.util.ArrayList;
import java.util.List;

/**
 * stores the current state of the transactions making it easier to pass the
 * input between activity windows.
 */
public class TransactionSavedState
{
	/**
	 * A single instance shared across activities, so transaction state outlives any one window.
	 */
	final public static TransactionSavedState INSTANCE = new TransactionSavedState();

	public ECLTransactionInterface lastSuccessfulTransaction;
	public ECLTenderInterface lastSuccessfulTender;
	public ECLTransactionInterface currentTransaction;
	public ECLTenderInterface currentTender;

	public ECLTransactionOutcome lastOutcome;

	public ECLAccountInformation accountInfo;
	public final List<ECLTransactionLineItem> lineItems = new ArrayList<>();

	public ECLTransactionLevel3Info level3Info;

	public ECLTransactionProcessingListener transactionListener;

	public ECLAccountInterface account;	// used by printer

	public Bundle cachedInstanceState;

	/**
	 * recent successful card transaction outcomes; index 0 always holds an empty outcome
	 */
	public List<ECLCardTransactionOutcome> recentSuccessfulTransactionOutcomes = new ArrayList<>();

	/**
	 * Index 0 always holds a blank UNKNOWN outcome. Real outcomes start at index 1.
	 */
	private TransactionSavedState() {
		// Create an empty ECLCardTransactionOutcome kept at the first position.
		ECLCardTransactionOutcome emptyTxnOutcome = new ECLCardTransactionOutcome.Builder()
				.transactionType(ECLTransactionType.UNKNOWN)
				.identifier("")
				.originalAuthorizationResponseData("")
				.ps2000Data("")
				.build();

		recentSuccessfulTransactionOutcomes.add(emptyTxnOutcome);
	}

	// present the line item commodity codes, units and descriptions in the following format.
	// commodityCode,unitOfMeasure[description]
	public String getLineItemList() {
		// For example, code "1234", unit "EA" and description "Widget" give "1234,EA[Widget]\n".
		// An empty list gives "".
		final StringBuilder lineItemText = new StringBuilder();
		for (final ECLTransactionLineItem tli : lineItems) {
			lineItemText.append(tli.getCommodityCode());
			lineItemText.append(",");
			lineItemText.append(tli.getUnitOfMeasure());
			lineItemText.append("[");
			lineItemText.append(tli.getDescription());
			lineItemText.append("]\n");
		}
		return lineItemText.toString();
	}

	public void addSuccessfulTransactionOutcome(ECLCardTransactionOutcome ecrTxnOutcome) {
		// Let's add our new outcome NOT to the first position because the first (i.e: 0 index) is always the "blank" card outcome
		recentSuccessfulTransactionOutcomes.add(1, ecrTxnOutcome);
		int listSize = recentSuccessfulTransactionOutcomes.size();

		final int MAX = 5;
		// Now let's only keep a max of 5 txn outcomes (total of 6 since we always keep the blank entry)
		if (listSize > MAX + 1) {
			// removes the oldest outcome
			INSTANCE.recentSuccessfulTransactionOutcomes.remove(listSize - 1);
		}
	}
}
