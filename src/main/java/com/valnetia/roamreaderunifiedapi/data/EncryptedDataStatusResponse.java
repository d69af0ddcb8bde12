package com.valnetia.roamreaderunifiedapi.data;

/**
 *
 * This class holds the information from the EncryptedDataStatus response.
 *
 * It holds the KSN and, when present, the encrypted track data.
 */
public final class EncryptedDataStatusResponse {
    private final String ksn;
    private final String encryptedTrack;

    public EncryptedDataStatusResponse(String ksn, String encryptedTrack){
        // The KSN is mandatory, and a null KSN is rejected with IllegalArgumentException. The
        // encrypted track may be null.
        if(ksn == null){
            throw new IllegalArgumentException();
        }
        this.ksn = ksn;
        this.encryptedTrack = encryptedTrack;
    }

    /**
     * Gets the Encrypted Track data
     * @return Encrypted Track data
     */
    public String getEncryptedTrack(){
        return encryptedTrack;
    }

    /**
     * Gets the KSN
     * @return KSN string
     */
    public String getKSN(){
        return ksn;
    }

    /**
     * Is end to end encrypted track data present
     * @return true if encrypted track data is present
     */
    public boolean isRoamE2E(){
        // Only the presence of the encrypted track decides this, so an empty string still counts
        // as present.
        return getEncryptedTrack() != null;
    }
}
