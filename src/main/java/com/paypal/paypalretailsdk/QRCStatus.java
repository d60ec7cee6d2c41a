/*
 * Twelve status constants, each paired with a fixed integer code from 0 to 11; fromInt and
 * getValue convert between a code and its constant in both directions.
 */
package com.paypal.paypalretailsdk;

public enum QRCStatus {
	draft(0),
	url_created(1),
	session_created(2),
	scanned(3),
	awaiting_user_input(4),
	processing(5),
	success(6),
	failed(7),
	cancelled(8),
	aborted(9),
	declined(10),
	cancelled_by_merchant(11);
	public final int value;

	QRCStatus(int i) {
		value = i;
	}

	public static QRCStatus fromInt(int val) {
		switch (val) {
			case 0:
				return draft;
			case 1:
				return url_created;
			case 2:
				return session_created;
			case 3:
				return scanned;
			case 4:
				return awaiting_user_input;
			case 5:
				return processing;
			case 6:
				return success;
			case 7:
				return failed;
			case 8:
				return cancelled;
			case 9:
				return aborted;
			case 10:
				return declined;
			case 11:
				return cancelled_by_merchant;
		}
		// Any code outside 0 to 11, such as 12 or -1, gives null instead of an exception, so
		// callers must check the result.
		return null;
	}

	public int getValue() {
		return value;
	}
}
