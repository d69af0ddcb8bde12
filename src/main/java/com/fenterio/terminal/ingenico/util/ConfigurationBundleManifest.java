/*
 * Mutable bean describing a configuration bundle through plain string fields, string file lists
 * and typed language and parameter entries, with no validation or parsing of its own. The three
 * file lists and the parameter list start empty, while every other field starts null until set.
 */
package com.fenterio.terminal.ingenico.util;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationBundleManifest {

    private String version;
    /**
     * The list fields start empty so callers can read or append without a null check; setters
     * replace the list reference and may put null back.
     */
    private List<String> preFirmwareUpdateFiles = new ArrayList<>();
    private String baseFirmwareFile;
    private String branding;
    private List<String> filesToUpdate = new ArrayList<>();
    private List<String> filesToDelete = new ArrayList<>();
    /**
     * Unlike the lists, this stays null until setSupportedLanguages is called; the English default
     * exists only in a new IngenicoSupportedLanguages instance.
     */
    private IngenicoSupportedLanguages supportedLanguages;
    private List<IngenicoConfigurationParameter> configurationParameters = new ArrayList<>();
    private String minimumAppVersion;
    private String emvKeyDate;
    private String terminalCapabilitiesBaseline;
    private String encryptionSettingsFile;

    /**
     * Returns the stored list itself, so additions through it change this manifest.
     */
    public List<String> getFilesToDelete() {
        return filesToDelete;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * here.
     */
    public void setFilesToDelete(List<String> filesToDelete) {
        this.filesToDelete = filesToDelete;
    }

    public String getVersion() {
        return version;
    }

    public String getBranding() {
        return branding;
    }

    public void setEmvKeyDate(String emvKeyDate) {
        this.emvKeyDate = emvKeyDate;
    }

    public String getEmvKeyDate() {
        return emvKeyDate;
    }

    /**
     * Stores the string exactly as passed; no format check is made.
     */
    public void setTerminalCapabilitiesBaseline(String terminalCapabilitiesBaselineAsHexString) {
        this.terminalCapabilitiesBaseline = terminalCapabilitiesBaselineAsHexString;
    }

    public String getTerminalCapabilitiesBaseline() {
        return terminalCapabilitiesBaseline;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBranding(String branding) {
        this.branding = branding;
    }

    public IngenicoSupportedLanguages getSupportedLanguages() {
        return supportedLanguages;
    }

    public void setSupportedLanguages(IngenicoSupportedLanguages supportedLanguages) {
        this.supportedLanguages = supportedLanguages;
    }

    /**
     * Also returns the live list; the same holds for every list getter in this class.
     */
    public List<IngenicoConfigurationParameter> getConfigurationParameters() {
        return configurationParameters;
    }

    public void setConfigurationParameters(List<IngenicoConfigurationParameter> configurationParameters) {
        this.configurationParameters = configurationParameters;
    }

    public List<String> getFilesToUpdate() {
        return filesToUpdate;
    }

    public void setFilesToUpdate(List<String> filesToUpdate) {
        this.filesToUpdate = filesToUpdate;
    }

    public String getMinimumAppVersion() {
        return minimumAppVersion;
    }

    public void setMinimumAppVersion(String minimumAppVersion) {
        this.minimumAppVersion = minimumAppVersion;
    }

    public List<String> getPreFirmwareUpdateFiles() {
        return preFirmwareUpdateFiles;
    }

    public void setPreFirmwareUpdateFiles(List<String> preFirmwareUpdateFiles) {
        this.preFirmwareUpdateFiles = preFirmwareUpdateFiles;
    }

    public String getBaseFirmwareFile() {
        return baseFirmwareFile;
    }

    public void setBaseFirmwareFile(String baseFirmwareFile) {
        this.baseFirmwareFile = baseFirmwareFile;
    }

    public String getEncryptionSettingsFile() {
        return encryptionSettingsFile;
    }

    public void setEncryptionSettingsFile(String encryptionSettingsFile) {
        this.encryptionSettingsFile = encryptionSettingsFile;
    }
}
