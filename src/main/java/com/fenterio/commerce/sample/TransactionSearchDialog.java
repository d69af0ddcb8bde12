/*
 * Builds and runs a transaction history search for an account, then lets the user act on a chosen
 * result. onCreate shapes the form from the availability flags of one shared criteria object. The
 * search button copies the form back into that same object, validates it and hands it to the
 * account's historian. Tapping a result starts a second search by identifier, whose detail view
 * offers pre-auth, refund, void, tip adjust or receipt actions. Amounts are read through
 * askForAmount, and each transaction action ends in process, which passes the built transaction
 * and a cash or card tender to the activity.
 */
package com.fenterio.commerce.sample;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenterio.commerce.ECCSensitiveData;
import com.fenterio.commerce.ECLAccountInterface;
import com.fenterio.commerce.ECLCommerceError;
import com.fenterio.commerce.ECLCommerceException;
import com.fenterio.commerce.ECLCriteriaAvailability;
import com.fenterio.commerce.ECLPropertyAvailability;
import com.fenterio.commerce.ECLReceiptInterface;
import com.fenterio.commerce.ECLReceiptOutputType;
import com.fenterio.commerce.ECLReceiptProcessingListener;
import com.fenterio.commerce.ECLTenderType;
import com.fenterio.commerce.ECLTransactionInterface;
import com.fenterio.commerce.ECLTransactionSearchCriteriaInterface;
import com.fenterio.commerce.ECLTransactionSearchListener;
import com.fenterio.commerce.ECLTransactionSearchResult;
import com.fenterio.commerce.ECLTransactionType;
import com.fenterio.commerce.ECLValidationErrors;
import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTax;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * A Dialog showing the transaction_search layout. The activity passed in runs any follow-up
 * transaction and shows status messages, and the account supplies the historian, processors and
 * printers used throughout.
 */
class TransactionSearchDialog extends Dialog {

    /**
     * Parent for the receipt address prompt and the amount prompt. The result lists, progress
     * dialog and error alerts are built on activity instead.
     */
    private final Context context;

    private final ECLAccountInterface account;

    /**
     * One criteria object for the life of the dialog. Each search click overwrites its fields from
     * the form, which is why every field below has a branch that clears it when the form is blank.
     */
    private final ECLTransactionSearchCriteriaInterface criteria;

    /**
     * Currency of every amount built here: the optional amount filter of the search and each
     * amount typed into askForAmount.
     */
    private final ECLCurrencyCode currencyCode;

    private final MainActivity activity;

    TransactionSearchDialog(Context context, ECLAccountInterface account, ECLCurrencyCode currencyCode, MainActivity
            activity) {
        super(context);
        this.context = context;
        this.account = account;
        this.currencyCode = currencyCode;
        this.activity = activity;
        // Fetched once, so the availability flags read in onCreate and the values written on each
        // search click refer to the same object.
        criteria = account.getHistorian().transactionSearchCriteria();
    }

