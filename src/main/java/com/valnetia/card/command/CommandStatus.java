/*
 * Mutable pair recording whether the command identified by an EmvTag succeeded.
 */
package com.valnetia.card.command;

import device.protocol.EmvTag;

public final class CommandStatus
{
  public EmvTag command;
  public boolean success;
  
  public CommandStatus(EmvTag command, boolean success)
  {
    this.command = command;
    this.success = success;
  }
}
