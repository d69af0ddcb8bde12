/*
 * Lets the user pick which card entry types to accept, then passes the choice to
 * MainActivity.queryCardData. The get-card-data button reads the two checkboxes into the
 * entry-type set, closes the dialog and then starts the query; Cancel only closes the dialog.
 */
package com.fenterio.commerce.sample;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;

import com.fenterio.commerce.ECLCardEntryType;

import java.util.EnumSet;

/**
 * This class extends Dialog to allow customized needs and UI for obtaining card data.
 */
class CardDataDialog extends Dialog {

    private final MainActivity mainActivity;
    /**
     * Starts empty; retrieveCardEntryTypes fills it, and this same set object is handed to
     * queryCardData.
     */
    private final EnumSet<ECLCardEntryType> cardEntryTypes;

    CardDataDialog(Context context, MainActivity activity) {
        super(context);
        mainActivity = activity;
        cardEntryTypes = EnumSet.noneOf(ECLCardEntryType.class);
    }

    /**
     * Adds SWIPE for the swiped box and MANUALLY_ENTERED for the manual box. With neither box
     * checked, SWIPE is added, so the set is never empty when it reaches queryCardData.
     */
    private void retrieveCardEntryTypes() {
        CheckBox swipedCheckbox = (CheckBox) findViewById(R.id.mag_stripe_swiped_checkBox);
        if (swipedCheckbox.isChecked()) {
            cardEntryTypes.add(ECLCardEntryType.SWIPE);
        }
        CheckBox manualCheckbox = (CheckBox) findViewById(R.id.manual_checkBox);
        if (manualCheckbox.isChecked()) {
            cardEntryTypes.add(ECLCardEntryType.MANUALLY_ENTERED);
        }
        //If no options are chosen, then default to swipe.
        if (cardEntryTypes.size() == 0) {
            cardEntryTypes.add(ECLCardEntryType.SWIPE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.card_data);
        findViewById(R.id.get_card_data_button).setOnClickListener((view) -> {
            retrieveCardEntryTypes();
            dismiss();
            mainActivity.queryCardData(cardEntryTypes);
        });
        findViewById(R.id.cancel_button).setOnClickListener((v) -> dismiss());
    }
}
