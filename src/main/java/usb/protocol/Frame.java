/*
 * Holds a decoded frame. The buffer from CommPackageParser gives the command type at index 0 and a
 * big-endian 16-bit data length at indices 1..2, and that many data bytes are copied from index 3
 * on.
 */
package usb.protocol;

import java.util.ArrayList;

public class Frame {
	public byte type = 0;
	public int length = 0;
	public byte[] data = null;
	
	public Frame(ArrayList<Byte> frameBuffer) 
    {
        type = frameBuffer.get(0);
        
        int length = 0;
        length = length | ((frameBuffer.get(1) << 8) & 0xFF00);
        length = length | (frameBuffer.get(2) & 0xFF);
        this.length = length & 0xFFFF;
        
        data = new byte[this.length];
        for (int index = 0; index < this.length; index++) 
        {
            data[index] = frameBuffer.get(index + 3);
        }      

    }

}
