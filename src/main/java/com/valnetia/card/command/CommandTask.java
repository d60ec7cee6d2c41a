/*
 * A runnable task whose run method returns at once and does nothing.
 */
package com.valnetia.card.command;

public class CommandTask implements Runnable
{
    @Override
    public void run()
    {
    }
}
