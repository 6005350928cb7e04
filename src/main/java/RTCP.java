import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * The RTCP feedback that an RTPStream sends on its RTCP channel: full intra requests (RFC 5104)
 * and generic NACKs (RFC 4585).
 */
public class RTCP {
	RTPStream stream;
	int firSeq = 0;

	public RTCP(RTPStream s) {
		stream = s;
	}

	/** asks the sender for every window in full */
	public void sendFIR() throws IOException {
		ByteBuffer b = ByteBuffer.allocate(20);
		b.put((byte) 0x84).put((byte) 206).putShort((short) 4).putInt(stream.ssrc).putInt(0).putInt(0).put((byte) firSeq++);
		stream.sendRTCP(b.array());
	}

	/** asks again for the given sequence numbers, in ascending order */
	public void sendNACK(Vector seqs) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(12 + 4 * seqs.size());
		b.put((byte) 0x81).put((byte) 205).putShort((short) 0).putInt(stream.ssrc).putInt(0);
		int n = 0;
		for (int i = 0; i < seqs.size(); n++) {
			int pid = ((Integer) seqs.elementAt(i++)).intValue();
			int blp = 0;
			while (i < seqs.size() && ((((Integer) seqs.elementAt(i)).intValue() - pid) & 0xffff) <= 16) {
				blp |= 1 << ((((Integer) seqs.elementAt(i++)).intValue() - pid - 1) & 0xffff);
			}
			b.putShort((short) pid).putShort((short) blp);
		}
		b.putShort(2, (short) (2 + n));
		byte[] p = new byte[12 + 4 * n];
		System.arraycopy(b.array(), 0, p, 0, p.length);
		stream.sendRTCP(p);
		stream.nacks++;
		System.out.println("NACK sent for " + seqs);
	}
}
