/*
 * Holds version details for seven certificate files and descriptions of four certificates, built
 * from text strings through the nested Builder. Each Builder method parses one string with
 * FileVersionInfo.newInstance or CertificateInfo.newInstance and stores the result on a private
 * working instance, and build() copies those eleven references into a new object. Fields that are
 * never set stay null. equals and hashCode compare the fields null-safely, and toString writes
 * only the non-null ones as nested JSON objects. The public setters leave a built object open to
 * change.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CertificateFilesVersionInfo holds information about the certificate files version and revision
 */
public class CertificateFilesVersionInfo implements Serializable {

    /**
     * JSON keys under which toString nests each member, one key per field, written in this same
     * order.
     */
    public static final String FLRC_VERSION = "flrc_version";
    public static final String FSRC_VERSION = "fsrc_version";
    public static final String ALRC_VERSION = "alrc_version";
    public static final String ASRC_VERSION = "asrc_version";
    public static final String BRC_VERSION = "brc_version";
    public static final String ERC_VERSION = "erc_version";
    public static final String TARC_VERSION = "tarc_version";
    public static final String IMS_ROOT_CA = "ims_root_ca";
    public static final String RKMS_SIGNING_CERTIFICATE = "rkms_signing_certificate";
    public static final String RKMS_ENCRYPTION_CERTIFICATE = "rkms_encryption_certificate";
    public static final String CUSTOMER_CERTIFICATE = "customer_certificate";

    /*Framework level recommended certificate*/
    private FileVersionInfo flrcVersion;
    /*Framework level stronger certificate*/
    private FileVersionInfo fsrcVersion;
    /*Application level recommended certificate*/
    private FileVersionInfo alrcVersion;
    /*Application level stronger certificate*/
    private FileVersionInfo asrcVersion;
    /**
     * Like the fields above, these stay null unless set; a null member is skipped by toString and
     * counts as equal only to another null.
     */
    private FileVersionInfo brcVersion;
    private FileVersionInfo ercVersion;
    private FileVersionInfo tarcVersion;
    private CertificateInfo imsRootCa;
    private CertificateInfo rkmsSigningCertificate;
    private CertificateInfo rkmsEncryptionCertificate;
    private CertificateInfo customerCertificate;

    /**
     * Only Builder calls this, to create its working instance; every field starts as null and is
     * filled by the setters.
     */
    private CertificateFilesVersionInfo(){
    }

    /**
     * Copies each of the eleven references from the builder's working instance, so later builder
     * calls do not change this object's fields, though the member objects themselves are shared
     * with the builder.
     */
    private CertificateFilesVersionInfo(Builder builder){
        this.flrcVersion = builder.info.getFlrcVersion();
        this.fsrcVersion = builder.info.getFsrcVersion();
        this.alrcVersion = builder.info.getAlrcVersion();
        this.asrcVersion = builder.info.getAsrcVersion();
        this.brcVersion = builder.info.getBrcVersion();
        this.ercVersion = builder.info.getErcVersion();
        this.tarcVersion = builder.info.getTarcVersion();
        this.imsRootCa = builder.info.getImsRootCa();
        this.rkmsSigningCertificate = builder.info.getRkmsSigningCertificate();
        this.rkmsEncryptionCertificate = builder.info.getRkmsEncryptionCertificate();
        this.customerCertificate = builder.info.getCustomerCertificate();
    }

