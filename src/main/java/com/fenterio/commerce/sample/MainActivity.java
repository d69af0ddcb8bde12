/*
 * An Android activity that runs the sample payment flow end to end. onCreate initializes the
 * commerce library (real or simulated, chosen by automation preferences), wires the Start and
 * Cancel buttons, asks for runtime permissions and builds the reader connection criteria from
 * stored preferences. Once permissions are granted, the account is created with a main-looper
 * handler, and the spinners then offer the transaction and tender types that account supports.
 * processTransaction stores the current transaction and tender in the TransactionSavedState
 * singleton and installs a listener there. The listener's callbacks post dialogs to the main
 * thread and resume processing through the transaction processor, while all progress text goes
 * through displayMessageInProgressView, which marshals onto the UI thread.
 */
package com.fenterio.commerce.sample;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

import com.fenterio.commerce.ECLAccountInformation;
import com.fenterio.commerce.ECLAccountListener;
import com.fenterio.commerce.ECLBinLookupResult;
import com.fenterio.commerce.ECLCardEntryType;
import com.fenterio.commerce.ECLCardReaderGetDailyRebootTimeListener;
import com.fenterio.commerce.ECLCardReaderInterface;
import com.fenterio.commerce.ECLCardReaderRetrieveCardDataListener;
import com.fenterio.commerce.ECLCardReaderSetDailyRebootTimeListener;
import com.fenterio.commerce.ECLCardTenderInterface;
import com.fenterio.commerce.ECLCardTransactionOutcome;
import com.fenterio.commerce.ECLCommerce;
import com.fenterio.commerce.ECLCommerceAndroid;
import com.fenterio.commerce.ECLCommerceError;
import com.fenterio.commerce.ECLCommerceException;
import com.fenterio.commerce.ECLConnectionConfiguration;
import com.fenterio.commerce.ECLCurrencyTransactionInterface;
import com.fenterio.commerce.ECLDeviceConnectionType;
import com.fenterio.commerce.ECLDeviceStatusListener;
import com.fenterio.commerce.ECLDispatcher;
import com.fenterio.commerce.ECLEmvCardData;
import com.fenterio.commerce.ECLEmvCardTransactionOutcome;
import com.fenterio.commerce.ECLExtraChargeDecision;
import com.fenterio.commerce.ECLExtraChargeLookupOutcome;
import com.fenterio.commerce.ECLHostAccountType;
import com.fenterio.commerce.ECLMagStripeOnlyData;
import com.fenterio.commerce.ECLSettleTransactionOutcome;
import com.fenterio.commerce.ECLSignatureData;
import com.fenterio.commerce.ECLSignatureVerificationRequirement;
import com.fenterio.commerce.ECLTenderInterface;
import com.fenterio.commerce.ECLTenderRequirementsInterface;
import com.fenterio.commerce.ECLTenderType;
import com.fenterio.commerce.ECLTransactionInterface;
import com.fenterio.commerce.ECLTransactionOutcome;
import com.fenterio.commerce.ECLTransactionProcessingCallbackListener;
import com.fenterio.commerce.ECLTransactionProcessingListener;
import com.fenterio.commerce.ECLTransactionProgress;
import com.fenterio.commerce.ECLTransactionRequirementsInterface;
import com.fenterio.commerce.ECLTransactionType;
import com.fenterio.commerce.ECLVoiceReferralRequirement;
import com.fenterio.commerce.SimulatedCardReader;
import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;
import com.fenterio.commerce.datatype.ECLEncryptionScheme;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLInetAddress;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLTime;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;
import com.fenterio.commerce.sample.util.ContinueProcessingTransactionTask;
import com.fenterio.commerce.sample.util.StartTransactionTask;
import com.fenterio.commerce.sample.util.adapters.CardReaderListenerAdapter;

