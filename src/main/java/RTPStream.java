import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * An RTP stream as ../shared/PROTOCOL.md lays it out: over TCP, RTP and RTCP on two sockets with
 * two length bytes before each packet; over UDP, one socket, with the reliability level ordering
 * what read() returns. getRTPHeader numbers the packets that this side sends.
 */
public class RTPStream {
	public RTCP rtcp;
	int payloadType;
	int ssrc = (int) System.nanoTime();
	int seq = 0;
	boolean marker = false;
	int reliabilityLevel = 0;

	DataInputStream in;
	DataOutputStream rtcpOut;
	DatagramSocket ds;
	InetAddress remote;
	int rtcpPort;

	Vector recorders = new Vector();
	/** packets held back until the gap before them fills, in sequence order */
	Vector held = new Vector();
	int expected = -1;
	int highest = -1;
	long gapTime;
	long received, bytes, lost, nacks, retransmissions;

	public RTPStream(int pt) {
		payloadType = pt;
		rtcp = new RTCP(this);
	}

	public void setSockets(Socket rtp, Socket rtcpSocket) throws IOException {
		in = new DataInputStream(new BufferedInputStream(rtp.getInputStream()));
		rtcpOut = new DataOutputStream(rtcpSocket.getOutputStream());
		remote = rtp.getInetAddress();
	}

	/** mode 1: TCP sockets to port and port + 1; mode 2: UDP, RTCP to port + 1 */
	public void setRemoteAddress(InetAddress ip, int port, int mode) throws IOException {
		remote = ip;
		if (mode == 1) {
			setSockets(new Socket(ip, port), new Socket(ip, port + 1));
		} else {
			ds = new DatagramSocket();
			// room for a burst of image packets while the receive loop opens a window
			ds.setReceiveBufferSize(4 << 20);
			rtcpPort = port + 1;
		}
	}

	public void setReliabilityLevel(int level) {
		reliabilityLevel = level;
	}

	public InetAddress getRemoteAddress() {
		return remote;
	}

	public String getStats() {
		return "received:" + received + " bytes:" + bytes + " lost:" + lost + " nacks:" + nacks + " retransmissions:" + retransmissions;
	}

	public void addRecorder(Recorder r) {
		recorders.add(r);
	}

	public void removeRecorder(Recorder r) {
		recorders.remove(r);
	}

	public void isMarker(boolean b) {
		marker = b;
	}

	public byte[] getRTPHeader() {
		return getRTPHeader(System.currentTimeMillis());
	}

	public synchronized byte[] getRTPHeader(long ts) {
		ByteBuffer b = ByteBuffer.allocate(12);
		b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType)).putShort((short) seq).putInt((int) ts).putInt(ssrc);
		seq = (seq + 1) & 0xffff;
		return b.array();
	}

	synchronized void sendRTCP(byte[] p) throws IOException {
		if (ds != null) {
			ds.send(new DatagramPacket(p, p.length, remote, rtcpPort));
		} else {
			rtcpOut.writeShort(p.length);
			rtcpOut.write(p);
			rtcpOut.flush();
		}
	}

	/** the next RTP packet, as the reliability level orders it; null when the stream has ended */
	public RTPMessage read() throws IOException {
		try {
			while (true) {
				boolean ordered = ds != null && reliabilityLevel > 0;
				if (ordered && !held.isEmpty()) {
					RTPMessage m = (RTPMessage) held.elementAt(0);
					if (m.seqNumber == expected || System.currentTimeMillis() - gapTime >= 500 && reliabilityLevel == 1) {
						lost += (m.seqNumber - expected) & 0xffff;
						expected = (m.seqNumber + 1) & 0xffff;
						held.remove(0);
						gapTime = System.currentTimeMillis();
						return m;
					}
					if (System.currentTimeMillis() - gapTime >= 500) {
						nack(expected, (highest + 1) & 0xffff);
						gapTime = System.currentTimeMillis();
					}
				}
				byte[] p;
				if (ds == null) {
					p = new byte[in.readUnsignedShort()];
					in.readFully(p);
				} else {
					DatagramPacket dp = new DatagramPacket(new byte[65536], 65536);
					ds.setSoTimeout(ordered && !held.isEmpty() ? (int) Math.max(1, 500 - (System.currentTimeMillis() - gapTime)) : 0);
					try {
						ds.receive(dp);
					} catch (SocketTimeoutException e) {
						continue;
					}
					remote = dp.getAddress();
					p = new byte[dp.getLength()];
					System.arraycopy(dp.getData(), 0, p, 0, p.length);
				}
				int type = p[1] & 0xff;
				if (type == 203) throw new EOFException("BYE");
				if (type >= 200 && type <= 204 || p.length < 12) continue;
				RTPMessage m = new RTPMessage(p, p.length);
				received++;
				bytes += p.length;
				int ahead = highest < 0 ? 1 : (m.seqNumber - highest) & 0xffff;
				if (ahead >= 32768) retransmissions++;
				if (!ordered) {
					if (ahead < 32768) {
						lost += ahead - 1;
						highest = m.seqNumber;
					}
					return m;
				}
				if (expected < 0) expected = m.seqNumber;
				int d = (m.seqNumber - expected) & 0xffff;
				if (d >= 32768) continue;
				if (ahead > 1 && ahead < 32768) {
					if (held.isEmpty()) gapTime = System.currentTimeMillis();
					nack((highest + 1) & 0xffff, m.seqNumber);
				}
				if (ahead > 0 && ahead < 32768) highest = m.seqNumber;
				int i = 0;
				while (i < held.size() && ((((RTPMessage) held.elementAt(i)).seqNumber - expected) & 0xffff) < d) i++;
				if (i == held.size() || ((RTPMessage) held.elementAt(i)).seqNumber != m.seqNumber) held.add(i, m);
			}
		} catch (IOException e) {
			System.out.println("RTP stream ended: " + e);
			for (int i = 0; i < recorders.size(); i++) {
				((Recorder) recorders.elementAt(i)).close();
			}
			recorders.clear();
			return null;
		}
	}

	/** one NACK for the numbers from first up to before end that have not arrived */
	void nack(int first, int end) throws IOException {
		Vector missing = new Vector();
		for (int s = first; s != end; s = (s + 1) & 0xffff) {
			boolean has = false;
			for (int i = 0; i < held.size(); i++) {
				if (((RTPMessage) held.elementAt(i)).seqNumber == s) has = true;
			}
			if (!has) missing.add(Integer.valueOf(s));
		}
		if (!missing.isEmpty()) rtcp.sendNACK(missing);
	}
}
