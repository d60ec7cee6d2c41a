/*
 * Holds, for each EMV command type, the set of tags that command may carry, with a flag marking
 * which tags are required, and checks a tag map against those flags. The static initializer builds
 * one set for each of four command types and stores it in the shared rules map, which getRules
 * reads. findMissingRequiredTag reads the command type from the map's own Command entry, looks up
 * that type's set and returns a required tag that is absent, or null when none is missing. The
 * table is filled once, when the class is loaded, before any method can run.
 */
package com.valnetia.card.command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import device.protocol.CommandType;
import device.protocol.EmvTag;

public final class EmvTagRules
{
    /**
     * Keyed by command type. Each set holds one CommandStatus per tag, and its boolean marks the
     * tag as required (true) or optional (false). The map is public and mutable, so any write to
     * it changes what findMissingRequiredTag checks.
     */
    public static final Map<CommandType, Set<CommandStatus>> rules = new HashMap<>();

    /**
     * Each inner block builds the set for one command type and puts it into rules; the braces only
     * limit the scope of that block's local set.
     */
    static
    {
        {
            // Starting a transaction requires four tags: Command, TransactionCurrencyCode,
            // TransactionType and TransactionDate. Every other tag in this set is optional.
            final Set<CommandStatus> startTags = new HashSet<>();
            startTags.add(new CommandStatus(EmvTag.Command, true));
            startTags.add(new CommandStatus(EmvTag.TransactionCurrencyCode, true));
            startTags.add(new CommandStatus(EmvTag.TransactionType, true));
            startTags.add(new CommandStatus(EmvTag.AmountAuthorizedNumeric, false));
            startTags.add(new CommandStatus(EmvTag.AmountAuthorizedBinary, false));
            startTags.add(new CommandStatus(EmvTag.AmountOtherNumeric, false));
            startTags.add(new CommandStatus(EmvTag.AmountOtherBinary, false));
            startTags.add(new CommandStatus(EmvTag.TransactionCurrencyExponent, false));
            startTags.add(new CommandStatus(EmvTag.TransactionDate, true));
            startTags.add(new CommandStatus(EmvTag.AcquirerIdentifier, false));
            startTags.add(new CommandStatus(EmvTag.MerchantCategoryCode, false));
            startTags.add(new CommandStatus(EmvTag.MerchantIdentifier, false));
            startTags.add(new CommandStatus(EmvTag.TerminalCountryCode, false));
            startTags.add(new CommandStatus(EmvTag.TerminalIdentification, false));
            startTags.add(new CommandStatus(EmvTag.TerminalRiskManagementData, false));
            startTags.add(new CommandStatus(EmvTag.TransactionTime, false));
            startTags.add(new CommandStatus(EmvTag.TerminalCapabilities, false));
            startTags.add(new CommandStatus(EmvTag.TerminalType, false));
            startTags.add(new CommandStatus(EmvTag.POSEntryMode, false));
            startTags.add(new CommandStatus(EmvTag.AmountReferenceCurrency, false));
            startTags.add(new CommandStatus(EmvTag.TransactionReferenceCurrency, false));
            startTags.add(new CommandStatus(EmvTag.TransactionReferenceCurrencyExponent, false));
            startTags.add(new CommandStatus(EmvTag.AdditionalTerminalCapabilities, false));
            startTags.add(new CommandStatus(EmvTag.TransactionSequenceCounter, false));
            startTags.add(new CommandStatus(EmvTag.DefaultValueForDDOL, false));
            startTags.add(new CommandStatus(EmvTag.DefaultValueForTDOL, false));
            startTags.add(new CommandStatus(EmvTag.AuthorizationResponseCodeList, false));
            startTags.add(new CommandStatus(EmvTag.TerminalConfiguration, false));
            startTags.add(new CommandStatus(EmvTag.OverallContactlessTransactionLimit, false));
            startTags.add(new CommandStatus(EmvTag.PINEntryDisplayPromptString, false));
            startTags.add(new CommandStatus(EmvTag.ExtraProgressMessageFlag, false));
            startTags.add(new CommandStatus(EmvTag.RetryConfigurationFlag, false));
            startTags.add(new CommandStatus(EmvTag.AcquirerExclusionList, false));
            startTags.add(new CommandStatus(EmvTag.TransactionClass, false));
            startTags.add(new CommandStatus(EmvTag.KSN, false));
            startTags.add(new CommandStatus(EmvTag.EncryptedTrack, false));
            startTags.add(new CommandStatus(EmvTag.OnlinePINBlockKeyLocator, false));
            startTags.add(new CommandStatus(EmvTag.OnlinePINBlockFormat, false));
            startTags.add(new CommandStatus(EmvTag.P2Field, false));
            startTags.add(new CommandStatus(EmvTag.GenerateACControl, false));
            startTags.add(new CommandStatus(EmvTag.TerminalApplicationVersionNumber, false));
            startTags.add(new CommandStatus(EmvTag.ForceOnlinePIN, false));
            startTags.add(new CommandStatus(EmvTag.EnableContactlessPINBypass, false));
            startTags.add(new CommandStatus(EmvTag.TransactionCategoryCode, false));
            startTags.add(new CommandStatus(EmvTag.EnableUSQuickChipMode, false));
            rules.put(CommandType.EMVStartTransaction, startTags);
        }

        {
            // For transaction data, the required tags besides Command are the floor limit, the
            // threshold value, both target percentages and the three terminal action codes.
            final Set<CommandStatus> dataTags = new HashSet<>();
            dataTags.add(new CommandStatus(EmvTag.Command, true));
            dataTags.add(new CommandStatus(EmvTag.AmountAuthorizedBinary, false));
            dataTags.add(new CommandStatus(EmvTag.AmountAuthorizedNumeric, false));
            dataTags.add(new CommandStatus(EmvTag.AmountOtherBinary, false));
            dataTags.add(new CommandStatus(EmvTag.AmountOtherNumeric, false));
            dataTags.add(new CommandStatus(EmvTag.AmountOfLasttransactionWithSameCard, false));
            dataTags.add(new CommandStatus(EmvTag.CardIsInTheHotlist, false));
            dataTags.add(new CommandStatus(EmvTag.TransactionForcedOnline, false));
            dataTags.add(new CommandStatus(EmvTag.TerminalCountryCode, false));
            dataTags.add(new CommandStatus(EmvTag.TerminalFloorLimit, true));
            dataTags.add(new CommandStatus(EmvTag.TerminalCapabilities, false));
            dataTags.add(new CommandStatus(EmvTag.ThresholdValue, true));
            dataTags.add(new CommandStatus(EmvTag.TargetPercentage, true));
            dataTags.add(new CommandStatus(EmvTag.Maximumtargetpercentage, true));
            dataTags.add(new CommandStatus(EmvTag.TerminalActionCodeDefault, true));
            dataTags.add(new CommandStatus(EmvTag.TerminalActionCodeDenial, true));
            dataTags.add(new CommandStatus(EmvTag.TerminalActionCodeOnline, true));
            dataTags.add(new CommandStatus(EmvTag.DefaultValueForDDOL, false));
            dataTags.add(new CommandStatus(EmvTag.DefaultValueForTDOL, false));
            dataTags.add(new CommandStatus(EmvTag.PINEntryDisplayPromptString, false));
            dataTags.add(new CommandStatus(EmvTag.VerificationonlyTransactionFlag, false));
            dataTags.add(new CommandStatus(EmvTag.MasterSessionKeyLocator, false));
            dataTags.add(new CommandStatus(EmvTag.OnlinePINBlockKeyLocator, false));
            dataTags.add(new CommandStatus(EmvTag.OnlinePINBlockFormat, false));
            dataTags.add(new CommandStatus(EmvTag.KSN, false));
            dataTags.add(new CommandStatus(EmvTag.EncryptedTrack, false));
            rules.put(CommandType.EMVTransactionData, dataTags);
        }

        {
            // Completion requires only Command and ResultofOnlineProcess.
            final Set<CommandStatus> completeTags = new HashSet<>();
            completeTags.add(new CommandStatus(EmvTag.Command, true));
            completeTags.add(new CommandStatus(EmvTag.ResultofOnlineProcess, true));
            completeTags.add(new CommandStatus(EmvTag.IssuerScript1, false));
            completeTags.add(new CommandStatus(EmvTag.IssuerScript2, false));
            completeTags.add(new CommandStatus(EmvTag.WrapperforIssuerScriptTagWithIncorrectLength, false));
            completeTags.add(new CommandStatus(EmvTag.AuthorizationCode, false));
            completeTags.add(new CommandStatus(EmvTag.AuthorizationResponseCode, false));
            completeTags.add(new CommandStatus(EmvTag.IssuerAuthenticationData, false));
            completeTags.add(new CommandStatus(EmvTag.AuthorizationResponseCodeList, false));
            completeTags.add(new CommandStatus(EmvTag.KSN, false));
            completeTags.add(new CommandStatus(EmvTag.EncryptedTrack, false));
            completeTags.add(new CommandStatus(EmvTag.AmountAuthorizedBinary, false));
            completeTags.add(new CommandStatus(EmvTag.AmountAuthorizedNumeric, false));
            completeTags.add(new CommandStatus(EmvTag.GenerateACControl, false));
            rules.put(CommandType.EMVCompleteTransaction, completeTags);
        }

        {
            // Stop requires nothing beyond Command, so any map whose Command entry holds
            // EMVTransactionStop passes the check.
            final Set<CommandStatus> stopTags = new HashSet<>();
            stopTags.add(new CommandStatus(EmvTag.Command, true));
            stopTags.add(new CommandStatus(EmvTag.AlternateMessageForRemoveCardPrompt, false));
            stopTags.add(new CommandStatus(EmvTag.ContactlessSignatureCheckResult, false));
            rules.put(CommandType.EMVTransactionStop, stopTags);
        }
    }

