/*
 * Shows a dialog for editing the commerce library's connection criteria: which device providers,
 * connection types and device types are enabled, plus an optional IP host, port and TLS flag.
 * onCreate opens a private preferences file. onCreateDialog inflates the layout, binds each
 * checkbox to its enum value in three maps, and fills the widgets from the shared
 * ECLConnectionConfiguration instance. Each group has a default box; when it is ticked, the
 * group's other boxes are disabled and the group's getter returns null instead of a set. Save
 * builds criteria from the widgets, applies them, mirrors them into preferences and reinitializes
 * through Flavor, while reset clears both the configuration and preferences.
 */
package com.fenterio.commerce.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.fenterio.commerce.ECLCommerceException;
import com.fenterio.commerce.ECLConnectionConfiguration;
import com.fenterio.commerce.datatype.ECLConnectionCriteria;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLDeviceProviderType;
import com.fenterio.commerce.datatype.ECLDeviceType;
import com.fenterio.commerce.datatype.ECLEncryptionScheme;
import com.fenterio.commerce.datatype.ECLInetAddress;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ConnectionDialog extends DialogFragment {
    public static final String TAG = "Connection";

    /**
     * Obtained once from getInstance; onCreateDialog reads the current criteria from it, and save
     * and reset write new criteria to it.
     */
    private final ECLConnectionConfiguration config = ECLConnectionConfiguration.getInstance();

    private MainActivity mainActivity;
    /**
     * Set in onCreate to the "connection.preferences" file; save and reset write the user's
     * choices here.
     */
    private SharedPreferences preferences;

    private CheckBox cbProviderTypesDefault;
    private CheckBox cbRbaUpp;
    private CheckBox cbRua;
    private CheckBox cbMagtek;
    private CheckBox cbStar;
    private CheckBox cbEpson;
    private CheckBox cbRdm;

    private CheckBox cbConnectionTypesDefault;
    private CheckBox cbUsb;
    private CheckBox cbBt;
    private CheckBox cbIp;
    private CheckBox cbAudio;

    private CheckBox cbDeviceTypesDefault;
    private CheckBox cbCardReader;
    private CheckBox cbCheckReader;
    private CheckBox cbPrinter;

    private EditText hostEditText;
    private EditText portEditText;
    private CheckBox cbIsSecured;

    /**
     * Each map links one checkbox to the enum value it enables. The maps are filled in
     * onCreateDialog after the views are found, and a group's default box is never a key.
     */
    private final Map<CheckBox, ECLDeviceProviderType> cbToProviderTypeMap =
            new HashMap<>();

    private final Map<CheckBox, ECLConnectionType> cbToConnectionTypeMap =
            new HashMap<>();

    private final Map<CheckBox, ECLDeviceType> cbToDeviceTypeMap =
            new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity is cast to MainActivity, so the dialog expects to be shown from
        // that activity.
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Get a handle to the connection preferences
            preferences = mainActivity.getSharedPreferences("connection.preferences", Context.MODE_PRIVATE);
        }
    }

    /**
     * Override default DialogFragment onCreateDialog method to define a custom dialog
     * @param savedInstanceState
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Constructs builder
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        // Get the layout inflater
        LayoutInflater inflater = mainActivity.getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_configure_connection, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view);
        // The positive button carries the cancel label and the negative one the save label; the
        // null listeners are replaced in the show listener below.
        builder.setTitle(R.string.ip_title)
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.save, null)
                .setNeutralButton(R.string.reset, null);

        final AlertDialog dialog = builder.create();
        // Overrides default button behavior but requires customizing button OnClickListener
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view1 -> dismiss());

            Button button2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            button2.setOnClickListener(view12 -> save());

            Button button3 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            button3.setOnClickListener(view13 -> reset());
        });

        // Get handles to the view objects
        cbProviderTypesDefault = view.findViewById(R.id.cbProviderTypeDefault);
        cbRbaUpp = view.findViewById(R.id.cbRbaUpp);
        cbRua = view.findViewById(R.id.cbRua);
        cbMagtek = view.findViewById(R.id.cbMagtek);
        cbStar = view.findViewById(R.id.cbStar);
        cbEpson = view.findViewById(R.id.cbEpson);
        cbRdm = view.findViewById(R.id.cbRdm);
        cbConnectionTypesDefault = view.findViewById(R.id.cbConnectionTypeDefault);
        cbUsb = view.findViewById(R.id.cbUsb);
        cbBt = view.findViewById(R.id.cbBt);
        cbIp = view.findViewById(R.id.cbIp);
        cbAudio = view.findViewById(R.id.cbAudio);
        cbDeviceTypesDefault = view.findViewById(R.id.cbDeviceTypeDefault);
        cbCardReader = view.findViewById(R.id.cbCardReader);
        cbCheckReader = view.findViewById(R.id.cbCheckReader);
        cbPrinter = view.findViewById(R.id.cbPrinter);
        hostEditText = view.findViewById(R.id.ip_host);
        portEditText = view.findViewById(R.id.ip_port);
        cbIsSecured = view.findViewById(R.id.cbInetSecured);

        // Initialize Check Box Maps
        initializeProviderTypeCheckBoxesMap();
        // The maps must be filled before the default-box listeners fire, because each listener
        // enables or disables exactly its map's keys.
        initializeConnectionTypeCheckBoxesMap();
        initializeDeviceTypeCheckBoxesMap();

        // Setup CheckBox click listener
        setupProviderTypeDefaultCheckBoxListener();
        // Listeners are attached before the boxes are initialised, so ticking a default box below
        // immediately disables its group.
        setupConnectionTypeDefaultCheckBoxListener();
        setupDeviceTypeDefaultCheckBoxListener();

        // Get current configuration from global config object & initialize values
        ECLConnectionCriteria currentCriteria = config.getConnectionCriteria();
        setupProviderTypeCheckBoxes(currentCriteria.getEnabledDeviceProviderTypes());
        setupConnectionTypeCheckBoxes(currentCriteria.getEnabledConnectionTypes());
        setupDeviceTypeCheckBoxes(currentCriteria.getEnabledDeviceTypes());

        ECLInetAddress inetAddress = currentCriteria.getInetAddress();
        if (inetAddress != null) {
            // A host equal to this literal, or a port of 9876, leaves its field empty; any other
            // value is shown as text, e.g. port 8080 appears as "8080".
            if (inetAddress.host != null && !inetAddress.host.equals("192.168.98.1")) {
                hostEditText.setText(inetAddress.host);
            }
            if (inetAddress.port != 9876) {
                portEditText.setText(String.format(Locale.US, "%d", inetAddress.port));
            }

            // Only TLS_12 ticks the secured box; any other scheme leaves it unticked.
            cbIsSecured.setChecked(inetAddress.encryptionScheme == ECLEncryptionScheme.TLS_12);
        }

        // Setup Focus change listeners for hostEditText & portEditText to hide keyboard
        hostEditText.setOnFocusChangeListener((view1, flagOnClick) -> {
            if (!flagOnClick) {
                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
            }
        });
        // Same behaviour as the host field: the keyboard is hidden only on focus loss.
        portEditText.setOnFocusChangeListener((view12, flagOnClick) -> {
            if (!flagOnClick) {
                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view12.getWindowToken(), 0);
            }
        });
        return dialog;
    }
    /**
     * Lets a caller supply the activity directly; if onCreate runs afterwards, it replaces the
     * value with getActivity().
     */
    public void setActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Builds connection criteria from the widgets and applies them. If they are rejected, it shows
     * an error alert and keeps the dialog open without touching preferences. Otherwise it stores
     * the settings, reinitializes through Flavor using the application context, and dismisses.
     */
    private void save() {
        String host = hostEditText.getText().toString().trim();
        String port = portEditText.getText().toString().trim();
        boolean secure = cbIsSecured.isChecked();

        ECLInetAddress ipAddress = null;
        try {
            // An empty or non-numeric port, e.g. "" or "80a", throws NumberFormatException and
            // leaves ipAddress null, so the criteria carry no inet address. Out-of-range numbers
            // such as 70000 still parse here, and the host is not checked.
            ipAddress = new ECLInetAddress(host, Integer.parseInt(port),
                    secure ? ECLEncryptionScheme.TLS_12 : ECLEncryptionScheme.NONE);
        }
        catch (NumberFormatException e){
            Log.e(TAG, "Exception when parsing port, invalid number provided");
        }

        // Each getter returns null when its group's default box is ticked; otherwise it returns
        // the set of ticked boxes, which may be empty.
        EnumSet<ECLDeviceProviderType> providerTypesToEnable = getProviderTypesToEnable();
        EnumSet<ECLConnectionType> connectionTypesToEnable = getConnectionTypesToEnable();
        EnumSet<ECLDeviceType> deviceTypesToEnable = getDeviceTypesToEnable();

        ECLConnectionCriteria.Builder criteriaBuilder = new ECLConnectionCriteria.Builder();
        ECLConnectionCriteria	criteria = criteriaBuilder
                .setEnabledDeviceProviderTypes(providerTypesToEnable)
                .setEnabledConnectionTypes(connectionTypesToEnable)
                .setEnabledDeviceTypes(deviceTypesToEnable)
                .setInetAddress(ipAddress).build();

        try {
            // Validation is left to setConnectionCriteria; on ECLCommerceException, preferences
            // are not written and Flavor is not reinitialized.
            config.setConnectionCriteria(criteria);
        }
        catch (ECLCommerceException e) {
            Log.e(TAG, "Exception when setting connection criteria");
            AlertDialog.Builder alertDialogBuilder =
                    new  AlertDialog.Builder(mainActivity);
            alertDialogBuilder.setTitle("Connection Configuration Error");
            alertDialogBuilder.setMessage("Connection Criteria Invalid");
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return;
        }

        // Save Connection configuration details in a local shared preference file
        Set<String> enabledProviders = null;
        if (providerTypesToEnable != null) {
            enabledProviders = new HashSet<>();
            for (ECLDeviceProviderType deviceProviderType : providerTypesToEnable) {
                enabledProviders.add(deviceProviderType.name());
            }
        }

        Set<String> enabledConnectionTypes = null;
        if (connectionTypesToEnable != null) {
            enabledConnectionTypes = new HashSet<>();
            for (ECLConnectionType connectionType : connectionTypesToEnable) {
                enabledConnectionTypes.add(connectionType.name());
            }
        }

        Set<String> enabledDeviceTypes = null;
        if (deviceTypesToEnable != null) {
            enabledDeviceTypes = new HashSet<>();
            for (ECLDeviceType deviceType : deviceTypesToEnable) {
                enabledDeviceTypes.add(deviceType.name());
            }
        }

        if (enabledProviders != null) {
            for (String pType : enabledProviders){
                Log.d("aabb", pType);
            }
        }
        SharedPreferences.Editor edit = preferences.edit();

        // Store criteria
        edit.putStringSet("enabledDeviceProviderTypes", enabledProviders);
        edit.putStringSet("enabledConnectionTypes", enabledConnectionTypes);
        edit.putStringSet("enabledDeviceTypes", enabledDeviceTypes);
        // Host and port are saved as their trimmed text, even when the port failed to parse and no
        // inet address was applied.
        edit.putString("cardReaderInetHost", host);
        edit.putString("cardReaderInetPort", port);
        edit.putBoolean("cardReaderInetSecured", secure);
        edit.apply();

        // Apply connection criteria via call to the initialize method
        Flavor.initialize(mainActivity.getApplicationContext());
        dismiss();
    }

    /**
     * Clears the criteria on the shared configuration, ignoring any exception. It then removes the
     * three set keys, stores an empty host and port and false for secured, and dismisses. Unlike
     * save, it does not call Flavor.initialize.
     */
    private void reset() {
        // Reset connection configuration details
        try {
            config.setConnectionCriteria(null);
        }
        catch (ECLCommerceException ignored) { }
        // Reset Connection configuration details stored in the local shared preferences file
        SharedPreferences.Editor edit = preferences.edit();

        // Reset criteria
        edit.putStringSet("enabledDeviceProviderTypes", null);
        edit.putStringSet("enabledConnectionTypes", null);
        edit.putStringSet("enabledDeviceTypes", null);

        edit.putString("cardReaderInetHost", "");
        edit.putString("cardReaderInetPort", "");
        edit.putBoolean("cardReaderInetSecured", false);
        edit.apply();
        dismiss();
    }

    /** START: Provider Type helper functions */
    private void initializeProviderTypeCheckBoxesMap() {
        cbToProviderTypeMap.put(cbRbaUpp, ECLDeviceProviderType.INGENICO_RBA_UPP);
        cbToProviderTypeMap.put(cbRua, ECLDeviceProviderType.ROAM_RUA);
        cbToProviderTypeMap.put(cbMagtek, ECLDeviceProviderType.MAGTEK);
        cbToProviderTypeMap.put(cbStar, ECLDeviceProviderType.STAR);
        cbToProviderTypeMap.put(cbEpson, ECLDeviceProviderType.EPSON);
        cbToProviderTypeMap.put(cbRdm, ECLDeviceProviderType.RDM);
    }

    private void setupProviderTypeDefaultCheckBoxListener() {
        // Ticking the default box disables every provider box and unticking re-enables them; their
        // checked state is left unchanged.
        cbProviderTypesDefault.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (CheckBox checkBox : cbToProviderTypeMap.keySet()) {
                checkBox.setEnabled(!isChecked);
            }
        });
    }

    /**
     * Ticks the default box only when the given set contains every provider value. For example,
     * {MAGTEK, STAR} leaves it unticked, ticks cbMagtek and cbStar, and unticks the other four.
     * When the default is ticked, the individual boxes keep their layout state.
     */
    private void setupProviderTypeCheckBoxes(EnumSet<ECLDeviceProviderType> enabledProvidersEnumSet) {
        Log.d("aabb22", ""+ enabledProvidersEnumSet.size());
        cbProviderTypesDefault.setChecked(enabledProvidersEnumSet.containsAll(EnumSet.allOf(ECLDeviceProviderType.class)));

        if (!cbProviderTypesDefault.isChecked()) {
            // Assigns check box state based on the entry set of the map
            for (Map.Entry<CheckBox, ECLDeviceProviderType> entry : cbToProviderTypeMap.entrySet()) {
                CheckBox cb = entry.getKey();
                ECLDeviceProviderType providerType = entry.getValue();
                cb.setChecked(enabledProvidersEnumSet.contains(providerType));
            }
        }
    }

    /**
     * With the default box unticked, this returns a new set of the ticked providers, even if all
     * six are ticked or none are; null is returned only for the default choice.
     */
    private EnumSet<ECLDeviceProviderType> getProviderTypesToEnable() {
        EnumSet<ECLDeviceProviderType> providerTypesToEnable = null;
        if (!cbProviderTypesDefault.isChecked()) {
            providerTypesToEnable = EnumSet.noneOf(ECLDeviceProviderType.class);

            for (Map.Entry<CheckBox, ECLDeviceProviderType> entry : cbToProviderTypeMap.entrySet()) {
                CheckBox cb = entry.getKey();
                ECLDeviceProviderType providerType = entry.getValue();
                // Adds check box entry to enumeration set
                if (cb.isChecked()) {
                    providerTypesToEnable.add(providerType);
                }
            }
        }
        return providerTypesToEnable;
    }
    /** END: Provider Type helper functions */

    /** START: Connection Type helper functions */
    private void initializeConnectionTypeCheckBoxesMap() {
        cbToConnectionTypeMap.put(cbUsb, ECLConnectionType.USB);
        cbToConnectionTypeMap.put(cbBt, ECLConnectionType.BT);
        cbToConnectionTypeMap.put(cbIp, ECLConnectionType.IP);
        cbToConnectionTypeMap.put(cbAudio, ECLConnectionType.AUDIO);
    }

    private void setupConnectionTypeDefaultCheckBoxListener() {
        // Same rule as the provider group: the default box toggles only the enabled state of the
        // four connection boxes.
        cbConnectionTypesDefault.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (CheckBox checkBox : cbToConnectionTypeMap.keySet()) {
                checkBox.setEnabled(!isChecked);
            }
        });
    }

    private void setupConnectionTypeCheckBoxes(EnumSet<ECLConnectionType> enabledConnectionTypesEnumSet) {
        // The default box is ticked only if all connection types are present; e.g. {USB, IP}
        // leaves it unticked and ticks just cbUsb and cbIp.
        cbConnectionTypesDefault.setChecked(enabledConnectionTypesEnumSet.containsAll(EnumSet.allOf(ECLConnectionType.class)));

        if (!cbConnectionTypesDefault.isChecked()) {
            // Assigns check box state based on the entry set of the map
            for (Map.Entry<CheckBox, ECLConnectionType> entry : cbToConnectionTypeMap.entrySet()) {
                CheckBox cb = entry.getKey();
                ECLConnectionType connectionType = entry.getValue();

                cb.setChecked(enabledConnectionTypesEnumSet.contains(connectionType));
            }
        }
    }

    private EnumSet<ECLConnectionType> getConnectionTypesToEnable() {
        EnumSet<ECLConnectionType> connectionTypesToEnable = null;
        // Null signals the default choice; otherwise the result holds exactly the ticked
        // connection types.
        if (!cbConnectionTypesDefault.isChecked()) {
            connectionTypesToEnable = EnumSet.noneOf(ECLConnectionType.class);

            for (Map.Entry<CheckBox, ECLConnectionType> entry : cbToConnectionTypeMap.entrySet()) {
                CheckBox cb = entry.getKey();
                ECLConnectionType connectionType = entry.getValue();
                // Adds check box entry to enumeration set
                if (cb.isChecked()) {
                    connectionTypesToEnable.add(connectionType);
                }
            }
        }
        return connectionTypesToEnable;
    }
    /** END: Connection Type helper functions */

    /** START: Device Types helper functions */
    private void initializeDeviceTypeCheckBoxesMap() {
        cbToDeviceTypeMap.put(cbCardReader, ECLDeviceType.CARD_READER);
        cbToDeviceTypeMap.put(cbCheckReader, ECLDeviceType.CHECK_READER);
        cbToDeviceTypeMap.put(cbPrinter, ECLDeviceType.PRINTER);
    }

    private void setupDeviceTypeDefaultCheckBoxListener() {
        // Same rule for device types: the default box toggles only the enabled state of the three
        // device boxes.
        cbDeviceTypesDefault.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (CheckBox checkBox : cbToDeviceTypeMap.keySet()) {
                checkBox.setEnabled(!isChecked);
            }
        });
    }

    private void setupDeviceTypeCheckBoxes(EnumSet<ECLDeviceType> enabledDeviceTypesEnumSet) {
        // The default box is ticked only if all device types are present; e.g. {PRINTER} ticks
        // only cbPrinter.
        cbDeviceTypesDefault.setChecked(enabledDeviceTypesEnumSet.containsAll(EnumSet.allOf(ECLDeviceType.class)));

        if (!cbDeviceTypesDefault.isChecked()) {
            // Assigns check box state based on the entry set of the map
            for (Map.Entry<CheckBox, ECLDeviceType> entry : cbToDeviceTypeMap.entrySet()) {
                CheckBox cb = entry.getKey();
                ECLDeviceType deviceType = entry.getValue();
                cb.setChecked(enabledDeviceTypesEnumSet.contains(deviceType));
            }
        }
    }

    private EnumSet<ECLDeviceType> getDeviceTypesToEnable() {
        EnumSet<ECLDeviceType> deviceTypesToEnable = null;
        // Null signals the default choice; otherwise the result holds exactly the ticked device
        // types.
        if (!cbDeviceTypesDefault.isChecked()) {
            deviceTypesToEnable = EnumSet.noneOf(ECLDeviceType.class);

            for (Map.Entry<CheckBox, ECLDeviceType> entry : cbToDeviceTypeMap.entrySet()) {
                CheckBox cb = entry.getKey();
                ECLDeviceType deviceType = entry.getValue();
                // Adds check box entry to enumeration set
                if (cb.isChecked()) {
                    deviceTypesToEnable.add(deviceType);
                }
            }
        }
        return deviceTypesToEnable;
    }
    /** END: Device Type helper functions */
}
