/*
 * Builds card reader attributes from RUA device information. Capability flags become entry-mode
 * and option sets, a display name is chosen by fallback, and the remaining fields are copied
 * across one by one. A null input yields null rather than an empty attributes object.
 */
package com.fenterio.commerce;

import com.fenterio.terminal.roam.dto.RuaDeviceInformation;

import java.util.EnumSet;

class RuaDeviceInformationToCardReaderAttributes {
    public static ECLCardReaderAttributes convert(RuaDeviceInformation ruaDeviceInfo)
    {
        if(ruaDeviceInfo == null)
        {
            return null;
        }
        ECLCardReaderAttributes cardAttributes = new ECLCardReaderAttributes();

        // Start with the easiest 'flags' to set - the card entry modes and option modes
        EnumSet<ECLCardEntryType> entryTypes = EnumSet.noneOf(ECLCardEntryType.class);
        if(ruaDeviceInfo.supportsMagStripeContact())
        {
            entryTypes.add(ECLCardEntryType.SWIPE);
        }
        if(ruaDeviceInfo.supportsMagStripeContactless()) {
            entryTypes.add(ECLCardEntryType.MSD_PROXIMITY);
        }
        if(ruaDeviceInfo.supportsEmvContact())
        {
            entryTypes.add(ECLCardEntryType.EMV_CONTACT);
        }
        if(ruaDeviceInfo.supportsEmvContactless())
        {
            entryTypes.add(ECLCardEntryType.EMV_PROXIMITY);
        }
        if(ruaDeviceInfo.supportsManualEntry())
        {
            entryTypes.add(ECLCardEntryType.MANUALLY_ENTERED);
        }
        // Each supported capability adds one entry type. A device reporting none still gets an
        // empty set, not null.
        cardAttributes.setEntryModes(entryTypes);

        cardAttributes.setManufacturer(ruaDeviceInfo.getManufactureId());

        // Priority order for this is the deviceName over the device model over the manufacturing Serial Number.
        String localName = ruaDeviceInfo.getDeviceName();
        // Null and empty both count as missing. For example, an empty name with model "X" gives
        // the name "X"; if the model is also missing, the manufacture serial number is used even
        // when it is null.
        if(localName == null || localName.length() == 0)
        {
            localName = ruaDeviceInfo.getDeviceModel();
            if(localName == null || localName.length() == 0)
            {
                localName = ruaDeviceInfo.getManufactureSerialNumber();
            }
        }
        cardAttributes.setName(localName);
        // The model is always taken from getDeviceModel, whichever value became the name.
        cardAttributes.setModel(ruaDeviceInfo.getDeviceModel());

        EnumSet<ECLCardReaderOption> cardOptions = EnumSet.noneOf(ECLCardReaderOption.class);
        if(ruaDeviceInfo.isSignatureCaptureSupported())
        {
            cardOptions.add(ECLCardReaderOption.SIGNATURE);
        }
        // The pairing flag is only set when true and is left untouched otherwise.
        if(ruaDeviceInfo.isCapableOfPairing())
        {
            cardAttributes.setCapableOfPairing(true);
        }
        // No screen for RUA devices.
        cardOptions.add(ECLCardReaderOption.DISPLAYLESS);
        // DISPLAYLESS is always added, so the option set is never empty; signature support adds
        // SIGNATURE alongside it.
        cardAttributes.setOptions(cardOptions);

        // Now populate all of the other non-flag types that also exist.
        cardAttributes.setOsVersion(ruaDeviceInfo.getOsVersion());
        cardAttributes.setSdkVersion(ruaDeviceInfo.getRuaSdkVersion());
        cardAttributes.setSerialNumber(ruaDeviceInfo.getSerialNumber());

        // The manufacturer is taken as reported by the device information.
        cardAttributes.setManufacturer(ruaDeviceInfo.getManufactureId());

        cardAttributes.setManufactureDate(ruaDeviceInfo.getManufactureDate());
        cardAttributes.setPaymentAppName(ruaDeviceInfo.getPaymentAppName());
        cardAttributes.setPaymentAppVersion(ruaDeviceInfo.getPaymentAppVersion());
        cardAttributes.setSecurityModuleVersion(ruaDeviceInfo.getSecurityModuleVersion());
        cardAttributes.setFenterioConfigVersion(ruaDeviceInfo.getFenterioConfigVersion());

        cardAttributes.setCountMsrSwipes(ruaDeviceInfo.getCountMsrSwipes());
        // The count of bad magnetic stripe swipe reads is stored as the bad track 2 read count.
        cardAttributes.setCountBadTrack2Reads(ruaDeviceInfo.getCountBadMsrSwipeReads());

        return cardAttributes;

    }
}