    /**
     * Requires the exact same class, then checks each field in turn with a null-safe test: two
     * nulls match, a null and a non-null do not, and otherwise the member's own equals decides;
     * the first mismatch returns false.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CertificateFilesVersionInfo that = (CertificateFilesVersionInfo) o;

        if (flrcVersion != null ? !flrcVersion.equals(that.flrcVersion) : that.flrcVersion != null) {
            return false;
        }
        if (fsrcVersion != null ? !fsrcVersion.equals(that.fsrcVersion) : that.fsrcVersion != null) {
            return false;
        }

        if (alrcVersion != null ? !alrcVersion.equals(that.alrcVersion) : that.alrcVersion != null) {
            return false;
        }
        if (asrcVersion != null ? !asrcVersion.equals(that.asrcVersion) : that.asrcVersion != null) {
            return false;
        }

        if (brcVersion != null ? !brcVersion.equals(that.brcVersion) : that.brcVersion != null) {
            return false;
        }
        if (ercVersion != null ? !ercVersion.equals(that.ercVersion) : that.ercVersion != null) {
            return false;
        }
        if (tarcVersion != null ? !tarcVersion.equals(that.tarcVersion) : that.tarcVersion != null) {
            return false;
        }

        if (imsRootCa != null ? !imsRootCa.equals(that.imsRootCa) : that.imsRootCa != null) {
            return false;
        }
        if (rkmsSigningCertificate != null ? !rkmsSigningCertificate.equals(that.rkmsSigningCertificate) : that.rkmsSigningCertificate != null) {
            return false;
        }
        if (rkmsEncryptionCertificate != null ? !rkmsEncryptionCertificate.equals(that.rkmsEncryptionCertificate) : that.rkmsEncryptionCertificate != null) {
            return false;
        }

        // The last field is folded into the return value: the negated mismatch test is true only
        // when customerCertificate also matches.
        return !(customerCertificate != null ? !customerCertificate.equals(that.customerCertificate) : that.customerCertificate != null);
    }

    /**
     * Get Application level recommended certificate version information
     *
     * @return {@link FileVersionInfo}
     */
    public FileVersionInfo getAlrcVersion() {
        return alrcVersion;
    }

    /**
     * Get Application level stronger certificate version information
     *
     * @return {@link FileVersionInfo}
     */
    public FileVersionInfo getAsrcVersion() {
        return asrcVersion;
    }

    /**
     * Get BRC certificate version information
     *
     * @return {@link FileVersionInfo}
     */
    public FileVersionInfo getBrcVersion() {
        return brcVersion;
    }

    /**
     * Get Customer certificate information
     *
     * @return {@link CertificateInfo}
     */
    public CertificateInfo getCustomerCertificate() {
        return customerCertificate;
    }

    /**
     * Get ERC certificate version information
     *
     * @return {@link FileVersionInfo}
     */
    public FileVersionInfo getErcVersion() {
        return ercVersion;
    }

    /**
     * Get Framework level recommended certificate version information
     *
     * @return {@link FileVersionInfo}
     */
    public FileVersionInfo getFlrcVersion() {
        return flrcVersion;
    }

    /**
     * Get Framework level stronger certificate version information
     *
     * @return {@link FileVersionInfo}
     */
    public FileVersionInfo getFsrcVersion() {
        return fsrcVersion;
    }

    /**
     * Get imsRootCa certificate information
     *
     * @return {@link CertificateInfo}
     */
    public CertificateInfo getImsRootCa() {
        return imsRootCa;
    }

    public CertificateInfo getRkmsEncryptionCertificate() {
        return rkmsEncryptionCertificate;
    }

    public CertificateInfo getRkmsSigningCertificate() {
        return rkmsSigningCertificate;
    }

    /**
     * Get TARC certificate version information
     *
     * @return {@link FileVersionInfo}
     */
    public FileVersionInfo getTarcVersion() {
        return tarcVersion;
    }

    /**
     * Starts from 31 plus the first field's hash, then for each further field multiplies by 31 and
     * adds that field's hash, with 0 for null, covering the same eleven fields as equals so that
     * equal objects hash alike. Because the setters are public, changing a field after the object
     * sits in a hash-based collection changes this value.
     */
    @Override
    public int hashCode() {
        int result = 31 + (flrcVersion != null ? flrcVersion.hashCode() : 0);
        result = (31 * result) + (fsrcVersion != null ? fsrcVersion.hashCode() : 0);

        result = (31 * result) + (alrcVersion != null ? alrcVersion.hashCode() : 0);
        result = (31 * result) + (asrcVersion != null ? asrcVersion.hashCode() : 0);

        result = (31 * result) + (brcVersion != null ? brcVersion.hashCode() : 0);
        result = (31 * result) + (ercVersion != null ? ercVersion.hashCode() : 0);
        result = (31 * result) + (tarcVersion != null ? tarcVersion.hashCode() : 0);

        result = (31 * result) + (imsRootCa != null ? imsRootCa.hashCode() : 0);
        result = (31 * result) + (rkmsSigningCertificate != null ? rkmsSigningCertificate.hashCode() : 0);
        result = (31 * result) + (rkmsEncryptionCertificate != null ? rkmsEncryptionCertificate.hashCode() : 0);
        result = (31 * result) + (customerCertificate != null ? customerCertificate.hashCode() : 0);

        return result;
    }

