/*
 * Reader models, each keeping upper-cased alternate names; the first constructor argument is not
 * stored.
 */
package device.protocol;

import java.util.Locale;

public enum ReaderModel {
  G4x("G4x/G5x"),
  RP350x("RP3xx", "RP35"),
  RP750x("RP7xx", "RP75"),
  UNKNOWN("Unknown"),
  RP450c("RP4xx", "RP45"),
  MOBY3000("MOBY3000", "MOBY-3000"),
  RP45BT("RP45BT"),
  MOBY8500("MOBY8500", "MOBY-8500"),
  RP45USB("RP45USB");
    
  public String[] aliases;

  /**
   * Upper-casing with Locale.US keeps results independent of the device locale; RP350x keeps
   * {"RP35"}, while G4x keeps an empty array.
   */
  ReaderModel(String name, String... aliases) {
    this.aliases = new String[aliases.length];
    for (int i = aliases.length - 1; i >= 0; --i) {
      this.aliases[i] = aliases[i].toUpperCase(Locale.US);
    }
  }
  
}