    /**
     * Lists the receipt outputs supported for historical transactions. A row's position is also
     * its index in receiptTypes. Choosing one closes both the picker and this search dialog, then
     * sends a receipt of the clicked transaction to that output: the printer kept by Find printer,
     * an email address or phone number asked for here, or a file in the app's files directory.
     * The result is shown in the activity's progress view.
     */
    private void sendReceipt(ECLTransactionSearchResult clickedResult) {

        // The picker is built on the activity, while the click handler closes both the picker and
        // this search dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        List<ECLReceiptOutputType> receiptTypes;
        List<String> listItems = new ArrayList<>(3);

        // Rows follow the order of the returned list, so the clicked index picks the output type
        // straight back out of receiptTypes. The capacity of 3 only sizes the list at first and
        // does not limit how many rows it holds.
        receiptTypes = account.getReceiptProcessor().supportedOutputsForHistoricalTransaction();
        for (ECLReceiptOutputType receiptType : receiptTypes) {
            listItems.add(receiptType.toString());
        }
        final CharSequence[] receiptMenuItems = listItems.toArray(new CharSequence[0]);

        builder.setTitle(R.string.choose__how_to_send_receipt);
        // -1 leaves no row checked at the start, so the handler runs only when a row is actually
        // tapped.
        builder.setSingleChoiceItems(receiptMenuItems, -1, (dialog, which) -> {
            ECLReceiptOutputType type = receiptTypes.get(which);

            dialog.dismiss();
            dismiss();
            // The receipt is created only after an output is chosen. One listener reports success
            // or failure to the activity for whichever output is then used.
            final ECLReceiptInterface receipt = account.getReceiptProcessor().createReceiptForHistoricalTransaction(clickedResult);
            final ECLReceiptProcessingListener listener = new ECLReceiptProcessingListener() {
                @Override
                public void receiptDidSucceed(ECLReceiptInterface receiptInterface, ECLReceiptOutputType outputType) {
                    activity.displayMessage("Receipt sent: " + outputType);
                }

                @Override
                public void receiptDidFail(ECLReceiptInterface receiptInterface, ECLReceiptOutputType outputType, ECCError error) {
                    activity.displayMessage("Receipt not sent: " + outputType + " " + error.getDebugDescription());
                }
            };
            switch (type) {
                case PRINTER:
                    // Prints to whatever device the account's printer list has selected at the
                    // moment of the tap.
                    account.getReceiptProcessor().printReceipt(receipt, account.getPrinters().getSelectedDevice(), listener);
                    break;
                case FILE:
                    account.getReceiptProcessor().saveReceiptToFile(receipt, listener, activity.getFilesDir());
                    break;
                case EMAIL:
                case SMS:
                    // EMAIL and SMS share one prompt; only its title and the processor call depend
                    // on the type, and the entry is trimmed before it is sent. Cancel has no
                    // listener, so the prompt just closes and nothing is sent.
                    final EditText input = new EditText(context);
                    new AlertDialog.Builder(context)
                            .setTitle((type == ECLReceiptOutputType.EMAIL) ? R.string.enter_email : R.string.enter_phone)
                            .setView(input)
                            .setPositiveButton(R.string.ok, (dialog1, which1) -> {
                                if (type == ECLReceiptOutputType.EMAIL)
                                    account.getReceiptProcessor().emailReceipt(receipt, input.getText().toString().trim(), listener);
                                else
                                    account.getReceiptProcessor().smsReceipt(receipt, input.getText().toString().trim(), listener);
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    break;
                // Any output type that has no case above is reported in a message instead of being
                // sent.
                default:
                    activity.displayMessage("Receipt output not supported here: " + type);
                    break;
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android requires window features to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.transaction_search);
        final LinearLayout transactionTypesLayout = (LinearLayout) findViewById(R.id
                .transactiontypes_layout);

        // When transaction types can be searched, the layout's existing children are replaced by
        // one checkbox per supported type. Each box is tagged with its ECLTransactionType so the
        // search handler can read the type back. Otherwise the whole row is hidden and the type
        // filter is never touched.
        if(criteria.getAvailabilityOfSearchingForTransactionTypes()!=ECLCriteriaAvailability.NEVER){
            EnumSet<ECLTransactionType> transactionsSupported = account.getTransactionProcessor().getSupportedTransactions();
            transactionTypesLayout.removeAllViews();
            for (ECLTransactionType transactionType : transactionsSupported) {
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setTag(transactionType);
                checkBox.setText(transactionType.toString());
                checkBox.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                transactionTypesLayout.addView(checkBox);
            }
        }
        else{
            findViewById(R.id
                    .transactiontypes_tableRow)
                    .setVisibility(View.GONE);

        }
        // listener when the search button is selected
        findViewById(R.id.search_button).setOnClickListener((view) -> {

            //display a ProgressDialog
            final ProgressDialog progress = new ProgressDialog(activity);
            // One progress dialog serves the whole flow. Every early return, each failure and the
            // result list dismiss it, and tapping a result shows it again while the detail search
            // runs.
            progress.setTitle(R.string.transaction_search);
            progress.setMessage(getContext().getString(R.string.searching));
            progress.show();
            // create a listener
            ECLTransactionSearchListener delegate = new ECLTransactionSearchListener() {
                @Override
                public void transactionSearchDidSucceed
                        (ECLTransactionSearchCriteriaInterface eclTransactionSearchCriteriaInterface,
                         List<ECLTransactionSearchResult> eclTransactionSearchResults) {

                    // The search succeeded. Each result becomes one summary string for a tappable
                    // list. A field is appended only when its value is non-null and, where the
                    // field has an availability getter, that availability is not NEVER.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.transactions_returned);

                    // i advances with the loop, so the row at index n shows result n and a tapped
                    // row's index is also its index into eclTransactionSearchResults.
                    int i = 0;

                    // create choice list of transactions
                    CharSequence[] ids = new CharSequence[eclTransactionSearchResults.size()];
                    for (ECLTransactionSearchResult data : eclTransactionSearchResults) {
                        StringBuilder sb = new StringBuilder();

                        // Every appended field starts with a newline, so each summary begins with
                        // a line break. A result that has none of these fields gives an empty row
                        // that can still be tapped.
                        if (data.getUtcDateTimeAvailability() != ECLPropertyAvailability.NEVER &&
                                data.getUtcDateTime() != null) {
                            sb.append("\nDate: ");
                            // The pattern prints month/day/year with hh, the 12-hour clock hour.
                            sb.append(DateFormat.format("MM/dd/yyyy hh:mm:ss", data.getUtcDateTime()));
                        }
                        if (data.getTypeAvailability() != ECLPropertyAvailability.NEVER &&
                                data.getType() != null) {
                            sb.append("\nTransaction Type: ");
                            sb.append(data.getType().name());
                        }
                        if (data.getTenderTypeAvailability() != ECLPropertyAvailability.NEVER &&
                                data.getTenderType() != null) {
                            sb.append("\nTender Type: ");
                            sb.append(data.getTenderType().name());
                        }
                        if (data.getCardSchemeAvailability() != ECLPropertyAvailability.NEVER &&
                                data.getCardScheme() != null) {
                            sb.append("\nScheme: ");
                            sb.append(data.getCardScheme().name());
                        }
                        if (data.getAmountAvailability() != ECLPropertyAvailability.NEVER &&
                                data.getAmount() != null) {
                            sb.append("\nAmount: ");
                            // Money fields show only the value returned by getAmount(), with no
                            // currency label.
                            sb.append(data.getAmount().getAmount());
                        }
                        // Gratuity, surcharge, refundable and service fee fields have no
                        // availability getter here, so null alone decides whether they appear.
                        if (data.getGratuity() != null) {
                            sb.append("\nTip Amount: ");
                            sb.append(data.getGratuity().getAmount());
                        }
                        if (data.getTotalSurchargeAmount() != null) {
                            sb.append("\nTotal Surcharge Amount: ");
                            sb.append(data.getTotalSurchargeAmount().getAmount());
                        }
                        if (data.getAmountRefundable() != null) {
                            sb.append("\nAmount Available for Refund: ");
                            sb.append(data.getAmountRefundable().getAmount());
                        }
                        if (data.getAmountRefundedAvailability() != ECLPropertyAvailability.NEVER &&
                                data.getAmountRefunded() != null) {
                            sb.append("\nAmount Refunded: ");
                            sb.append(data.getAmountRefunded().getAmount());
                        }
                        if (data.getRefundedSurchargeAmount() != null) {
                            sb.append("\nRefunded Surcharge Amount: ");
                            sb.append(data.getRefundedSurchargeAmount().getAmount());
                        }
                        if (data.getServiceFeeTransactionId() != null) {
                            sb.append("\nService Fee Txn Id: ");
                            sb.append(data.getServiceFeeTransactionId());
                        }
                        if (data.getServiceFeeTransactionDate() != null) {
                            sb.append("\nService Fee Txn Date: ");
                            sb.append(DateFormat.format("MM/dd/yyyy hh:mm:ss", data.getServiceFeeTransactionDate()));
                        }
                        if (data.getServiceFeeTransactionApprovalCode() != null) {
                            sb.append("\nService Fee Txn Approval Code: ");
                            sb.append(data.getServiceFeeTransactionApprovalCode());
                        }
                        if (data.getTotalServiceFeeAmount() != null) {
                            sb.append("\nService Fee Txn Amount: ");
                            sb.append(data.getTotalServiceFeeAmount().getAmount());
                        }
                        if (data.getRefundedServiceFeeAmount() != null) {
                            sb.append("\nService Fee Txn Refunded Amount: ");
                            sb.append(data.getRefundedServiceFeeAmount().getAmount());
                        }
                        if (data.getInvoiceNumberAvailability() != ECLPropertyAvailability.NEVER &&
                                data.getInvoiceNumber() != null) {
                            sb.append("\nInvoice Number: ");
                            sb.append(data.getInvoiceNumber());
                        }
                        if (data.getMerchantTransactionReference() != null) {
                            sb.append("\nMerchant Txn Ref: ");
                            sb.append(data.getMerchantTransactionReference());
                        }
                        if (data.getNote() != null) {
                            sb.append("\nNote: ");
                            sb.append(data.getNote());
                        }

                        // Fills the slot matching this result's position in the list.
                        ids[i++] = sb.toString();
                    }

                    // If a transaction is selected from the list display a new alert message box
                    // that also contains a list of options for the transaction
                    // this gives the option to void\refund
                    builder.setItems(ids, (dialog, which) -> {
                        // setItems closes the list when a row is tapped. The shared progress
                        // dialog is shown again while the detail search runs, and the detail
                        // listener below dismisses it.
                        progress.show();


                        // setup transactionSearchCriteria to search for a specific transaction
                        ECLTransactionSearchCriteriaInterface idCriteria = account.getHistorian().transactionSearchCriteria();
                        final ECLTransactionSearchResult clickedResult = eclTransactionSearchResults.get(which);
                        idCriteria.setTransactionIdentifier(clickedResult.getIdentifier(), clickedResult.getUtcDateTime());

                        // create listener for the details of the specific transaction
                        ECLTransactionSearchListener idSearchListener = new ECLTransactionSearchListener() {

                            @Override
                            public void transactionSearchDidSucceed(ECLTransactionSearchCriteriaInterface criteria,
                                                                    List<ECLTransactionSearchResult> results) {
                                // The detail search succeeded. Its text holds more fields than the
                                // summary: identifier, card entry, cardholder, ICC data and tax
                                // lines. The action rows offered below depend on the transaction
                                // type.
                                progress.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                // create choice list of transaction properties
                                StringBuilder sb = new StringBuilder();
                                // Only the first returned result is used as the transaction's
                                // details.
                                ECLTransactionSearchResult result = results.get(0);
                                if (result.getIdentifierAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getIdentifier() != null) {
                                    sb.append("ID: ");
                                    sb.append(result.getIdentifier());
                                }
                                if (result.getUtcDateTimeAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getUtcDateTime() != null) {
                                    sb.append("\nDate: ");
                                    sb.append(DateFormat.format("MM/dd/yyyy hh:mm:ss", result.getUtcDateTime()));
                                }
                                if (result.getTypeAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getType() != null) {
                                    sb.append("\nTransaction Type: ");
                                    sb.append(result.getType().name());
                                }
                                if (result.getTenderTypeAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getTenderType() != null) {
                                    sb.append("\nTender Type: ");
                                    sb.append(result.getTenderType().name());
                                }
                                if (result.getCardEntryTypeAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getCardEntryType() != null) {
                                    sb.append("\nCard Entry: ");
                                    sb.append(result.getCardEntryType().name());
                                }
                                if (result.getCardSchemeAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getCardScheme() != null) {
                                    sb.append("\nCard Scheme: ");
                                    sb.append(result.getCardScheme().name());
                                }
                                if (result.getAmountAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getAmount() != null) {
                                    sb.append("\nAmount: ");
                                    sb.append(result.getAmount().getAmount());
                                }
                                if (result.getGratuity() != null) {
                                    sb.append("\nTip Amount: ");
                                    sb.append(result.getGratuity().getAmount());
                                }
                                if (result.getTotalSurchargeAmount() != null) {
                                    sb.append("\nTotal Surcharge Amount: ");
                                    sb.append(result.getTotalSurchargeAmount().getAmount());
                                }
                                if (result.getAmountRefundable() != null) {
                                    sb.append("\nAmount Available for Refund: ");
                                    sb.append(result.getAmountRefundable().getAmount());
                                }
                                if (result.getAmountRefundedAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getAmountRefunded() != null) {
                                    sb.append("\nAmount Refunded: ");
                                    sb.append(result.getAmountRefunded().getAmount());
                                }
                                if (result.getRefundedSurchargeAmount() != null) {
                                    sb.append("\nRefunded Surcharge Amount: ");
                                    sb.append(result.getRefundedSurchargeAmount().getAmount());
                                }
                                if (result.getServiceFeeTransactionId() != null) {
                                    sb.append("\nService Fee Txn Id: ");
                                    sb.append(result.getServiceFeeTransactionId());
                                }
                                if (result.getServiceFeeTransactionDate() != null) {
                                    sb.append("\nService Fee Txn Date: ");
                                    sb.append(DateFormat.format("MM/dd/yyyy hh:mm:ss", result.getServiceFeeTransactionDate()));
                                }
                                if (result.getServiceFeeTransactionApprovalCode() != null) {
                                    sb.append("\nService Fee Txn Approval Code: ");
                                    sb.append(result.getServiceFeeTransactionApprovalCode());
                                }
                                if (result.getTotalServiceFeeAmount() != null) {
                                    sb.append("\nService Fee Txn Amount: ");
                                    sb.append(result.getTotalServiceFeeAmount().getAmount());
                                }
                                if (result.getRefundedServiceFeeAmount() != null) {
                                    sb.append("\nService Fee Txn Refunded Amount: ");
                                    sb.append(result.getRefundedServiceFeeAmount().getAmount());
                                }
                                // The control number is read as a string attribute by key and
                                // shown only when the attribute is set.
                                String ivuControlNumber = result.getAttribute("IVU_CONTROL_NUMBER");
                                if (ivuControlNumber != null) {
                                    sb.append("\nIVU Control Number: ");
                                    sb.append(ivuControlNumber);
                                }
                                // A SALE_GENERAL, IVU_MUNICIPALITY or IVU_STATE tax gets its own
                                // labelled line. Any other tax type gets no label, so its amount
                                // is appended directly after the text before it.
                                Collection<ECLTax> taxes = result.getTaxes();
                                if (taxes != null) {
                                    for (ECLTax tax : taxes) {
                                        switch (tax.getType()) {
                                            case SALE_GENERAL:
                                                sb.append("\nSales Tax: ");
                                                break;
                                            case IVU_MUNICIPALITY:
                                                sb.append("\nIVU_MUNICIPALITY Tax: ");
                                                break;
                                            case IVU_STATE:
                                                sb.append("\nIVU_STATE Tax: ");
                                                break;
                                            default:
                                                break;
                                        }
                                        // Runs for every tax, labelled or not, so each tax amount
                                        // is printed once.
                                        sb.append(tax.getMoney().getAmount());
                                    }
                                }
                                // The authorization result is shown only when it is non-null and
                                // its availability, read through getResultAvailability, is not
                                // NEVER.
                                if (result.getResultAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getAuthorizationResult() != null) {
                                    sb.append("\nTransaction Result: ");
                                    sb.append(result.getAuthorizationResult());
                                }
                                if (result.getAuthCodeAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getAuthCode() != null) {
                                    sb.append("\nAuth Code: ");
                                    sb.append(result.getAuthCode());
                                }
                                if (result.getCardholderZipAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getCardholderZip() != null) {
                                    sb.append("\nZip Code: ");
                                    sb.append(result.getCardholderZip());
                                }
                                if (result.getCardholderCountryAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getCardholderCountry() != null) {
                                    sb.append("\nCountry: ");
                                    sb.append(result.getCardholderCountry());
                                }
                                if (result.getCardHoldersFirstNameAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getCardHoldersFirstName() != null) {
                                    sb.append("\nFirst Name: ");
                                    sb.append(result.getCardHoldersFirstName());
                                }
                                if (result.getCardHoldersLastNameAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getCardHoldersLastName() != null) {
                                    sb.append("\nLast Name: ");
                                    sb.append(result.getCardHoldersLastName());
                                }
                                if (result.getIccApplicationIdAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getIccApplicationId() != null) {
                                    sb.append("\nAID: ");
                                    sb.append(result.getIccApplicationId());
                                }
                                if (result.getIccTerminalVerificationResultAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getIccTerminalVerificationResult() != null) {
                                    sb.append("\nTVR: ");
                                    sb.append(result.getIccTerminalVerificationResult());
                                }
                                if (result.getIccTransactionStatusInfoAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getIccTransactionStatusInfo() != null) {
                                    sb.append("\nTSI: ");
                                    sb.append(result.getIccTransactionStatusInfo());
                                }
                                if (result.getIccAppNameAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getIccAppName() != null) {
                                    sb.append("\nApplication: ");
                                    sb.append(result.getIccAppName());
                                }
                                if (result.getIccCardholderVerificationMethodResultAvailability() != ECLPropertyAvailability.NEVER &&
                                        result.getIccCardholderVerificationMethodResult() != null) {
                                    sb.append("\nVerification Method: ");
                                    sb.append(result.getIccCardholderVerificationMethodResult());
                                }
                                // Lane number, OCT, OAR, PS2000 and the healthcare amounts below
                                // have no availability getter, so they appear whenever they are
                                // non-null.
                                if(result.getTransactionLaneNumber() != null) {
                                    sb.append("\nLane Number: ");
                                    sb.append(result.getTransactionLaneNumber());
                                }
                                if(result.getOctRefNumber() != null) {
                                    sb.append("\nOCT Reference Number: ");
                                    sb.append(result.getOctRefNumber());
                                }
                                if(result.getOriginalAuthorizationResponseData() != null){
                                    sb.append("\nOAR Data: ");
                                    sb.append(result.getOriginalAuthorizationResponseData());
                                }
                                
                                if(result.getPs2000Data() != null){
                                    sb.append("\nPS2000 Data: ");
                                    sb.append(result.getPs2000Data());
                                }

                                if(result.getOverTheCounterAmount()!=null){
                                    sb.append("\nOverTheCounter Amt: ");
                                    sb.append(result.getOverTheCounterAmount().getAmount());
                                }
                                if(result.getPrescriptionAmount()!=null){
                                    sb.append("\nPrescription Amt: ");
                                    sb.append(result.getPrescriptionAmount().getAmount());
                                }
                                if(result.getClinicAmount()!=null){
                                    sb.append("\nClinic Amt: ");
                                    sb.append(result.getClinicAmount().getAmount());
                                }
                                if(result.getDentalAmount()!=null){
                                    sb.append("\nDental Amt: ");
                                    sb.append(result.getDentalAmount().getAmount());
                                }
                                if(result.getVisionAmount()!=null){
                                    sb.append("\nVision Amt: ");
                                    sb.append(result.getVisionAmount().getAmount());
                                }
                                if(result.getTransitAmount()!=null){
                                    sb.append("\nTransit Amt: ");
                                    sb.append(result.getTransitAmount().getAmount());
                                }
                                // A pre-auth gets increment, complete and delete rows. Any other
                                // type gets refund and void rows, but only when either Flavor
                                // check returns true.
                                if (result.getType() == ECLTransactionType.PRE_AUTH) {
                                    // Row 0 is the detail text itself, so the action indices start
                                    // at 1, and tapping row 0 reaches the empty default case.
                                    final CharSequence[] buttonText = {sb.toString(), "Increment", "Complete", "Delete", "Tip Adjust", "Send Receipt", "Done"};
                                    // Only the label changes here. Case 4 checks isTipAdjustable
                                    // again, so tapping the relabelled row does nothing.
                                    if (result.isTipAdjustable() == false) {
                                        buttonText[4] = "Not Tip Adjustable";
                                    }
                                    // The list stays open after a tap, so each case decides for
                                    // itself which dialogs to close.
                                    builder.setSingleChoiceItems(buttonText, -1, (choiceDialog, choiceIndex) -> {
                                        switch (choiceIndex) {
                                            case 1:     // increment
                                            case 2:     // complete
                                                // One input dialog serves both increment and
                                                // complete; only the title and the transaction
                                                // built depend on which row was chosen.
                                                askForAmount((choiceIndex == 1) ?
                                                        R.string.pre_auth_increment_amount :
                                                        R.string.pre_auth_complete_amount, choiceDialog, progress, amount ->
                                                        process((choiceIndex == 1) ?
                                                                CommerceCreator.createPreAuthIncrementTransaction(account, amount, result.getIdentifier()) :
                                                                CommerceCreator.createPreAuthCompleteTransaction(account, amount, result.getIdentifier()), result));
                                                break;
                                            case 3:     // delete
                                                // Delete asks for no amount: it reuses the searched
                                                // pre-auth's own amount and identifier, then closes
                                                // the list and this search dialog before processing.
                                                choiceDialog.dismiss();
                                                dismiss();
                                                process(CommerceCreator.createPreAuthDeleteTransaction(account, result.getAmount(), result.getIdentifier()), result);
                                                break;
                                            case 4:     // tipAdjust
                                                // askForAmount closes the list and this dialog once
                                                // OK is pressed, then tipAdjust builds the
                                                // transaction from the typed amount.
                                                if (result.isTipAdjustable()) {
                                                    askForAmount(R.string.enter_tip_amount, choiceDialog, progress, amount -> tipAdjust(result, amount));
                                                }
                                                break;
                                            case 5:     // send receipt
                                                // The picker closes itself and this search dialog
                                                // once an output is chosen, but leaves this action
                                                // list open.
                                                sendReceipt(result);
                                                break;
                                            case 6:     // done
                                                // Done closes the action list, this search dialog
                                                // and the progress dialog.
                                                choiceDialog.dismiss();
                                                dismiss();
                                                progress.dismiss();
                                                break;
                                            default:
                                        }
                                    });
                                } else if (Flavor.supportVoidTransaction() || Flavor.supportRefundTransaction()) {
                                    // Row 0 is the detail text. Rows 1 to 3 keep their index when
                                    // they are relabelled, so the switch below still matches them
                                    // by position.
                                    final CharSequence[] buttonText = {sb.toString(), "Refund", "Void", "Tip Adjust", "Send Receipt", "Done"};
                                    // A relabelled row still reaches its case. That case checks
                                    // the same flag again and does nothing when the flag is false.
                                    if(result.isRefundable()==false){
                                        buttonText[1] = "Not Refundable";
                                    }
                                    if(result.isVoidable()==false){
                                        buttonText[2] = "Not Voidable";
                                    }
                                    if (result.isTipAdjustable()==false){
                                        buttonText[3] = "Not Tip Adjustable";
                                    }
                                    builder.setSingleChoiceItems(buttonText, -1, (refundDialog, refundChoice) ->{

                                        switch (refundChoice) {
                                            case 1: // refund
                                                // Refund closes the list and this dialog, then
                                                // processes a refund for the full amount of the
                                                // searched transaction.
                                                if(result.isRefundable()){
                                                    refundDialog.dismiss();
                                                    dismiss();
                                                    // The gateway links refunds to card sales only: cash is refunded standalone.
                                                    process(result.getTenderType() == ECLTenderType.CASH
                                                            ? CommerceCreator.createStandaloneRefundTransaction(account, result.getAmount())
                                                            : CommerceCreator.createLinkedRefundTransaction(account, result.getAmount(), result.getIdentifier(), result.getMaskedCardNumber()), result);
                                                }
                                                break;
                                            case 2: // void
                                                // Void reuses the searched transaction's amount and
                                                // identifier and closes both dialogs before
                                                // processing.
                                                if(result.isVoidable()){
                                                    refundDialog.dismiss();
                                                    dismiss();
                                                    process(CommerceCreator.createVoidTransaction(account, result.getAmount(), result.getIdentifier()), result);
                                                }
                                                break;
                                            case 3: // tipAdjust
                                                // Tip adjust is offered here as well and follows the
                                                // same path as in the pre-auth list.
                                                if (result.isTipAdjustable()) {
                                                    askForAmount(R.string.enter_tip_amount, refundDialog, progress, amount -> tipAdjust(result, amount));
                                                }
                                                break;
                                            case 4: // send receipt
                                                sendReceipt(result);
                                                break;
                                            // Done closes only this list; the search dialog stays
                                            // open for another search. The default case does
                                            // nothing.
                                            case 5: // done
                                                refundDialog.dismiss();
                                            default:
                                                break;
                                        }
                                    });
                                }

                                // Shown whichever branch ran. The detail text is row 0 of the
                                // list, and the builder sets no title.
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }

                            @Override
                            public void transactionSearchDidFail(ECLTransactionSearchCriteriaInterface criteria, ECCError error) {
                                // The detail search failed. The progress dialog is closed, and the
                                // error code is shown when one is available.
                                progress.dismiss();
                                showError(error);
                            }
                        };

                        // search for a specific transaction
                        account.getHistorian().search(idCriteria, idSearchListener);
                    });

                    // OK just closes the result list; tapping a row is the way into the detail
                    // search.
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                    });

                    // Progress is dismissed only after the whole list is built, just before the
                    // list is shown.
                    final AlertDialog alert = builder.create();
                    progress.dismiss();
                    alert.show();
                }


                @Override
                public void transactionSearchDidFail(ECLTransactionSearchCriteriaInterface eclTransactionSearchCriteriaInterface, ECCError eccError) {
                    // The general search failed. The progress dialog is closed before the error
                    // alert appears.
                    progress.dismiss();
                    // create an alert message that is displayed if the search failed
                    showError(eccError);

                }
            };
            // fill in the search criteria fields when the search button is selected and then validate
            // the criteria

            if(((CheckBox) findViewById(R.id.from_checkBox)).isChecked()){
                // One checkbox turns on both ends of the range. From becomes the start of its day
                // and To the end of its day through the two-argument convertStringToDate, so a
                // range of one day covers that whole day.
                Button button  = (Button) findViewById(R.id.frombutton);
                criteria.setFrom(convertStringToDate(button.getText().toString(),true));
                button  = (Button) findViewById(R.id.to_button);
                criteria.setTo(convertStringToDate(button.getText().toString(),false));
            }
            else {
                // Clearing both ends keeps a range set by an earlier search from being reused by
                // the shared criteria.
                criteria.setTo(null);
                criteria.setFrom(null);
            }
            EditText editText = (EditText) findViewById(R.id.card_editText);
            // All three card filters are cleared first, so at most one is set below. When the
            // field is empty, none is set.
            criteria.setCardNumber(null);
            criteria.setLastFourDigitsOfCardNumber(null);
            criteria.setFirstSixDigitsOfCardNumber(null);

            if(editText.getText().length()>0) {
                // The checked radio button decides which filter gets the digits. With no button
                // checked the id matches no case, and the card entry is ignored.
                int radioButtonID = ((RadioGroup) findViewById(R.id.digits_radioGroup)).getCheckedRadioButtonId();
                String digits = editText.getText().toString();
                switch (radioButtonID) {
                    case R.id.lastfour_radioButton:
                        criteria.setLastFourDigitsOfCardNumber(digits);
                        break;
                    case R.id.firstsix_radioButton:
                        criteria.setFirstSixDigitsOfCardNumber(digits);
                        break;
                    case R.id.all_radioButton:
                        // The full number is wrapped in ECCSensitiveData; partial digits go in as
                        // plain strings.
                        criteria.setCardNumber(new ECCSensitiveData(digits));
                        break;
                }
            }

            editText = (EditText) findViewById(R.id.note_editText);
            // Empty means no note filter, so a note left from an earlier search is cleared.
            if(editText.getText().length()>0) {
                criteria.setNote(editText.getText().toString());
            }
            else{
                criteria.setNote(null);
            }

            editText = (EditText) findViewById(R.id.mtr_editText);
            if(editText.getText().length()>0) {
                criteria.setMerchantTransactionReference(editText.getText().toString());
            }
            else{
                criteria.setMerchantTransactionReference(null);
            }

            editText = (EditText) findViewById(R.id.amount_editText);
            if(editText.getText().length()>0) {
                try {
                    // An entry of 250 becomes an ECLMoney of 250 in currencyCode. An entry of
                    // 12.50, or a value beyond the long range, throws NumberFormatException:
                    // progress is dismissed, a message is shown and no search is made.
                    criteria.setAmount(new ECLMoney(currencyCode, Long.parseLong(editText.getText().toString())));
                } catch (NumberFormatException e) {
                    progress.dismiss();
                    activity.displayMessageInProgressView("can't parse amount", false);
                    return;
                }
            }
            else{
                criteria.setAmount(null);
            }

            if(criteria.getAvailabilityOfSearchingForTransactionTypes()!=ECLCriteriaAvailability.NEVER){
                int childCount = transactionTypesLayout.getChildCount();
                // Called before the boxes are read. Each checked box then adds the type held in
                // its tag. Unchecked boxes add nothing.
                criteria.setTransactionTypesToIncludeToAll();
                for (int i = 0; i < childCount; i++) {
                    View v = transactionTypesLayout.getChildAt(i);
                    // Only CheckBox children count; any other view in the layout is skipped.
                    if(v instanceof CheckBox){
                        CheckBox checkBox = (CheckBox) v;
                        if(checkBox.isChecked()){
                            criteria.addTransactionTypeToInclude((ECLTransactionType)checkBox.getTag());
                        }
                    }
                }
            }

            // A blank page size falls back to the criteria's own default. An entry that is not an
            // int stops the search the same way a bad amount does.
            editText = (EditText) findViewById(R.id.pagesize_editText);
            if(editText.getText().length()>0) {
                try {
                    criteria.setPageSize(Integer.parseInt(editText.getText().toString()));
                } catch (NumberFormatException e) {
                    progress.dismiss();
                    activity.displayMessageInProgressView("can't parse page size", false);
                    return;
                }
            }
            else{
                criteria.setPageSize(criteria.getDefaultPageSize());
            }

            // A blank page number asks for page 0. An entry that is not an int stops the search
            // with a message.
            editText = (EditText) findViewById(R.id.pagenumber_editText);
            if(editText.getText().length()>0) {
                try {
                    criteria.setPageNumber(Integer.parseInt(editText.getText().toString()));
                } catch (NumberFormatException e) {
                    progress.dismiss();
                    activity.displayMessageInProgressView("can't parse page number", false);
                    return;
                }
            }
            else{
                criteria.setPageNumber(0);
            }

            // check to see if the filled in search criteria is valid
            ECLValidationErrors errors = criteria.validate();
            // if the filled in values are not valid create alert message and display
            if (errors.getCount() > 0) {
                // Each validation error becomes one row: its code name for an ECLCommerceError,
                // otherwise the word error. The rows have no click handler, OK only closes the
                // list, and no search is made.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                int i = 0;
                CharSequence[] ids = new CharSequence[errors.getCount()];
                for (ECCError error : errors.getErrors()) {
                    ids[i++] = error instanceof ECLCommerceError ? ((ECLCommerceError) error).getCode().name() : "error";
                }

                builder.setItems(ids, null);
                builder.setTitle(R.string.validation_error);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });

                // The progress dialog opened by this click is closed before the error list is
                // shown.
                progress.dismiss();
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // validation successful, attempt search
                account.getHistorian().search(criteria, delegate);
            }
        });


        // Listener if the cancel button is selected
        findViewById(R.id.cancel_button).setOnClickListener((v) -> {
            // Cancel closes only this dialog; no search is started.
            dismiss();
        });

        // Each flag is true when the matching criterion is NEVER available, and only then does
        // seeIfWeNeedToDisableEdit grey out the field.
        boolean needsChangingPageSize = criteria.getAvailabilityOfChangingSearchPageSizeOfResults() == ECLCriteriaAvailability.NEVER;
        seeIfWeNeedToDisableEdit(needsChangingPageSize,R.id.pagesize_editText);
        boolean needsSearchingNote = criteria.getAvailabilityOfSearchingForNote() == ECLCriteriaAvailability.NEVER;
        seeIfWeNeedToDisableEdit(needsSearchingNote, R.id.note_editText);
        boolean needsPageNumber = criteria.getAvailabilityOfReturningSpecificPageNumberOfSearchResults() == ECLCriteriaAvailability.NEVER;
        seeIfWeNeedToDisableEdit(needsPageNumber, R.id.pagenumber_editText);
        boolean needsSearchingAmount = criteria.getAvailabilityOfSearchingForAmount()==ECLCriteriaAvailability.NEVER;
        seeIfWeNeedToDisableEdit(needsSearchingAmount,R.id.amount_editText);
        // The card field is disabled only when none of the three card filters is available. Each
        // radio button below is disabled on its own flag.
        boolean needsCardPartialCardDigits= criteria.getAvailabilityOfSearchingForCardNumber() == ECLCriteriaAvailability.NEVER && criteria.getAvailabilityOfSearchingForFirstSixOfCardNumber() == ECLCriteriaAvailability.NEVER && criteria.getAvailabilityOfSearchingForLastFourOfCardNumber() == ECLCriteriaAvailability.NEVER;
        seeIfWeNeedToDisableEdit(needsCardPartialCardDigits, R.id.card_editText);

        if(criteria.getAvailabilityOfSearchingForCardNumber() == ECLCriteriaAvailability.NEVER){ // Searching for the entire card number is never available for this account/config
            findViewById(R.id.all_radioButton).setEnabled(false);
        }
        if(criteria.getAvailabilityOfSearchingForFirstSixOfCardNumber() == ECLCriteriaAvailability.NEVER){
            findViewById(R.id.firstsix_radioButton).setEnabled(false);
        }
        if(criteria.getAvailabilityOfSearchingForLastFourOfCardNumber() == ECLCriteriaAvailability.NEVER){
            findViewById(R.id.lastfour_radioButton).setEnabled(false);
        }

        // One listener serves both date buttons. It reads the date from the tapped button's own
        // text and writes the chosen date back to that button.
        final View.OnClickListener dateListener = v -> {
            // Captured for the picker callback, which runs later and must update the button that
            // opened the picker.
            final View myView = v;
            // create a calendar object with the date shown on the button
            final Calendar c = Calendar.getInstance();
            // The button text, in MM/dd/yyyy, seeds the picker, so the picker opens on the date
            // currently shown.
            c.setTime(convertStringToDate(((Button) v).getText().toString()));
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);
            // The picker's monthOfYear and Calendar.MONTH are both zero-based, so the values pass
            // straight through.
            new DatePickerDialog(activity, (view, year, monthOfYear, dayOfMonth) -> {
                // if a new day is selected create a new calendar object with the new day and set
                // the date in the form accordingly
                Calendar c1 = Calendar.getInstance();
                // c1 starts at the current time. Only its date part is printed, so the time of day
                // is dropped.
                c1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                c1.set(Calendar.MONTH, monthOfYear);
                c1.set(Calendar.YEAR, year);
                ((Button) myView).setText(DateFormat.format("MM/dd/yyyy", c1.getTime()));

            }, mYear, mMonth, mDay).show();
        };
        // A date range that is never available forces the checkbox off and locks both buttons, so
        // the search handler always clears both ends of the range.
        if(criteria.getAvailabilityOfSearchingForDateRange()==ECLCriteriaAvailability.NEVER){
            CheckBox checkBox = (CheckBox) findViewById(R.id.from_checkBox);
            checkBox.setChecked(false);
            checkBox.setEnabled(false);
            findViewById(R.id.to_button).setEnabled(false);
            findViewById(R.id.frombutton).setEnabled(false);
        }
        else {
            findViewById(R.id.to_button).setOnClickListener(dateListener);
            findViewById(R.id.frombutton).setOnClickListener(dateListener);
            // When the range is required for a general search, the box starts checked. It stays
            // enabled, so it can still be cleared by hand.
            if(criteria.getAvailabilityOfSearchingForDateRange()==ECLCriteriaAvailability.REQUIRED_FOR_GENERAL_SEARCH){
                CheckBox checkBox = (CheckBox) findViewById(R.id.from_checkBox);
                checkBox.setChecked(true);
            }
            // get the current from and to date from the search criteria
            // display the from and to date in the form
            ((Button) findViewById(R.id.to_button)).setText(DateFormat.format("MM/dd/yyyy", criteria.getTo()));
            ((Button) findViewById(R.id.frombutton)).setText(DateFormat.format("MM/dd/yyyy", criteria.getFrom()));
        }
        // The default card filter is picked in this order: last four, first six, full number. The
        // first one that is available is checked.
        if(criteria.getAvailabilityOfSearchingForLastFourOfCardNumber()!=ECLCriteriaAvailability.NEVER){
            ((RadioButton) findViewById(R.id.lastfour_radioButton)).setChecked(true);
        }
        else if(criteria.getAvailabilityOfSearchingForFirstSixOfCardNumber()!=ECLCriteriaAvailability.NEVER){
            ((RadioButton) findViewById(R.id.firstsix_radioButton)).setChecked(true);
        }
        else if((criteria.getAvailabilityOfSearchingForCardNumber()!=ECLCriteriaAvailability.NEVER)){
            ((RadioButton) findViewById(R.id.all_radioButton)).setChecked(true);
        }
        // The maximum number of days in a range, as the criteria reports it, is shown as plain
        // text.
        String str = Integer.valueOf(criteria.getMaximumNumberOfDaysInDateRange()).toString();