    /**
     * Builder calls these setters on its working instance. They do not check the value, so null
     * clears the field, and because they are public a built object can still be changed.
     */
    public void setAlrcVersion(final FileVersionInfo alrcVersion) {
        this.alrcVersion = alrcVersion;
    }

    public void setAsrcVersion(final FileVersionInfo asrcVersion) {
        this.asrcVersion = asrcVersion;
    }

    public void setBrcVersion(final FileVersionInfo brcVersion) {
        this.brcVersion = brcVersion;
    }

    public void setCustomerCertificate(final CertificateInfo customerCertificate) {
        this.customerCertificate = customerCertificate;
    }

    public void setErcVersion(final FileVersionInfo ercVersion) {
        this.ercVersion = ercVersion;
    }

    public void setFlrcVersion(final FileVersionInfo flrcVersion) {
        this.flrcVersion = flrcVersion;
    }

    public void setFsrcVersion(final FileVersionInfo fsrcVersion) {
        this.fsrcVersion = fsrcVersion;
    }

    public void setImsRootCa(final CertificateInfo imsRootCa) {
        this.imsRootCa = imsRootCa;
    }

    public void setRkmsEncryptionCertificate(final CertificateInfo rkmsEncryptionCertificate) {
        this.rkmsEncryptionCertificate = rkmsEncryptionCertificate;
    }

    public void setRkmsSigningCertificate(final CertificateInfo rkmsSigningCertificate) {
        this.rkmsSigningCertificate = rkmsSigningCertificate;
    }

    public void setTarcVersion(final FileVersionInfo tarcVersion) {
        this.tarcVersion = tarcVersion;
    }

    /**
     * Builds one JSON object keyed by the constants above, where each value is the member's own
     * toString text parsed back into a JSON object; every member's toString must therefore produce
     * JSON object text.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (flrcVersion != null) {
                JSONObject jsonFlrcVersion = new JSONObject(flrcVersion.toString());
                json.put(FLRC_VERSION, jsonFlrcVersion);
            }
            if (fsrcVersion != null) {
                JSONObject jsonFsrcVersion = new JSONObject(fsrcVersion.toString());
                json.put(FSRC_VERSION, jsonFsrcVersion);
            }
            if (alrcVersion != null) {
                JSONObject jsonAlrcVersion = new JSONObject(alrcVersion.toString());
                json.put(ALRC_VERSION, jsonAlrcVersion);
            }
            if (asrcVersion != null) {
                JSONObject jsonAsrcVersion = new JSONObject(asrcVersion.toString());
                json.put(ASRC_VERSION, jsonAsrcVersion);
            }
            if (brcVersion != null) {
                JSONObject jsonBrcVersion = new JSONObject(brcVersion.toString());
                json.put(BRC_VERSION, jsonBrcVersion);
            }
            if (ercVersion != null) {
                JSONObject jsonErcVersion = new JSONObject(ercVersion.toString());
                json.put(ERC_VERSION, jsonErcVersion);
            }
            if (tarcVersion != null) {
                JSONObject jsonTarcVersion = new JSONObject(tarcVersion.toString());
                json.put(TARC_VERSION, jsonTarcVersion);
            }
            if (imsRootCa != null) {
                JSONObject jsonImsRootCa = new JSONObject(imsRootCa.toString());
                json.put(IMS_ROOT_CA, jsonImsRootCa);
            }
            if (rkmsSigningCertificate != null) {
                JSONObject jsonRkmsSigningCertificate = new JSONObject(rkmsSigningCertificate.toString());
                json.put(RKMS_SIGNING_CERTIFICATE, jsonRkmsSigningCertificate);
            }
            if (rkmsEncryptionCertificate != null) {
                JSONObject jsonRkmsEncryptionCertificate = new JSONObject(rkmsEncryptionCertificate.toString());
                json.put(RKMS_ENCRYPTION_CERTIFICATE, jsonRkmsEncryptionCertificate);
            }
            if (customerCertificate != null) {
                JSONObject jsonCustomerCertificate = new JSONObject(customerCertificate.toString());
                json.put(CUSTOMER_CERTIFICATE, jsonCustomerCertificate);
            }
        } catch (JSONException e) {
            // If a member's text fails to parse, the stack trace is printed and the remaining
            // members are skipped, so the result holds only the keys added before the failure.
            e.printStackTrace();
        }
        // The JSON writer may escape each forward slash as a backslash-slash pair; this replace
        // turns those back into plain slashes, so a value a/b prints as a/b rather than a\/b.
        return json.toString().replace("\\/", "/");
    }

    /**
     * Gathers parsed members on one private instance. Each method returns this so calls can chain,
     * and calling a method twice keeps only the later value. build() can be called more than once,
     * and each call returns a new object holding the values set so far.
     */
    static public class Builder {

