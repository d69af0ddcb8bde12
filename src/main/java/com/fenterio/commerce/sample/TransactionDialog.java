/*
 * Builds a dialog where the user configures one payment transaction for a tender type, transaction
 * type and currency fixed at construction, then hands the result to MainActivity. onCreate loads
 * the card or cash layout, fills the header labels, calls enableControls to show, hide or enable
 * controls from flavor flags and the processor's supported card entry types, and wires the
 * listeners. The continue button checks the amount, builds a card or cash tender from the form and
 * creates a transaction for the type. fillTransactionAttributeAndStartProcess then adds invoice,
 * lane, gratuity, tax and reference fields, dismisses the dialog and calls
 * activity.processTransaction. A spinner of recent successful outcomes from TransactionSavedState
 * copies an earlier transaction's identifier and data into the associated fields.
 */
package com.fenterio.commerce.sample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenterio.commerce.ECCSensitiveData;
import com.fenterio.commerce.ECLAccountInterface;
import com.fenterio.commerce.ECLCardEntryType;
import com.fenterio.commerce.ECLCardTenderInterface;
import com.fenterio.commerce.ECLCardTransactionOutcome;
import com.fenterio.commerce.ECLCommerceException;
import com.fenterio.commerce.ECLCommerceExtension;
import com.fenterio.commerce.ECLCurrencyTransactionInterface;
import com.fenterio.commerce.ECLGratuityQuickValue;
import com.fenterio.commerce.ECLTenderInterface;
import com.fenterio.commerce.ECLTenderType;
import com.fenterio.commerce.ECLTransactionInterface;
import com.fenterio.commerce.ECLTransactionOutcome;
import com.fenterio.commerce.ECLTransactionProcessorInterface;
import com.fenterio.commerce.ECLTransactionType;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLTaxType;
import com.fenterio.commerce.sample.util.StringUtil;
import com.fenterio.commerce.sample.util.ValueType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Custom dialog to represent a transaction.
 *
 */