        TextView textView = (TextView) findViewById(R.id.maxdate_textView2);
        textView.setText(str);
    }

    /**
     * needChange is true when the criterion is NEVER available. The field is then disabled and
     * labelled with a hint. A missing view is skipped.
     */
    private void seeIfWeNeedToDisableEdit(boolean needChange, int id) {
        if(needChange==false) return;
        EditText editText = (EditText)findViewById(id);
        if(editText==null) return;
        editText.setHint("Not available");
        editText.setEnabled(false);
    }

    /**
     * Parses MM/dd/yyyy with Locale.US, so the pattern is read the same whatever the device
     * locale. Text that does not parse returns null.
     */
    private Date convertStringToDate(String string) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        try {
            return dateFormat.parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Parses the button text, then moves the time to one end of that day. With setTimeToEarliest
     * the result is 00:00:00.001; without it the result is 23:59:59.000, both in the device time
     * zone.
     */
    private Date convertStringToDate(String string, boolean setTimeToEarliest) {
        Date convertedDate = convertStringToDate(string);

        Calendar c =Calendar.getInstance();

        c.setTime(convertedDate);
        if(setTimeToEarliest){
            // The millisecond is set to 1, not 0, so the start of a From range is one millisecond
            // past midnight.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND,1);
        }
        else{
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND,0);
        }
        return c.getTime();

    }

    /**
     * Asks for an amount in minor units. OK closes the input dialog, the action list and this
     * search dialog before the amount is checked; a blank entry or text that does not parse as a
     * long reports a message in the activity's progress view and stops, otherwise onAmount gets
     * the amount in this dialog's currency. Cancel closes the whole chain, including the progress
     * dialog reused from the search.
     */
    private void askForAmount(int titleId, DialogInterface choiceDialog, ProgressDialog progress, Consumer<ECLMoney> onAmount) {
        // The input dialog is built on context. Its OK and Cancel buttons both close the action
        // list passed in as choiceDialog, as well as this search dialog.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle(titleId);
        final EditText input = new EditText(context);
        // TYPE_CLASS_NUMBER brings up a number keyboard without a decimal point, in line with the
        // whole-number parse below.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder1.setView(input);
        builder1.setPositiveButton(R.string.ok, ((dialog1, which1) -> {
            dialog1.dismiss();
            choiceDialog.dismiss();
            dismiss();
            // The dialogs are closed before the entry is checked, so a blank or unreadable amount
            // ends with only a message in the progress view.
            String strAmount = input.getText().toString().trim();
            if (strAmount.isEmpty()) {
                activity.displayMessageInProgressView("No amount entered", false);
                return;
            }
            long amount;
            try {
                amount = Long.parseLong(strAmount);
            } catch (NumberFormatException e) {
                activity.displayMessageInProgressView("can't parse amount", false);
                return;
            }
            // The amount is built here in this dialog's currency, and onAmount decides which
            // transaction it goes into.
            onAmount.accept(new ECLMoney(currencyCode, amount));
        }));
        builder1.setNegativeButton(R.string.cancel, (dialog1, which1) -> {
            dialog1.dismiss();
            choiceDialog.dismiss();
            dismiss();
            progress.dismiss();
        });
        builder1.show();
    }

    /**
     * Starts a transaction that refers to the searched one, with a cash tender when the searched
     * transaction was paid in cash and a card tender otherwise.
     */
    private void process(ECLTransactionInterface transaction, ECLTransactionSearchResult result) {
        // The activity receives both the transaction and the tender and runs them. Nothing here
        // waits for the outcome.
        activity.processTransaction(transaction, (result.getTenderType() == ECLTenderType.CASH) ?
                CommerceCreator.createCashTender(account) : CommerceCreator.createCardTender(account));
    }

    /**
     * Adjusts the tip of the searched transaction to tipAmount. An account that does not allow
     * tip adjust is reported in the activity's progress view.
     */
    private void tipAdjust(ECLTransactionSearchResult result, ECLMoney tipAmount) {
        try {
            // If creating the tip adjust throws ECLCommerceException, the exception is caught
            // below and process is never called.
            process(account.getTransactionProcessor().createTipAdjustTransaction(result.getIdentifier(), tipAmount, false), result);
        } catch (ECLCommerceException e) {
            activity.displayMessageInProgressView("Tip Adjust: " + e.getCode().name(), false);
        }
    }

    /**
     * Shows the error's code name when the error is an ECLCommerceError, and the generic error
     * string otherwise. OK closes the alert.
     */
    private void showError(ECCError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (error instanceof ECLCommerceError)
            builder.setMessage(((ECLCommerceError) error).getCode().name());
        else
            builder.setMessage(R.string.error);
        builder.setTitle(R.string.search_error);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
