package com.fenterio.commerce.datatype;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are built only through Builder. After build the three type sets are never null;
 * connectionParameters may be null.
 */
public class ECLConnectionCriteria implements Serializable
{
    // The value Java computed before hashCode was added, so criteria serialized before stay readable.
    private static final long serialVersionUID = 1434289307304474676L;
    private final static Logger logger = LoggerFactory.getLogger(ECLConnectionCriteria.class);
    private final static CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    private EnumSet<ECLDeviceProviderType> enabledDeviceProviderTypes;
    private EnumSet<ECLConnectionType> enabledConnectionTypes;
    private EnumSet<ECLDeviceType> enabledDeviceTypes;
    private ECLInetAddress inetAddress;
    private Map<ECLConnectionParameter, String> connectionParameters;

    private ECLConnectionCriteria ()
    {
        // explicitly define constructor to be private
    }

    /**
     * Each getter returns a copy, so callers cannot change the enabled sets held here.
     */
    public EnumSet<ECLDeviceProviderType> getEnabledDeviceProviderTypes () {
        return EnumSet.copyOf( enabledDeviceProviderTypes );
    }

    public EnumSet<ECLConnectionType> getEnabledConnectionTypes() {
        return EnumSet.copyOf( enabledConnectionTypes );
    }

    public EnumSet<ECLDeviceType> getEnabledDeviceTypes() {
        return EnumSet.copyOf( enabledDeviceTypes );
    }

    public ECLInetAddress getInetAddress() {
        return inetAddress;
    }

    /**
     * Null when no parameters were given; otherwise a read-only view of the built copy.
     */
    public Map<ECLConnectionParameter,String> getConnectionParameters ()
    {
        return(( null == connectionParameters ) ?
                null : Collections.unmodifiableMap( connectionParameters )
        );
    }


    @Override
    public boolean equals (Object theOther)
    {
        boolean retval = true;

        if ( this == theOther ) {
            retval = true;
        }
        else if ( (null == theOther) || (this.getClass() != theOther.getClass()) ) {
            retval = false;
        }
        else {
            ECLConnectionCriteria other = (ECLConnectionCriteria)theOther;

            retval &= Objects.equals( this.enabledDeviceProviderTypes, other.enabledDeviceProviderTypes );
            retval &= Objects.equals( this.enabledConnectionTypes, other.enabledConnectionTypes );
            retval &= Objects.equals( this.enabledDeviceTypes, other.enabledDeviceTypes );
            retval &= Objects.equals( this.inetAddress, other.inetAddress );
            retval &= Objects.equals( this.connectionParameters, other.connectionParameters );
        }

        return( retval );
    }


    @Override
    public int hashCode ()
    {
        return( Objects.hash( enabledDeviceProviderTypes, enabledConnectionTypes, enabledDeviceTypes,
                inetAddress, connectionParameters ) );
    }


    /**
     * Writes this object with Java serialization. Any IOException, including a field that cannot
     * be serialized, is logged and null is returned.
     */
    public byte[] serialize ()
    {
        byte[] retval = null;

        try ( ByteArrayOutputStream bytesOut = new ByteArrayOutputStream() ) {
            try ( ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut) ) {
                objectOut.writeObject(this);
                retval = bytesOut.toByteArray();
            }
            catch ( IOException ioe ) {
                commerceLogger.error("CachedEncryptedTransactionProcessInformation.serialize experienced exception", ioe);
            }
        }
        catch ( IOException ioe ) {
            commerceLogger.error("CachedEncryptedTransactionProcessInformation.serialize experienced exception", ioe);
        }

