/*
 * Decodes the byte stream of frames built by UsbManager2.writeCommand (02, 01, 16-bit frame
 * length, cmdId, 16-bit data length, data, XOR LRC, 03) with a byte-at-a-time state machine. The
 * current state, the running LRC and the partly filled dataBuffer live in fields, so a frame split
 * over several USB reports resumes where the previous parseData call stopped. parseData returns 1
 * as soon as one frame ends and leaves any later bytes in the caller's list; the decoded frame is
 * then read from the frame field. On a bad byte it sets error, resets to STATE_STX and returns 0
 * without removing that byte.
 */
package usb.protocol;

import android.util.Log;

import java.util.ArrayList;

public class CommPackageParser {
	public static enum ParseState 
    {
		STATE_STX, 
		STATE_VER,
        STATE_FRAMELENGTH_HI,
        STATE_FRAMELENGTH_LO, 
        STATE_FRAMEDATA,
        STATE_FRAMELRC, 
        STATE_FRAMEETX
    };
    
    public byte[] frameBuffer = null;
    public byte stx = 0x02;
    public byte etx = 0;
    public byte version = 0;
    public int frameLength = 0;
    public byte lrc = 0;
    public Frame frame = null;
    /**
     * Stays 0 while parsing succeeds; -1 means bad STX, -2 bad version, -3 bad frame or data
     * length, -4 LRC mismatch and -5 bad ETX. It is cleared only when a valid STX byte starts a
     * new frame.
     */
    public int error = 0;
    
    /**
     * Collects cmdId, the data-length bytes and the data of the current frame; it is cleared once
     * the frame length is accepted, then handed to Frame.
     */
    public ArrayList<Byte> dataBuffer = new ArrayList<Byte>();
    
    public ParseState state = ParseState.STATE_STX;
    
