/*
 * Pairs a raw reader command, built from hex text and a timeout in seconds, with the listener that
 * gets its results.
 */
package com.valnetia.card.command;

import device.protocol.CommandType;

public class CommandHolder {

    public ResponseListener listener;
    public final ReaderCommand command;

    public CommandHolder(String commandText, int timeout) {
        command = new ReaderCommand(CommandType.RawCommand, commandText, timeout);
    }
}
