/*
 * A runnable task whose run method does nothing.
 */
package com.valnetia.card.command;

public class ReaderTask implements Runnable
{
  @Override
  public void run()
  {
  }
}