    /**
     * 每终结一个帧，返回1，否则返回0
     * 
     * @param data
     * @return 1 -- a whole frame was parsed
     */
    public int parseData(ArrayList<Byte> data) {
		// Each loop pass removes at most one byte from the front of data and moves through at most
		// one state, so the loop stops when data runs out, when a frame ends (result 1) or when an
		// error is set.
		int result = 0;
		ParseState curFrameState = state;
		
		Log.d("UsbManager_CommPackage", "DataList.size=" + data.size()+",curFrameState="+curFrameState);
		
		while (data.size() != 0) {
			switch (curFrameState) {
			case STATE_STX:
			{
				Log.d("UsbManager_CommPackage", "STATE_STX");
				// On a mismatch the byte stays at the head of the list for the caller to discard.
				if (data.get(0) != 0x02) {
					Log.d("UsbManager_CommPackage", "STX is wrong!");
					error = -1;
					break;
				}

				// A new frame starts here, so every per-frame field, including error and the
				// running LRC, is reset.
				stx = data.get(0);
				data.remove(0);//pop_front
				etx = 0;
				version = 0;
				frameLength = 0;
				lrc = 0;
				frame = null;
				error = 0;				
				
				curFrameState = ParseState.STATE_VER;
				break;
			}
            case STATE_VER:
            {            	
            	Log.d("UsbManager_CommPackage", "STATE_VER");
            	if (data.get(0) != 0x01) {
					Log.d("UsbManager_CommPackage", "VER is wrong!");
					error = -2;
					break;
				}
                version = data.get(0);
                data.remove(0);//pop_front
                
                curFrameState = ParseState.STATE_FRAMELENGTH_HI;
                break;
            }
            case STATE_FRAMELENGTH_HI:
            {
            	Log.d("UsbManager_CommPackage", "STATE_FRAMELENGTH_HI");
                frameLength = 0;
                // The Byte unboxes sign-extended, so the mask keeps only the high 8 bits; 0x80
                // becomes 0x8000.
                frameLength |= (data.get(0) << 8) & 0xFF00;
                data.remove(0);//pop_front
                                
                curFrameState = ParseState.STATE_FRAMELENGTH_LO;
                break;
            }
            case STATE_FRAMELENGTH_LO:
            {
            	Log.d("UsbManager_CommPackage", "FRAMELENGTH_LO");
            	// The frame length counts cmdId, the two data-length bytes and the data, so it
            	// must be at least 3; bytes 00 05 give 5. The error path leaves this low byte
            	// unconsumed.
            	frameLength |= (data.get(0) & 0xFF);
            	frameLength = frameLength & 0xFFFF;         
                Log.d("UsbManager_CommPackage", "frameLength=" + frameLength);
                
                // cmdId(1) + datalen(2) at least
                if (frameLength < 3 || frameLength > 65534) {
                	Log.d("UsbManager_CommPackage", "FrameLength is wrong!");
					error = -3;
					break;
				}
                
                data.remove(0);//pop_front

                dataBuffer.clear();
                
                curFrameState = ParseState.STATE_FRAMEDATA;
                break;
            }
            case STATE_FRAMEDATA:
            {
            	Log.d("UsbManager_CommPackage", "STATE_FRAMEDATA");
                // Takes one byte per loop pass and folds it into the LRC; the completeness check
                // below runs on the same pass, so the state advances right after the last data
                // byte.
                if (dataBuffer.size() < frameLength) {
					
					lrc ^= data.get(0);
					dataBuffer.add(data.get(0));// push_back
					data.remove(0);//pop_front
                }

                if (dataBuffer.size() == frameLength) {
                	Log.d("UsbManager_CommPackage", "STATE_FRAMEDATA--read all data=" + dataBuffer.size());
                	// The data length is read from buffer bytes 1 and 2. A value below
                	// frameLength-3 is accepted and Frame ignores the surplus bytes; a larger
                	// value is rejected because Frame would read past the buffer.
                	int dataLength = ((dataBuffer.get(1) & 0xFF) << 8) | (dataBuffer.get(2) & 0xFF);
                	if (dataLength > frameLength - 3) {
                		Log.d("UsbManager_CommPackage", "DataLength is wrong!");
                		error = -3;
                		break;
                	}
                    frame = new Frame(dataBuffer);
                    
                    curFrameState = ParseState.STATE_FRAMELRC;
                }
                break;
            }
            case STATE_FRAMELRC:
            {
            	Log.d("UsbManager_CommPackage", "STATE_FRAMELRC");
                byte compareLRC = 0;                
                compareLRC = data.get(0);
                data.remove(0);
                
                Log.d("UsbManager_CommPackage", " frameLRC:" + (lrc & 0xff) + " compareLRC:" + (compareLRC & 0xff));
                // The received LRC must equal the XOR of every frame-data byte; lrc is cleared
                // after a match and again at the next STX.
                if (lrc != compareLRC) {
                	Log.d("UsbManager_CommPackage", "FrameLRC is wrong!");
					error = -4;
					break;
				}
                lrc = 0;
                                
                curFrameState = ParseState.STATE_FRAMEETX;
                break;
            }
            case STATE_FRAMEETX:
            {
            	Log.d("UsbManager_CommPackage", "STATE_FRAMEETX");
                if (data.get(0) != 0x03) {
                	Log.d("UsbManager_CommPackage", "ETX is wrong!");
					error = -5;
					break;
				}
				etx = data.get(0);
				data.remove(0);//pop_front				
				
				Log.d("UsbManager_CommPackage", "DataList size=" + data.size());
				// Returning right after ETX keeps the bytes of any following frame in data for the
				// next call.
				result = 1;
				curFrameState = ParseState.STATE_STX;
				break;
            }
            default:
            	break;
			}
			
			// Any error resets the state to STATE_STX and ends this call; the bytes left in data
			// are not scanned further here.
			if (error != 0) {
				Log.d("UsbManager_CommPackage", "analyseCommData error, mError=" + error);
				curFrameState = ParseState.STATE_STX;
				break;
			}
			
			if (result == 1) {
				break;
			}
			
		}
		
		// Saving the state lets a frame that is cut across calls continue with the next call's
		// bytes.
		state = curFrameState;
		
		return result;
	}

}