        return(retval);
    }


    /**
     * Returns null when usable; otherwise the first failing check. Empty providers, connection
     * types and device types are checked first, in that order, then provider/device/connection
     * combinations.
     */
    public ECLConnectionCriteriaValidationError validate ()
    {
        /*
         * There are a number of things we need to validate:
         *
         * 1. We must have some enabled device providers.
         * 2. We must have some enabled devices.
         * 3. We must have some enabled connection types.
         * 4. For the enabled providers, we must have the possibility
         *    of both enabled devices and enabled connection types (BT/USB/IP/peripheral/audio).
         * 5. If the (4) found case is IP, then we should also have an IP address.
         */

        ECLConnectionCriteriaValidationError retval = null;

        if ( enabledDeviceProviderTypes.isEmpty() ) {
            retval = ECLConnectionCriteriaValidationError.EmptyDeviceProviderTypes;
        }
        else if ( enabledConnectionTypes.isEmpty() ) {
            retval = ECLConnectionCriteriaValidationError.EmptyConnectionTypes;
        }
        else if ( enabledDeviceTypes.isEmpty() ) {
            retval = ECLConnectionCriteriaValidationError.EmptyDeviceTypes;
        }
        else {
            // check all the (provider-enabled-device-enabled) type-pairs, and only return if one shows up

            boolean invalidDeviceTypes = true;    // b.c. we don't know until we check
            // Both flags stay true until some enabled provider supports an enabled device type,
            // and then an enabled connection type.
            boolean invalidConnectionTypes = true;   // b.c. we don't know until we check

            // we know we have some enabled device providers and for each of them...
            for ( ECLDeviceProviderType providerType : enabledDeviceProviderTypes ) {
                // we know we have some "provider supported device types" and for each of them
                for ( ECLDeviceType providerSupportedDeviceType : providerType.getSupportedDeviceTypes() ) {
                    // we have everything we need to have a provider-type with a specific enabled-device
                    if ( enabledDeviceTypes.contains(providerSupportedDeviceType) ) {
                        invalidDeviceTypes = false;    // there is at least one valid case
                        // we need to check the enabled connection types as well
                        for ( ECLConnectionType providerSupportedConnectionType : providerType.getSupportedConnectionTypes() ) {
                            if ( enabledConnectionTypes.contains(providerSupportedConnectionType) ) {
                                invalidConnectionTypes = false;    // there is at least one valid case
                                // An IP pairing only counts with a valid inetAddress; otherwise
                                // the search goes on, so a later non-IP pairing can still pass.
                                if ( ECLConnectionType.IP == providerSupportedConnectionType ) {
                                    if ( null == inetAddress || false == inetAddress.isValid() ) {
                                        // We do NOT have the necessary information to make an IP Address work correctly
                                    }
                                    else {
                                        // we have the information needed to connect via IP, so we are ending the search now
                                        return(null);
                                    }
                                }
                                else {
                                    // for all non-IP connection types, no further validation is needed.
                                    // return null, as one instance of connection type is found to be fine.
                                    return(null);
                                }
                            }
                        }
                    }   // A SINGLE provider-type with a device type concrete enough to know what we need to work
                }   // With ALL provider types and ALL provider-supported device types (as a group)
            }   // With ALL enabled provider types

            /*
             *  if you've made it down here, you don't have a configuration that with a good combination of devices and connection info.
             *  So we just have to check for errors and return the correct one
             */

            if ( invalidDeviceTypes ) {
                // Most basic failure first. Example: a provider supports USB and IP, only IP is
                // enabled and no address is set, so this gives InvalidInetAddress.
                retval = ECLConnectionCriteriaValidationError.InvalidDeviceTypesForProviderTypes;
            }
            else if ( invalidConnectionTypes ) {
                retval = ECLConnectionCriteriaValidationError.InvalidConnectionTypesForProviderTypes;
            }
            else {
                retval = ECLConnectionCriteriaValidationError.InvalidInetAddress;
            }
        }

        return(retval);
    }

    /**
     * Setters keep the given references; build copies the sets and map, so later changes to them
     * do not reach a built instance. inetAddress is shared as given.
     */
    public static class Builder
    {
        private EnumSet<ECLDeviceProviderType> enabledDeviceProviderTypes;
        private EnumSet<ECLConnectionType> enabledConnectionTypes;
        private EnumSet<ECLDeviceType> enabledDeviceTypes;
        private ECLInetAddress inetAddress;
        private Map<ECLConnectionParameter, String> connectionParameters;

        public Builder setEnabledDeviceProviderTypes(EnumSet<ECLDeviceProviderType> enabledDeviceProviderTypes) {
            this.enabledDeviceProviderTypes = enabledDeviceProviderTypes;
            return( this );
        }

        public Builder setEnabledConnectionTypes(EnumSet<ECLConnectionType> enabledConnectionTypes) {
            this.enabledConnectionTypes = enabledConnectionTypes;
            return( this );
        }

        public Builder setEnabledDeviceTypes(EnumSet<ECLDeviceType> enabledDeviceTypes) {
            this.enabledDeviceTypes = enabledDeviceTypes;
            return( this );
        }

        public Builder setInetAddress(ECLInetAddress inetAddress) {
            this.inetAddress = inetAddress;
            return( this );
        }

        public Builder setConnectionParameters (Map<ECLConnectionParameter,String> connectionParameters) {
            this.connectionParameters = connectionParameters;
            return( this );
        }

        public ECLConnectionCriteria build ()
        {
            // A given empty set stays empty and is not replaced by all values; validate then
            // reports it as empty.
            EnumSet<ECLDeviceProviderType> localDeviceProviderTypes = null;
            EnumSet<ECLConnectionType> localConnectionTypes = null;
            EnumSet<ECLDeviceType> localDeviceTypes = null;

            /*
             * Unset sets default to all values; given sets and parameters are copied.
             */

            if ( null == enabledDeviceProviderTypes ) {
                localDeviceProviderTypes = EnumSet.allOf( ECLDeviceProviderType.class );
            }
            else {
                localDeviceProviderTypes = EnumSet.copyOf( enabledDeviceProviderTypes );
            }
            if ( null == enabledConnectionTypes ) {
                localConnectionTypes = EnumSet.allOf( ECLConnectionType.class );
            }
            else {
                localConnectionTypes = EnumSet.copyOf( enabledConnectionTypes );
            }
            if ( null == enabledDeviceTypes ) {
                localDeviceTypes = EnumSet.allOf( ECLDeviceType.class );
            }
            else {
                localDeviceTypes = EnumSet.copyOf( enabledDeviceTypes );
            }

            Map<ECLConnectionParameter, String> localConnectionParameters =
                ( null == connectionParameters ) ?
                    null : new HashMap<>( connectionParameters );


            ECLConnectionCriteria retval = new ECLConnectionCriteria();

            retval.enabledDeviceProviderTypes = localDeviceProviderTypes;
            retval.enabledConnectionTypes = localConnectionTypes;
            retval.enabledDeviceTypes = localDeviceTypes;
            retval.inetAddress = inetAddress;
            retval.connectionParameters = localConnectionParameters;

            return( retval );
        }
    }
}
