/*
 * Formats money amounts for display on the terminal and rewrites Canadian and US currency markers
 * as a bare "$". formatAmount derives a Locale from the configuration helper captured when the
 * class loads, then passes it to formatCurrencySymbol. resolveLocale prefers the server
 * configuration's country over the local terminal's country.
 */
package com.fenterio.terminal.ingenico.util;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLLanguageUtils;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.terminal.ingenico.IngenicoConfigurationHelper;
import com.fenterio.terminal.ingenico.dto.IngenicoTerminalConfiguration;

import java.util.Locale;

public final class MoneyFormatUtil {
    private static final IngenicoConfigurationHelper CONFIG_HELPER = IngenicoConfigurationHelper.getInstance();

    public static String formatAmount(ECLMoney amount) {
        // A null amount gives an empty string, so callers can concatenate the result without a
        // check.
        if (amount == null) {
            return "";
        }
        String formattedAmount;
        Locale locale = resolveLocale(CONFIG_HELPER.getServerTerminalConfiguration(), CONFIG_HELPER.getTerminalConfiguration());
        formattedAmount = formatCurrencySymbol(amount, locale);

        return formattedAmount;
    }

    public static String formatCurrencySymbol(ECLMoney money, Locale displayLocal) {
        String formattedMoney = ECLMoneyUtil.formatECLMoneyAsStringCurrency(money, displayLocal);
        // Both code and symbol forms are replaced for each currency. For example, "US$1.00"
        // becomes "$1.00".
        formattedMoney = formattedMoney.replace("CAD", "$");
        formattedMoney = formattedMoney.replace("CA$", "$");
        formattedMoney = formattedMoney.replace("USD", "$");
        formattedMoney = formattedMoney.replace("US$", "$");
        return formattedMoney;
    }

    /**
     * Uses the server country unless it is null or UNSET. Otherwise it uses the terminal country,
     * or UNSET when the terminal configuration is null. The fallback language lookup then supplies
     * both the language and the country of the Locale.
     */
    public static Locale resolveLocale(IngenicoTerminalConfiguration serverTerminalConfiguration, IngenicoTerminalConfiguration terminalConfiguration) {
        ECLLanguageInformation languageInformation = null;
        if (serverTerminalConfiguration != null) {
            ECLCountryCode countryCode = serverTerminalConfiguration.getCountryCode();
            if (countryCode != null && countryCode != ECLCountryCode.UNSET) {
                languageInformation = ECLLanguageUtils.getFallbackLanguage(ECLLanguageCode.UNSET, countryCode);
            }
        }
        if (languageInformation == null) {
            ECLCountryCode countryCode = terminalConfiguration != null ? terminalConfiguration.getCountryCode() : ECLCountryCode.UNSET;
            languageInformation = ECLLanguageUtils.getFallbackLanguage(ECLLanguageCode.UNSET, countryCode);
        }
        String languageCode = languageInformation.getLanguageCode().getValue();
        String countryCode = languageInformation.getCountryCode().name();
        return new Locale(languageCode, countryCode);
    }

}
