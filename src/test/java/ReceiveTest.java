/*
 * Each test starts a server on its own port, connects a client to it and drives the server by text
 * commands. It then polls the client's window table, images and printed output until the expected
 * state appears, and quits the server at the end. One test works on RTPStream alone over a bare
 * datagram socket, checking how each reliability level handles a one-packet gap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The receive loop of AppShareClientMaemo.run against the stand-in server. */
public class ReceiveTest {

	@Test
	public void showsAndUpdatesTheSharedWindowsUntilTheStreamEnds() throws Exception {
		File picture = Share.picture(120, 80, 1);
		File patch = Share.picture(30, 20, 2);
		AppShareServer server = new AppShareServer(new String[] {"-port=7000", picture.getPath()});
		final AppShareClientMaemo c = Share.client(7000, false, 0);
		Share.waitFor("the picture, sent in many packets", () -> c.windows[1] != null && Share.same(c.windows[1].bi, picture, 0, 0));
		// The arguments are the window id, then the new left and top.
		server.command("move 1 5 6");
		Share.waitFor("moved", () -> c.windows[1].left == 5 && c.windows[1].top == 6);
		server.command("image 1 " + patch.getPath() + " 40 30");
		Share.waitFor("the new part", () -> Share.same(c.windows[1].bi, patch, 40, 30));
		final int copied = c.windows[1].bi.getRGB(2, 3);
		// A pixel read at (2,3) before the copy should reappear at (2 + 100, 3 + 50) = (102,53)
		// afterwards.
		server.command("copy 1 0 0 100 110 50 60");
		Share.waitFor("the area copied from (0,0) to (100,50)", () -> c.windows[1].bi.getRGB(102, 53) == copied);
		server.command("size 1 0 0 150 90");
		Share.waitFor("the new size", () -> c.windows[1].bi.getWidth() == 150 && c.windows[1].bi.getHeight() == 90);
		// Two printed lines are expected: one for the unknown id 9, and one for window 1 being
		// announced again after it already exists.
		server.command("move 9 0 0");
		Share.waitFor("a FIR for the unknown window 9", () -> Share.printed("There is no window with id :9") && Share.printed("There is already a window with id:1"));
		server.command("close 1");
		Share.waitFor("the close notice", () -> Share.printed("Close Window 1"));
		server.command("quit");
		// A status of 10 means disconnected, and the open window's status label reports the lost
		// connection.
		Share.waitFor("the end of the stream", () -> c.status == 10);
		assertEquals("Connection Lost.", c.windows[1].status.getText());
	}

	@Test
	public void theoraPicturesNeedTheirHeaderFirst() throws Exception {
		File picture = Share.picture(40, 30, 3);
		BufferedImage solid = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		// The mask on the decoded pixel below tolerates small coding error around the colour
		// filled here.
		solid.getGraphics().fillRect(0, 0, 32, 16);
		File patch = File.createTempFile("solid", ".png");
		ImageIO.write(solid, "png", patch);
		AppShareServer server = new AppShareServer(new String[] {"-port=7010", "-codec=theora", picture.getPath()});
		final AppShareClientMaemo c = Share.client(7010, false, 0);
		Share.waitFor("the window", () -> c.windows[1] != null && c.windows[1].bi.getWidth() == 40);
		server.command("image 1 " + patch.getPath() + " 4 4");
		// The 32x16 patch at (4,4) covers x 4 to 35 and y 4 to 19, so (20,12) lies inside it.
		Share.waitFor("the decoded picture", () -> (c.windows[1].bi.getRGB(20, 12) & 0xf0f0f0) == 0xf0f0f0);
		// The point (6,2) is outside the patch but inside the area {0,2,32,16} used by the lone
		// frame below.
		int before = c.windows[1].bi.getRGB(6, 2);
		// a frame alone, for an area that has no decoder
		Vector frame = AppShareServer.theora(solid);
		// A frame is sent without header packets for an area that has no decoder, so the pixel at
		// (6,2) must stay as it was.
		server.send(null, AppShareServer.message(14, 1, new int[] {0, 2, 32, 16}, (byte[]) frame.elementAt(3)));
		// Once the move is applied, the frame sent before it has been handled.
		server.command("move 1 1 1");
		Share.waitFor("the move after the frame", () -> c.windows[1].left == 1);
		assertEquals(before, c.windows[1].bi.getRGB(6, 2));
		assertTrue(Share.printed("BitBlt id:1 code:14 x:0 y:2"));
		server.command("quit");
	}