        private CertificateFilesVersionInfo info;

        public Builder() {
            this.info = new CertificateFilesVersionInfo();
        }

        /**
         * The string goes to FileVersionInfo.newInstance without checks, so its expected format
         * and its handling of null are decided there.
         */
        public Builder alrcVersion(String alrcVersionString) {
            FileVersionInfo alrcVersion = FileVersionInfo.newInstance(alrcVersionString);
            info.setAlrcVersion(alrcVersion);
            return this;
        }

        public Builder asrcVersion(String asrcVersionString) {
            FileVersionInfo asrcVersion = FileVersionInfo.newInstance(asrcVersionString);
            info.setAsrcVersion(asrcVersion);
            return this;
        }

        public Builder brcVersion(String brcVersionString) {
            FileVersionInfo brcVersion = FileVersionInfo.newInstance(brcVersionString);
            info.setBrcVersion(brcVersion);
            return this;
        }

        public CertificateFilesVersionInfo build() {
            return new CertificateFilesVersionInfo(this);
        }

        /**
         * CertificateInfo.newInstance expects "commonName;oid;date" text and reads its length
         * first, so a null string throws NullPointerException here.
         */
        public Builder customerCertificate(String customerCertificateString) {
            CertificateInfo customerCertificate = CertificateInfo.newInstance(customerCertificateString);
            info.setCustomerCertificate(customerCertificate);
            return this;
        }

        public Builder ercVersion(String ercVersionString) {
            FileVersionInfo ercVersion = FileVersionInfo.newInstance(ercVersionString);
            info.setErcVersion(ercVersion);
            return this;
        }

        public Builder flrcVersion(String flrcVersionString) {
            FileVersionInfo flrcVersion = FileVersionInfo.newInstance(flrcVersionString);
            info.setFlrcVersion(flrcVersion);
            return this;
        }

        public Builder fsrcVersion(String fsrcVersionString) {
            FileVersionInfo fsrcVersion = FileVersionInfo.newInstance(fsrcVersionString);
            info.setFsrcVersion(fsrcVersion);
            return this;
        }

        public Builder imsRootCa(String imsRootCaString) {
            CertificateInfo imsRootCa = CertificateInfo.newInstance(imsRootCaString);
            info.setImsRootCa(imsRootCa);
            return this;
        }

        public Builder rkmsEncryptionCertificate(String rkmsEncryptionCertificateString) {
            CertificateInfo rkmsEncryptionCertificate = CertificateInfo.newInstance(rkmsEncryptionCertificateString);
            info.setRkmsEncryptionCertificate(rkmsEncryptionCertificate);
            return this;
        }

        public Builder rkmsSigningCertificate(String rkmsSigningCertificateString) {
            CertificateInfo rkmsSigningCertificate = CertificateInfo.newInstance(rkmsSigningCertificateString);
            info.setRkmsSigningCertificate(rkmsSigningCertificate);
            return this;
        }

        public Builder tarcVersion(String tarcVersionString) {
            FileVersionInfo tarcVersion = FileVersionInfo.newInstance(tarcVersionString);
            info.setTarcVersion(tarcVersion);
            return this;
        }

    }
}
