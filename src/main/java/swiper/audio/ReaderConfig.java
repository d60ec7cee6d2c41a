package swiper.audio;

/**
 * Calibration of one swiper transaction: the volume raise over the platform maximum, whether the
 * command uses the longer packet train, and the signal detector's sensitivity and level.
 */
public class ReaderConfig {
    public int volumeBoost = 0;
    public boolean useAlternateSource = false;
    public SignalDetector.Sensitivity sensitivity = SignalDetector.Sensitivity.NORMAL;
    /** A positive level replaces the sensitivity's amplitude threshold. */
    public int signalLevel = 0;
}
