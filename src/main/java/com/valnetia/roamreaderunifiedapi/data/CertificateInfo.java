/*
 * Parses semicolon-separated text of up to three fields into a certificate description whose
 * fields cannot change, and compares, hashes and prints it as JSON. Instances come only from
 * newInstance, which calls the private parsing constructor, and toString writes only the fields
 * that came out non-null.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CertificateInfo holds information about a particular certificate
 */
public class CertificateInfo implements Serializable {

    /**
     * JSON keys used by toString.
     */
    public static final String COMMON_NAME = "common_name";
    public static final String OID = "oid";
    public static final String DATE = "date";

    /**
     * Tag passed with the exception to LogUtils.write when toString fails.
     */
    private static final String simpleName = CertificateInfo.class.getSimpleName();
    /** The name of the certificate*/
    public final String commonName;
    /** The identification value of the certificate */
    public final String oid;
    /** The date of the certificate */
    public final String date;


    // Parses "commonName;oid;date", an empty field gives null
    private CertificateInfo(final String infoFromReadVersion) {
        String cleanData = null;
        // Each field runs from beginIndex to the next semicolon, or to the end of the text when no
        // semicolon remains. For "A;;C" the first semicolon is at 1, so commonName is "A"; the
        // search from 2 finds 2, and the empty span gives a null oid; the last search finds none,
        // so date is "C". Text after a third semicolon is ignored.
        int len = infoFromReadVersion.length();
        int beginIndex = 0;
        int endIndex = infoFromReadVersion.indexOf(";");
        endIndex = (endIndex != -1) ? endIndex : len;

        if (endIndex > beginIndex) {
            cleanData = infoFromReadVersion.substring(beginIndex, endIndex);

            commonName = (cleanData.isEmpty()) ? null : cleanData;
        } else {
            commonName = null;
        }

        // Steps past the semicolon. When the text ran out earlier, endIndex falls back to len,
        // which is below beginIndex, so the span is empty and the field is null; for "A", both oid
        // and date end up null.
        beginIndex = endIndex+1;
        endIndex = infoFromReadVersion.indexOf(";", beginIndex);
        endIndex = (endIndex != -1) ? endIndex : len;

        if (endIndex > beginIndex) {
            cleanData = infoFromReadVersion.substring(beginIndex, endIndex);

            oid = (cleanData.isEmpty()) ? null : cleanData;
        } else {
            oid = null;
        }

        beginIndex = endIndex+1;
        endIndex = infoFromReadVersion.indexOf(";", beginIndex);
        endIndex = (endIndex != -1) ? endIndex : len;

        if (endIndex > beginIndex) {
            cleanData = infoFromReadVersion.substring(beginIndex, endIndex);

            date = (cleanData.isEmpty()) ? null : cleanData;
        } else {
            date = null;
        }

    }

    public static CertificateInfo newInstance(final String infoFromReadVersion) {
        return new CertificateInfo(infoFromReadVersion);
    }

    /**
     * Requires the same exact class, then compares commonName, oid and date in order; two nulls
     * match.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        final CertificateInfo that = (CertificateInfo) o;
        if (commonName != null ? !commonName.equals(that.commonName) : that.commonName != null) { return false; }
        if (oid != null ? !oid.equals(that.oid) : that.oid != null) { return false; }
        return !(date != null ? !date.equals(that.date) : that.date != null);
    }

    @Override
    public int hashCode() {
        // Starts from the commonName hash rather than from 31, then folds in oid and date with the
        // factor 31, using 0 for null.
        int result = commonName != null ? commonName.hashCode() : 0;
        result = (31 * result) + (oid != null ? oid.hashCode() : 0);
        result = (31 * result) + (date != null ? date.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null fields are left out, so an empty input string, which yields three nulls, prints as
        // {}.
        JSONObject json = new JSONObject();
        try {
            if (commonName != null) {
                json.put(COMMON_NAME, commonName);
            }
            if (oid != null) {
                json.put(OID, oid);
            }
            if (date != null) {
                json.put(DATE, date);
            }
        } catch (JSONException e) {
            LogUtils.write(simpleName, e);
        }
        return json.toString();
    }
}