import nornelin.android.os.AndroidHandler;
import nornelin.content.android.AndroidContext;
import nornelin.graphics.android.AndroidBitmap;
import nornelin.os.Handler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class MainActivity extends FragmentActivity
{
	/**
	 * Bundle key under which onSaveInstanceState stores the progress log text.
	 */
	private final static String PROGRESS_VIEW_TEXT = "progressViewText";
	private final static String READER_PAIR_ALERT_TEXT = "Select Card Reader to pair:";
	private final static String READER_SELECT_ALERT_TEXT = "Select Card Reader:";
	private final static int FIND_DEVICES_TIMEOUT = 120;
	/**
	 * Wraps the main looper and is created only in initAccountWithHostAccountType or
	 * restoreAccount. It is null before then, so every post through it, from listener callbacks,
	 * showMessage or the signature continuation, assumes one of those has already run.
	 */
	public Handler handler;
	private final static String HOST_ACCOUNT_ALERT_TEXT = "Select Host Account Type:";
	/**
	 * Created empty in onCreate and handed to ECLCommerceAndroid.initialize on the non-simulated
	 * path. Nothing else in this class writes to it.
	 */
	private HashMap<String, String> TLVMap;
	private final static int REQUEST_PERMISSIONS_ID = 100;

	/**
	 * Static, so the instance assigned by the most recent onCreate is the one handed to the
	 * credentials dialog from the options menu.
	 */
	static SharedPreferences credentials;
	/**
	 * Read in onCreate to choose between the simulated and real reader, and exposed through
	 * getAutomationPrefs. Stays null until some onCreate has run.
	 */
	private static SharedPreferences automationPrefs;
	private static SharedPreferences settingsPrefs;

	private CardReaderListenerAdapter cardReaderListener;
	private ECLDeviceStatusListener deviceStatusListener;

	/**
	 * Set on a background thread when the user picks a reader in shouldSetCardReaderToUse.
	 * cardReaderReadyForWork checks it before any card-data or reboot-time call, so those calls
	 * fail with a message until a reader has been chosen and is connected.
	 */
	ECLCardReaderInterface _cardReaderInterface = null;
	/**
	 * Starts as UNKNOWN and is set to USD in onCreate. initializeUI does nothing while it is
	 * UNKNOWN or null.
	 */
	ECLCurrencyCode currencyCode = ECLCurrencyCode.UNKNOWN;
	ECLAccountInformation accountInfo = null;

	/**
	 * Built in initializeUI from the current account. The swipe-data callback hands it the masked
	 * PAN.
	 */
	PrintMan printMan;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sample_main);

		// Must run before the logger.info call below, because logger is only assigned inside
		// initializeLogger.
		initializeLogger();
		// All three preference files are opened before initialization because automationPrefs is
		// read just below to pick the reader mode.
		credentials = getSharedPreferences("credentials.properties", MODE_PRIVATE);
		settingsPrefs = getSharedPreferences("settings.preferences", MODE_PRIVATE);
		automationPrefs = getSharedPreferences("automation.preferences", MODE_PRIVATE);

		// Set before any UI is filled: initializeUI refuses to build spinners while the currency
		// is unknown.
		currencyCode = ECLCurrencyCode.USD;

		// displayMessageInProgressView and DisplayMessage depend on these two views. Messages
		// posted before this point are dropped, because progressView would be null.
		scrollProgressView = (ScrollView) findViewById(R.id.scrollProgressView);
		progressView = (TextView) findViewById(R.id.progressView);
		transactionsSpinner = (Spinner) findViewById(R.id.transactions);
		tendersSpinner = (Spinner) findViewById(R.id.tenders);

		TLVMap = new HashMap<String, String>();
		ECCError error;

		// The default is an empty string, so the real library path is taken unless the key holds
		// SimulatedCardReader in any letter case; for example, a stored value of
		// simulatedcardreader also selects the simulator.
		String cardReader = automationPrefs.getString("cardReader", "");
		logger.info("------Commerce Sample App: 5.1.0.62---------");

		if (cardReader != null && cardReader.equalsIgnoreCase("SimulatedCardReader")) {
			String options = automationPrefs.getString("readerOptions", "");
			String magCard = automationPrefs.getString("readerMagCard", "");
			// The simulator reads its option and mag-card file paths before initializeSimulator is
			// called. Missing keys pass empty strings.
			SimulatedCardReader.setOptionsFile(options);
			SimulatedCardReader.setMagCardFile(magCard);
			error = ECLCommerceAndroid.initializeSimulator(getApplication());
		}
		else
			error = ECLCommerceAndroid.initialize(getApplication(), TLVMap);

		// Only an ECLCommerceError result counts as failure here; a null result or any other
		// ECCError subtype falls through. On failure, OK finishes the activity, and the return
		// skips button wiring, permissions, account creation and connection setup.
		if (error instanceof ECLCommerceError) {
			ECLCommerceError commerceError = (ECLCommerceError)error;
			AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
			errorDialog.setMessage(String.format(getString(R.string.could_not_initialize_because),
					commerceError.getCode()));
			errorDialog.setNeutralButton(R.string.ok, (dialogInterface, i) -> finish());
			errorDialog.show();
			return;
		}

		findViewById(R.id.start_button).setOnClickListener(view -> preProcessTransaction());
		// When the flavor lacks cancel support, INVISIBLE hides the button but keeps its layout
		// space, and no click listener is attached.
		if (Flavor.supportCancelTransaction())
		  findViewById(R.id.cancel_button).setOnClickListener(view -> cancelTransaction());
		else
			findViewById(R.id.cancel_button).setVisibility(View.INVISIBLE);

		credentials = getSharedPreferences("credentials.properties", MODE_PRIVATE);

		// If every permission is already granted, the account is created now. Otherwise creation
		// is deferred to onRequestPermissionsResult, and the rest of onCreate continues without an
		// account.
		if (checkAndRequestPermissions()) {
			initAccount();
		}

		Flavor.initialize(this);

		// Each of the three string sets below falls back to one default constant when absent.
		// Present sets are parsed with valueOf, so each stored string must match an enum constant
		// name exactly, or valueOf throws IllegalArgumentException.
		SharedPreferences preferences = getSharedPreferences("connection.preferences", MODE_PRIVATE);
		Set<String> enabledProviderTypes = preferences.getStringSet("enabledDeviceProviderTypes", null);
		Set<String> enabledDeviceTypes = preferences.getStringSet("enabledDeviceTypes", null);
		Set<String> enabledConnectionTypes = preferences.getStringSet("enabledConnectionTypes", null);

		ECLConnectionCriteria.Builder criteriaBuilder = new ECLConnectionCriteria.Builder();
		// For example, a stored set of two provider names yields an EnumSet of both, while a null
		// set yields a set holding only the single default provider type.
		if (enabledProviderTypes != null) {
			EnumSet<ECLDeviceProviderType> deviceProviderTypes = EnumSet.noneOf(ECLDeviceProviderType.class);
			for (String providerType : enabledProviderTypes) {
				deviceProviderTypes.add(ECLDeviceProviderType.valueOf(providerType));
			}
			criteriaBuilder.setEnabledDeviceProviderTypes(deviceProviderTypes);
		} else {
			EnumSet<ECLDeviceProviderType> deviceProviderTypes = EnumSet.noneOf(ECLDeviceProviderType.class);
			deviceProviderTypes.add(ECLDeviceProviderType.valueOf("INGENICO_RBA_UPP"));
			criteriaBuilder.setEnabledDeviceProviderTypes(deviceProviderTypes);
		}

		// Same pattern for device types: the stored set when present, otherwise just CARD_READER.
		if (enabledDeviceTypes != null) {
			EnumSet<ECLDeviceType> deviceTypes = EnumSet.noneOf(ECLDeviceType.class);
			for (String deviceType : enabledDeviceTypes) {
				deviceTypes.add(ECLDeviceType.valueOf(deviceType));
			}
			criteriaBuilder.setEnabledDeviceTypes(deviceTypes);
		} else {
			EnumSet<ECLDeviceType> deviceProviderTypes = EnumSet.noneOf(ECLDeviceType.class);
			deviceProviderTypes.add(ECLDeviceType.valueOf("CARD_READER"));
			criteriaBuilder.setEnabledDeviceTypes(deviceProviderTypes);
		}

		// Same pattern for connection types: the stored set when present, otherwise just IP.
		if (enabledConnectionTypes != null) {
			EnumSet<ECLConnectionType> connectionTypes = EnumSet.noneOf(ECLConnectionType.class);
			for (String connectionType : enabledConnectionTypes) {
				connectionTypes.add(ECLConnectionType.valueOf(connectionType));
			}
			criteriaBuilder.setEnabledConnectionTypes(connectionTypes);
		} else {
			EnumSet<ECLConnectionType> deviceProviderTypes = EnumSet.noneOf(ECLConnectionType.class);
			deviceProviderTypes.add(ECLConnectionType.valueOf("IP"));
			criteriaBuilder.setEnabledConnectionTypes(deviceProviderTypes);
		}

		// Both defaults are non-empty, so an address is set unless a stored value is empty.
		// Integer.parseInt throws NumberFormatException on a non-numeric port. The secured flag
		// selects TLS_12, otherwise NONE; for example, secured true with a stored port string
		// gives an ECLInetAddress using that port and TLS_12.
		String host = preferences.getString("cardReaderInetHost", "192.168.98.1");
		String port = preferences.getString("cardReaderInetPort", "9876");
		boolean secured = preferences.getBoolean("cardReaderInetSecured", false);
		if (!host.isEmpty() && !port.isEmpty()) {
			criteriaBuilder.setInetAddress(new ECLInetAddress(host, Integer.parseInt(port),
					secured ? ECLEncryptionScheme.TLS_12 : ECLEncryptionScheme.NONE));
		}

		// A rejected criteria set is reported in a non-cancelable dialog showing the error code
		// name. The activity keeps running without the new criteria.
		try {
			ECLConnectionConfiguration.getInstance().setConnectionCriteria(criteriaBuilder.build());
		} catch (ECLCommerceException ece) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Connection Configuration Error")
					.setMessage(ece.getCode().name())
					.setCancelable(false)
					.setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
			builder.show();
		}

		// Runs last, after the connection criteria have been applied.
		Flavor.initializeForUsbDeviceConnection(this);
	}

	@Override
	protected void onDestroy()
	{
		logger.info("lifecycle onDestroy");
		super.onDestroy();

		// Pairs with Flavor.initialize in onCreate.
		Flavor.uninitialize();
	}

	/**
	 * Collects each of the three permissions not yet granted. If any are missing, they are
	 * requested in one call tagged with REQUEST_PERMISSIONS_ID and the method returns false; the
	 * answer arrives in onRequestPermissionsResult. For example, if only RECORD_AUDIO is missing,
	 * a one-element array is requested.
	 */
	private boolean checkAndRequestPermissions() {
		List<String> neededPermissions = new ArrayList<>();
		boolean neededPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
				PackageManager.PERMISSION_GRANTED;
		if (!neededPermission)
			neededPermissions.add(Manifest.permission.READ_PHONE_STATE);

		neededPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
				PackageManager.PERMISSION_GRANTED;
		if (!neededPermission)
			neededPermissions.add(Manifest.permission.RECORD_AUDIO);

		neededPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED;
		if (!neededPermission)
			neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

		if (!neededPermissions.isEmpty()) {
			ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[0]), REQUEST_PERMISSIONS_ID);
			return false;
		}
		else
			return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty grantResults array triggers neither branch, so the activity neither creates the
		// account nor finishes. Otherwise, a single denial among the results finishes the
		// activity, and full approval creates the account.
		if (grantResults.length > 0 && requestCode == REQUEST_PERMISSIONS_ID) {
			boolean allGood = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allGood = false;
					break;
				}
			}

			if (allGood)
				initAccount();
			else
				finish();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Creates the ECLAccount object with an undefined host account type unless more than one host account
	 * type is supported.
	 */
	private void initAccount () {
		EnumSet<ECLHostAccountType> supportedHostAccountTypes = ECLCommerce.getSupportedHostAccountType();
		if (supportedHostAccountTypes != null && supportedHostAccountTypes.size() > 1) {
			List<ECLHostAccountType> listOfSupportedHostedAccountType = new ArrayList<ECLHostAccountType>();
			for (ECLHostAccountType supportHostAccount : supportedHostAccountTypes) {
				listOfSupportedHostedAccountType.add(supportHostAccount);
			}
		} else {
			// With a null or single-element set of supported host account types, the account is
			// created with Undefined.
			initAccountWithHostAccountType(ECLHostAccountType.Undefined);
		}
	}

	private void initAccountWithHostAccountType(ECLHostAccountType hostedAccountType) {
		// The handler has to exist before recreateAccount, because both the dispatcher and the
		// account listener capture it.
		handler = new AndroidHandler(new android.os.Handler(Looper.getMainLooper()));

		recreateAccount(hostedAccountType);
	}

	private void restoreAccount() {
	    /*
		create handler. Used by dispatcher and during transaction to help marshall calls back to main
		thread
		 */
		handler = new AndroidHandler(new android.os.Handler(Looper.getMainLooper()));

		// Rebuilds this activity's state from the singleton: the account info, then the listener's
		// activity and handler are pointed at this instance, so that callbacks reach the live
		// activity and its new handler.
		accountInfo = TransactionSavedState.INSTANCE.accountInfo;

		FlavouredTransactionSavedState.INSTANCE.updateListenerActivity(this);
		FlavouredTransactionSavedState.INSTANCE.updateListenerHandler(handler);

		initializeUI();
	}

	private Logger logger;

	private void initializeLogger()
	{
		// Attaches one logcat appender to the root logger.
		LoggerContext logContext = (LoggerContext)LoggerFactory.getILoggerFactory();
		logger = (Logger)LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		// onCreate runs again when the activity is recreated. The name check stops a second logcat
		// appender from being added, which would print every line twice.
		if (logger.getAppender("logcat") != null)
			return;

		// The encoder is started before the appender that uses it, and the appender is started
		// before it is attached. The pattern prints the thread name and the message.
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(logContext);
		encoder.setPattern("[%thread] %msg%n");
		encoder.start();

		LogcatAppender logcatAppender = new LogcatAppender();
		logcatAppender.setName("logcat");
		logcatAppender.setContext(logContext);
		logcatAppender.setEncoder(encoder);
		logcatAppender.start();

		logger.addAppender(logcatAppender);
	}

	private void showErrors(String description, List<ECCError> errors)
	{
		// Builds one block per error with buildErrorString, then shows and logs the combined text
		// once. An empty list appends only a blank line to the progress view.
		StringBuilder errorsString = new StringBuilder();
		for (ECCError error : errors) {
			errorsString.append(buildErrorString(description, error));
		}

		displayMessageInProgressView(errorsString.toString(), false);
		logger.error(errorsString.toString());
	}

	private ScrollView scrollProgressView;
	private TextView progressView;
	private Spinner transactionsSpinner;
	private Spinner tendersSpinner;

	/**
	 * Both stay null until the spinners are filled. preProcessTransaction refuses to start while
	 * either is null, apart from the SCHEDULE_SETTLE case.
	 */
	private ECLTransactionType selectedTransactionType;
	private ECLTenderType selectedTenderType;

	/**
	 * Written on the main thread by the swipe-data callback with the most recent mag-stripe data.
	 */
	private ECLMagStripeOnlyData prevMagStripeCardData;
	
	public void initializeUI()
	{
		// Does nothing until the singleton holds an account and a concrete currency is set. Only
		// then can the transaction processor be queried for the spinners.
		if (TransactionSavedState.INSTANCE.account == null || this.currencyCode == null || this.currencyCode == ECLCurrencyCode.UNKNOWN)
			return;

		printMan = new PrintMan(TransactionSavedState.INSTANCE.account, this);

		fillTransactionSpinner();
	}
	
	void recreateAccount(ECLHostAccountType hostAccountType) {
		// ECLDispatcher hands off work to our handler, i.e. to the main thread.
		ECLDispatcher dispatcher = new ECLDispatcher(handler);

		// accountListener has all the callbacks that interact with the UI thread.
		ECLAccountListener delegate = AccountListenerFactory.create(new AndroidContext(getApplicationContext()), this, handler, hostAccountType);

		// The delegate receives every account callback, dispatched through a handler on the main
		// looper.
		ECLCommerce.createAccount(delegate, dispatcher, hostAccountType);

		// Kept in the flavoured singleton so that the listener survives this activity instance.
		FlavouredTransactionSavedState.INSTANCE.accountListener = delegate;
	}

	private void fillTransactionSpinner()
	{
		// Both selections are reset first, so a stale tender type never pairs with a newly listed
		// transaction type.
		selectedTransactionType = null;
		selectedTenderType = null;
		final EnumSet<ECLTransactionType> transactionsSupported = TransactionSavedState.INSTANCE.account.getTransactionProcessor().getSupportedTransactions();

		final List<String> listForSpinner = new ArrayList<String>();
		for(final ECLTransactionType transactionType: transactionsSupported) {
			listForSpinner.add(transactionType.toString());
		}
		
		// With no supported transactions, the method returns before the adapter is replaced,
		// leaving both selections null.
		if (transactionsSupported.isEmpty() == true) return;

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listForSpinner);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		transactionsSpinner.setAdapter(arrayAdapter);
		transactionsSpinner.setSelection(arrayAdapter.getPosition("SALE"));
		transactionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Maps the position back to the enum through the same string list. This relies on
				// each type's toString giving its constant name, because valueOf parses that
				// string.
				final String transactionType = listForSpinner.get(position);
				final ECLTransactionType finalTransactionType = ECLTransactionType.valueOf(transactionType);
				transactionTypeSelected(finalTransactionType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// Falls back to the first supported type in EnumSet order, which is enum
				// declaration order.
				final ECLTransactionType finalTransactionType = transactionsSupported.iterator().next();
				transactionTypeSelected(finalTransactionType);
			}

		});
		
		// Sets the transaction type and fills the tenders straight away with the first supported
		// type, in declaration order. When the spinner reports its own selection, onItemSelected
		// replaces this choice.
		transactionTypeSelected(transactionsSupported.iterator().next());
	}
	
	/** Sets selectedTransactionType, calls fillTenderSpinner(transactionType) */
	private void transactionTypeSelected(final ECLTransactionType transactionType)
	{
		selectedTransactionType = transactionType;
		
		fillTenderSpinner(transactionType);
	}
	
	/** Fills tender spinner with tender types valid for passed-in transactionType */
	private void fillTenderSpinner(final ECLTransactionType transactionType)
	{
		selectedTenderType = null;
		// Tenders depend on the transaction type, so this runs again every time the transaction
		// type changes.
		final EnumSet<ECLTenderType> tendersSupported = TransactionSavedState.INSTANCE.account.getTransactionProcessor().getSupportedTendersForTransaction(transactionType);
		
		// An empty tender set returns with selectedTenderType still null, so preProcessTransaction
		// reports that nothing is selected.
		if (tendersSupported.isEmpty() == true) return;

		final List<String> listForSpinner = new ArrayList<String>();
		for(final ECLTenderType tenderType: tendersSupported) {
			listForSpinner.add(tenderType.toString());
		}

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listForSpinner);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tendersSpinner.setAdapter(arrayAdapter);
		tendersSpinner.setSelection(arrayAdapter.getPosition("CARD"));
		tendersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				final String tenderType = listForSpinner.get(position);
				selectedTenderType = ECLTenderType.valueOf(tenderType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				selectedTenderType = tendersSupported.iterator().next();
			}
		});

		// Defaults to the first supported tender in declaration order until the spinner reports
		// its own selection.
		selectedTenderType = tendersSupported.iterator().next();
	}

	/**
	 * Cancels current transaction (if any). If there is no transaction in progress doesn't do anything and
	 * displays a message.
	 */
	private void cancelTransaction() {
		// Both the current tender and the current transaction must be recorded. They are set in
		// processTransaction and cleared by the complete, cancel and fail callbacks.
		if (TransactionSavedState.INSTANCE.currentTender == null || TransactionSavedState.INSTANCE.currentTransaction == null) {
			displayMessageInProgressView("Cancel Transaction: no transaction in progress!", false);
			return;
		}
		if (TransactionSavedState.INSTANCE.currentTransaction.canCancel() == false) {
			displayMessageInProgressView("Cancel Transaction: unable to cancel transaction!", false);
			return;
		}

		// A null return only means the request was accepted. The final outcome is delivered to the
		// listener passed here, whose transactionDidCancel clears currentTransaction.
		ECCError cancelError = TransactionSavedState.INSTANCE.account.getTransactionProcessor().cancelTransaction(TransactionSavedState.INSTANCE.currentTransaction, TransactionSavedState.INSTANCE.currentTender, TransactionSavedState.INSTANCE.transactionListener);
		if (cancelError == null) {
			displayMessageInProgressView("Cancel Transaction...", false);
		}
		else {
			displayMessageInProgressView("Cancel Transaction: unable to cancel transaction!", false);
		}
	}

	/** Pre-processes selected transaction: invokes specific transaction processing dialog (TransactionDialog) */
	private void preProcessTransaction()
	{
		// Only one transaction runs at a time. currentTransaction stays set until a completion,
		// cancel or failure callback clears it.
		if (TransactionSavedState.INSTANCE.currentTransaction != null)
		{
			displayMessageInProgressView("Start Transaction: transaction in progress!", false);
			return;
		}
		else if (selectedTransactionType == null || selectedTenderType == null)
		{
			// Special case for Scheduled Settle, which doesn't require a tender type
			if (selectedTransactionType != null && selectedTransactionType == ECLTransactionType.SCHEDULE_SETTLE )
			{
				final ECLTransactionInterface transaction = TransactionSavedState.INSTANCE.account.getTransactionProcessor().createSettleTransaction();
				final ECLCardTenderInterface cardTenderForNoUse = TransactionSavedState.INSTANCE.account.getTransactionProcessor().createCardTender();
				processTransaction(transaction, cardTenderForNoUse);
				return;
			}
			
			displayMessageInProgressView("Transaction Type or Tender Type not selected!", true);
			return;
		}
		
		// The listed types open TransactionDialog with the current selections and currency. Any
		// other type does nothing.
		switch (selectedTransactionType)
		{
			case SALE:
			case SALE_LEVEL3:
			case PRE_AUTH:
			case PRE_AUTH_LEVEL3:
			case STANDALONE_REFUND:
			case LINKED_REFUND:
			case MONEY_TRANSFER_OCT:
			case TIP_ADJUST:
				new TransactionDialog(this, TransactionSavedState.INSTANCE.account, this, selectedTenderType, selectedTransactionType, currencyCode).show();
				break;
			default:
				break;
		}
	}

	private String formatWithCurrencySymbol(ECLMoney amount) {
		Locale currencyLocale;

		// CAD formats with the Canada locale and every other currency code with the US locale.
		// Afterwards, every occurrence of the text CA is removed from the formatted string.
		switch (amount.getCurrencyCode()) {
			case CAD:
				currencyLocale = Locale.CANADA;
				break;

			default:
				currencyLocale = Locale.US;
				break;
		}

		String result = ECLMoneyUtil.formatECLMoneyAsStringCurrency(amount, currencyLocale);
		result = result.replace("CA", "");
		return  result;
	}

	private void appendIfValueNotNullOrEmpty(StringBuilder sb, final String desc, final String value) {
		// Skips both null and empty values, so an optional field adds no line at all.
		if (value == null || value.isEmpty()) {
			return;
		}
		sb
			.append(desc)
			.append(value)
		;
	}

	private void appendIfValueNotNull(StringBuilder sb, final String desc, final ECLMoney amount) {
		if (amount == null) {
			return;
		}
		sb
			.append(desc)
			.append(formatWithCurrencySymbol(amount))
		;
	}

	private String convertOutcome(final ECLTransactionOutcome outcome)
	{
		// Every field is written as a new line beginning with a newline and a tab, and the result
		// ends with one more newline.
		final StringBuilder builder = new StringBuilder();

		builder.append("\n\tTransaction Type: ");
		builder.append(outcome.getTransactionType());

		builder.append("\n\tTransaction Result: ");
		// Type, result, identifier and date are written for every outcome. The result is
		// dereferenced without a null check.
		builder.append(outcome.getAuthorizationResult().toString());
		

		builder.append("\n\tIdentifier: ");
		builder.append(outcome.getIdentifier());
		builder.append("\n\tDate: ");
		// A null date is written as the text null, because StringBuilder appends a null reference
		// that way.
		builder.append(outcome.getDateTime() == null ? null : outcome.getDateTime().toString());

		String attr = outcome.getMerchantTransactionReference();
		appendIfValueNotNullOrEmpty(builder, "\n\tMerchant Txn Ref: ", attr);
		
		attr = outcome.getNote();
		appendIfValueNotNullOrEmpty(builder, "\n\tNote: ", attr);
		
		// The authorized amount appears only for approved outcomes that carry an amount.
		if (outcome.isApproved() && outcome.getAmountAuthorized() != null)
		{
			builder.append("\n\tAmount Approved: ");
			builder.append(formatWithCurrencySymbol(outcome.getAmountAuthorized()));
		}

		// Surcharge status is written for every approved outcome, even when the status is null.
		if (outcome.isApproved()) {
			builder.append("\n\tSurcharge Status: ");
			builder.append(outcome.getSurchargeStatus());
		}

		if (outcome.isApproved() && outcome.getSurchargeAmount() != null) {
			builder.append("\n\tSurcharge Amount: ");
			builder.append(formatWithCurrencySymbol(outcome.getSurchargeAmount()));
		}

		/*
        Service Fee specifics
         */
		attr = outcome.getServiceFeeTransactionId();
		// The whole service-fee group is keyed on a non-empty service-fee transaction ID. The
		// approval code and date are appended even if they are null.
		if (attr != null && !attr.isEmpty()) {
			builder.append("\n\tService Fee txn ID: ");
			builder.append(attr);
			builder.append("\n\tService Fee txn approval code: ");
			builder.append(outcome.getServiceFeeTransactionApprovalCode());
			builder.append("\n\tService Fee txn time: ");
			builder.append(outcome.getServiceFeeTransactionDate());
			appendIfValueNotNull(builder, "\n\tService Fee amount: ", outcome.getServiceFeeAmount());
		}

		// The settle and card branches exclude each other. The EMV block further down is a
		// separate if, so it is checked regardless of which branch ran.
		if (outcome instanceof ECLSettleTransactionOutcome)
		{
			final ECLSettleTransactionOutcome settleTransactionOutcome = (ECLSettleTransactionOutcome) outcome;
			builder.append("\n\tScheduled for settlement: ");
			builder.append(settleTransactionOutcome.isScheduledForSettlement() ? "YES" : "NO");
			builder.append("\n\t   Empty batch: ");
			builder.append(settleTransactionOutcome.isEmptyBatch() ? "YES" : "NO");
			
			// Counts and amounts appear only when the batch was scheduled. An empty count string
			// or a null amount is left out.
			if (settleTransactionOutcome.isScheduledForSettlement())
			{
				appendIfValueNotNullOrEmpty(builder, "\n\t   Transaction count: ", settleTransactionOutcome.getSettleTransactionCount());
				appendIfValueNotNull(builder, "\n\t   Transaction amount: ", settleTransactionOutcome.getSettleTransactionAmount());
				appendIfValueNotNullOrEmpty(builder, "\n\t   Gift Card count: ", settleTransactionOutcome.getSettleGiftCardCount());
				appendIfValueNotNull(builder, "\n\t   Gift Card amount: ", settleTransactionOutcome.getSettleGiftCardAmount());
			}
		}
		else if (outcome instanceof ECLCardTransactionOutcome)
		{
			final ECLCardTransactionOutcome cardOutcome = (ECLCardTransactionOutcome) outcome;

			appendIfValueNotNull(builder, "\n\tTip Amount: ", cardOutcome.getTipAmount());
			appendIfValueNotNull(builder, "\n\tBase Amount: ", cardOutcome.getBaseAmount());
			
			if (outcome.isApproved())
				appendIfValueNotNull(builder, "\n\tAmount Requested: ", cardOutcome.getAmountRequested());

			// The balance-due line is left out both when the value is null and when its amount is
			// zero.
			if (cardOutcome.getBalanceDue() != null && cardOutcome.getBalanceDue().getAmount() != 0)
			{
				builder.append("\n\tBalance Due: ");
				builder.append(formatWithCurrencySymbol(cardOutcome.getBalanceDue()));
			}

			if (cardOutcome.getToken() != null && !cardOutcome.getToken().isEmpty())
			{
				builder.append("\n\tTokenized Card: ");
				builder.append(cardOutcome.getToken());
				builder.append("\n\tTokenized Card Expiration Date: ");
				builder.append(cardOutcome.getTokenExpirationDate());
			}
			
			if (cardOutcome.getAVSResponse() != null)
			{
				builder.append("\n\tAVSResponse: ");
				builder.append(cardOutcome.getAVSResponse());
			}

			builder.append("\n");
			builder.append("\n\tTransaction State:  ");
			builder.append(cardOutcome.getState().toString());
			builder.append("\n\tCard Type: ");
			builder.append(cardOutcome.getCardType());
			builder.append("\n\tCard Scheme: ");
			builder.append(cardOutcome.getCardScheme());
			builder.append("\n\tEntry Type: ");
			builder.append(cardOutcome.getCardEntryType());
			builder.append("\n\tAuth Mode: ");
			builder.append(cardOutcome.getAuthorizationMode());
			builder.append("\n\tMask Pan: ");
			builder.append(cardOutcome.getMaskPan());
			builder.append("\n\tAuth Code: ");
			builder.append(cardOutcome.getAuthCode());
			builder.append("\n\tIssuer Response: ");
			builder.append(cardOutcome.getIssuerResponse());

			String temp = cardOutcome.getCardHoldersFirstName();
			String tempLast = cardOutcome.getCardHoldersLastName();

			// Shown when either name part is non-empty. For example, with a null first name and a
			// last name X, the line reads the label, then a space, then X.
			if ((temp != null && !temp.isEmpty())
					|| (tempLast != null && !tempLast.isEmpty()))
			{
				builder.append("\n\tCardHolder Name: ");
				if (temp != null)
					builder.append(temp.trim());
				if (tempLast != null)
				{
					builder.append(" ");
					builder.append(tempLast.trim());
				}
			}

			final String oarData = cardOutcome.getOriginalAuthorizationResponseData();
			final String ps2000Data = cardOutcome.getPs2000Data();
			if (oarData != null && !oarData.isEmpty())
			{
				builder.append("\n\tOAR Data: ");
				builder.append(oarData);
			}
			if (ps2000Data != null && !ps2000Data.isEmpty())
			{
				builder.append("\n\tPS2000 Data: ");
				builder.append(ps2000Data);
			}
			if (cardOutcome.getReferenceNumber() != null)
			{
				builder.append("\n\tReference Number: ");
				builder.append(cardOutcome.getReferenceNumber());
			}
			if (cardOutcome.getDebitAccountType() != null)
			{
				builder.append("\n\tDebit Account Type: ");
				builder.append(cardOutcome.getDebitAccountType().toString());
			}
			if (cardOutcome.getAccountBalance() != null)
			{
				builder.append("\n\tAccount Balance: ");
				// Unlike the other amounts, the balance uses the device's default locale and the
				// false flag of the formatter.
				builder.append(ECLMoneyUtil.formatECLMoneyAsStringCurrency(cardOutcome.getAccountBalance(), Locale.getDefault(), false));
			}
		}
		if (outcome instanceof ECLEmvCardTransactionOutcome)
		{
			final ECLEmvCardTransactionOutcome emvOutcome = (ECLEmvCardTransactionOutcome) outcome;

			builder.append("\n\tAppName ");
			builder.append(emvOutcome.getIccAppName());
			builder.append("\n\tAID: ");
			builder.append(emvOutcome.getIccAid());
			builder.append("\n\tCsn: ");
			builder.append(emvOutcome.getIccCsn());
			builder.append("\n\tCvmr: ");
			builder.append(emvOutcome.getIccCvmr());
			builder.append("\n\tTsi: ");
			builder.append(emvOutcome.getIccTsi());
			builder.append("\n\tAc: ");
			builder.append(emvOutcome.getIccAc());
			builder.append("\n\tArc: ");
			builder.append(emvOutcome.getIccArc());
			builder.append("\n\tAtc: ");
			builder.append(emvOutcome.getIccAtc());

			// A reversed outcome shows REVERSED when there is no reversal error and REVERSE FAILED
			// otherwise.
			if (emvOutcome.isReversed())
			{
				if (emvOutcome.getReversalError() == null)
					builder.append("\n\tREVERSED");
				else
					builder.append("\n\tREVERSE FAILED");
			}
		}

		// Each of these three named attributes is written whenever it is non-null, even if it is
		// empty.
		attr = outcome.getAttribute("IVU_CONTROL_NUMBER");
		if (attr != null)
		{
			builder.append("\n\tIVU_CONTROL_NUMBER: ");
			builder.append(attr);
		}

		attr = outcome.getAttribute("IVU_MUNICIPAL_TAX");
		if (attr != null)
		{
			builder.append("\n\tIVU_MUNICIPAL_TAX: ");
			builder.append(attr);
		}

		attr = outcome.getAttribute("IVU_STATE_TAX");
		if (attr != null)
		{
			builder.append("\n\tIVU_STATE_TAX: ");
			builder.append(attr);
		}

		builder.append("\n");
		
		return builder.toString();
	}

	/**
	 * Processes the transaction.
	 * Transaction listener is created/updated (@see TransactionSavedState.INSTANCE.transactionListener). The listener
	 * contains implementation of callbacks allowing applications to handle transaction start, forceful termination,
	 * failing and completion. In addition it handles all call-backs related to asking for additional information
	 * for transaction adjustment/completion. If any specific transaction flow needs any specific additional
	 * functionality to be handled, that can be done here.
	 * <p>
	 * {@link StartTransactionTask} asynchronous task is used to handle transaction start.
	 *
	 * @param transaction - transaction object (@see com.fenterio.commerce.ECLTransactionInterface)
	 * @param tender - tender object (@see com.fenterio.commerce.ECLTenderInterface)
	 */
	public void processTransaction(final ECLTransactionInterface transaction, final ECLTenderInterface tender)
	{
		// Posted dialogs hold only a weak reference. Each one checks that the activity still
		// exists and is not finishing before building UI on it.
		final WeakReference<MainActivity> thisMainActivityWeakRef = new WeakReference<>(this);

		// The true flag clears the progress log before a new transaction's messages are written.
		displayMessageInProgressView("Start Transaction: " + transaction.getType() + "/" + (tender != null ? tender.getType(): ""), true);

		TransactionSavedState.INSTANCE.transactionListener = new ECLTransactionProcessingListener()
		{

			@Override
			public void extraChargeLookupComplete(ECLTransactionInterface eclTransactionInterface, ECLTenderInterface eclTenderInterface, ECLExtraChargeLookupOutcome eclExtraChargeLookupOutcome) {
			}

			@Override
			public void needsPaymentAccountTypeSelection(ECLTransactionInterface eclTransactionInterface, ECLTenderInterface eclTenderInterface, EnumSet<ECLTransactionPaymentAndAccountType> allowedTypes, ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
				// The dialog must be built on the main thread. The user's choice goes back through
				// the supplied callback listener, not through this listener.
				handler.post(() -> {
					MainActivity thisMainActivity = thisMainActivityWeakRef.get();
					if ((thisMainActivity != null) && (!thisMainActivity.isFinishing()))
						createPaymentAndAccountSelectionAlertDialog(eclTransactionInterface, eclTenderInterface, allowedTypes, transactionProcessingCallbackListener);
				});
			}

			@Override
			public void uponSearchingDevices(EnumSet<ECLConnectionType> connectionTypes) {
				// Certificate files are set up again whenever IP devices are being searched. A
				// failure is only reported and does not stop the search.
				if (connectionTypes.contains(ECLConnectionType.IP)) {
					try {
						Flavor.initializeCertificateFiles();
					} catch (IOException ioe) {
						displayMessageInProgressView("failed to initialize certificate files", false);
					}
				}
			}

			@Override
			public void transactionDidComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLTransactionOutcome ecltransactionOutcome)
			{
				// A null outcome only logs a warning. The state updates below still run, so
				// currentTransaction is cleared either way.
				if (ecltransactionOutcome == null) {
					logger.warn("transaction completed... with null outcome");
				}
				else {
					if (ecltransactionOutcome.isSignatureSent() == true)
					{
						String msg = "Signature sent";
						displayMessageInProgressView(msg, false);
						logger.info(msg);
					}
					final String convert = convertOutcome(ecltransactionOutcome);
					displayMessageInProgressView(convert, false);
					logger.info(convert);
				}

				// Log outcome errors
				if ((ecltransactionOutcome != null) && (ecltransactionOutcome.getError() != null))
				{
					displayErrorInProgressView("transaction error", ecltransactionOutcome.getError());
				}
				if ((ecltransactionOutcome != null) && (ecltransactionOutcome.getSignatureError() != null))
				{
					displayErrorInProgressView("signature error", ecltransactionOutcome.getSignatureError());
				}
				if (ecltransactionOutcome instanceof ECLEmvCardTransactionOutcome)
				{
					ECLEmvCardTransactionOutcome emvOutcome = (ECLEmvCardTransactionOutcome)ecltransactionOutcome;
					if (emvOutcome.getReversalError() != null)
					{
						displayErrorInProgressView("reversal error", emvOutcome.getReversalError());
					}
					if (emvOutcome.getUpdateTransactionError() != null)
					{
						displayErrorInProgressView("update error", emvOutcome.getUpdateTransactionError());
					}
				}

				// The last tender, transaction and outcome are copied whatever the outcome holds,
				// including errors or a null outcome.
				TransactionSavedState.INSTANCE.lastSuccessfulTender = TransactionSavedState.INSTANCE.currentTender;
				TransactionSavedState.INSTANCE.lastSuccessfulTransaction = TransactionSavedState.INSTANCE.currentTransaction;
				TransactionSavedState.INSTANCE.lastOutcome = ecltransactionOutcome;

				// add successful card transaction outcome
				if (ecltransactionOutcome instanceof ECLCardTransactionOutcome) {
					TransactionSavedState.INSTANCE.addSuccessfulTransactionOutcome((ECLCardTransactionOutcome) ecltransactionOutcome);
				}

				// Clearing this lets preProcessTransaction start the next transaction.
				TransactionSavedState.INSTANCE.currentTransaction = null;
			}

			@Override
			public void transactionDidCancel(ECLTransactionInterface transaction, ECLTenderInterface tender)
			{
				displayMessageInProgressView("Transaction Canceled", false);

				TransactionSavedState.INSTANCE.currentTransaction = null;
			}

			@Override
			public void transactionDidFail(ECLTransactionInterface transaction, ECLTenderInterface tender, List<ECCError> errors)
			{
				logger.warn("transactionDidFail");
				showErrors("transaction", errors);

				TransactionSavedState.INSTANCE.currentTransaction = null;
			}

			@Override
			public void shouldProvideInformation(final ECLTransactionInterface transaction, final ECLTenderInterface tender, final ECLTransactionRequirementsInterface transactionRequires, final ECLTenderRequirementsInterface tenderRequires)
			{
				// doContinue records whether anything was supplied to the tender or transaction.
				// The first block only lists what the tender requires, and the handling follows
				// below.
				boolean doContinue = false;
				// Whenever necessary (below) continue processing the transaction

				// What can we provide the transaction
				if (tenderRequires.isCardDataRequired()
						|| tenderRequires.isDigitalSignatureRequired()
						|| tenderRequires.getRequiresVoiceReferral() != ECLVoiceReferralRequirement.NOT_REQUIRED
						|| tenderRequires.getRequiresSignatureVerification() != ECLSignatureVerificationRequirement.NOT_REQUIRED)
				{
					displayMessageInProgressView("Tender requires:", false);
					if (tenderRequires.isCardDataRequired())
						displayMessageInProgressView("   Card number", false);
					if (tenderRequires.isDigitalSignatureRequired())
						displayMessageInProgressView("   Signature", false);
					if (tenderRequires.getRequiresVoiceReferral() != ECLVoiceReferralRequirement.NOT_REQUIRED)
						displayMessageInProgressView("   Voice Referral", false);
					if (tenderRequires.getRequiresSignatureVerification() != ECLSignatureVerificationRequirement.NOT_REQUIRED)
						displayMessageInProgressView("   Signature Verification", false);
				}

				// Voice referral and signature verification are answered before any early return,
				// so these settings stay on the tender even when a later branch returns.
				if (tenderRequires.getRequiresVoiceReferral() != ECLVoiceReferralRequirement.NOT_REQUIRED)
				{
					displayMessageInProgressView("Providing voice referral", false);
					((ECLCardTenderInterface)tender).setVoiceReferralHandledAndApproved("123");
					doContinue = true;
				}

				if (tenderRequires.getRequiresSignatureVerification() != ECLSignatureVerificationRequirement.NOT_REQUIRED)
				{
					displayMessageInProgressView("Providing signature verification", false);
					((ECLCardTenderInterface)tender).setSignatureVerificationHandledAndVerified();
					doContinue = true;
				}
				// The tokenized-card, card-presence, EMV-application and account-type branches
				// return without continuing or cancelling the transaction.
				if (tenderRequires.isCardDataRequired() && tender.isTokenizedCard() == true)
				{
					return;
				}
				if (tenderRequires.requiresSpecifyingCardPresence())
				{
					return;
				}
				// Processing resumes later, when continueTransaction or onActivityResult receives
				// a signature result and posts continueProcessingTransaction.
				if (tenderRequires.isDigitalSignatureRequired())
				{
					displayMessageInProgressView("Providing signature", false);
					handler.post(() -> {
						MainActivity thisMainActivity = thisMainActivityWeakRef.get();
						if ((thisMainActivity != null) && (!thisMainActivity.isFinishing()))
							new SignatureDialog(thisMainActivity, thisMainActivity).show();
					});
					return;
				}
				if (tenderRequires.isEmvApplicationSelectionRequired())
				{
					tenderRequires.getEmvApplicationSelectionRequirement();
					return;
				}
				if (transactionRequires.isGratuityRequired())
				{
					// always allow tip for tip order
					((ECLCurrencyTransactionInterface) transaction).setGratuity(null);
					doContinue = true;
				}
				if (tenderRequires.isTransactionAccountTypeSelectionRequired())
				{
					tenderRequires.getAccountTypeSelectionRequirement().getAccountTypes();
					return;
				}

				// For example, when only a gratuity is required, it is set to null and processing
				// continues. When none of the handled requirements apply, the Unhandled message is
				// shown and a cancel is posted.
				if (doContinue == true) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							//noinspection unchecked
							new ContinueProcessingTransactionTask(TransactionSavedState.INSTANCE.account, transaction, tender ).execute(TransactionSavedState.INSTANCE.transactionListener);
						}
					});
				} else
				{
		            displayMessageInProgressView("Unhandled shouldProvideInformation", false);
		            handler.post(new Runnable()
		            {
		               @Override
		               public void run()
		               {
		                  cancelTransaction();
		               }
		            });
				}
			}

			@Override
			public void shouldSetCardReaderToUse(final ECLTransactionInterface transaction, final ECLTenderInterface tender, final List<String> cardReadersReadyForUse)
			{
                // An empty list cancels at once on the calling thread. Otherwise, the user picks a
                // reader from a dialog; its Cancel button only dismisses the dialog and resumes
                // nothing.
                if (cardReadersReadyForUse.isEmpty() == false)
                {
					handler.post(() -> {
						MainActivity thisMainActivity = thisMainActivityWeakRef.get();
						if ((thisMainActivity != null) && (!thisMainActivity.isFinishing())) {
							createDeviceSelectionAlertDialog(cardReadersReadyForUse, READER_SELECT_ALERT_TEXT, new AlertDialogCallback() {
								@Override
								public void onSelectedDevice(int selectedIndex) {
									String pickedReader = cardReadersReadyForUse.get(selectedIndex);

									displayMessageInProgressView("Setting card reader to:", false);
									displayMessageInProgressView(pickedReader, false);

									// use this to set device
                                    new Thread(() -> {
                                        ECLDeviceConnectionType connectionType = ECLDeviceConnectionType.WIRELESS;
                                        // A name containing audio or usb in any letter case counts
                                        // as wired and everything else as wireless; for example, a
                                        // name such as USB Reader gives WIRED.
                                        if (pickedReader.toLowerCase().contains("audio") || pickedReader.toLowerCase().contains("usb"))
                                            connectionType = ECLDeviceConnectionType.WIRED;

                                        // Also saves the reader that cardReaderReadyForWork checks
                                        // before card-data and reboot-time requests.
                                        _cardReaderInterface = TransactionSavedState.INSTANCE.account.getCardReaders().setDeviceToUse(pickedReader, EnumSet.of(connectionType));
                                        TransactionSavedState.INSTANCE.account.getTransactionProcessor().continueProcessingTransaction(transaction, tender, TransactionSavedState.INSTANCE.transactionListener);
                                    }).start();
								}
							});
						}
					});
                }
                else
                {
                    displayMessageInProgressView("No card readers", false);
                    cancelTransaction();
                }
			}

			@Override
			public void requireAvsFieldInformation(ECLTransactionInterface transactionInterface, ECLTenderInterface tenderInterface, ECLAVSField eclAvsField, ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
				// The ZIP entry dialog sends its text back through the callback listener.
				handler.post(new Runnable() {
					@Override
					public void run() {
						MainActivity thisMainActivity = thisMainActivityWeakRef.get();
						if ((thisMainActivity != null) && (!thisMainActivity.isFinishing()))
							createAvsZipCodeAlertDialog(transactionInterface, tenderInterface, eclAvsField, transactionProcessingCallbackListener);
					}
				});
			}

            @Override
            public void requireExtraChargeDecision(ECLTransactionInterface eclTransactionInterface, ECLTenderInterface eclTenderInterface, ECLExtraChargeLookupOutcome eclExtraChargeLookupOutcome, ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity thisMainActivity = thisMainActivityWeakRef.get();
                        if ((thisMainActivity != null) && (!thisMainActivity.isFinishing()))
                            createExtraChargeDecisionAlertDialog(eclTransactionInterface, eclTenderInterface, eclExtraChargeLookupOutcome, transactionProcessingCallbackListener);
                    }
                });
            }

			@Override
			public void transactionRequiresExtraChargeConfirmation(final ECLTransactionInterface eclTransactionInterface, final ECLTenderInterface eclTenderInterface, final ECLExtraChargeLookupOutcome eclExtraChargeLookupOutcome, final ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						MainActivity thisMainActivity = thisMainActivityWeakRef.get();
						if ((thisMainActivity != null) && (!thisMainActivity.isFinishing())) {
							// CREDIT_SURCHARGE gets the three-way surcharge dialog, and both
							// service-fee types get the accept or decline dialog. Any other charge
							// type shows nothing.
							switch (eclExtraChargeLookupOutcome.getExtraChargeType()) {
								case CREDIT_SURCHARGE:
									createSurchargeConfirmationAlertDialog(eclTransactionInterface, eclTenderInterface, eclExtraChargeLookupOutcome, transactionProcessingCallbackListener);
									break;

								case SERVICE_FEE_P:
								case SERVICE_FEE_A:
									createServiceFeeConfirmationAlertDialog(eclTransactionInterface, eclTenderInterface, eclExtraChargeLookupOutcome, transactionProcessingCallbackListener);
									break;
							}
						}
					}
				});
		    }

			@Override
			public void handleBinLookupComplete(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLBinLookupResult binLookupResult) {
				// For an HSA card on a currency transaction, the method returns without posting a
				// continuation. Every other result continues processing on the handler.
				boolean hsaCard = binLookupResult.isHsaCard();
				if (hsaCard && transaction instanceof ECLCurrencyTransactionInterface)
				{
					return;
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						//noinspection unchecked
						new ContinueProcessingTransactionTask(TransactionSavedState.INSTANCE.account, transaction, tender ).execute(TransactionSavedState.INSTANCE.transactionListener);
					}
				});
			}
			
			@Override
			public void transactionProgress(final ECLTransactionProgress transactionProgress, final ECLTransactionInterface transaction, final ECLTenderInterface tender)
			{
				displayMessageInProgressView(String.format("progress: %s", transactionProgress.name()), false);
				// Reboot and reconnect progress sets up the certificate files again, while every
				// other progress value is only displayed.
				switch (transactionProgress) {
					case FENTERIO_UPDATE_REBOOT:
					case EMV_KEY_UPDATE_REBOOT:
					case FIRMWARE_UPDATE_REBOOT:
					case PIN_PAD_RECONNECT: {
						try {
							Flavor.initializeCertificateFiles();
						} catch (IOException ioe) {
							displayMessageInProgressView("failed to initialize certificate files upon reconnect", false);
						}
						break;
					}
				}
			}
		};

		// Recorded before the start so that cancelTransaction and the signature paths can find
		// them. While currentTransaction is non-null, preProcessTransaction refuses to start
		// another transaction. The complete, cancel and fail callbacks clear it, and so does a
		// certificate failure below.
		TransactionSavedState.INSTANCE.currentTender = tender;
		TransactionSavedState.INSTANCE.currentTransaction = transaction;

		// If the certificate files fail, the stored tender and transaction are cleared and the
		// method returns.
		try {
			Flavor.initializeCertificateFiles();
		} catch (IOException ioe) {
			TransactionSavedState.INSTANCE.currentTender = null;
			TransactionSavedState.INSTANCE.currentTransaction = null;
			displayMessageInProgressView("failed to initialize certificate files", false);
			return;
		}

		// Now we call the startTransaction...
		//noinspection unchecked
		new StartTransactionTask(TransactionSavedState.INSTANCE.account, transaction, tender ).execute(TransactionSavedState.INSTANCE.transactionListener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		logger.info("lifecycle onPause");
		// The account is told the app is going inactive in both onPause and onStop, and active in
		// both onStart and onResume. Before the account exists, these calls are skipped.
		if (TransactionSavedState.INSTANCE.account != null)
			TransactionSavedState.INSTANCE.account.appWillResignActive();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		logger.info("lifecycle onResume");
		if (TransactionSavedState.INSTANCE.account != null)
			TransactionSavedState.INSTANCE.account.appDidBecomeActive();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		logger.info("lifecycle onStop");
		if (TransactionSavedState.INSTANCE.account != null)
			TransactionSavedState.INSTANCE.account.appWillResignActive();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		logger.info("lifecycle onStart");
		if (TransactionSavedState.INSTANCE.account != null)
			TransactionSavedState.INSTANCE.account.appDidBecomeActive();
	}
	
    /**
     * Implementation of activity menu item(s)
     * 
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item;

		// The credentials item appears only when the flavor needs it and the connection item only
		// when the flavor supports it. The account passed to MenuBuilder may still be null if
		// permissions are pending.
		if (Flavor.needCsdkToRetrieveAccountInformation()) {
			item = menu.add(R.string.credentials);
			item.setOnMenuItemClickListener(clickedItem -> {
				MenuBuilder.displayCredentialsDialog(this, credentials, TransactionSavedState.INSTANCE.account);
				return true;
			});
		}

		if (Flavor.supportConnectionConfiguration()) {
			item = menu.add(R.string.connection_configuration);
			item.setOnMenuItemClickListener((menuItem) -> {
				showConnectionDialog();
				return true;
			});
		}

		MenuBuilder.addMenuItems(menu, TransactionSavedState.INSTANCE.account, this);

		return true;
	}

	private void showConnectionDialog() {
    	ConnectionDialog dialog = new ConnectionDialog();
		// The activity is set before show, so the dialog can call back into it.
		dialog.setActivity(this);
		dialog.show(getSupportFragmentManager(), "Connection");
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		logger.info("lifecycle onSaveInstanceState");
		// Looks the view up again if it is still unset, because the text is read from it just
		// below.
		if (progressView == null)
			progressView = (TextView)findViewById(R.id.progressView);

		savedInstanceState.putString(PROGRESS_VIEW_TEXT, progressView.getText().toString());
		// A copy of the bundle is kept in the singleton, and onRestoreInstanceState prefers it
		// over the bundle the system returns.
		TransactionSavedState.INSTANCE.cachedInstanceState = (Bundle)savedInstanceState.clone();

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		logger.info("lifecycle onRestoreInstanceState");

		Bundle activeSavedInstanceState;

		// The cached copy wins whenever one exists. The system bundle is used only when nothing
		// has been cached yet.
		if (TransactionSavedState.INSTANCE.cachedInstanceState != null)
			activeSavedInstanceState = TransactionSavedState.INSTANCE.cachedInstanceState;
		else
			activeSavedInstanceState = savedInstanceState;

		super.onRestoreInstanceState(activeSavedInstanceState);
	}

	private void showMessage(final String message)
	{
		// Posting through the handler lets any thread call this. The dialog cannot be cancelled,
		// so only OK closes it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(message);
				builder.setCancelable(false);

				builder.setPositiveButton(R.string.ok,
						(dialog, id) -> dialog.cancel());

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Checks if a card reader that can be used for retrieving data exists and initialized.
	 *
	 * @return {@code true} is such a device exists, otherwise {@code false}.
	 */
	private boolean cardReaderReadyForWork() {
		// True only when a reader has been chosen and reports itself connected and initialized.
		// Otherwise the user sees a message and false is returned.
		if (_cardReaderInterface != null && _cardReaderInterface.isConnectedAndInitialized())
			return true;
		else {
			showMessage("Card reader not connected/initialized");
			return false;
		}
	}

	/**
	 * The index refers to the device list handed to createDeviceSelectionAlertDialog.
	 */
	private interface AlertDialogCallback {
    	void onSelectedDevice(int selectedIndex);
	}

	private void createDeviceSelectionAlertDialog(List<String> devices, String alertTitle, AlertDialogCallback callback) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
		builderSingle.setIcon(R.drawable.ic_launcher);
		builderSingle.setTitle(alertTitle);

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.select_dialog_singlechoice);
		// The adapter keeps the list order, so the index passed to the callback indexes the
		// caller's list directly. Cancel dismisses the dialog without calling the callback.
		arrayAdapter.addAll(devices);

		builderSingle.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

		builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
			callback.onSelectedDevice(which);
			dialog.dismiss();
		});
		builderSingle.show();
	}

	private void createPaymentAndAccountSelectionAlertDialog(ECLTransactionInterface transaction, ECLTenderInterface tender,
															 EnumSet<ECLTransactionPaymentAndAccountType> allowedTypes,
															 ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
		AlertDialog.Builder paymentAndAccountSelectionDialog = new AlertDialog.Builder(this);
		paymentAndAccountSelectionDialog.setIcon(R.drawable.ic_launcher);
		paymentAndAccountSelectionDialog.setTitle("Select a payment/account type");

		ArrayList<String> allowedValues = new ArrayList<>();
		// Choices are shown as toString text and parsed back with valueOf. This relies on each
		// constant's toString being its name.
		for (ECLTransactionPaymentAndAccountType allowedType: allowedTypes)
			allowedValues.add(allowedType.toString());
		final String [] allowedValueArray = allowedValues.toArray(new String[0]);

		// No item is checked at first (-1). Tapping an item sends it and dismisses the dialog at
		// once; closing the dialog any other way sends nothing.
		paymentAndAccountSelectionDialog.setSingleChoiceItems(allowedValueArray, -1,
				(dialog, item) -> {
					transactionProcessingCallbackListener.setTransactionPaymentAndAccountInfo(transaction, tender,
							ECLTransactionPaymentAndAccountType.valueOf(allowedValueArray[item]));
					dialog.dismiss();
				});
		paymentAndAccountSelectionDialog.show();
	}

	private void createAvsZipCodeAlertDialog(ECLTransactionInterface transactionInterface, ECLTenderInterface tenderInterface,
											 ECLAVSField eclAvsField, ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);

		String dialogTitle = "AVS ZIP Code";
		builder.setTitle(dialogTitle);
		builder.setMessage("Please provide zip code for the card you using:");

		// Setup the input
		final EditText input = new EditText(this);
		// Limits the keyboard to numbers. OK sends the text exactly as typed, which may be empty.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		builder.setView(input);

		builder.setPositiveButton(R.string.ok,
				(dialog, which) -> {
					transactionProcessingCallbackListener.setAvsFieldContent(transactionInterface,
							tenderInterface,
							eclAvsField,
							input.getText().toString());

					dialog.dismiss();
				});

		builder.show();
	}

	private void createExtraChargeDecisionAlertDialog(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLExtraChargeLookupOutcome extraChargeLookupOutcome, ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);

		String dialogTitle = "";
		// Any charge type other than the three handled ones leaves the title and the info text
		// empty.
		switch (extraChargeLookupOutcome.getExtraChargeType()) {
			case CREDIT_SURCHARGE:
				dialogTitle ="Surcharge Decision";
				break;

			case SERVICE_FEE_P:
			case SERVICE_FEE_A:
				dialogTitle = "Service Fee Decision";
				break;
		}
		builder.setTitle(dialogTitle);

		String extraChargeInfo = "";
		switch (extraChargeLookupOutcome.getExtraChargeType()) {
			case CREDIT_SURCHARGE:
				extraChargeInfo = "You will be assessed " + extraChargeLookupOutcome.getExtraChargePercent() + "% surcharge for using a credit card";
				break;

			case SERVICE_FEE_P:
				extraChargeInfo =  "You will be assessed " + extraChargeLookupOutcome.getExtraChargePercent() + "% service fee";
				break;

			case SERVICE_FEE_A:
				// The flat fee is formatted in the default locale with the false flag. The total
				// above goes through formatWithCurrencySymbol instead.
				extraChargeInfo =  "You will be assessed a service fee amount of " + ECLMoneyUtil.formatECLMoneyAsStringCurrency(extraChargeLookupOutcome.getExtraChargeAmount(), Locale.getDefault(), false);
				break;
		}

		builder.setMessage("Total Amount: " + formatWithCurrencySymbol(extraChargeLookupOutcome.getTotalAmount()) + "\n\n" + extraChargeInfo);

		// Cancel sends DECLINE and Accept sends ACCEPT, each through setExtraChargeDecision.
		builder.setNegativeButton(R.string.cancel,
				(dialog, which) -> {
					setExtraChargeDecision(transactionProcessingCallbackListener, transaction, tender, extraChargeLookupOutcome, ECLExtraChargeDecision.DECLINE);

					dialog.dismiss();
				});

		builder.setPositiveButton(R.string.accept,
				(dialog, which) -> {
					setExtraChargeDecision(transactionProcessingCallbackListener, transaction, tender, extraChargeLookupOutcome, ECLExtraChargeDecision.ACCEPT);

					dialog.dismiss();
				});

		builder.show();
	}

	private void createSurchargeConfirmationAlertDialog(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLExtraChargeLookupOutcome extraChargeLookupOutcome, ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);

		builder.setTitle("Surcharge Confirmation");
		builder.setMessage("Total Amount: " + formatWithCurrencySymbol(extraChargeLookupOutcome.getTotalAmount()) + "\n\nYou will be assessed a " + extraChargeLookupOutcome.getExtraChargePercent() + "% surcharge for using a credit card");

		builder.setPositiveButton(R.string.accept,
				(dialog, which) -> {
					setExtraChargeDecision(transactionProcessingCallbackListener, transaction, tender, extraChargeLookupOutcome, ECLExtraChargeDecision.ACCEPT);

					dialog.dismiss();
				});

		// The surcharge dialog adds a third choice, CHANGE_CARD, alongside ACCEPT and DECLINE.
		builder.setNeutralButton(R.string.change_card,
				(dialog, which) -> {
					setExtraChargeDecision(transactionProcessingCallbackListener, transaction, tender, extraChargeLookupOutcome, ECLExtraChargeDecision.CHANGE_CARD);

					dialog.dismiss();
				});
		builder.setNegativeButton(R.string.cancel,
				(dialog, which) -> {
					setExtraChargeDecision(transactionProcessingCallbackListener, transaction, tender, extraChargeLookupOutcome, ECLExtraChargeDecision.DECLINE);

					dialog.dismiss();
				});

		builder.show();
	}

	private void createServiceFeeConfirmationAlertDialog(ECLTransactionInterface transaction, ECLTenderInterface tender, ECLExtraChargeLookupOutcome extraChargeLookupOutcome, ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);

		builder.setTitle("Service Fee Confirmation");
		// For SERVICE_FEE_A the message says a flat service fee amount of the formatted fee.
		// Otherwise it reads the percent, then a percent sign, then service fee; for example,
		// percent 3 gives a 3% service fee.
		builder.setMessage("Total Amount: " + formatWithCurrencySymbol(extraChargeLookupOutcome.getTotalAmount()) + "\n\n"
				+ "You will be assessed a "
				+ (extraChargeLookupOutcome.getExtraChargeType() == ECLExtraChargeType.SERVICE_FEE_A ? "flat " : extraChargeLookupOutcome.getExtraChargePercent() + "% ")
				+ "service fee"+ (extraChargeLookupOutcome.getExtraChargeType() == ECLExtraChargeType.SERVICE_FEE_A ? " amount of " + formatWithCurrencySymbol(extraChargeLookupOutcome.getExtraChargeAmount()) : ""));

		builder.setPositiveButton(R.string.accept,
				(dialog, which) -> {
					setExtraChargeDecision(transactionProcessingCallbackListener, transaction, tender, extraChargeLookupOutcome, ECLExtraChargeDecision.ACCEPT);

					dialog.dismiss();
				});

		builder.setNegativeButton(R.string.cancel,
				(dialog, which) -> {
					setExtraChargeDecision(transactionProcessingCallbackListener, transaction, tender, extraChargeLookupOutcome, ECLExtraChargeDecision.DECLINE);

					dialog.dismiss();
				});

		builder.show();
	}

	private void setExtraChargeDecision(ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener, ECLTransactionInterface transaction, ECLTenderInterface tender, ECLExtraChargeLookupOutcome extraChargeLookupOutcome, ECLExtraChargeDecision extraChargeDecision) {
		// The decision is sent from a new thread, not from the dialog's click handler on the main
		// thread.
		new Thread(() -> transactionProcessingCallbackListener.setExtraChargeDecision(transaction, tender, extraChargeLookupOutcome, extraChargeDecision)).start();
	}

	/**
	 * Starts task (running in a separate thread) to retrieve card data.
	 *
	 * @param cardEntryTypes - card input types allowed for the transaction
	 */
    public void queryCardData(final EnumSet<ECLCardEntryType> cardEntryTypes)
    {
    	// The readiness check runs on the caller's thread, and only the retrieval itself moves to
    	// a new thread.
    	if (!cardReaderReadyForWork())
    		return;

    	new Thread(() -> _queryCardData(cardEntryTypes)).start();
    }

	private String maskPan(final String pan) {
		if (pan == null)
			return null;
		// Masks all the PAN except for the first six and the last four digits. All remaining digits will be replaced with the number zero.
		return pan.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "0");
	}

    /* Sets up ECLCardReaderRetrieveCardDataListener callback listener and invokes method to retrieve card data */
    private void _queryCardData(final EnumSet<ECLCardEntryType> cardEntryTypes) {
		// The reader's callbacks are not assumed to arrive on the main thread, so each one posts
		// its UI work to the handler.
		_cardReaderInterface.retrieveCardData(new ECLCardReaderRetrieveCardDataListener()
		{
			
			@Override
			public void cardReaderRetrieveCardDataError(ECLCardReaderInterface _cardReaderInterface, final ECCError error)
			{
				handler.post(() -> displayMessageInProgressView("Card reader error: " + error.getDebugDescription(), false));
			}

			@Override
			public void cardReaderProvidedEmvData(ECLCardReaderInterface eclCardReaderInterface, final ECLEmvCardData emvCardData)
			{
				handler.post(() -> {
					displayMessageInProgressView("Account Type: " + emvCardData.getAccountType(), false);
					displayMessageInProgressView("Mac Value: " + emvCardData.getMacValue(), false);
					displayMessageInProgressView("Pin Block: " + emvCardData.getPinBlock(), false);
				});
			}

			@Override
			public void cardReaderProvidedSwipeData(ECLCardReaderInterface eclCardReaderInterface, final ECLMagStripeOnlyData magStripeCardData)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						ECLMagStripeOnlyData eclMagStripeCardData = magStripeCardData;
						prevMagStripeCardData = eclMagStripeCardData;
						// formatString shows NOT SET for null strings. The source and the two
						// format values are dereferenced with toString without a null check.
						displayMessageInProgressView("Track1 data: " + formatString(eclMagStripeCardData.getEncryptedTrack1Data()), false);
						displayMessageInProgressView("Track2 data: " + formatString(eclMagStripeCardData.getEncryptedTrack2Data()), false);
						displayMessageInProgressView("Combined Track Data: " + formatString(eclMagStripeCardData.getEncryptedCombineTrack1Data()), false);
						displayMessageInProgressView("First Name: " + formatString(eclMagStripeCardData.getFirstName()), false);
						displayMessageInProgressView("Last Name: " + formatString(eclMagStripeCardData.getLastName()), false);
						displayMessageInProgressView("Masked Pan: " + formatString(eclMagStripeCardData.getMaskedPan()), false);
						displayMessageInProgressView("KSN: " + formatString(eclMagStripeCardData.getKsn()), false);
						displayMessageInProgressView("Card Entry Type: " + formatString(eclMagStripeCardData.getSource().toString()), false);
						displayMessageInProgressView("Service Code: " + formatString(eclMagStripeCardData.getServiceCode()), false);
						displayMessageInProgressView("Expiration Date: " + formatString(eclMagStripeCardData.getExpirationDate()), false);
						displayMessageInProgressView("CardEncryptionFormat: " + formatString(eclMagStripeCardData.getCardEncryptionFormat().toString()), false);
						displayMessageInProgressView("TrackDataFormat: " + formatString(eclMagStripeCardData.getTrackDataFormat().toString()), false);
						// Only the masked form of the PAN is handed to printMan.
						printMan.setMaskedPan(maskPan(eclMagStripeCardData.getMaskedPan()));
					}
				});

			}

			@Override
			public void cardReaderProgress(ECLCardReaderInterface eclCardReaderInterface, final ECLTransactionProgress eclTransactionProgress) {
				handler.post(() -> displayMessageInProgressView("Card Reader Progress: " + eclTransactionProgress.toString(), false));
			}
		}, cardEntryTypes);
	}

    public void setDailyRebootTime(final ECLTime rebootTime)
    {
		if (!cardReaderReadyForWork())
			return;

		// Checks readiness on the caller's thread, then sends the request from a new thread.
		new Thread(() -> _setDailyRebootTime(rebootTime)).start();
    }

    private void _setDailyRebootTime(ECLTime rebootTime) {
    	_cardReaderInterface.setDailyRebootTime(rebootTime, new ECLCardReaderSetDailyRebootTimeListener() {
			@Override
			public void cardReaderSetDailyRebootTimeSuccess(ECLCardReaderInterface eclCardReaderInterface) {
				handler.post(() -> displayMessageInProgressView("Successfully set card reader daily reboot time", false));
			}

			@Override
			public void cardReaderSetDailyRebootTimeError(ECLCardReaderInterface eclCardReaderInterface, final ECCError eccError) {
				handler.post(() -> displayMessageInProgressView("cardReaderSetDailyRebootTimeError: " + eccError.getDebugDescription(), false));
			}

			@Override
			public void cardReaderProgress(ECLCardReaderInterface eclCardReaderInterface, final ECLTransactionProgress eclTransactionProgress) {
				handler.post(() -> displayMessageInProgressView("Card Reader Progress: " + eclTransactionProgress.toString(), false));
			}
		});
	}

	public void getDailyRebootTime() {
		if (!cardReaderReadyForWork())
			return;

		new Thread(this::_getDailyRebootTime).start();
	}

	private void _getDailyRebootTime() {
    	_cardReaderInterface.getDailyRebootTime(new ECLCardReaderGetDailyRebootTimeListener() {
			@Override
			public void cardReaderGetDailyRebootTimeSuccess(ECLCardReaderInterface eclCardReaderInterface, ECLTime rebootTime) {
				final String rebootTimeString;
				if (rebootTime == null)
					rebootTimeString = "null";
				else
					rebootTimeString = String.format(Locale.US, "%02d:%02d", rebootTime.getHour(), rebootTime.getMinute());
				displayMessage("Daily reboot time: " + rebootTimeString);		// displayMessage() posts to the UI thread
			}

			@Override
			public void cardReaderGetDailyRebootTimeError(ECLCardReaderInterface eclCardReaderInterface, ECCError error) {
				// The error is written using its toString.
				displayMessage("Error getting daily reboot time; " + error);
			}
		});
	}

	private String formatString(final String text) {
		if (text == null)
			return "<NOT SET>";

		return text;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on request code 1 while a tender is recorded. OK decodes the signature bytes
		// and attaches them; CANCELED drops the signature; other result codes resume nothing.
		if (requestCode == 1 && TransactionSavedState.INSTANCE.currentTender != null) {
			if (resultCode == Activity.RESULT_OK) {
				// Get the result of signing activity. This is byte [] in a form of bitmap
				byte[] bitmap = data.getByteArrayExtra("signature");
				// Convert byte [] bitmap to the bitmap
				final ECLCardTenderInterface cardTender = (ECLCardTenderInterface) TransactionSavedState.INSTANCE.currentTender;

				BitmapFactory.Options myOptions = new BitmapFactory.Options();
				myOptions.inSampleSize = 4;

				Bitmap bitmapObj = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
				AndroidBitmap commerceBitmap = new AndroidBitmap(bitmapObj);

				ECLSignatureData signatureData = new ECLSignatureData(commerceBitmap);
				cardTender.setDigitalSignature(signatureData);

				// In both branches, processing resumes on the handler with the transaction, tender
				// and listener stored in the singleton.
				handler.post(() -> TransactionSavedState.INSTANCE.account.getTransactionProcessor().continueProcessingTransaction(TransactionSavedState.INSTANCE.currentTransaction, TransactionSavedState.INSTANCE.currentTender, TransactionSavedState.INSTANCE.transactionListener));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				final ECLCardTenderInterface cardTender = (ECLCardTenderInterface) TransactionSavedState.INSTANCE.currentTender;
				cardTender.cancelSignature();

				handler.post(() -> TransactionSavedState.INSTANCE.account.getTransactionProcessor().continueProcessingTransaction(TransactionSavedState.INSTANCE.currentTransaction, TransactionSavedState.INSTANCE.currentTender, TransactionSavedState.INSTANCE.transactionListener));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void continueTransaction(int resultCode, byte[] bitmap) {
		// Does the same as onActivityResult for callers that pass the result directly. An OK
		// result with a null bitmap does nothing, and both branches cast the current tender to a
		// card tender.
		if (TransactionSavedState.INSTANCE.currentTender == null) {
			return;
		}

		if (resultCode == Activity.RESULT_OK && bitmap != null) {
			// Convert byte [] bitmap to the bitmap
			final ECLCardTenderInterface cardTender = (ECLCardTenderInterface) TransactionSavedState.INSTANCE.currentTender;

			BitmapFactory.Options myOptions = new BitmapFactory.Options();
			myOptions.inSampleSize = 4;

			Bitmap bitmapObj = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
			AndroidBitmap commerceBitmap = new AndroidBitmap(bitmapObj);

			ECLSignatureData signatureData = new ECLSignatureData(commerceBitmap);
			cardTender.setDigitalSignature(signatureData);

			handler.post(() -> TransactionSavedState.INSTANCE.account.getTransactionProcessor().continueProcessingTransaction(TransactionSavedState.INSTANCE.currentTransaction, TransactionSavedState.INSTANCE.currentTender, TransactionSavedState.INSTANCE.transactionListener));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			final ECLCardTenderInterface cardTender = (ECLCardTenderInterface) TransactionSavedState.INSTANCE.currentTender;
			cardTender.cancelSignature();

			handler.post(() -> TransactionSavedState.INSTANCE.account.getTransactionProcessor().continueProcessingTransaction(TransactionSavedState.INSTANCE.currentTransaction, TransactionSavedState.INSTANCE.currentTender, TransactionSavedState.INSTANCE.transactionListener));
		}
	}

	public void displayMessage(String msg)
	{
		// runOnUiThread runs at once when already on the UI thread and otherwise queues the call.
		this.runOnUiThread(() -> displayMessageInProgressView(msg, false));
	}

	public void displayMessageInProgressView(String message, boolean clearProgressViewBeforeMessage, boolean writeToLog) {
		displayMessageInProgressView(message, clearProgressViewBeforeMessage);
		if (writeToLog)
			logger.info(message);
	}

	/**
	 * Looks the view up again if it is unset. If it is still null, the message is dropped without
	 * logging.
	 */
	public void displayMessageInProgressView(String message, boolean clearProgressViewBeforeMessage) {
		if (progressView == null)
			progressView = (TextView)findViewById(R.id.progressView);
		if (progressView != null)
			runOnUiThread(new MainActivity.DisplayMessage(progressView, scrollProgressView, message, clearProgressViewBeforeMessage));
	}

	/**
	 * Holds the views and message captured when it was created, so the update can be queued from
	 * any thread and applied on the UI thread.
	 */
	private static class DisplayMessage implements Runnable
	{
		private final TextView textView;
		private final ScrollView scrollProgressView;
		private final String message;
		private final boolean clearProgressViewBeforeMessage;

		DisplayMessage(TextView textView, ScrollView scrollProgressView, String message, boolean clearProgressViewBeforeMessage)
		{
			this.textView = textView;
			this.scrollProgressView = scrollProgressView;
			this.message = message;
			this.clearProgressViewBeforeMessage = clearProgressViewBeforeMessage;
		}

		@Override
		public void run()
		{
			// Appending adds a leading newline, so each message starts on its own line, while the
			// clear flag replaces the whole text.
			if (clearProgressViewBeforeMessage == false)
				textView.append("\n" + message);
			else
				textView.setText(message);
			scrollToBottomOfProgressView();
		}

		private void scrollToBottomOfProgressView()
		{
			// The scroll is posted so that it runs after the new text has been laid out; run
			// immediately, it would not reach the new bottom.
			scrollProgressView.post(() -> scrollProgressView.fullScroll(ScrollView.FOCUS_DOWN));
		}
	}

	private String buildErrorString(String description, ECCError error) {
		// For example, one error with two nested errors, one of which has a message, produces four
		// lines. Only one level of nesting is walked.
		StringBuilder errorString = new StringBuilder();

		errorString.append("Error: ");
		errorString.append(error.getDescription(description));
		errorString.append("\n");

		List<ECCError> nestedErrors = error.getNestedErrors();
		if (nestedErrors == null || nestedErrors.isEmpty())
			return errorString.toString();

		for (ECCError nestedError : nestedErrors) {
			errorString.append("--- Nested Error: ");
			errorString.append(nestedError.getDescription(description));
			errorString.append("\n");

			String errorMessage = nestedError.getErrorMessage();
			if (errorMessage != null && !errorMessage.isEmpty()) {
				errorString.append("--- Nested Error Message: ");
				errorString.append(errorMessage);
				errorString.append("\n");
			}
		}

		return errorString.toString();
	}

	public void displayErrorInProgressView(String description, ECCError error) {
		// A null description or error leaves the log untouched. Otherwise the text is shown and
		// logged at error level.
		if ((description == null) || (error == null))
			return;

		String errorString = buildErrorString(description, error);
		displayMessageInProgressView(errorString, false);
		logger.error(errorString);
	}

	/**
	 * Returns null until some onCreate has assigned it.
	 */
	public static SharedPreferences getAutomationPrefs() {
    	return automationPrefs;
	}

	public static SharedPreferences getSettingsPrefs() {
    	return settingsPrefs;
	}
}