    /**
     * Returns Command when no command type is stored, otherwise a required tag that values lacks,
     * or null when nothing required is missing. Presence is tested with containsKey, so a required
     * tag mapped to null still counts as present. Example: {Command=EMVCompleteTransaction,
     * AuthorizationCode=x} returns ResultofOnlineProcess, and adding a ResultofOnlineProcess entry
     * makes the call return null.
     */
    public static EmvTag findMissingRequiredTag(Map<EmvTag, Object> values)
    {
        // The Command entry must hold a CommandType; a value of any other type makes this cast
        // throw ClassCastException.
        final CommandType commandType = (CommandType) values.get(EmvTag.Command);
        // Covers both an absent Command key and one mapped to null.
        if (commandType == null)
            return EmvTag.Command;
        final Set<CommandStatus> tags = getRules(commandType);

        // A command type with no entry in rules has nothing to check, so the call falls through to
        // null instead of failing.
        if (tags != null)
        {
            // HashSet iteration order is unspecified, so when several required tags are missing,
            // this code does not fix which one is reported. Each call reports at most one.
            for (CommandStatus status : tags)
            {
                if (status.success && !values.containsKey(status.command))
                {
                    return status.command;
                }
            }
        }
        return null;
    }

    /**
     * Returns the set stored in rules itself, not a copy, or null for a command type with no
     * rules. Changes made to the returned set change later checks.
     */
    public static Set<CommandStatus> getRules(CommandType commandType)
    {
        return rules.get(commandType);
    }
}
