/*
 * Holds a table, built once when the class loads, that maps each of four transaction commands to
 * the set of tags it accepts, each tag flagged mandatory or optional. check reads the command from
 * a parameter map, fetches that command's set through getList, and returns the first mandatory
 * parameter the map lacks. The table is static and shared by all callers, and nothing in this
 * class changes it after loading.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.EMVTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ValidParameters {

    /**
     * Keyed by command. A command with no entry here gets null from getList, so check accepts its
     * maps without further checks.
     */
    private static final Map<Command, Set<EMVTag>> commandTagMap = new HashMap<Command, Set<EMVTag>>();

    static {
        // The map field above must stay textually before this block, because static initializers
        // run in source order and the puts would otherwise hit a null map.
        populateCommandTagMap();
    }

    /**
     * For each command this builds a fresh set, where the flag on each EMVTag says whether check
     * demands that parameter, and then stores the set under the command. For EMVStartTransaction
     * the mandatory entries are Command, TransactionCurrencyCode, TransactionType and
     * TransactionDate, and the rest are optional.
     */
    private static void populateCommandTagMap() {
        Set<EMVTag> list = new HashSet<EMVTag>();

        // Command is flagged mandatory in every set, but check returns before its loop when
        // Command is absent, so this flag never decides a result.
        list.add(new EMVTag(Parameter.Command, true));
        list.add(new EMVTag(Parameter.TransactionCurrencyCode, true));
        list.add(new EMVTag(Parameter.TransactionType, true));

        list.add(new EMVTag(Parameter.AmountAuthorizedNumeric, false));
        list.add(new EMVTag(Parameter.AmountAuthorizedBinary, false));
        list.add(new EMVTag(Parameter.AmountOtherNumeric, false));
        list.add(new EMVTag(Parameter.AmountOtherBinary, false));
        list.add(new EMVTag(Parameter.TransactionCurrencyExponent, false));
        list.add(new EMVTag(Parameter.TransactionDate, true));
        list.add(new EMVTag(Parameter.AcquirerIdentifier, false));

        list.add(new EMVTag(Parameter.MerchantCategoryCode, false));
        list.add(new EMVTag(Parameter.MerchantIdentifier, false));
        list.add(new EMVTag(Parameter.TerminalCountryCode, false));
        list.add(new EMVTag(Parameter.TerminalIdentification, false));
        list.add(new EMVTag(Parameter.TerminalRiskManagementData, false));
        list.add(new EMVTag(Parameter.TransactionTime, false));
        list.add(new EMVTag(Parameter.TerminalCapabilities, false));
        list.add(new EMVTag(Parameter.TerminalType, false));
        list.add(new EMVTag(Parameter.POSEntryMode, false));
        list.add(new EMVTag(Parameter.AmountReferenceCurrency, false));
        list.add(new EMVTag(Parameter.TransactionReferenceCurrency, false));
        list.add(new EMVTag(Parameter.TransactionReferenceCurrencyExponent, false));
        list.add(new EMVTag(Parameter.AdditionalTerminalCapabilities, false));
        list.add(new EMVTag(Parameter.TransactionSequenceCounter, false));

        list.add(new EMVTag(Parameter.DefaultValueForDDOL, false));
        list.add(new EMVTag(Parameter.DefaultValueForTDOL, false));

        list.add(new EMVTag(Parameter.AuthorizationResponseCodeList, false));
        list.add(new EMVTag(Parameter.TerminalConfiguration, false));
        list.add(new EMVTag(Parameter.OverallContactlessTransactionLimit, false));
        list.add(new EMVTag(Parameter.PINEntryDisplayPromptString, false));

        list.add(new EMVTag(Parameter.ExtraProgressMessageFlag, false));
        list.add(new EMVTag(Parameter.RetryConfigurationFlag, false));
        list.add(new EMVTag(Parameter.AcquirerExclusionList, false));
        list.add(new EMVTag(Parameter.TransactionClass, false));

        list.add(new EMVTag(Parameter.KSN, false));
        list.add(new EMVTag(Parameter.EncryptedTrack, false));
        list.add(new EMVTag(Parameter.OnlinePINBlockKeyLocator, false));
        list.add(new EMVTag(Parameter.OnlinePINBlockFormat, false));

        list.add(new EMVTag(Parameter.P2Field, false));
        list.add(new EMVTag(Parameter.GenerateACControl, false));

        list.add(new EMVTag(Parameter.TerminalApplicationVersionNumber, false));
        list.add(new EMVTag(Parameter.ForceOnlinePIN, false));
        list.add(new EMVTag(Parameter.EnableContactlessPINBypass, false));
        list.add(new EMVTag(Parameter.TransactionCategoryCode, false));

        list.add(new EMVTag(Parameter.EnableUSQuickChipMode, false));
        list.add(new EMVTag(Parameter.OnlinePINKeyLocator, false));
        list.add(new EMVTag(Parameter.EnablePinOnGlass, false));
        list.add(new EMVTag(Parameter.PinByPassCFG, false));
        list.add(new EMVTag(Parameter.EnableUSDebitCreditMenu, false));
        list.add(new EMVTag(Parameter.USDebitCreditMenuFilter, false));
        list.add(new EMVTag(Parameter.MagStripeFallbackRules, false));
        list.add(new EMVTag(Parameter.MinBatteryLevel, false));

        // The map keeps this set, so the variable is pointed at a new set below rather than
        // clearing this one; reusing it would make every command share one set.
        commandTagMap.put(Command.EMVStartTransaction, list);

        list = new HashSet<EMVTag>();

        list.add(new EMVTag(Parameter.Command, true));
        list.add(new EMVTag(Parameter.AmountAuthorizedBinary, false));
        list.add(new EMVTag(Parameter.AmountAuthorizedNumeric, false));
        list.add(new EMVTag(Parameter.AmountOtherBinary, false));
        list.add(new EMVTag(Parameter.AmountOtherNumeric, false));
        list.add(new EMVTag(Parameter.AmountOfLasttransactionWithSameCard, false));
        list.add(new EMVTag(Parameter.CardIsInTheHotlist, false));
        list.add(new EMVTag(Parameter.TransactionForcedOnline, false));

        list.add(new EMVTag(Parameter.TerminalCountryCode, false));
        // For EMVTransactionData, the floor limit, the threshold value, both target percentages
        // and the three terminal action codes are required; the amounts and key data are optional.
        list.add(new EMVTag(Parameter.TerminalFloorLimit, true));
        list.add(new EMVTag(Parameter.TerminalCapabilities, false));
        list.add(new EMVTag(Parameter.ThresholdValue, true));
        list.add(new EMVTag(Parameter.TargetPercentage, true));
        list.add(new EMVTag(Parameter.Maximumtargetpercentage, true));
        list.add(new EMVTag(Parameter.TerminalActionCodeDefault, true));
        list.add(new EMVTag(Parameter.TerminalActionCodeDenial, true));
        list.add(new EMVTag(Parameter.TerminalActionCodeOnline, true));
        list.add(new EMVTag(Parameter.DefaultValueForDDOL, false));
        list.add(new EMVTag(Parameter.DefaultValueForTDOL, false));

        list.add(new EMVTag(Parameter.PINEntryDisplayPromptString, false));
        list.add(new EMVTag(Parameter.VerificationonlyTransactionFlag, false));

        list.add(new EMVTag(Parameter.MasterSessionKeyLocator, false));
        list.add(new EMVTag(Parameter.OnlinePINBlockKeyLocator, false));
        list.add(new EMVTag(Parameter.OnlinePINBlockFormat, false));
        list.add(new EMVTag(Parameter.KSN, false));
        list.add(new EMVTag(Parameter.EncryptedTrack, false));
        list.add(new EMVTag(Parameter.OnlinePINKeyLocator, false));
        list.add(new EMVTag(Parameter.PinByPassCFG, false));

        commandTagMap.put(Command.EMVTransactionData, list);

        list = new HashSet<EMVTag>();

        list.add(new EMVTag(Parameter.Command, true));
        // Besides the command, EMVCompleteTransaction requires only the result of online
        // processing.
        list.add(new EMVTag(Parameter.ResultofOnlineProcess, true));
        list.add(new EMVTag(Parameter.IssuerScript1, false));
        list.add(new EMVTag(Parameter.IssuerScript2, false));
        list.add(new EMVTag(Parameter.WrapperforIssuerScriptTagWithIncorrectLength, false));
        list.add(new EMVTag(Parameter.AuthorizationCode, false));
        list.add(new EMVTag(Parameter.AuthorizationResponseCode, false));
        list.add(new EMVTag(Parameter.IssuerAuthenticationData, false));
        list.add(new EMVTag(Parameter.AuthorizationResponseCodeList, false));
        list.add(new EMVTag(Parameter.KSN, false));
        list.add(new EMVTag(Parameter.EncryptedTrack, false));
        list.add(new EMVTag(Parameter.AmountAuthorizedBinary, false));
        list.add(new EMVTag(Parameter.AmountAuthorizedNumeric, false));
        list.add(new EMVTag(Parameter.GenerateACControl, false));
        commandTagMap.put(Command.EMVCompleteTransaction, list);

        list = new HashSet<EMVTag>();
        // EMVTransactionStop requires nothing but the command, and accepts these two tags as
        // optional.
        list.add(new EMVTag(Parameter.Command, true));
        list.add(new EMVTag(Parameter.AlternateMessageForRemoveCardPrompt, false));
        list.add(new EMVTag(Parameter.ContactlessSignatureCheckResult, false));

        commandTagMap.put(Command.EMVTransactionStop, list);
    }

    /**
     * Returns null when the command's mandatory tags are all present, otherwise the missing
     * parameter. The Command value is cast directly, so a value of another type throws, and a map
     * without it gets Parameter.Command back at once. When several mandatory entries are missing,
     * the one reported follows the HashSet's iteration order, not the order they were added. A
     * command outside the four keys always yields null.
     */
    public static Parameter check(Map<Parameter, Object> param) {
        Command cmd = (Command) param.get(Parameter.Command);
        if (cmd == null) {
            return Parameter.Command;
        }

        Set<EMVTag> list = getList(cmd);

        if (list != null) {
            for (EMVTag tag : list) {
                if (tag.isMandatory() && !param.containsKey(tag.getParam())) {
                    return tag.getParam();
                }
            }
        }
        return null;
    }

    /**
     * Returns the stored set itself, not a copy, so a caller that adds or removes tags changes
     * what later check calls require.
     */
    public static Set<EMVTag> getList(final Command cmd) {
        return commandTagMap.get(cmd);
    }
}
