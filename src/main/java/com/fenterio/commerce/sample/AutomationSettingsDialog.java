/*
 * Shows a dialog that edits three automation settings (card reader, mag card reader and reader
 * options), kept as strings in the automation SharedPreferences that MainActivity provides.
 * onCreate caches the hosting MainActivity, and onCreateDialog then uses it to inflate the layout
 * and build the AlertDialog. Each field is filled from its stored value, or left empty when none
 * is stored. Save writes the trimmed text of all three fields back, and Cancel writes nothing.
 */
package com.fenterio.commerce.sample;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public class AutomationSettingsDialog extends DialogFragment {

    public static final String TAG = "Automation";
    /**
     * The save handler and the field loading both use these keys, so a value written under one
     * name is read back under the same name.
     */
    static final String READER_OPTIONS = "readerOptions";
    static final String CARDREADER = "cardReader";
    static final String READER_MAGCARD = "readerMagCard";

    private MainActivity mainActivity;

    private EditText cardReaderEditText;
    private EditText readerMagCardEditText;
    private EditText readerOptionsEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting activity to be a MainActivity; onCreateDialog relies on
        // this field being set before it runs.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        View layout = mainActivity.getLayoutInflater().inflate(R.layout.automation_settings_dialog, null);
        SharedPreferences prefs = MainActivity.getAutomationPrefs();
        builder.setView(layout);
        // The lambda reads the EditText fields only when Save is clicked, so binding them further
        // down, after create(), still happens before any click can reach them.
        builder.setPositiveButton(R.string.save, ((dialogInterface, i) -> {
            SharedPreferences.Editor editPrefs = prefs.edit();
            editPrefs.putString(CARDREADER, cardReaderEditText.getText().toString().trim());
            editPrefs.putString(READER_MAGCARD, readerMagCardEditText.getText().toString().trim());
            editPrefs.putString(READER_OPTIONS, readerOptionsEditText.getText().toString().trim());
            // apply() writes the edits to disk asynchronously, unlike commit(), so the click
            // returns without waiting.
            editPrefs.apply();
        }));
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alertDialog = builder.create();

        cardReaderEditText = layout.findViewById(R.id.cardReaderEditText);
        cardReaderEditText.setText(prefs.getString(CARDREADER, ""));

        readerMagCardEditText = layout.findViewById(R.id.readerMagCardEditText);
        readerMagCardEditText.setText(prefs.getString(READER_MAGCARD, ""));

        readerOptionsEditText = layout.findViewById(R.id.readerOptionsEditText);
        readerOptionsEditText.setText(prefs.getString(READER_OPTIONS, ""));

        // show soft keyboard
        cardReaderEditText.requestFocus();
        // getWindow() can return null, so the keyboard mode is set only when a window exists.
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return alertDialog;
    }
}
