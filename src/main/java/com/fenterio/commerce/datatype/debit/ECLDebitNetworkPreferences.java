package com.fenterio.commerce.datatype.debit;

import com.fenterio.commerce.datatype.ECLCardBrand;

import java.util.HashMap;

/**
 * Container for debit network merchant preferences.
 *
 */

public class ECLDebitNetworkPreferences {

    /**
     * Never holds null or UNSET values, because setPreference removes the entry instead. Keys are
     * only VISA, MASTERCARD or DISCOVER.
     */
    private final HashMap<ECLCardBrand, ECLDebitNetworkChoice> choicesByBrand = new HashMap<>();

    /**
     * Set the debit network preference for the given card brand.
     *
     * @param brand the card brand
     * @param preference the merchant's preference (one of those listed in {@link ECLDebitNetworkChoice})
     * @return true if there were no errors, false otherwise
     */
    public boolean setPreference(ECLCardBrand brand, ECLDebitNetworkChoice preference) {
        // An unsupported or null brand returns false and leaves the stored choices unchanged.
        if (!isCardBrandSupported(brand)) {
            // we currently support VISA, MASTERCARD, and DISCOVER
            return false;
        }

        if (preference == null || preference == ECLDebitNetworkChoice.UNSET) {
            // if the preference is "null" or the enum value "UNSET", then we won't bother storing this in our HashMap,
            // and if the preference existed and was removed or not explicitly set, then the getPreference() method
            // will return an "UNSET" value by default
            choicesByBrand.remove(brand);
        } else {
            choicesByBrand.put(brand, preference);
        }

        // Also true when an UNSET request removes an entry that was never there.
        return true;
    }

    /**
     * Retrieve a debit network preference for the given card brand.  If a preference for the given card brand does
     * not exist, {@link ECLDebitNetworkChoice#UNSET} will be returned.
     *
     * @param brand the card brand
     * @return a {@link ECLDebitNetworkChoice} value (includes {@link ECLDebitNetworkChoice#UNSET} if no preference
     * has been set for the given card brand)
     */
    public ECLDebitNetworkChoice getPreference(ECLCardBrand brand) {
        ECLDebitNetworkChoice ret = choicesByBrand.get(brand);
        return ret != null ? ret : ECLDebitNetworkChoice.UNSET;
    }

    /**
     * Determine whether US Common Debit has been set a preference for the given card brand.
     *
     * @param brand the card brand
     * @return true if the US Common Debit preference has been set, false otherwise
     */
    public boolean isUsCommonDebitPreferred(ECLCardBrand brand) {
        // A brand with no entry gives null, which is not US_COMMON_DEBIT, so the result is false.
        return choicesByBrand.get(brand) == ECLDebitNetworkChoice.US_COMMON_DEBIT;
    }

    /**
     * Determine whether the Global Network debit routing preference has been set for the given card brand.
     *
     * @param brand the card brand
     * @return true if the Global Network preference has been set, false otherwise
     */
    public boolean isGlobalNetworkPreferred(ECLCardBrand brand) {
        return choicesByBrand.get(brand) == ECLDebitNetworkChoice.GLOBAL_NETWORK;
    }

    /**
     * Determine whether the merchant has explicitly stated that they have no preference for debit routing for the
     * given card brand.
     *
     * @param brand the card brand
     * @return true if the "NO_PREFERENCE" debit routing value has been set for the given card brand, false otherwise
     */
    public boolean noPreferredDebitNetwork(ECLCardBrand brand) {
        return choicesByBrand.get(brand) == ECLDebitNetworkChoice.NO_PREFERENCE;
    }

    /**
     * UNSET is never stored, so this is equivalent to checking that the brand has an entry.
     */
    public boolean hasPreference(ECLCardBrand brand) {
        ECLDebitNetworkChoice ret = choicesByBrand.get(brand);
        return ret != null && ret != ECLDebitNetworkChoice.UNSET;
    }

    /**
     * NO_PREFERENCE is stored as an entry, so an explicit "no preference" makes this false.
     */
    public boolean isEmpty() {
        return this.choicesByBrand.isEmpty();
    }

    /**
     * Determine whether the card brand is a card brand that the {@link ECLDebitNetworkPreferences} class supports.
     *
     * @param brand the card brand
     * @return true for VISA, MASTERCARD and DISCOVER, false otherwise
     */
    public boolean isCardBrandSupported(ECLCardBrand brand) {
        return brand == ECLCardBrand.VISA ||
               brand == ECLCardBrand.MASTERCARD ||
               brand == ECLCardBrand.DISCOVER;
    }
}
