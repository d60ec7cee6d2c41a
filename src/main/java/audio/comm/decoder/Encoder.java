/*
 * Abstract contract for encoding bytes into 16-bit samples, writing silence and predicting encoded
 * length.
 */
package audio.comm.decoder;

public abstract class Encoder {

    public abstract int getEncodedLength(byte[] data);

    public abstract int encode(short[] samples, int pos, byte[] data, int flags);

    public abstract int writeSilence(short[] silence, int pos, int count);
}
