/*
 * Immutable key and value pair in which the key must be non-null and the value may be null, as
 * hasValue reports.
 */
package com.valnetia.card.command;

public final class CardInfo
{
  public final String key;
  public final String value;
  
  public CardInfo(String key, String value)
  {
    if (key == null) {
      throw new IllegalArgumentException();
    }
    this.key = key;
    this.value = value;
  }
  
  public boolean hasValue()
  {
    return this.value != null;
  }
}
