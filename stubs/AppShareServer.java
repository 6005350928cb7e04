/*
 * Stand-in for the application-sharing server, which can't be had here; not the real server.
 * It shares image files as windows over RTP as ../shared/PROTOCOL.md lays it out (UDP clients that
 * send a FIR, or TCP to listening clients with -connect), answers FIRs and NACKs, keeps the BFCP
 * floor on port 6004 and prints the input events that reach port 6002.
 * Standard input drives the windows: move, size, copy, image, close, quit.
 */
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;

public class AppShareServer {
	int port = 6000;
	String codec = "png";
	int loss = 0;
	/** the windows' pictures; window id = index + 1, null once closed */
	Vector windows = new Vector();
	int[] lefts = new int[100];
	int[] tops = new int[100];
	Vector peers = new Vector();
	Vector open = new Vector();
	/** the BFCP connections that asked for the floor: the first holds it */
	Vector floorQueue = new Vector();

	/** one client of one stream, with the packets sent to it last */
	class Peer {
		int stream;
		DatagramSocket ds;
		DatagramPacket to;
		DataOutputStream out;
		RTPStream numbers = new RTPStream(101);
		byte[][] sent = new byte[1024][];
		int count = 0;

		/** a sharing message, split into packets of at most 1400 payload bytes, the marker on the last */
		synchronized void send(byte[] message) throws Exception {
			for (int i = 0; i < message.length; i += 1400) {
				int n = Math.min(1400, message.length - i);
				numbers.isMarker(i + n == message.length);
				byte[] h = numbers.getRTPHeader();
				byte[] p = new byte[12 + n];
				System.arraycopy(h, 0, p, 0, 12);
				System.arraycopy(message, i, p, 12, n);
				sent[new RTPMessage(p, p.length).seqNumber & 1023] = p;
				if (out == null && ++count % 16 == 0) Thread.sleep(1);
				// a lost last packet would show only with the next message, so it is never dropped
				if (out == null && loss > 0 && count % loss == 0 && i + n < message.length) continue;
				transmit(p);
			}
		}

		synchronized void transmit(byte[] p) throws Exception {
			if (out != null) {
				out.writeShort(p.length);
				out.write(p);
				out.flush();
			} else {
				ds.send(new DatagramPacket(p, p.length, to.getSocketAddress()));
			}
		}

