package app.audio.stream;

/**
 * A frame is STX, TYPE, SEQ(2), LEN(2), DATA, CHK, ETX, which is eight framing bytes, so 3 data
 * bytes give an 11-byte raw frame.
 */
public class Packet {

	/*
	 * 1      1     2    2    n     1    1
	 * STX    TYPE  SEQ  LEN  DATA  CHK  ETX
	 *
	 * STX    02H
	 * SEQ    2 bytes of packet sequence number
	 * LEN    2 bytes length of data
	 * DATA   n bytes data
	 * CHK    1 byte checksum of TYPE,SEQ,LEN,DATA (bitwise xor)
	 * ETX    03H = last packet of data block
	 *        17H = more to follow
	 */

	/**
	 * Packet identifiers.
	 */
	public final static byte TYPE_ACK = 'A';

    public final static byte TYPE_NACK = 'N';

    public final static byte TYPE_DATA = 'D';

    public final static byte TYPE_PILOT = 'P';

    public final static byte TYPE_SYNC = 'S';
    
    /**
     * The parser accepts any TYPE in this list, including 'C' and 'M', which have no named
     * constant.
     */
    public final static byte[] TYPE_CODES = { TYPE_ACK, TYPE_NACK, TYPE_DATA, 
    	TYPE_PILOT, 'C', TYPE_SYNC, 'M' };

    public byte stx = 0x02;

    public byte etx = 0x00;

    public short seq = 0;

    public int length = 0;
    
    public byte type = 0;
    
    public byte checksum;

    public byte[] data = null;

    public byte[] raw = null;

    public int result = 0;
    
	public final static int
		PACKET_NOERROR = 0,
		PACKET_DECODE_ERROR = -1,
		PACKET_INCOMPLETE = -2,
		PACKET_UNFINISHED = -10,
		PACKET_CHECKSUM_ERROR = -4,
		PACKET_WRONG_ETX = -5,
		PACKET_WRONG_TYPE = -3;
	
	// Create from data
	public Packet(byte[] data, byte type, short seq, boolean isFinal) {
		this.type = type;
		this.seq = seq;
		if (data != null) {
			this.data = data;
			length = (short) this.data.length;	
		}
		else {
			this.data = null;
			length = 0;
		}
		
		if (isFinal) {
			this.etx = 0x03;
		}
		else {
			this.etx = 0x17;
		}
		
		// XOR of TYPE, both SEQ bytes, both LEN bytes and DATA; e.g. type 'A', seq 1 and no data
		// give 0x41 ^ 0x01 = 0x40.
		byte checksum = 0;
		checksum ^= this.type;
		checksum ^= (this.seq >> 8) & 0xff;
		checksum ^= this.seq & 0xff;
		checksum ^= (this.length >> 8) & 0xff;
		checksum ^= this.length & 0xff;
		if (this.data != null) {
			checksum ^= xorChecksum(this.data, 0, this.data.length);
		}
		this.checksum = checksum;
		
		raw = new byte[8 + this.length];
		int index = 0;
		raw[index++] = this.stx;
		raw[index++] = this.type;
		raw[index++] = (byte) ((this.seq >> 8) & 0xff);
		raw[index++] = (byte) (this.seq & 0xff);
		raw[index++] = (byte) ((this.length >> 8) & 0xff);
		raw[index++] = (byte) (this.length & 0xff);
		
		if (this.data != null) {
			System.arraycopy(this.data, 0, raw, index, this.data.length);
			index += this.data.length;
		}
		
		raw[index++] = this.checksum;
		raw[index++] = this.etx;
	}

	// Parse from received bytes
	public Packet(byte[] bytes) {
		int result = PACKET_NOERROR;
		
		// Find the offset of STX
		int offset = -1;
		// Bytes before the first 0x02 are skipped, and a later 0x02 never starts a second frame.
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0x02) {
				offset = i;
				break;
			}
		}
		
		if (offset >= 0) {
			// Need a minimal length to be useful
			if (bytes.length >= offset + 8) {
				int index = offset + 1;
				
				this.stx = bytes[offset];
				
				// Get type
				this.type = bytes[index++];
				
				boolean typeCorrect = false;
				// Check if valid type
				for (int i = 0; i < TYPE_CODES.length; i++) {
					if (type == TYPE_CODES[i]) {
						typeCorrect = true;
						break;
					}
				}
				
				if (!typeCorrect) {
					result = PACKET_WRONG_TYPE;
				}
				else {
					// The masks undo sign extension: bytes 0x01, 0xFF give 0x01FF = 511.
					this.seq = (short) (((bytes[index++] << 8) & 0xff00) | (bytes[index++] & 0xff));
					// The short cast makes LEN above 0x7FFF negative, which the bounds check
					// reports as PACKET_INCOMPLETE.
					this.length = (short) (((bytes[index++] << 8) & 0xff00) | (bytes[index++] & 0xff));
					
					// Need to check bounds of length data
					if ((this.length >= 0) && (this.length + index + 2 <= bytes.length)) {
						// Get data
						this.data = new byte[this.length];
						System.arraycopy(bytes, index, this.data, 0, this.length);
						index += this.length;
						
						// Get checksum
						this.checksum = bytes[index];
						
						// Get end of transfer
						this.etx = bytes[index + 1];
						
						// Only unfinished packets are verified here. A final packet keeps
						// PACKET_NOERROR because its CHK covers the whole series, which
						// PacketBuffer checks. length + 6 spans TYPE, SEQ, LEN, DATA and CHK.
						if (this.etx == 0x17) {
							// xor over TYPE, SEQ, LEN, DATA and CHK must be zero
							result = xorChecksum(bytes, offset + 1, this.length + 6) == 0
									? PACKET_UNFINISHED : PACKET_CHECKSUM_ERROR;
						}
						else if (this.etx != 0x03) {
							result = PACKET_WRONG_ETX;
						}
					}
					else {
						result = PACKET_INCOMPLETE;
					}
				}
			}
			else {
				result = PACKET_INCOMPLETE;
			}
		}
		else {
			result = PACKET_DECODE_ERROR;
		}
		
		this.result = result;
	}

	public Packet() {
		
	}

	/**
	 * Stops at the end of the array, so an overlong length does not throw; zero length gives 0.
	 */
	public static byte xorChecksum(byte[] data, int offset, int length) {
		byte cs = 0;
		int ofs = offset + length;
		
		for (int i = offset; (i < data.length) && (i < ofs); i++) {
			cs ^= data[i];
		}
		
		return cs;
	}

	public byte[] toBytes() {
		
		// Only final packets are rewritten, because packetize replaces their checksum with the
		// series checksum after raw was built.
		if (etx == 0x03) {
			// update checksum
			if ((raw != null) && (raw.length >= 2))
				raw[raw.length -2] = this.checksum;
		}
		
		return raw;
	}

}
