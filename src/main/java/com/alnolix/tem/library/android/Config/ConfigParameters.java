/*
 * Holds the settings that Ntpt3Config writes to its JSON file: application id and version, server
 * address and port, several integer modes, a contract number and three certificate or key file
 * paths. Every field has a default, so a new instance can be saved without calling any setter. The
 * setters store whatever they are given, with no range or null checks. Ntpt3Config reads each
 * getter once per save.
 */
package com.alnolix.tem.library.android.Config;

public class ConfigParameters {
    private String applicationId = "ntpt3-mpos-client";
    private String applicationVersion;
    /**
     * Default server endpoint, written to the JSON under "ip" and "port" unless replaced through
     * setIpServer and setPortServer.
     */
    private String ipServer = "203.0.113.10";
    private int portServer = 21900;
    private int callingMethod = 1;
    private int authorisedActivities = 7;
    private int offlineInstallMode = 1;
    /**
     * Starts as an empty string, so a fresh instance saves "" under "contractNumber".
     */
    private String contractNumber = "";
    /**
     * Saved under the JSON key "SSL" and read through getSSLMode, whose name does not match this
     * field's spelling.
     */
    private int sslMode = 0;
    /**
     * These three paths are kept and saved only as strings; this class never opens or checks the
     * files they name.
     */
    private String certClientPath = "/etc/cert/ClientCert.pem";
    private String keyClientPath = "/etc/cert/ClientCertKey.pem";
    private String certServerPath = "/etc/cert/ServerCertPub.pem";

    public ConfigParameters() {
        // The only field not set at its declaration; each new instance gets this version string
        // until setApplicationVersion replaces it.
        this.applicationVersion = "0.2.4-r0";
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public int getAuthorisedActivities() {
        return authorisedActivities;
    }

    public int getCallingMethod() {
        return callingMethod;
    }

    public String getCertClientPath() {
        return certClientPath;
    }

    public String getCertServerPath() {
        return certServerPath;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public String getIpServer() {
        return ipServer;
    }

    public String getKeyClientPath() {
        return keyClientPath;
    }

    public int getOfflineInstallMode() {
        return offlineInstallMode;
    }

    public int getPortServer() {
        return portServer;
    }

    public int getSSLMode() { return sslMode; }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public void setAuthorisedActivities(int authorisedActivities) {
        this.authorisedActivities = authorisedActivities;
    }

    public void setCallingMethod(int callingMethod) {
        this.callingMethod = callingMethod;
    }

    public void setCertClientPath(String certClientPath) {
        this.certClientPath = certClientPath;
    }

    public void setCertServerPath(String certServerPath) {
        this.certServerPath = certServerPath;
    }

    public void setContractNumber(String contractNumber) {
        this.contractNumber = contractNumber;
    }

    public void setIpServer(String ipServer) {
        this.ipServer = ipServer;
    }

    public void setKeyClientPath(String keyClientPath) {
        this.keyClientPath = keyClientPath;
    }

    public void setOfflineInstallMode(int offlineInstallMode) {
        this.offlineInstallMode = offlineInstallMode;
    }

    public void setPortServer(int portServer) {
        this.portServer = portServer;
    }

    /**
     * Accepts any int, with no check against the values the default of 0 might suggest.
     */
    public void setSSLMode(int SSLMode) { this.sslMode = SSLMode; }
}
