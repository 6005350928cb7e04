/**
 * Where a window's recording goes: its packets, each with the timestamp it is stored under.
 */
public interface RecordFullScreenInterface {
	/** writes one RTP packet and returns the bytes written, its two length bytes included */
	int write(byte[] packet, int ts);

	void close();
}
