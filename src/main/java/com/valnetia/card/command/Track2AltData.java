/*
 * Parses track 2 text that uses D as the separator. The text is matched as given, with no hex
 * decoding, and the whole input must match. There is no cardholder name.
 */
package com.valnetia.card.command;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alternate Track2 data pattern.
 */
public final class Track2AltData extends TrackData {

    /**
     * "4111111111111111D2512101ABC" gives account 4111111111111111, expiry 2512, group 4 101 and
     * discretionary ABC.
     */
    public static final Pattern PATTERN = Pattern.compile("(([0-9]{1,19})D([0-9]{4})([0-9]{3})(.*))");

    public static Track2AltData parse(String dataString) {

        if (TextUtils.isEmpty(dataString))
            return null;

        Matcher matcher = PATTERN.matcher(dataString);

        // Group 1 spans the whole input, so on a match the track is the input itself. On no match
        // it is empty, and every field is empty.
        String track2 = matcher.matches() ? getGroup(matcher, 1) : "";

        return new Track2AltData(track2, matcher);

    }

    public Track2AltData(String track2, Matcher matcher) {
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
