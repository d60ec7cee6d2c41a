/*
 * Empty abstract base type that declares no state or behaviour.
 */
package com.valnetia.card.command;

public abstract class ReaderConfig
{
}
