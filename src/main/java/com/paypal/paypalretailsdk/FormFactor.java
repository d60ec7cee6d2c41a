/*
 * Gives each card-entry form factor a fixed int; fromInt turns the int back into its constant, so
 * fromInt(6) gives DigitalCard.
 */
package com.paypal.paypalretailsdk;

public enum FormFactor
{
    None(0),
    MagneticCardSwipe(1),
    Chip(2),
    EmvCertifiedContactless(3),
    SecureManualEntry(4),
    ManualCardEntry(5),
    DigitalCard(6);

    public final int value;
    FormFactor(final int value) { this.value = value; }
    public int getValue() { return value; }

    public static FormFactor fromInt(int val) {
      switch(val){
        case 0:
        return None;
        case 1:
        return MagneticCardSwipe;
        case 2:
        return Chip;
        case 3:
        return EmvCertifiedContactless;
        case 4:
        return SecureManualEntry;
        case 5:
        return ManualCardEntry;
        case 6:
        return DigitalCard;
      }
    // Any value outside 0 to 6, such as 7 or -1, returns null.
    return null;
  }
}
