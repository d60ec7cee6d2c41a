/*
 * Parses track 2 card data. The text goes through decodeWithSeparator with "30", is converted from
 * hex, and is searched for a block from ';' to '?'. The digits of that block give the account, the
 * expiry and the discretionary data. There is no cardholder name.
 */
package com.valnetia.card.command;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.common.util.data.text.hex.HexUtil;

public final class Track2Data extends TrackData {

    /**
     * The leading and trailing .* let the block sit anywhere in the text.
     * ";4111111111111111=25121010000?" gives account 4111111111111111, expiry 2512, group 4 101
     * and discretionary 0000.
     */
    public static final Pattern PATTERN = Pattern.compile(".*[\\t\\n\\r ]?(;([0-9]{1,19})=([0-9]{4})([0-9]{3})(.*)\\?).*");

    public static Track2Data parse(String dataString) {

        if (TextUtils.isEmpty(dataString))
            return null;

        String hexString = decodeWithSeparator(dataString, "30");
        String plainString = HexUtil.hexToString(hexString);
        Matcher matcher = PATTERN.matcher(plainString);
        // No match gives an empty track and empty fields rather than null.
        String track2 = matcher.matches() ? getGroup(matcher, 1) : "";

        return new Track2Data(track2, matcher);

    }

    public Track2Data(String track2, Matcher matcher) {
        super(track2);

        if (matcher.matches()) {
            cardholderName = "";
            accountNumber = getGroup(matcher, 2);
            expiryDate = getGroup(matcher, 3);
            discretionaryData = getGroup(matcher, 5);
            getGroup(matcher, 4);
        } else {
            cardholderName = accountNumber = expiryDate = discretionaryData = "";
        }
    }


}
