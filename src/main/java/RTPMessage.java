/**
 * One RTP packet: its 12-byte header and its payload.
 */
public class RTPMessage {
	byte header[];
	byte data[];
	int length;
	int seqNumber;
	long timeStamp;
	boolean markerBit;

	/**
	 * packet must hold at least len bytes, and len must be at least 12. For example, len 100 gives
	 * 12 header bytes and 88 data bytes.
	 */
	public RTPMessage(byte[] packet, int len) {
		header = new byte[12];
		System.arraycopy(packet, 0, header, 0, 12);
		length = len - 12;
		data = new byte[length];
		System.arraycopy(packet, 12, data, 0, length);
		markerBit = (packet[1] & 0x80) != 0;
		seqNumber = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
		// Masking the top byte with 0xffL keeps the 32-bit timestamp unsigned in the long, from 0
		// up to 2^32 - 1.
		timeStamp = ((packet[4] & 0xffL) << 24) | ((packet[5] & 0xff) << 16) | ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
	}

	public String toString() {
		return "RTPMessage seq:" + seqNumber + " ts:" + timeStamp + " marker:" + markerBit + " length:" + length;
	}
}
