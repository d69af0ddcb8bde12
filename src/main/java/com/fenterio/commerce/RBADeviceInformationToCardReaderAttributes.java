/*
 * Turns the device information reported by an Ingenico terminal into the card reader attributes
 * used by the commerce layer. Enabled reader modes are mapped one by one onto card entry types, a
 * display name is built from device name or model plus the manufacture serial number, signature
 * and gratuity options are derived, and the remaining identity, version and counter fields are
 * copied across unchanged. A null input yields null rather than an empty attributes object.
 */
package com.fenterio.commerce;

import com.fenterio.terminal.ingenico.IngenicoCardReaderMode;
import com.fenterio.terminal.ingenico.dto.IngenicoDeviceInformation;

import java.util.EnumSet;

class RBADeviceInformationToCardReaderAttributes
{
    /**
     * Callers must handle a null result: RBAProxyConnectionListener forwards it to its connection
     * listeners without checking it.
     */
    public static ECLCardReaderAttributes convert(IngenicoDeviceInformation ingenicoDeviceInformation)
    {
        ECLCardReaderAttributes attributes = null;
        if (ingenicoDeviceInformation != null)
        {
            attributes = new ECLCardReaderAttributes();

            // compute finalCardReaderInputModesEnabled:
            EnumSet<ECLCardEntryType> finalCardReaderInputModesEnabled = EnumSet.noneOf(ECLCardEntryType.class);
            // When the device reports no mode set at all, the loop is skipped and the entry modes
            // end up as an empty set rather than null.
            EnumSet<IngenicoCardReaderMode> enabledCardReaderModesOnDevice = ingenicoDeviceInformation.getEnabledCardReaderInputModes();
            if (enabledCardReaderModesOnDevice != null)
            {
                for (IngenicoCardReaderMode enabledCardReaderMode : enabledCardReaderModesOnDevice)
                {
                    switch (enabledCardReaderMode)
                    {
                        case SWIPE:
                            finalCardReaderInputModesEnabled.add(ECLCardEntryType.SWIPE);
                            break;
                        case MSD_PROXIMITY:
                            finalCardReaderInputModesEnabled.add(ECLCardEntryType.MSD_PROXIMITY);
                            break;
                        case CHIP_CONTACT:
                            finalCardReaderInputModesEnabled.add(ECLCardEntryType.EMV_CONTACT);
                            break;
                        case CHIP_PROXIMITY:
                            finalCardReaderInputModesEnabled.add(ECLCardEntryType.EMV_PROXIMITY);
                            break;
                        case MOBILE:
                            finalCardReaderInputModesEnabled.add(ECLCardEntryType.MOBILE);
                            break;
                        case MANUAL_ENTRY:
                            finalCardReaderInputModesEnabled.add(ECLCardEntryType.MANUALLY_ENTERED);
                            break;
                        // Any other device mode is dropped because it has no matching card entry
                        // type.
                        default:
                            break;
                    }
                }
            }
            // The set handed over is never null, though it can be empty.
            attributes.setEntryModes(finalCardReaderInputModesEnabled);

            attributes.setManufacturer(ingenicoDeviceInformation.getManufactureId());

            String deviceName = ingenicoDeviceInformation.getDeviceName();
            String deviceModel = ingenicoDeviceInformation.getDeviceModel();
            String manufactureSerialNumber = ingenicoDeviceInformation.getManufactureSerialNumber();

            // Device name takes precedence over model, and either is suffixed with "-" plus the
            // serial only when the serial is non-empty. For example, name "Lane" with serial
            // "0042" gives "Lane-0042", while an empty name, model "M" and a null serial give "M".
            String name;
            if (deviceName != null && !deviceName.isEmpty())
            {
                if (manufactureSerialNumber != null && !manufactureSerialNumber.isEmpty())
                {
                    name = deviceName + "-" + manufactureSerialNumber;
                }
                else
                {
                    name = deviceName;
                }
            }
            else if (deviceModel != null && !deviceModel.isEmpty())
            {
                if (manufactureSerialNumber != null && !manufactureSerialNumber.isEmpty())
                {
                    name = deviceModel + "-" + manufactureSerialNumber;
                }
                else
                {
                    name = deviceModel;
                }
            }
            else
            {
                // With neither name nor model present, the serial alone is used as it stands, so
                // the name can be null or empty.
                name = manufactureSerialNumber;
            }

            attributes.setName(name);
            // The model is stored as reported, whether or not it went into the name.
            attributes.setModel(deviceModel);

            //
            // Signature is offered only when the device reports it as supported; gratuity is always offered.
            //
            EnumSet<ECLCardReaderOption> options = EnumSet.noneOf(ECLCardReaderOption.class);
            if (ingenicoDeviceInformation.isSignatureCaptureSupported())
            {
                options.add(ECLCardReaderOption.SIGNATURE);
            }
            options.add(ECLCardReaderOption.GRATUITY);
            attributes.setOptions(options);

            // These fields are copied verbatim with no null checks or validation, so any value the
            // device leaves unset passes through as is.
            attributes.setOsVersion(ingenicoDeviceInformation.getOsVersion());
            attributes.setSdkVersion(ingenicoDeviceInformation.getRbaSdkVersion());
            attributes.setSerialNumber(ingenicoDeviceInformation.getSerialNumber());
            attributes.setManufacturer(ingenicoDeviceInformation.getManufactureId());
            attributes.setManufactureDate(ingenicoDeviceInformation.getManufactureDate());
            attributes.setPaymentAppName(ingenicoDeviceInformation.getPaymentAppName());
            attributes.setPaymentAppVersion(ingenicoDeviceInformation.getPaymentAppVersion());
            attributes.setSecurityModuleVersion(ingenicoDeviceInformation.getSecurityModuleVersion());
            attributes.setPciVersion(ingenicoDeviceInformation.getPciVersion());
            attributes.setFenterioConfigVersion(ingenicoDeviceInformation.getFenterioConfigVersion());
            // Reader usage counters are passed through as reported.
            attributes.setCountMsrSwipes(ingenicoDeviceInformation.getCountMsrSwipes());
            attributes.setCountBadTrack1Reads(ingenicoDeviceInformation.getCountBadTrack1Reads());
            attributes.setCountBadTrack2Reads(ingenicoDeviceInformation.getCountBadTrack2Reads());
            attributes.setCountBadTrack3Reads(ingenicoDeviceInformation.getCountBadTrack3Reads());
            attributes.setCountSignatures(ingenicoDeviceInformation.getCountSignatures());
            attributes.setCountReboots(ingenicoDeviceInformation.getCountReboots());
        }
        return attributes;
    }
}