		/** answers one RTCP packet: FIR sends every window, NACK the packets asked for */
		void rtcp(byte[] p) throws Exception {
			int type = p[1] & 0xff;
			if (type == 206) {
				System.out.println("FIR on stream " + stream);
				sendAll(this);
			} else if (type == 205) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(p, 12, p.length - 12));
				while (in.available() >= 4) {
					int pid = in.readUnsignedShort();
					int blp = in.readUnsignedShort();
					for (int b = 0; b <= 16; b++) {
						if (b > 0 && (blp & 1 << (b - 1)) == 0) continue;
						int seq = (pid + b) & 0xffff;
						byte[] old = sent[seq & 1023];
						System.out.println("NACK for " + seq + " on stream " + stream);
						if (old != null && new RTPMessage(old, old.length).seqNumber == seq) transmit(old);
					}
				}
			}
		}
	}

	public AppShareServer(String[] args) throws Exception {
		String connect = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-port=")) port = Integer.parseInt(args[i].substring(6));
			else if (args[i].startsWith("-codec=")) codec = args[i].substring(7);
			else if (args[i].startsWith("-loss=")) loss = Integer.parseInt(args[i].substring(6));
			else if (args[i].startsWith("-connect=")) connect = args[i].substring(9);
			else windows.add(rgb(ImageIO.read(new File(args[i]))));
		}
		for (int stream = port; stream <= port + 6; stream += 6) {
			final DatagramSocket rtp = new DatagramSocket(stream);
			final DatagramSocket rtcp = new DatagramSocket(stream + 1);
			open.add(rtp);
			open.add(rtcp);
			final int st = stream;
			new Thread() {
				public void run() {
					try {
						while (true) {
							DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
							rtcp.receive(dp);
							Peer peer = null;
							for (int i = 0; i < peers.size(); i++) {
								Peer p = (Peer) peers.elementAt(i);
								if (p.ds == rtp && p.to.getSocketAddress().equals(dp.getSocketAddress())) peer = p;
							}
							if (peer == null) {
								peer = new Peer();
								peer.stream = st;
								peer.ds = rtp;
								peer.to = dp;
								peers.add(peer);
								System.out.println("client joined from " + dp.getSocketAddress() + " on stream " + st);
							}
							byte[] p = new byte[dp.getLength()];
							System.arraycopy(dp.getData(), 0, p, 0, p.length);
							peer.rtcp(p);
						}
					} catch (Exception e) {
						System.out.println("stream " + st + " closed: " + e);
					}
				}
			}.start();
			if (connect != null) connect(connect, stream);
		}
		accept(6004, true);
		accept(6002, false);
	}

	/** TCP to a listening client: the stream's RTP on port, its RTCP on port + 1 */
	void connect(String host, final int st) {
		try {
			Socket s = new Socket(host, st);
			final Socket s2 = new Socket(host, st + 1);
			open.add(s);
			open.add(s2);
			final Peer peer = new Peer();
			peer.stream = st;
			peer.out = new DataOutputStream(s.getOutputStream());
			peers.add(peer);
			System.out.println("client joined at " + host + " on stream " + st);
			new Thread() {
				public void run() {
					try {
						DataInputStream in = new DataInputStream(s2.getInputStream());
						sendAll(peer);
						while (true) {
							byte[] p = new byte[in.readUnsignedShort()];
							in.readFully(p);
							peer.rtcp(p);
						}
					} catch (Exception e) {
						System.out.println("client left stream " + st + ": " + e);
						peers.remove(peer);
					}
				}
			}.start();
		} catch (Exception e) {
			System.out.println("could not connect stream " + st + ": " + e);
		}
	}

	/** the BFCP floor server (6004) or the input event port (6002) */
	void accept(int p, final boolean isFloor) {
		try {
			final ServerSocket ss = new ServerSocket(p);
			open.add(ss);
			new Thread() {
				public void run() {
					try {
						while (true) {
							final Socket s = ss.accept();
							open.add(s);
							new Thread() {
								public void run() {
									if (isFloor) floor(s);
									else events(s);
								}
							}.start();
						}
					} catch (Exception e) {
						System.out.println("port " + ss.getLocalPort() + " closed: " + e);
					}
				}
			}.start();
		} catch (Exception e) {
			System.out.println("port " + p + ": " + e);
		}
	}

	void floor(Socket s) {
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
			byte[] h = new byte[12];
			while (true) {
				in.readFully(h);
				in.readFully(new byte[(h[3] & 0xff) * 4]);
				if (h[1] == 1) request(out);
				else if (h[1] == 2) release(out);
			}
		} catch (Exception e) {
			if (out != null) release(out);
		}
	}

	synchronized void request(DataOutputStream out) throws Exception {
		if (!floorQueue.contains(out)) floorQueue.add(out);
		int position = floorQueue.indexOf(out);
		if (position == 0) {
			floorStatus(out, 3, 0);
			System.out.println("floor granted");
		} else {
			floorStatus(out, 2, position);
			System.out.println("floor request queued at " + position);
		}
	}

	synchronized void release(DataOutputStream out) {
		boolean held = floorQueue.indexOf(out) == 0;
		if (!floorQueue.remove(out)) return;
		System.out.println("floor released");
		try {
			floorStatus(out, 6, 0);
		} catch (Exception e) {
			System.out.println("floor holder gone: " + e);
		}
		try {
			if (held && !floorQueue.isEmpty()) request((DataOutputStream) floorQueue.elementAt(0));
		} catch (Exception e) {
			System.out.println("floor not granted: " + e);
		}
	}

	/** FloorRequestStatus: 2 queued at position, 3 granted with mouse and keyboard, 6 released */
	void floorStatus(DataOutputStream out, int status, int position) throws Exception {
		byte[] m = new byte[status == 3 ? 28 : 24];
		m[1] = 4;
		m[3] = (byte) ((m.length - 12) / 4);
		m[22] = (byte) status;
		m[23] = (byte) position;
		if (status == 3) {
			m[24] = 0x3c;
			m[27] = 3;
		}
		out.write(m);
		out.flush();
	}

	void events(Socket s) {
		String[] names = {"pressed", "released", "moved", "dragged", "wheel", "", "", "", "", "", "key pressed", "key released"};
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] p = new byte[in.readUnsignedShort()];
				in.readFully(p);
				DataInputStream d = new DataInputStream(new ByteArrayInputStream(p, 12, p.length - 12));
				String line = "event " + names[d.readByte()];
				while (d.available() >= 4) line += " " + d.readInt();
				System.out.println(line);
			}
		} catch (Exception e) {
			System.out.println("event connection closed: " + e);
		}
	}

	static BufferedImage rgb(BufferedImage image) {
		BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		bi.getGraphics().drawImage(image, 0, 0, null);
		return bi;
	}

	static byte[] message(int code, int id, int[] ints, byte[] bytes) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(code);
		d.writeInt(id);
		for (int i = 0; i < ints.length; i++) d.writeInt(ints[i]);
		d.write(bytes);
		return b.toByteArray();
	}

	/** to one peer, or to every peer when to is null */
	void send(Peer to, byte[] message) throws Exception {
		for (int i = 0; i < peers.size(); i++) {
			Peer p = (Peer) peers.elementAt(i);
			if (to == null || to == p) p.send(message);
		}
	}

	void sendAll(Peer to) throws Exception {
		for (int id = 1; id <= windows.size(); id++) {
			if (windows.elementAt(id - 1) != null) sendWindow(to, id);
		}
	}

	/** the window in full: new window, its size, its picture */
	void sendWindow(Peer to, int id) throws Exception {
		BufferedImage bi = (BufferedImage) windows.elementAt(id - 1);
		send(to, message(0, id, new int[0], new byte[0]));
		send(to, message(2, id, new int[] {lefts[id], tops[id], bi.getWidth(), bi.getHeight()}, new byte[0]));
		sendPicture(to, id, bi, 0, 0);
	}

	/** part of a window's picture at (x, y), in the chosen codec */
	void sendPicture(Peer to, int id, BufferedImage part, int x, int y) throws Exception {
		int[] area = {x, y, part.getWidth(), part.getHeight()};
		if (codec.equals("theora")) {
			Vector packets = theora(part);
			ByteArrayOutputStream headers = new ByteArrayOutputStream();
			for (int i = 0; i < 3; i++) headers.write((byte[]) packets.elementAt(i));
			send(to, message(14, id, area, headers.toByteArray()));
			send(to, message(14, id, area, (byte[]) packets.elementAt(3)));
		} else {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(part, codec.equals("jpeg") ? "jpg" : "png", b);
			send(to, message(codec.equals("jpeg") ? 13 : 3, id, area, b.toByteArray()));
		}
	}

	/** the three Theora headers and one frame of the picture, from libtheora's png2theora */
	static Vector theora(BufferedImage part) throws Exception {
		File dir = Files.createTempDirectory("theora").toFile();
		File png = new File(dir, "f000001.png");
		File ogv = new File(dir, "f.ogv");
		ImageIO.write(part, "png", png);
		Process proc = new ProcessBuilder("theora_png2theora", "-v", "10", "-o", ogv.getPath(), new File(dir, "f%06d.png").getPath()).redirectErrorStream(true).start();
		proc.getInputStream().readAllBytes();
		proc.waitFor();
		byte[] ogg = Files.readAllBytes(ogv.toPath());
		png.delete();
		ogv.delete();
		dir.delete();
		SyncState sync = new SyncState();
		int at = sync.buffer(ogg.length);
		System.arraycopy(ogg, 0, sync.data, at, ogg.length);
		sync.wrote(ogg.length);
		Page page = new Page();
		Packet packet = new Packet();
		StreamState stream = null;
		Vector packets = new Vector();
		while (sync.pageout(page) == 1) {
			if (stream == null) {
				stream = new StreamState();
				stream.init(page.serialno());
			}
			stream.pagein(page);
			while (stream.packetout(packet) == 1) {
				byte[] p = new byte[packet.bytes];
				System.arraycopy(packet.packet_base, packet.packet, p, 0, p.length);
				packets.add(p);
			}
		}
		return packets;
	}

	/** one line of standard input: move, size, copy, image, close or quit */
	public synchronized void command(String line) {
		try {
			StringTokenizer st = new StringTokenizer(line);
			String cmd = st.nextToken();
			if (cmd.equals("quit")) {
				for (int i = 0; i < peers.size(); i++) {
					Peer p = (Peer) peers.elementAt(i);
					if (p.out == null) p.transmit(new byte[] {(byte) 0x81, (byte) 203, 0, 1, 0, 0, 0, 0});
				}
				for (int i = 0; i < open.size(); i++) ((Closeable) open.elementAt(i)).close();
				System.out.println("quit");
				return;
			}
			int id = Integer.parseInt(st.nextToken());
			int[] n = new int[6];
			String file = cmd.equals("image") ? st.nextToken() : null;
			for (int i = 0; st.hasMoreTokens(); i++) n[i] = Integer.parseInt(st.nextToken());
			BufferedImage bi = id <= windows.size() ? (BufferedImage) windows.elementAt(id - 1) : null;
			if (cmd.equals("move")) {
				lefts[id] = n[0];
				tops[id] = n[1];
				send(null, message(4, id, new int[] {n[0], n[1]}, new byte[0]));
			} else if (bi == null) {
				System.out.println("no window " + id);
			} else if (cmd.equals("size")) {
				lefts[id] = n[0];
				tops[id] = n[1];
				BufferedImage sized = new BufferedImage(n[2], n[3], BufferedImage.TYPE_INT_RGB);
				sized.getGraphics().drawImage(bi, 0, 0, null);
				windows.set(id - 1, sized);
				send(null, message(2, id, new int[] {n[0], n[1], n[2], n[3]}, new byte[0]));
				sendPicture(null, id, sized, 0, 0);
			} else if (cmd.equals("copy")) {
				bi.getRaster().setRect(n[2] - n[0], n[4] - n[1], bi.getData(new Rectangle(n[0], n[1], n[3] - n[2], n[5] - n[4])));
				send(null, message(10, id, n, new byte[0]));
			} else if (cmd.equals("image")) {
				BufferedImage part = rgb(ImageIO.read(new File(file)));
				bi.getGraphics().drawImage(part, n[0], n[1], null);
				sendPicture(null, id, part, n[0], n[1]);
			} else if (cmd.equals("close")) {
				windows.set(id - 1, null);
				send(null, message(1, id, new int[] {id}, new byte[0]));
			}
			System.out.println(line);
		} catch (Exception e) {
			System.out.println("command failed: " + line + ": " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: java AppShareServer [-port=6000] [-codec=png|jpeg|theora] [-loss=N] [-connect=HOST] IMAGE...");
			return;
		}
		AppShareServer server = new AppShareServer(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) continue;
			server.command(line);
			if (line.trim().equals("quit")) System.exit(0);
		}
	}
}
