/*
 * Holds the PIN type, which is UNKNOWN until a subclass or caller sets it.
 */
package device.reader;

public abstract class PinSettings {
    public enum PinType {
        TDES_BLOCK_PIN,
        MASTER_SESSION_PIN,
        UNKNOWN
    }

    public PinType pinType = PinType.UNKNOWN;
}