class TransactionDialog extends Dialog implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Receives the finished transaction and tender, supplies accountInfo for the flavor checks,
     * and shows progress messages.
     */
    private final MainActivity activity;
    private final ECLTenderType tenderType;
    private final ECLCurrencyCode currencyCode;
    private final ECLTransactionType transactionType;
    private final ECLAccountInterface account;
    /**
     * Taken once from the account in the constructor. It supplies the supported entry types and
     * most of the transaction creators, although the continue handler also fetches the processor
     * from the account again for the card tender and the plain sale.
     */
    private final ECLTransactionProcessorInterface processor;


    /**
     * Only stores the arguments. No view exists until onCreate calls setContentView, so nothing
     * here may look up a view.
     */
    TransactionDialog(Context context,
                      ECLAccountInterface selectedAccount,
                      MainActivity activity,
                      ECLTenderType tenderType,
                      ECLTransactionType transactionType,
                      ECLCurrencyCode currencyCode)
    {
        super(context);
        this.account = selectedAccount;
        this.activity = activity;
        this.transactionType = transactionType;
        this.tenderType = tenderType;
        this.currencyCode = currencyCode;
        this.processor = selectedAccount.getTransactionProcessor();
    }

    /**
     * Recomputes what is visible and enabled from the checked card entry button. It runs once from
     * onCreate and again on each change of the entry radio group, so every enabled state follows
     * the current choice rather than the state at creation.
     */
    private void enableControls()
    {
        // The tip-adjust verify controls are handled only inside this branch. When the flavor does
        // support tax in this dialog, they keep whatever visibility the layout gives them.
        if (!Flavor.supportTaxInTransactionDialog()) 
        {
            View taxAmountLabel_textView = (View) findViewById(R.id.taxAmountLabel_textView);
            if (taxAmountLabel_textView != null) 
            {
                taxAmountLabel_textView.setVisibility(View.INVISIBLE);
            }

            View taxAmount_editText = (View) findViewById(R.id.taxAmount_editText);
            if (taxAmount_editText != null) 
            {
                taxAmount_editText.setVisibility(View.INVISIBLE);
            }

            View taxInclusiveLabel_textView = (View) findViewById(R.id.taxInclusiveLabel_textView);
            if (taxInclusiveLabel_textView != null) 
            {
                taxInclusiveLabel_textView.setVisibility(View.INVISIBLE);
            }

            View cbTaxInclusive = (View) findViewById(R.id.cbTaxInclusive);
            if (cbTaxInclusive != null) 
            {
                cbTaxInclusive.setVisibility(View.INVISIBLE);
            }

            View verifyTipAdjustLabel_textView = (View) findViewById(R.id.verify_tipAdjust_textView);
            if (verifyTipAdjustLabel_textView != null) 
            {
                verifyTipAdjustLabel_textView.setVisibility((this.transactionType == ECLTransactionType.TIP_ADJUST) ? View.VISIBLE : View.INVISIBLE);
            }

            View cbVerifyTipAdjust = (View) findViewById(R.id.cbVerifyTipAdjust);
            if (cbVerifyTipAdjust != null) 
            {
                cbVerifyTipAdjust.setVisibility((this.transactionType == ECLTransactionType.TIP_ADJUST) ? View.VISIBLE : View.INVISIBLE);
            }
        }

        // Everything below touches card-only views, so it runs only for a non-cash tender. The
        // recent transaction spinner after this block is set up for every tender.
        if(this.tenderType != ECLTenderType.CASH) {
            // The supported entry methods depend on the transaction type, so the token and manual
            // buttons can be enabled for one type and disabled for another.
            EnumSet<ECLCardEntryType> cardEntryTypes = this.processor.getSupportedCardEntryTypesForCardTransaction(this.transactionType);

            boolean enableToken = cardEntryTypes.contains(ECLCardEntryType.TOKEN);
            RadioGroup cardEntryRadioGroup = (RadioGroup) findViewById(R.id.cardEntry_radioGroup);
            // Read once here; every enable decision below uses this value, even after setSelected
            // is called on the default button.
            int radioButtonID = cardEntryRadioGroup.getCheckedRadioButtonId();
            // When the checked entry method is not supported for this transaction type,
            // setSelected is called on the default entry button.
            if (!enableToken && radioButtonID == R.id.tokenEntry_radioButton) {
                findViewById(R.id.defaultEntry_radioButton).setSelected(true);
            }
            boolean enableManual = cardEntryTypes.contains(ECLCardEntryType.MANUALLY_ENTERED);
            if (!enableManual && radioButtonID == R.id.manualEntry_radioButton) {
                findViewById(R.id.defaultEntry_radioButton).setSelected(true);
            }

            findViewById(R.id.defaultEntry_radioButton).setEnabled(true);

            findViewById(R.id.tokenEntry_radioButton).setEnabled(enableToken);
            findViewById(R.id.manualEntry_radioButton).setEnabled(enableManual);
            // The name fields are enabled only for manual entry, the only path on which the
            // continue handler sends them as AVS cardholder name fields.
            findViewById(R.id.firstName_editText).setEnabled(radioButtonID == R.id.manualEntry_radioButton);
            findViewById(R.id.lastName_editText).setEnabled(radioButtonID == R.id.manualEntry_radioButton);
            if (!Flavor.supportTokenEntry())
            {
                findViewById(R.id.tokenEntry_radioButton).setVisibility(View.INVISIBLE);
            }
            if (!Flavor.supportManualEntry(this.activity.accountInfo))
            {
                findViewById(R.id.manualEntry_radioButton).setVisibility(View.INVISIBLE);
            }

            // Token generate and store options apply only to SALE or PRE_AUTH when the card is not
            // itself paid by token, and only if the processor lists TOKEN. For example, a SALE
            // with manual entry and TOKEN supported enables them, while a PRE_AUTH with token
            // entry disables them.
            boolean enableTokenOptions = radioButtonID != R.id.tokenEntry_radioButton && (transactionType == ECLTransactionType.SALE ||
                    transactionType == ECLTransactionType.PRE_AUTH);
            enableTokenOptions = enableToken && enableTokenOptions;

            findViewById(R.id.generate_radioButton).setEnabled(enableTokenOptions);
            findViewById(R.id.store_radioButton).setEnabled(enableTokenOptions);

            // The token number and its expiration date are read only on the token path, so they
            // are editable only while token entry is checked.
            findViewById(R.id.token_editText).setEnabled((radioButtonID == R.id.tokenEntry_radioButton));
            findViewById(R.id.tokenExpiration_editText).setEnabled((radioButtonID == R.id.tokenEntry_radioButton));

            // When the flavor has no token options, the OAR and PS2000 fields are hidden as well.
            // The continue handler still reads both and sets them on the tender.
            if(!Flavor.supportTokenOptions()) {
                findViewById(R.id.tokenOptionsLabel_textView).setVisibility(View.INVISIBLE);
                findViewById(R.id.generate_radioButton).setVisibility(View.INVISIBLE);
                findViewById(R.id.store_radioButton).setVisibility(View.INVISIBLE);
                findViewById(R.id.tokenLabel_textView).setVisibility(View.INVISIBLE);
                findViewById(R.id.token_editText).setVisibility(View.INVISIBLE);

                findViewById(R.id.oarDataLabel_textView).setVisibility(View.INVISIBLE);
                findViewById(R.id.oarData_editText).setVisibility(View.INVISIBLE);
                findViewById(R.id.ps2000DataLabel_textView).setVisibility(View.INVISIBLE);
                findViewById(R.id.ps2000Data_editText).setVisibility(View.INVISIBLE);
            }

            // Gratuity
            if (!Flavor.supportGratuityOptionInTransactionDialog(this.activity.accountInfo)) 
            {
                findViewById(R.id.gratuityOptionsLabel_textView).setVisibility(View.INVISIBLE);
                findViewById(R.id.gratuityOnCardReader_checkBox).setVisibility(View.INVISIBLE);
            }
            else
            {
                // Gratuity entry on the card reader is offered only for a SALE whose card is not
                // given by token.
                boolean gratuitySupported = this.transactionType == ECLTransactionType.SALE && radioButtonID != R.id.tokenEntry_radioButton;

                findViewById(R.id.gratuityOnCardReader_checkBox).setEnabled(gratuitySupported);
            }

            // When forcing is not supported, the force box is hidden, and its enabled state is
            // then never set by this method.
            if (!MenuBuilder.supportForceTransaction())
            {
                findViewById(R.id.force_checkBox).setVisibility(View.INVISIBLE);
            }

            if (!MenuBuilder.supportOtherOptionInTransactionDialog())
            {
                findViewById(R.id.otherOptionsLabel_textView).setVisibility(View.INVISIBLE);
                findViewById(R.id.pa_checkBox).setVisibility(View.INVISIBLE);
            }
            else
            {
                // Force is enabled only for a non-token SALE. Partial approval is enabled for SALE
                // or PRE_AUTH, the same types for which the continue handler reads the partial
                // approval box.
                findViewById(R.id.force_checkBox).setEnabled((this.transactionType == ECLTransactionType.SALE) && radioButtonID != R.id.tokenEntry_radioButton);
                findViewById(R.id.pa_checkBox).setEnabled((this.transactionType == ECLTransactionType.SALE) || (this.transactionType == ECLTransactionType.PRE_AUTH));
            }

            if(!Flavor.supportAVSInTransactionDialog(this.activity.accountInfo)) {
                findViewById(R.id.avsAddressLabel_textView).setVisibility(View.INVISIBLE);
                findViewById(R.id.avsAddress_editText).setVisibility(View.INVISIBLE);
                findViewById(R.id.avsZipLabel_textView).setVisibility(View.INVISIBLE);
                findViewById(R.id.avsZip_editText).setVisibility(View.INVISIBLE);
            }

            // Rebuilt on every call, so a change of entry method also resets the signature choice
            // to the terminal's default.
            setupSignatureOptionSpinner();

            // The OCT reference row is shown, and its generate button wired, only for an OCT money
            // transfer. GONE removes the row's space for every other type.
            if (this.transactionType == ECLTransactionType.MONEY_TRANSFER_OCT)
            {
                findViewById(R.id.octRefNumber_row).setVisibility(View.VISIBLE);
                findViewById(R.id.octRefNumber_button).setOnClickListener(v -> onClickGenerateOctRefNumber());
            }
            else
            {
                findViewById(R.id.octRefNumber_row).setVisibility(View.GONE);
            }
        }
        initRecentTxnSpinner();
    }

    /**
     * Fills the recent transaction spinner in the same order as
     * recentSuccessfulTransactionOutcomes, so a spinner position indexes that list directly in the
     * selection listener.
     */
    private void initRecentTxnSpinner()
    {
        final Spinner recentTxnSpinner = (Spinner)findViewById(R.id.recenttxns_spinner);

        ArrayList<String> recentTxnDescriptions = new ArrayList<String>();
        for(ECLTransactionOutcome elTransactionOutcome : TransactionSavedState.INSTANCE.recentSuccessfulTransactionOutcomes) {
            StringBuilder sb = new StringBuilder();
            // An UNKNOWN type is left out of the label. An outcome of type SALE with identifier
            // abc123 reads "SALE abc123", while an UNKNOWN one reads just "abc123".
            if (elTransactionOutcome.getTransactionType() != ECLTransactionType.UNKNOWN) {
                sb.append(elTransactionOutcome.getTransactionType());
                sb.append(" ");
            }

            sb.append(elTransactionOutcome.getIdentifier());
            recentTxnDescriptions.add(sb.toString());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, recentTxnDescriptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recentTxnSpinner.setAdapter(adapter);
        recentTxnSpinner.setSelection(0);

        recentTxnSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the picked outcome's masked PAN, identifier, OAR data and PS2000 data
                // into the form, where the continue handler reads them for linked refunds, tip
                // adjusts and the card tender.
                ECLCardTransactionOutcome selectedOutcome = TransactionSavedState.INSTANCE.recentSuccessfulTransactionOutcomes.get(position);
                ((TextView) findViewById(R.id.associatedtxnmaskedpan_editText)).setText(selectedOutcome.getMaskPan());
                ((TextView) findViewById(R.id.associatedTxnId_editText)).setText(selectedOutcome.getIdentifier());
                ((TextView) findViewById(R.id.oarData_editText)).setText(selectedOutcome.getOriginalAuthorizationResponseData());
                ((TextView) findViewById(R.id.ps2000Data_editText)).setText(selectedOutcome.getPs2000Data());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Sets up the layout and the listeners. The continue handler holds the whole path from form
     * values to a started transaction, and any validation failure returns early and leaves the
     * dialog open for correction.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Kept as the parent context for the error alerts that the continue handler raises.
        final Context thisTransactionDialogContext = getContext();
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Every later findViewById depends on this choice: only the card layout holds the entry
        // method, token, AVS, gratuity and signature controls.
        if (this.tenderType == ECLTenderType.CARD) 
        {
            setContentView(R.layout.transaction_card);
        } 
        else 
        {
            setContentView(R.layout.transaction_cash);
        }

        // Hide soft keyboard when tapping non-text areas.
        findViewById(R.id.transaction_tableLayout).setOnTouchListener((view, event) -> 
        {
            // The table consumes every touch event. ACTION_DOWN closes the keyboard, and ACTION_UP
            // calls performClick so the view still reports a click.
            switch (event.getAction()) 
            {
                case MotionEvent.ACTION_DOWN:
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return true;

                case MotionEvent.ACTION_UP:
                    view.performClick();
                    return true;

                default:
                    return true;
            }
        });

        ((TextView) findViewById(R.id.transactionType_textView)).setText(this.transactionType.name());

        ((TextView) findViewById(R.id.tenderType_textView)).setText(this.tenderType.name());

        ((TextView) findViewById(R.id.currency_textView)).setText(this.currencyCode.name());

        // Must follow setContentView and the header labels, because it looks up the views that the
        // chosen layout has just created.
        enableControls();

        if (this.tenderType == ECLTenderType.CARD)
        {
            RadioGroup cardEntryRadioGroup = (RadioGroup) findViewById(R.id.cardEntry_radioGroup);
            // Each entry method change reruns enableControls, so dependent fields such as the
            // token, name and gratuity controls follow the new choice.
            cardEntryRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> enableControls());

            CheckBox gratuityOnCardReader_checkBox = (CheckBox)findViewById(R.id.gratuityOnCardReader_checkBox);
            // The dialog itself listens to both gratuity boxes and tells them apart by view id in
            // onCheckedChanged.
            gratuityOnCardReader_checkBox.setOnCheckedChangeListener(this);

            CheckBox gratuityOverrideQuickValues_checkBox = (CheckBox)findViewById(R.id.gratuityOverrideQuickValues_checkBox);
            gratuityOverrideQuickValues_checkBox.setOnCheckedChangeListener(this);
        }

        findViewById(R.id.continue_button).setOnClickListener(v ->
        {
            // Check for any missing info. If the type requires it, verify Amount was populated.
            EditText amount_editText = (EditText) findViewById(R.id.amount_editText);
            EditText tendered_EditText = (findViewById(R.id.tendered_editText));

            // Stays null for the types that take no amount. Each other type in the switch below
            // wraps it in an ECLMoney.
            Long amount = null;
            ECLTransactionInterface transaction = null;
            ECLTenderInterface tender = null;

            // These types take no amount, so amount stays null for them. A type the switch below
            // does not build returns from it and leaves the dialog open.
            if (!(this.transactionType == ECLTransactionType.PRE_AUTH_COMPLETE || this.transactionType == ECLTransactionType.PRE_AUTH_DELETE || this.transactionType == ECLTransactionType.VOID))
            {
                if (!StringUtil.isValueSet(amount_editText.getText())) 
                {
                    amount_editText.setError("set Amount");
                    return;
                }

                // Amount must be numeric and positive (zero is only allowed for a tip adjust).
                try 
                {
                    // "abc" fails to parse and is caught as invalid. "-5" is rejected, and "0" is
                    // rejected for every type except TIP_ADJUST, where it is accepted.
                    amount = Long.parseLong(amount_editText.getText().toString());
                    if (amount < 0 || (amount == 0 && this.transactionType != ECLTransactionType.TIP_ADJUST)) 
                    {
                        amount_editText.setError("Amount Invalid");
                        return;
                    }
                } 
                catch (Exception ex) 
                {
                    amount_editText.setError("Amount Invalid");
                    return;
                }
            }

            if (this.tenderType == ECLTenderType.CARD) 
            {
                // A new tender is created on every press, so options from an earlier press that
                // failed validation never carry over.
                ECLCardTenderInterface cardTender = this.account.getTransactionProcessor().createCardTender();

                RadioGroup cardEntryRadioGroup = findViewById(R.id.cardEntry_radioGroup);
                int radioButtonID = cardEntryRadioGroup.getCheckedRadioButtonId();

                // Token and manual entry restrict the tender to that one entry type. Default entry
                // leaves the tender's allowed types as the processor sets them.
                if (radioButtonID == R.id.tokenEntry_radioButton) 
                {
                    cardTender.setAllowedCardEntryTypes(EnumSet.of(ECLCardEntryType.TOKEN));
                } 
                else if (radioButtonID == R.id.manualEntry_radioButton) 
                {
                    cardTender.setAllowedCardEntryTypes(EnumSet.of(ECLCardEntryType.MANUALLY_ENTERED));

                    EditText firstNameEditText = (EditText)findViewById(R.id.firstName_editText);
                    if (firstNameEditText != null && firstNameEditText.getText() != null && firstNameEditText.getText().length() > 0) 
                    {
                        cardTender.setAVSField(ECLAVSField.CARDHOLDER_FIRST_NAME, firstNameEditText.getText().toString());
                    }

                    EditText lastNameEditText = (EditText)findViewById(R.id.lastName_editText);
                    if (lastNameEditText != null && lastNameEditText.getText() != null && lastNameEditText.getText().length() > 0) 
                    {
                        cardTender.setAVSField(ECLAVSField.CARDHOLDER_LAST_NAME, lastNameEditText.getText().toString());
                    }
                } 
                // Token generation, token storing and partial approval are set only for SALE or
                // PRE_AUTH. For any other type these boxes are ignored even if checked.
                if (this.transactionType == ECLTransactionType.SALE || this.transactionType == ECLTransactionType.PRE_AUTH) 
                {
                    if (((CheckBox) findViewById(R.id.generate_radioButton)).isChecked()) 
                    {
                        cardTender.setGenerateToken(true);
                    }

                    if (((CheckBox) findViewById(R.id.store_radioButton)).isChecked()) 
                    {
                        cardTender.setAddToken(true);
                    }

                    if (((CheckBox) findViewById(R.id.pa_checkBox)).isChecked()) 
                    {
                        cardTender.setPartialApprovalAllowed(true);
                    }
                }

                if (((CheckBox) findViewById(R.id.force_checkBox)).isChecked()) 
                {
                    cardTender.requiresVoiceReferral();
                }
                
                // Set only when the box is checked. Otherwise the tender keeps its own setting for
                // duplicate checking on the card reader.
                if(((CheckBox) findViewById(R.id.bypassDuplicateTransactionCheckOnCardReader_checkBox)).isChecked())
                {
                	cardTender.setBypassDuplicationTransactionCheckOnCardReader(true);
                }

                if (radioButtonID == R.id.tokenEntry_radioButton) 
                {
                    cardTender.setTokenizedCardNumber(((EditText) findViewById(R.id.token_editText)).getText().toString());
                                
                    // setTokenExpirationDate throws ECLCommerceException on a date it rejects. The
                    // alert shows that message, and the return leaves the dialog open with nothing
                    // processed.
                    try 
                    {
                        String tokenExpirationDate = ((EditText) findViewById(R.id.tokenExpiration_editText)).getText().toString();
                        
                        if (!tokenExpirationDate.isEmpty()) 
                        {
                            cardTender.setTokenExpirationDate(tokenExpirationDate);
                        }
                    } 
                    catch (ECLCommerceException ex) 
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisTransactionDialogContext);
                        builder.setTitle(R.string.invalid_token_expiration_date)
                            .setMessage(ex.getMessage())
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, (dialog, id) -> 
                                {
                                    // Do nothing.
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                }

                // Both values are set on every card tender, as empty strings when their fields are
                // blank.
                cardTender.setOriginalAuthorizationResponseData(((EditText) findViewById(R.id.oarData_editText)).getText().toString());
                cardTender.setPs2000Data(((EditText) findViewById(R.id.ps2000Data_editText)).getText().toString());

                //AVS
                EditText avsAddressEditText = (EditText)findViewById(R.id.avsAddress_editText);
                // AVS address and ZIP are added only when they are non-empty, for any entry
                // method.
                if (avsAddressEditText != null && avsAddressEditText.getText() != null && avsAddressEditText.getText().length() > 0) 
                {
                    cardTender.setAVSField(ECLAVSField.CARDHOLDER_ADDRESS, avsAddressEditText.getText().toString());
                }

                EditText avsZipEditText = (EditText)findViewById(R.id.avsZip_editText);
                if (avsZipEditText != null && avsZipEditText.getText() != null && avsZipEditText.getText().length() > 0) 
                {
                    cardTender.setAVSField(ECLAVSField.CARDHOLDER_ZIP, avsZipEditText.getText().toString());
                }

                //Process signature option
                Spinner signatureOptionSpinner = (Spinner) findViewById(R.id.signatureOption_spinner);
                // The first spinner entry is an empty string. Only an option that
                // getSignatureOptionFromString maps to a non-null value is set on the tender.
                String signatureOptionString = (String)signatureOptionSpinner.getSelectedItem();
                ECLSignatureOption signatureOption = ECLSignatureOption.getSignatureOptionFromString(signatureOptionString);
                if (signatureOption != null) 
                {
                    cardTender.setSignatureOption(signatureOption);
                }

                //Done processing signature option

                tender = cardTender;
            }
            else if (this.tenderType == ECLTenderType.CASH)
            {
                // A cash tender carries no options, so nothing more is read from the form for it.
                tender = CommerceCreator.createCashTender(this.account);
            }

            // Read again because cardEntryRadioGroup above exists only inside the card branch. For
            // cash it stays false.
            boolean isManual = false;
            if (this.tenderType == ECLTenderType.CARD) 
            {
                RadioGroup cardEntryRadioGroup = findViewById(R.id.cardEntry_radioGroup);
                isManual = cardEntryRadioGroup.getCheckedRadioButtonId() == R.id.manualEntry_radioButton;
            }

            EditText associatedTxnIdEditText = ((EditText) findViewById(R.id.associatedTxnId_editText));
            // The associated identifier and masked PAN are typically filled from the
            // recent-transaction spinner. Linked refund and tip adjust refer to that transaction.
            String associatedTxnId = associatedTxnIdEditText.getText().toString();


            EditText associatedTxnMaskedPanEditText = ((EditText) findViewById(R.id.associatedtxnmaskedpan_editText));

            // Each case builds the transaction for its type. All but SALE break to the shared
            // fillTransactionAttributeAndStartProcess call below the switch.
            switch (this.transactionType) 
            {
                case SALE:
                {
                    // For example, with a currency code and an amount of 1500, every case wraps
                    // the parsed value as one ECLMoney in the dialog's currency.
                    ECLMoney money = new ECLMoney(this.currencyCode, amount);
                    String cardNumber ="";
                    if (tenderType == ECLTenderType.CARD) 
                    {
                        EditText cardNumberEditText = findViewById(R.id.cardNumber_editText);
                        cardNumber = cardNumberEditText.getText().toString();
                    }

                    // A manual entry with a card number typed in builds a generic currency sale
                    // through the commerce factory. The number, expiration date and CVV are
                    // attached as ECCSensitiveData attributes instead of being read from a reader.
                    if (isManual && !ECLStringUtil.isNullOrEmpty(cardNumber, true))
                    {
                        transaction = ECLCommerceExtension.Instance.getCommerceFactory().createCurrencyTransaction(money, ECLTransactionType.SALE, null);
                        if (transaction != null) 
                        {
                            transaction.setAttribute("CardNumber", new ECCSensitiveData(cardNumber));

                            EditText cardExpirationDateEditText = findViewById(R.id.cardExpirationDate_editText);
                            String cardExpirationDate = cardExpirationDateEditText.getText().toString();
                            transaction.setAttribute("CardExpirationDate", new ECCSensitiveData(cardExpirationDate));

                            EditText cardCvvEditText = findViewById(R.id.cardCvv_editText);
                            String cardCvv = cardCvvEditText.getText().toString();
                            transaction.setAttribute("CardCvv", new ECCSensitiveData(cardCvv));
                        }
                    }
                    // Otherwise create a regular sale transaction.
                    if (transaction == null) 
                    {
                        transaction = this.account.getTransactionProcessor().createSaleTransactionWithSubtotal(money);
                    }
                    // SALE returns here instead of breaking, so it reaches the fill step exactly
                    // once.
                    fillTransactionAttributeAndStartProcess(transaction, tender);
                    return;
                }

                case PRE_AUTH:
                {
                    transaction = this.processor.createPreAuthTransactionWithSubtotal(new ECLMoney(this.currencyCode, amount));
                    break;
                }

                case SALE_LEVEL3:
                {
                    // The level 3 detail comes from the shared TransactionSavedState, so it must
                    // be filled in before these types are chosen.
                    transaction = this.processor.createLevel3SaleTransactionWithSubtotal(new ECLMoney(this.currencyCode, amount), TransactionSavedState.INSTANCE.level3Info);
                    break;
                }

                case PRE_AUTH_LEVEL3:
                {
                    transaction = this.processor.createLevel3PreAuthTransactionWithSubtotal(new ECLMoney(this.currencyCode, amount), TransactionSavedState.INSTANCE.level3Info);
                    break;
                }

                case STANDALONE_REFUND:
                {
                    transaction = CommerceCreator.createStandaloneRefundTransaction(this.account, new ECLMoney(this.currencyCode, amount));
                    break;
                }

                case LINKED_REFUND:
                {
                    // The identifier and masked PAN are taken as typed, whether they were filled
                    // from the recent transactions spinner or entered by hand.
                    transaction = CommerceCreator.createLinkedRefundTransaction(this.account, new ECLMoney(this.currencyCode, amount), associatedTxnId, associatedTxnMaskedPanEditText.getText().toString());
                    break;
                }

                // These two creators reject a type the account does not support with
                // ECLCommerceException. Its code is shown and the dialog stays open.
                case TIP_ADJUST:
                case MONEY_TRANSFER_OCT:
                {
                    try
                    {
                        if (this.transactionType == ECLTransactionType.TIP_ADJUST)
                        {
                            CheckBox cbVerifyTipAdjust = (CheckBox) findViewById(R.id.cbVerifyTipAdjust);
                            // A missing verify box is treated as unchecked.
                            transaction = this.processor.createTipAdjustTransaction(associatedTxnId, new ECLMoney(this.currencyCode, amount), cbVerifyTipAdjust != null && cbVerifyTipAdjust.isChecked());
                        }
                        else
                        {
                            EditText octRefNumberEditText = (EditText) findViewById(R.id.octRefNumber_editText);
                            // An empty reference number is passed when the field is absent; the
                            // generate button fills the field with a random one.
                            transaction = this.processor.createOctMoneyTransferTransactionWithTotal(new ECLMoney(this.currencyCode, amount), octRefNumberEditText != null ? octRefNumberEditText.getText().toString() : "");
                        }
                    }
                    catch (ECLCommerceException ex)
                    {
                        // Only the exception's code name is shown. The return leaves the dialog
                        // open.
                        new AlertDialog.Builder(thisTransactionDialogContext)
                            .setTitle(R.string.error)
                            .setMessage(ex.getCode().name())
                            .setPositiveButton(R.string.ok, null)
                            .show();
                        return;
                    }
                    break;
                }

                default:
                {
                    return;
                }
            }
            fillTransactionAttributeAndStartProcess(transaction, tender);

        });

        // Closes the dialog without creating or processing a transaction.
        findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
    }

    /**
     * Adds the form's optional fields to a built transaction and starts it. A gratuity, tax or
     * quick value error returns before the dismiss, so the dialog stays open and nothing reaches
     * the activity.
     */
    private void fillTransactionAttributeAndStartProcess(ECLTransactionInterface transaction, ECLTenderInterface tender)
    {
        EditText editText_invNum = (EditText) findViewById(R.id.invNum_editText);
        // The invoice number is set only when the field is non-empty.
        if (editText_invNum != null && editText_invNum.getText() != null && editText_invNum.getText().length() > 0) 
        {
            transaction.setInvoiceNumber(editText_invNum.getText().toString());
        }

        CheckBox checkBox_laneNumLabel = (CheckBox) findViewById(R.id.laneNumLabel_checkbox);
        // The lane number is sent only while its checkbox is checked, and then even as an empty
        // string.
        if (checkBox_laneNumLabel != null && checkBox_laneNumLabel.isChecked()) 
        {
            EditText editText_lanNum = (EditText) findViewById(R.id.laneNum_editText);
            if (editText_lanNum != null && editText_lanNum.getText() != null) 
            {
                transaction.setTransactionLaneNumber(editText_lanNum.getText().toString());
            }
        }

        // Gratuity, tax, reference and note exist only on currency transactions; other
        // transactions skip straight to processing.
        if (transaction instanceof ECLCurrencyTransactionInterface) 
        {
            // Both fields are parsed before either error is checked, so a bad gratuity and a bad
            // tax are flagged together. Each helper first clears its own field's error, so an
            // error left from an earlier press does not block this one.
            setGratuity((ECLCurrencyTransactionInterface) transaction, R.id.gratuityAmount_editText);

            setTax((ECLCurrencyTransactionInterface) transaction, R.id.taxAmount_editText, ECLTaxType.SALE_GENERAL);
            if (((EditText) findViewById(R.id.gratuityAmount_editText)).getError() != null || ((EditText) findViewById(R.id.taxAmount_editText)).getError() != null)
            {
                return;
            }

            ((ECLCurrencyTransactionInterface) transaction).setIsTaxInclusive(((CheckBox)findViewById(R.id.cbTaxInclusive)).isChecked());

            if (this.tenderType == ECLTenderType.CARD) 
            {
                // The gratuity prompt and its sub-options are sent only for card tenders whose
                // on-reader gratuity box is checked.
                if (((CheckBox) findViewById(R.id.gratuityOnCardReader_checkBox)).isChecked()) 
                {
                    ((ECLCurrencyTransactionInterface) transaction).setGratuityRequested(true);

                    ((ECLCurrencyTransactionInterface) transaction).setGratuityCustomAmountEntryAllowed(((CheckBox)findViewById(R.id.gratuityAllowCustomAmountEntry_checkBox)).isChecked());

                    if (((CheckBox) findViewById(R.id.gratuityOverrideQuickValues_checkBox)).isChecked())
                    {
                        List<ECLGratuityQuickValue> quickValues = new ArrayList<ECLGratuityQuickValue>();

                        // Quick value positions run from 1 to 3. Positions without both a value
                        // and a selected type are skipped, so the list can hold fewer than three
                        // entries, or none.
                        for (int i=1; i<4; i++)
                        {
                            if (isGratuityQuickValuePositionOverridden(i))
                            {
                                try
                                {
                                    // Long.valueOf and the BigDecimal constructor both throw
                                    // NumberFormatException, which is an IllegalArgumentException,
                                    // so a bad value lands in the catch below. For example, "12.5"
                                    // as currency fails there, while "12.5" as a percentage
                                    // becomes 12.5.
                                    if (getGratuityQuickValueOverrideValueTypeForPosition(i) == ValueType.CURRENCY)
                                    {
                                        ECLMoney quickAmount = new ECLMoney(this.currencyCode, Long.valueOf(getGratuityQuickValueOverrideValueForPosition(i)));
                                        quickValues.add(new ECLGratuityQuickValue(quickAmount));
                                    }
                                    else if (getGratuityQuickValueOverrideValueTypeForPosition(i) == ValueType.PERCENTAGE)
                                    {
                                        BigDecimal percentage = new BigDecimal(getGratuityQuickValueOverrideValueForPosition(i));
                                        quickValues.add(new ECLGratuityQuickValue(percentage));
                                    }
                                }
                                catch (IllegalArgumentException ex)
                                {
                                    // Text that is no number, or a negative amount, is shown on its field.
                                    ((EditText) findViewById(new int[] {R.id.gratuityQuickValueOverride_1_editText, R.id.gratuityQuickValueOverride_2_editText, R.id.gratuityQuickValueOverride_3_editText}[i - 1])).setError("Amount Invalid");
                                    return;
                                }
                            }
                        }

                        ((ECLCurrencyTransactionInterface) transaction).setGratuityQuickValues(quickValues);
                    }
                }
            }

            EditText mtrEdit = (EditText) findViewById(R.id.mtr_editText);
            if (mtrEdit != null && mtrEdit.getText() != null && mtrEdit.getText().length() > 0) 
            {
                String mtr = mtrEdit.getText().toString();
                ((ECLCurrencyTransactionInterface) transaction).setMerchantTransactionReference(mtr);
            }

            EditText noteEdit = (EditText) findViewById(R.id.note_editText);
            if (noteEdit != null && noteEdit.getText() != null && noteEdit.getText().length() > 0)
            {
                ((ECLCurrencyTransactionInterface) transaction).setNote(noteEdit.getText().toString());
            }
        }

        // Dismiss myself and have the MainActivity process this transaction.
        this.dismiss();
        this.activity.processTransaction(transaction, tender);
    }

    /**
     * Wired only for OCT money transfers in enableControls. It overwrites any reference number
     * already typed.
     */
    private void onClickGenerateOctRefNumber()
    {
        EditText octRefNumberEditText = (EditText) findViewById(R.id.octRefNumber_editText);
        if (octRefNumberEditText != null) 
        {
            octRefNumberEditText.setText(generateOctRefNumber());
        }
    }

    private String generateOctRefNumber()
    {
        UUID uuid = UUID.randomUUID();
        // The UUID's hash is written in hexadecimal and a minus sign is dropped. For example, a
        // hash of -6699 gives "-1a2b" and then "1a2b".
        String octRefNumber = Integer.toString(uuid.hashCode(), 16).replace("-", "");
        int paddingLength = 16 - octRefNumber.length();
        if(paddingLength > 0)
        {
            // Left-pads with zeros to 16 characters. For "1a2b" the padding length is 12, "%012d"
            // of 0 gives twelve zeros, and the result is "0000000000001a2b". A string of 16 or
            // more characters is left as it is.
            octRefNumber =  String.format("%0" + paddingLength + "d", 0) + octRefNumber;
        }
        // Also logs the generated value in the activity's progress view.
        this.activity.displayMessageInProgressView("generateOctRefNumber: " + octRefNumber, false, true);
        return octRefNumber;
    }

    /**
     * Clears and then sets the tax field's error, which is the only way the caller learns of a
     * failure. Any IllegalArgumentException from parsing or from setTax leaves the tax unset on
     * the transaction.
     */
    private void setTax(ECLCurrencyTransactionInterface transaction, int uiElementId, ECLTaxType taxType) 
    {
        EditText editText = (EditText) findViewById(uiElementId);
        // Cleared on every call, so the caller's getError check sees only this attempt's result.
        editText.setError(null);
        if (StringUtil.isValueSet(editText.getText())) 
        {
            try 
            {
                // A non-numeric value throws NumberFormatException, which the catch takes as an
                // IllegalArgumentException and shows on the field.
                long amount = Long.parseLong(editText.getText().toString());
                transaction.setTax(new ECLMoney(this.currencyCode, amount), taxType);
            } 
            catch (IllegalArgumentException ex) 
            {
                // A rejected gratuity or tax amount is not sent. Its error message is shown on
                // the field so the user sees why.
                editText.setError(ex.getMessage());
            }
        }
    }

    /**
     * Works like setTax but for the gratuity field: an empty field sets nothing, and a parse or
     * setGratuity failure is reported only through the field's error.
     */
    private void setGratuity(ECLCurrencyTransactionInterface transaction, int uiElementId) 
    {
        EditText editText = (EditText) findViewById(uiElementId);
        editText.setError(null);
        if (StringUtil.isValueSet(editText.getText())) 
        {
            try 
            {
                long amount = Long.parseLong(editText.getText().toString());
                transaction.setGratuity(new ECLMoney(this.currencyCode, amount));
            } 
            catch (IllegalArgumentException ex) 
            {
                // A rejected gratuity or tax amount is not sent. Its error message is shown on
                // the field so the user sees why.
                editText.setError(ex.getMessage());
            }
        }
    }

    /**
     * A position counts as overridden only when its text is non-blank and one of its currency or
     * percentage buttons is checked. For example, "5" with neither button checked is skipped.
     */
    private boolean isGratuityQuickValuePositionOverridden(int position)
    {
        String value = getGratuityQuickValueOverrideValueForPosition(position);
        ValueType valueType = getGratuityQuickValueOverrideValueTypeForPosition(position);

        if ((value != null && !value.trim().isEmpty()) && valueType != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the raw text for positions 1 to 3 and null for any other position.
     */
    private String getGratuityQuickValueOverrideValueForPosition(int position)
    {
        switch(position)
        {
            case 1:
                return ((EditText)findViewById(R.id.gratuityQuickValueOverride_1_editText)).getText().toString();

            case 2:
                return ((EditText)findViewById(R.id.gratuityQuickValueOverride_2_editText)).getText().toString();

            case 3:
                return ((EditText)findViewById(R.id.gratuityQuickValueOverride_3_editText)).getText().toString();
        }

        return null;
    }

    /**
     * Returns null when neither radio button of the position is checked, or for a position outside
     * 1 to 3.
     */
    private ValueType getGratuityQuickValueOverrideValueTypeForPosition(int position)
    {
        switch(position)
        {
            case 1:
                if (((RadioButton) findViewById(R.id.gratuityQuickValueOverride_1_currency_radioButton)).isChecked()) 
                {
                    return ValueType.CURRENCY;
                }

                if (((RadioButton) findViewById(R.id.gratuityQuickValueOverride_1_percentage_radioButton)).isChecked()) 
                {
                    return ValueType.PERCENTAGE;
                }

                return null;
            case 2:
                if (((RadioButton) findViewById(R.id.gratuityQuickValueOverride_2_currency_radioButton)).isChecked()) 
                {
                    return ValueType.CURRENCY;
                }

                if (((RadioButton) findViewById(R.id.gratuityQuickValueOverride_2_percentage_radioButton)).isChecked()) 
                {
                    return ValueType.PERCENTAGE;
                }

                return null;
            case 3:
                if (((RadioButton) findViewById(R.id.gratuityQuickValueOverride_3_currency_radioButton)).isChecked()) 
                {
                    return ValueType.CURRENCY;
                }

                if (((RadioButton) findViewById(R.id.gratuityQuickValueOverride_3_percentage_radioButton)).isChecked()) 
                {
                    return ValueType.PERCENTAGE;
                }

                return null;
        }

        return null;
    }

    /**
     * Shared listener for the two gratuity checkboxes registered in onCreate. Other ids are
     * ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        int compoundButtonId = compoundButton.getId();
        switch (compoundButtonId)
        {
            case R.id.gratuityOnCardReader_checkBox:
                onGratuityOnCardReaderOptionChecked(isChecked);
                break;

            case R.id.gratuityOverrideQuickValues_checkBox:
                setGratuityOverrideQuickValuesVisibility(isChecked);
                break;

            default:
                break;
        }
    }

    /**
     * Each toggle resets custom entry, the override box, all three values and their types to
     * currency, so stale overrides from an earlier choice are never sent. When the flavor lacks
     * these options, nothing is reset or shown.
     */
    private void onGratuityOnCardReaderOptionChecked(boolean isChecked)
    {
        if (!Flavor.supportGratuityOnCardReaderOptions())
        {
            return;
        }

        ((CheckBox)findViewById(R.id.gratuityAllowCustomAmountEntry_checkBox)).setChecked(false);

        ((CheckBox)findViewById(R.id.gratuityOverrideQuickValues_checkBox)).setChecked(false);

        ((EditText)findViewById(R.id.gratuityQuickValueOverride_1_editText)).setText(null);
        ((RadioButton)findViewById(R.id.gratuityQuickValueOverride_1_currency_radioButton)).setChecked(true);
        ((RadioButton)findViewById(R.id.gratuityQuickValueOverride_1_percentage_radioButton)).setChecked(false);

        ((EditText)findViewById(R.id.gratuityQuickValueOverride_2_editText)).setText(null);
        ((RadioButton)findViewById(R.id.gratuityQuickValueOverride_2_currency_radioButton)).setChecked(true);
        ((RadioButton)findViewById(R.id.gratuityQuickValueOverride_2_percentage_radioButton)).setChecked(false);

        ((EditText)findViewById(R.id.gratuityQuickValueOverride_3_editText)).setText(null);
        ((RadioButton)findViewById(R.id.gratuityQuickValueOverride_3_currency_radioButton)).setChecked(true);
        ((RadioButton)findViewById(R.id.gratuityQuickValueOverride_3_percentage_radioButton)).setChecked(false);

        // Unchecking also hides the quick value rows. Their box was just unchecked, which
        // collapses that row through setGratuityOverrideQuickValuesVisibility as well.
        if (isChecked)
        {
            findViewById(R.id.gratuityAllowCustomAmountOption_tableRow).setVisibility(View.VISIBLE);
            findViewById(R.id.gratuityOverrideQuickValuesOption_tableRow).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.gratuityAllowCustomAmountOption_tableRow).setVisibility(View.GONE);
            findViewById(R.id.gratuityOverrideQuickValuesOption_tableRow).setVisibility(View.GONE);
            findViewById(R.id.gratuityOverrideQuickValues_tableRow).setVisibility(View.GONE);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the quick value rows take no space while hidden.
     */
    private void setGratuityOverrideQuickValuesVisibility(boolean setVisible)
    {
        int visibility;
        if (setVisible)
        {
            visibility = View.VISIBLE;
        }
        else
        {
            visibility = View.GONE;
        }

        findViewById(R.id.gratuityOverrideQuickValues_tableRow).setVisibility(visibility);
    }

    /**
     * Lists an empty first entry and then every signature option, preselecting the terminal's
     * configured one. For options A, B and C with B configured, the list is "", A, B, C and the
     * selection index is 2. Without a terminal configuration, the spinner gets no adapter at all.
     */
    private void setupSignatureOptionSpinner()
    {
        Spinner signatureOptionSpinner = (Spinner) findViewById(R.id.signatureOption_spinner);

        ArrayList<CharSequence> signatureOptionsList = new ArrayList<CharSequence>();

        if (this.account != null && this.account.getTerminalConfiguration() != null) 
        {
            String selectedSignatureOption = this.account.getTerminalConfiguration().getSignatureOption().name();
            int selectedItemIndex = 0;

            signatureOptionsList.add("");
            for (ECLSignatureOption eclSignatureOption : EnumSet.allOf(ECLSignatureOption.class)) 
            {
                signatureOptionsList.add(eclSignatureOption.name());
                if ((eclSignatureOption.name()).equals(selectedSignatureOption)) 
                {
                    selectedItemIndex = signatureOptionsList.size() - 1;
                }
            }

            ArrayAdapter<CharSequence> signatureOptionSpinnerAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, signatureOptionsList.toArray(new CharSequence[0]));
            signatureOptionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            signatureOptionSpinner.setAdapter(signatureOptionSpinnerAdapter);
            signatureOptionSpinner.setSelection(selectedItemIndex);
        }
    }
}