	@Test
	public void reliabilityLevelsRecoverLostPackets() throws Exception {
		File picture = Share.picture(120, 80, 4);
		AppShareServer server = new AppShareServer(new String[] {"-port=7020", "-loss=5", picture.getPath()});
		final AppShareClientMaemo c = Share.client(7020, false, 2);
		Share.waitFor("the whole picture in spite of the losses", () -> c.windows[1] != null && Share.same(c.windows[1].bi, picture, 0, 0));
		// On failure, the stream's counters are shown as the assertion message.
		assertTrue(c.rs.getStats(), c.rs.nacks > 0 && c.rs.retransmissions > 0);
		server.command("quit");

		// a gap at each level: packets 0 and 2 arrive, 1 only when asked for again
		DatagramSocket server2 = new DatagramSocket(7031);
		// With a two-second timeout, a missing NACK fails the test instead of hanging it.
		server2.setSoTimeout(2000);
		for (int level = 0; level < 3; level++) {
			final RTPStream rs = new RTPStream(101);
			rs.setReliabilityLevel(level);
			rs.setRemoteAddress(InetAddress.getLoopbackAddress(), 7030, 2);
			RTPStream sender = new RTPStream(101);
			// A fresh sender numbers its headers 0, 1 and 2. Each packet is a bare 12-byte header.
			byte[][] p = {sender.getRTPHeader(), sender.getRTPHeader(), sender.getRTPHeader()};
			int to = rs.ds.getLocalPort();
			// Only i = 0 and i = 2 are sent, leaving a gap at 1.
			for (int i = 0; i < 3; i += 2) server2.send(new DatagramPacket(p[i], 12, InetAddress.getLoopbackAddress(), to));
			assertEquals(0, rs.read().seqNumber);
			if (level == 0) {
				// Level 0 does no reordering: packet 2 comes back at once, and lost counts the
				// skipped number, 2 - 0 - 1 = 1.
				assertEquals(2, rs.read().seqNumber);
				assertEquals(1, rs.lost);
				continue;
			}
			long start = System.currentTimeMillis();
			if (level == 1) {
				assertEquals(2, rs.read().seqNumber);
				// Level 1 holds packet 2 for about 500 ms before giving up on 1, and sends exactly
				// one NACK in that time.
				assertTrue(System.currentTimeMillis() - start >= 450);
				assertEquals(1, rs.nacks);
				// The NACK is drained here, so the next level's receive does not pick it up.
				server2.receive(new DatagramPacket(new byte[100], 100));
				continue;
			}
			final Vector got = new Vector();
			// At level 2, read blocks until the gap fills, so it runs on another thread while this
			// one answers the NACKs.
			new Thread(() -> {
				try {
					got.add(rs.read());
					got.add(rs.read());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			DatagramPacket nack = new DatagramPacket(new byte[100], 100);
			for (int n = 0; n < 2; n++) {
				server2.receive(nack);
				assertEquals(205, nack.getData()[1] & 0xff);
				// The PID field starts at byte 12, after the 12-byte RTCP header, so byte 13 is
				// its low byte, here 1.
				assertEquals(1, nack.getData()[13]);
			}
			assertTrue("the NACK repeated", System.currentTimeMillis() - start >= 450);
			// Once packet 1 is resent, both packets come out in order and nothing counts as lost.
			server2.send(new DatagramPacket(p[1], 12, InetAddress.getLoopbackAddress(), to));
			Share.waitFor("the gap filled", () -> got.size() == 2);
			assertEquals(1, ((RTPMessage) got.get(0)).seqNumber);
			assertEquals(2, ((RTPMessage) got.get(1)).seqNumber);
			assertEquals(0, rs.lost);
		}
	}

	@Test
	public void windowControlsToggleFullScreenAndDecorations() throws Exception {
		File picture = Share.picture(60, 40, 5);
		AppShareServer server = new AppShareServer(new String[] {"-port=7040", picture.getPath()});
		final AppShareClientMaemo c = Share.client(7040, false, 0);
		Share.waitFor("the window", () -> c.windows[1] != null && c.windows[1].isVisible());
		final AppShareClient.AppShareWindow w = c.windows[1];
		// Clicking on the event thread and waiting means the flags are already updated when they
		// are checked.
		SwingUtilities.invokeAndWait(() -> w.fullScreen.doClick());
		// Full screen also removes decorations and disables the decorations button until full
		// screen is left.
		assertTrue(w.fs && w.isUndecorated() && !w.decorate.isEnabled());
		SwingUtilities.invokeAndWait(() -> w.fullScreen.doClick());
		assertTrue(!w.fs && !w.isUndecorated() && w.isVisible() && w.decorate.isEnabled());
		SwingUtilities.invokeAndWait(() -> w.decorate.doClick());
		assertTrue(!w.decor && w.isUndecorated() && w.isVisible());
		SwingUtilities.invokeAndWait(() -> w.decorate.doClick());
		assertTrue(w.decor && !w.isUndecorated());
		server.command("quit");
	}

	@Test
	public void commandLineClient() throws Exception {
		File picture = Share.picture(50, 40, 6);
		// With no arguments, the client only prints its usage line.
		AppShareClientMaemo.main(new String[0]);
		assertTrue(Share.printed("usage: java AppShareClient [-l] [-e] [-rl=0,1,2] [adddress/port]"));
		AppShareClientMaemo.main(new String[] {"-l"});
		// The pause gives the listener time to open before the server connects to it.
		Thread.sleep(500);
		AppShareServer server = new AppShareServer(new String[] {"-port=6000", "-connect=127.0.0.1", picture.getPath()});
		Share.waitFor("the window through the listener on 6000", () -> Share.shown().size() == 1 && Share.same(((AppShareClient.AppShareWindow) Share.shown().get(0)).bi, picture, 0, 0));
		server.command("quit");

		server = new AppShareServer(new String[] {"-port=7050", picture.getPath()});
		// A separate process with reliability level 1 and the address/port form of argument. Its
		// output is checked after the server quits.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "AppShareClientMaemo", "-rl=1", "127.0.0.1/7050").redirectErrorStream(true).start();
		Share.waitFor("the client's FIR", () -> Share.printed("FIR on stream 7050"));
		Thread.sleep(1000);
		server.command("quit");
		String out = new String(p.getInputStream().readAllBytes());
		// A lost connection still ends the process with exit code 0.
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("rl:1") && out.contains("New Window id:1") && out.contains("CONNECTION LOST."));
	}
}
