/*
 * Declares a decoder contract: decode sample arrays, return decoded bytes, accept a CommSetting.
 */
package audio.comm.signal;

import audio.comm.setting.CommSetting;

public abstract class Decoder {

    public abstract int decode(short[] samples);

    public abstract byte[] getDecodedData();

    public abstract void setConfig(CommSetting config);

}
