/*
 * Parses track 1 card data. The input goes through decodeWithSeparator with "20", is turned from
 * hex into characters, and is matched whole against PATTERN. The groups give the account number,
 * cardholder name, expiry and discretionary data.
 */
package com.valnetia.card.command;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.common.util.data.text.hex.HexUtil;

public final class Track1Data extends TrackData {

    /**
     * For "%B4111111111111111^DOE/JOHN^2512101000000?", group 3 is 4111111111111111, group 4 is
     * DOE/JOHN, group 5 is 2512, group 6 is 101 and group 7 is 000000.
     */
    public static final Pattern PATTERN = Pattern.compile("(%?([A-Z ])([0-9 ]{1,19})\\^([^\\^]{2,26})\\^([0-9]{4}|\\^)([0-9]{3}|\\^)?([^\\?]+)?\\??)[\t\n\r ]{0,2}.*");

    public static Track1Data parse(String dataString) {

        if (TextUtils.isEmpty(dataString))
            return null;
        String hexString = decodeWithSeparator(dataString, "20");
        String plainString = HexUtil.hexToString(hexString);
        Matcher matcher = PATTERN.matcher(plainString);
        // Only null or empty input returns null. Text that does not match gives an object with an
        // empty track and empty fields.
        String track1 = matcher.matches() ? getGroup(matcher, 1) :"";

        return new Track1Data(track1, matcher);
    }

    public Track1Data(String track1, Matcher matcher) {
        super(track1);

        if (matcher.matches()) {
            cardholderName = getGroup(matcher, 4);
            accountNumber = getGroup(matcher, 3);
            expiryDate = getGroup(matcher, 5);
            discretionaryData = getGroup(matcher, 7);
            getGroup(matcher, 6);
        } else {
            cardholderName = accountNumber = expiryDate = discretionaryData = "";
        }
    }

}
