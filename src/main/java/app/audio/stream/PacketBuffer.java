/*
 * Splits outgoing data into numbered packets and reassembles received packets into series. The
 * final packet of a series carries a checksum over the whole series, the XOR of the type, first
 * sequence, total length and all data, rather than over its own header. sequence holds the last
 * accepted sequence when receiving and the next one to assign when sending.
 */
package app.audio.stream;

import java.util.ArrayList;
import java.util.List;

public class PacketBuffer {

	public List<Packet> packets = new ArrayList<Packet>();
	
	/**
	 * Data bytes per packet when splitting.
	 */
	public int packetSize = 256;
	
	public short sequence = 0;
	
	public int addPacket(Packet package1) {
		
		// Parse failures are returned unchanged; UNFINISHED is allowed because intermediate
		// packets report it.
		if ((package1.result != Packet.PACKET_NOERROR ) && (package1.result != Packet.PACKET_UNFINISHED)) {
			return package1.result;
		}
		
		// The short cast wraps, so seq -32768 after sequence 32767 still gives offset 1.
		short offset = (short) (package1.seq - sequence);
		
		// A pilot packet starts a new series
		if (package1.type == Packet.TYPE_PILOT) {
			packets.clear();
			// Offset 1 keeps a pilot from counting as a duplicate; it then goes on as the first
			// packet of an empty series.
			offset = 1;
		}
		// Acknowledge packets carry their own checksum
		else if ((package1.type == Packet.TYPE_ACK) || (package1.type == Packet.TYPE_NACK)) {
			// ACK and NACK are checked against their own header and data, are stored without
			// touching sequence, and return 0 when the check passes.
			byte checksum = 0;
			
			checksum ^= package1.type;
			checksum ^= (byte)((package1.seq >> 8) & 0xff);
			checksum ^= (byte)(package1.seq & 0xff);
			checksum ^= (byte)((package1.length >> 8) & 0xff);
			checksum ^= (byte)(package1.length & 0xff);
			
			checksum ^= Packet.xorChecksum(package1.data, 0, package1.length);
			
			if (checksum == package1.checksum) {
				packets.add(package1);
				return 0;
			}
			else {
				return Packet.PACKET_CHECKSUM_ERROR;
			}
		}
		
		// Duplicate sequence
		if (offset == 0) {
			// -11 marks a repeat of the last accepted sequence; the list is left unchanged.
			return -11;
		}
		// Sequence is wrong - reset
		else if( (this.packets.size() > 0) && ((short) (package1.seq - sequence) != 1)){
			// A gap in the sequence discards the partial series, and this packet is then handled
			// as the start of a new one.
			packets.clear();
		}
		
		// Final packet: its checksum covers the whole series
		if (package1.etx == 0x03 && package1.result == Packet.PACKET_NOERROR) {

			List<Packet> packet = this.packets;
			
			int tempLength = package1.length;
			
			short pSeq = package1.seq;
			
			// With no stored packets, pSeq and tempLength are this packet's own, so the sum equals
			// a single packet's checksum.
			byte checksum = Packet.xorChecksum(package1.data, 0, package1.data.length);
			
			if (packet.size() > 0) {
				pSeq = packet.get(0).seq;
				
				for (int i = 0; i < packet.size(); i++) {

					tempLength += packet.get(i).length;

					checksum ^= Packet.xorChecksum(packet.get(i).data, 0, packet.get(i).data.length);
				}//i
			}
			
			checksum ^= package1.type;
			checksum ^= (byte) ((pSeq >> 8) & 0xff);
			checksum ^= (byte) (pSeq & 0xff);
			checksum ^= (byte) ((tempLength >> 8) & 0xff);
			checksum ^= (byte) (tempLength & 0xff);
			
			// On mismatch the stored packets are kept and sequence is not advanced.
			if (checksum != package1.checksum) {
				return Packet.PACKET_CHECKSUM_ERROR;
			}
			else {
				// good packet
				sequence = package1.seq;
				packets.add(package1);
				return Packet.PACKET_NOERROR;
			}
		}
		// More to follow
		else if ((package1.etx == 0x17) && (package1.result == Packet.PACKET_UNFINISHED)) {
			// Intermediate packets were already checked by the parser, which reports UNFINISHED
			// only when their XOR is zero.
			sequence = package1.seq;
			packets.add(package1);
			return Packet.PACKET_UNFINISHED;
		}
		else {
			//unexpected case: incoming stream is corrupted!
			throw new IllegalStateException(
					"PackageTool:AddPack ETX state ["+package1.etx+"] or CommPackage state ["+package1.result+"] is wrong.");
		}
	}
	
	/**
	 * Inside this block packets is the count, not the list. Example: 600 bytes with packetSize 256
	 * give 3 packets of 256, 256 and 88 bytes; 512 bytes give 2 packets of 256, since a zero
	 * remainder means a full last packet.
	 */
	public int packetize(byte type, byte[] data) {
		this.packets.clear();
		
		if (data != null) {
			int packets = (data.length + packetSize - 1) / packetSize;
			int lastPacketLength = data.length % packetSize;
			
			if (lastPacketLength == 0) {
				lastPacketLength = packetSize;
			}

			for (int i = 0; i < packets - 1; i++) {
				byte[] newData = new byte[packetSize];
				System.arraycopy(data, packetSize * i, newData, 0, packetSize);
				Packet package1 = new Packet(newData, type, sequence, false);
				this.packets.add(package1);
				sequence++;
			}
			
			if (packets > 0) {
				byte[] newData = new byte[lastPacketLength];
				System.arraycopy(data, packetSize * (packets - 1), newData, 0, lastPacketLength);
				Packet package1 = new Packet(newData, type, sequence, true);
				this.packets.add(package1);
				sequence++;
				
				// The series checksum replaces the final packet's field; raw is only updated when
				// toBytes rewrites the checksum byte of a final packet.
				byte checksum = 0;
				// We want to include seq and length in the checksum
				
				List<Packet> packet = this.packets;
				
				if (packet.size() > 0) {
					checksum ^= packet.get(0).type;
					checksum ^= (byte) ((packet.get(0).seq >> 8) & 0xff);
					checksum ^= (byte) (packet.get(0).seq & 0xff);
					
					// Calculate total length
					int length = 0;
					for (int i = 0; i < packet.size(); i++) {
						// While we add up the lengths, we also calculate checksum
						length += packet.get(i).length;
						checksum ^= Packet.xorChecksum(packet.get(i).data, 0, packet.get(i).data.length);
					}//i
				
					checksum ^= (byte) ((length >> 8) & 0xff);
					checksum ^= (byte) (length & 0xff);
				}
				
				// Store checksum on final packet
				this.packets.get(this.packets.size() - 1).checksum = checksum;
			}
		}
		else {
			// Null data gives one empty final packet, and sequence is not advanced.
			Packet package1 = new Packet(null, type, sequence, true);
			this.packets.add(package1);
		}
		
		return packets.size();
	}
	
	public Packet getPacket(int index) {
		if (index < packets.size()) {
			return packets.get(index);
		}
		else {
			// Null only when index is past the end.
			return null;
		}
	}
	
}
