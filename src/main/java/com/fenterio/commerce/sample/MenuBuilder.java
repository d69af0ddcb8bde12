/*
 * Adds the flavor's items to MainActivity's menu and shows a credentials dialog that edits the
 * given SharedPreferences and revalidates the account. It also exposes fixed switches for the
 * transaction dialog. Each menu item opens a dialog or calls the activity's printMan, and the
 * search and automation items appear only when Flavor allows them. The credentials dialog prefills
 * six text fields and a server type spinner from stored values. On confirm it writes all seven
 * values and calls account.propertiesDidChange, whose listener reports the result in the progress
 * view.
 */
package com.fenterio.commerce.sample;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenterio.commerce.ECLAccountInformation;
import com.fenterio.commerce.ECLAccountInterface;
import com.fenterio.commerce.ECLAccountValidationListener;
import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.common.ECLServerType;
import com.fenterio.commerce.datatype.ECLTriState;

/**
 * Flavor specific menu items, the credentials dialog and transaction dialog feature switches.
 */
class MenuBuilder
{
	static void addMenuItems(final Menu menu, final ECLAccountInterface account, final MainActivity activity) {
		// The account and printMan are read when an item is clicked, since the menu may be built
		// before the account exists.
		if (Flavor.supportSearchTransaction()) {
			// At click time the search dialog gets the account from TransactionSavedState and the
			// activity's current currency code.
			menu.add(R.string.search_transactions).setOnMenuItemClickListener(clickedItem -> {
				new TransactionSearchDialog(activity, TransactionSavedState.INSTANCE.account, activity.currencyCode, activity).show();
				// Returning true marks the click as handled, and every item listener here does the
				// same.
				return true;
			});
		}
		menu.add(R.string.get_card_data).setOnMenuItemClickListener(clickedItem -> {
			new CardDataDialog(activity, activity).show();
			return true;
		});
		menu.add(R.string.v4_daily_reboot).setOnMenuItemClickListener(clickedItem -> {
			new DailyRebootDialog(activity, activity).show();
			return true;
		});
		if (Flavor.supportAutomation()) {
			menu.add(R.string.automation_settings).setOnMenuItemClickListener(clickedItem -> {
				// Shown as a fragment dialog through the activity's fragment manager, under the
				// dialog's own tag.
				new AutomationSettingsDialog().show(activity.getFragmentManager(), AutomationSettingsDialog.TAG);
				return true;
			});
		}
		menu.add(R.string.find_printer).setOnMenuItemClickListener(clickedItem -> {
			// Find Printer starts a device search in PrintMan, and its result selects the printer.
			// Print Receipt only prints after that; otherwise the activity shows a message asking
			// to find a printer first.
			activity.printMan.findPrinter();
			return true;
		});
		menu.add(R.string.print_receipt).setOnMenuItemClickListener(clickedItem -> {
			activity.printMan.printReceipt();
			return true;
		});
	}

