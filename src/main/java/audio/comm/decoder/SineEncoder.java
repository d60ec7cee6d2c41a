/*
 * Keeps SquareEncoder's framing but replaces its waveforms with sine shapes through the
 * setModuleWidth override. The parent constructor calls that override before this constructor's
 * body runs.
 */
package audio.comm.decoder;

import audio.comm.setting.CommSetting;

public class SineEncoder extends SquareEncoder {

    public SineEncoder(CommSetting config) {
        super(config);
    }

    @Override
    public void setModuleWidth(int moduleWidth) {
        if (moduleWidth < 4) {
            throw new IllegalArgumentException("SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + moduleWidth + "]");
        }
        positiveWave = new short[moduleWidth];
        negativeWave = new short[moduleWidth];
        positiveWaveAlt = new short[moduleWidth];
        negativeWaveAlt = new short[moduleWidth];

        for (int i = 0; i < moduleWidth; i++) {
            // A one is a full sine cycle rising from 0; its negation is used when the previous
            // sample was positive.
            positiveWave[i] = (short)(Math.sin((((double)i) / moduleWidth) * (Math.PI * 2)) * 32767);
            negativeWave[i] = (short)(-positiveWave[i]);
        }
        for (int i = 0; i < moduleWidth; i++) {
            // A zero is one positive half-sine hump; the negated copy follows a positive sample,
            // so zeros alternate polarity.
            positiveWaveAlt[i] = (short) (Math.sin((((double) i) / moduleWidth) * Math.PI) * 32767);
            negativeWaveAlt[i] = (short) (-positiveWaveAlt[i]);
        }
    }
}