	static void displayCredentialsDialog(final MainActivity activity, final SharedPreferences credentials, final ECLAccountInterface account)
	{
		// The editor is created now but only written in the confirm handler, so cancelling leaves
		// the stored credentials unchanged.
		final SharedPreferences.Editor editor = credentials.edit();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		final TextView merchantIDTextView = new TextView(activity);
		merchantIDTextView.setText("merchantID");
		layout.addView(merchantIDTextView);
		final EditText merchantIDEditText = new EditText(activity);
		merchantIDEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		// Each field is prefilled from the stored value and falls back to a literal default when
		// the key has never been saved.
		merchantIDEditText.setText(credentials.getString("merchantID", "YOUR_MERCHANT_ID"));
		layout.addView(merchantIDEditText);

		final TextView userIDTextView = new TextView(activity);
		userIDTextView.setText("userID");
		layout.addView(userIDTextView);
		final EditText userIDEditText = new EditText(activity);
		userIDEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		userIDEditText.setText(credentials.getString("userID", "YOUR_USER_ID"));
		layout.addView(userIDEditText);

		final TextView PINTextView = new TextView(activity);
		PINTextView.setText("PIN");
		layout.addView(PINTextView);
		final EditText PINEditText = new EditText(activity);
		PINEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		PINEditText.setText(credentials.getString("PIN", "YOUR_PIN"));
		layout.addView(PINEditText);

		final TextView vendorIDTextView = new TextView(activity);
		vendorIDTextView.setText("vendorID");
		layout.addView(vendorIDTextView);
		final EditText vendorIdEditText = new EditText(activity);
		vendorIdEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		vendorIdEditText.setText(credentials.getString("vendorID", "YOUR_VENDOR_ID"));
		layout.addView(vendorIdEditText);

		final TextView vendorAppNameTextView = new TextView(activity);
		vendorAppNameTextView.setText("vendorAppName");
		layout.addView(vendorAppNameTextView);
		final EditText vendorAppNameEditText = new EditText(activity);
		vendorAppNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		vendorAppNameEditText.setText(credentials.getString("vendorAppName", ""));
		layout.addView(vendorAppNameEditText);

		final TextView vendorAppVersionTextView = new TextView(activity);
		vendorAppVersionTextView.setText("vendorAppVersion");
		layout.addView(vendorAppVersionTextView);
		final EditText vendorAppVersionEditText = new EditText(activity);
		vendorAppVersionEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		vendorAppVersionEditText.setText(credentials.getString("vendorAppVersion", ""));
		layout.addView(vendorAppVersionEditText);

		final TextView serverTypeView = new TextView(activity);
		serverTypeView.setText("serverType");
		layout.addView(serverTypeView);

		final Spinner serverTypeSpinner = new Spinner(activity);
		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, ECLServerType.getServerTypes());
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverTypeSpinner.setAdapter(spinnerArrayAdapter);
		// The stored server type, DEMO when unset, is found by its string.
		// ArrayAdapter.getPosition returns -1 when that string is not among the listed types.
		serverTypeSpinner.setSelection(spinnerArrayAdapter.getPosition(credentials.getString("serverType", "DEMO")));
		layout.addView(serverTypeSpinner);

		// blank spacer below the spinner
		final TextView blankView2 = new TextView(activity);
		blankView2.setText("");
		layout.addView(blankView2);

		// The form sits in a ScrollView so every field stays reachable when the form is taller
		// than the dialog.
		final ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(layout);

		builder
				.setTitle(R.string.credentials)
				.setView(scrollView)
				.setPositiveButton(R.string.confirm, (dialog, id) -> {

					editor.putString("merchantID", merchantIDEditText.getText().toString());
					editor.putString("userID", userIDEditText.getText().toString());
					editor.putString("PIN", PINEditText.getText().toString());
					editor.putString("vendorID", vendorIdEditText.getText().toString());
					editor.putString("vendorAppName", vendorAppNameEditText.getText().toString());
					editor.putString("vendorAppVersion", vendorAppVersionEditText.getText().toString());
					// Stores the selected item's string, the same form looked up when the spinner
					// is set up, so the choice is restored the next time the dialog opens.
					editor.putString("serverType", serverTypeSpinner.getItemAtPosition(serverTypeSpinner.getSelectedItemPosition()).toString());
					// commit writes synchronously, so the new values are saved before validation
					// starts.
					editor.commit();
					activity.displayMessageInProgressView("Validating new account settings...", false);
					// Validation reports back through this listener. Success and failure each
					// replace the progress view message, and the failure text appends the error's
					// string form.
					account.propertiesDidChange(new ECLAccountValidationListener() {
						public void accountDidValidate(ECLAccountInterface eclAccountInterface) {
							activity.displayMessageInProgressView("Account validation successful", false);
						}

						public void accountDidFailToValidate(ECLAccountInterface eclAccountInterface, ECCError eccError) {
							activity.displayMessageInProgressView("Account validation problem: " + eccError, false);
						}
					});

				})
				.setNegativeButton(R.string.cancel, (dialog, which) -> {
					// cancel - do nothing
				});

		final AlertDialog credentialDialog = builder.create();
		credentialDialog.show();
	}

	static boolean supportForceTransaction() {
		return true;
	}

	/**
	 * Always true, whatever the account information, including null.
	 */
	static boolean supportGratuityOptionInTransactionDialog(final ECLAccountInformation accountInformation) {
		return true;
	}

	static boolean supportOtherOptionInTransactionDialog() {
		return true;
	}

	static boolean supportTaxInTransactionDialog() {
		return true;
	}

	/**
	 * True only when account information is present and its AVS setting is exactly YES, matching
	 * the same switch in Flavor.
	 */
	static boolean supportAVSInTransactionDialog(final ECLAccountInformation accountInformation) {
		if (accountInformation != null && accountInformation.isAvsEnabled() == ECLTriState.YES) {
			return true;
		} else return false;
	}
}
