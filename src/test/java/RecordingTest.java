/*
 * Records window 1 through its own buttons, in the order record, pause, resume, stop, while the
 * server sends moves and a patch. Afterwards it finds the newest recording file and parses each
 * length-prefixed packet. Image strips are redrawn into a blank picture, and every other message
 * is listed by code. Only what arrived while recording was active should be in the file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Record, pause, resume and stop through a window's own buttons. */
public class RecordingTest {

	/**
	 * Waits until the click has been handled on the event thread, so the status text can be
	 * checked right after.
	 */
	static void click(final JButton b) throws Exception {
		SwingUtilities.invokeAndWait(() -> b.doClick());
	}

	@Test
	public void theFileHoldsTheFullPictureThenWhatArrivedWhileRecording() throws Exception {
		File picture = Share.picture(120, 80, 9);
		File patch = Share.picture(60, 40, 10);
		AppShareServer server = new AppShareServer(new String[] {"-port=7080", picture.getPath()});
		final AppShareClientMaemo c = Share.client(7080, false, 0);
		Share.waitFor("the window", () -> c.windows[1] != null && Share.same(c.windows[1].bi, picture, 0, 0));
		final AppShareClient.AppShareWindow w = c.windows[1];
		// Rounded down to a whole second, so a file whose modification time is kept only in
		// seconds still passes the time check.
		long start = System.currentTimeMillis() / 1000 * 1000;
		click(w.record);
		assertEquals("Recording...", w.status.getText());
		server.command("move 1 3 4");
		Share.waitFor("moved", () -> w.left == 3);
		// The second click pauses, so the patch and the move to (7,8) should not reach the file.
		click(w.record);
		server.command("image 1 " + patch.getPath() + " 0 0");
		server.command("move 1 7 8");
		Share.waitFor("moved while paused", () -> w.left == 7);
		click(w.record);
		server.command("move 1 9 9");
		Share.waitFor("moved again", () -> w.left == 9);
		click(w.stop);
		assertEquals("Recording saved to file.", w.status.getText());
		server.command("quit");

		File[] files = new File(".").listFiles((dir, name) -> name.matches("recording-\\d{8}-\\d{6}\\.rtp"));
		File file = null;
		for (int i = 0; i < files.length; i++)
			if (files[i].lastModified() >= start && (file == null || files[i].lastModified() > file.lastModified())) file = files[i];
		file.deleteOnExit();
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		BufferedImage rebuilt = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		Vector messages = new Vector();
		while (in.available() > 0) {
			byte[] p = new byte[in.readUnsignedShort()];
			in.readFully(p);
			// The payload after the 12-byte RTP header starts with a message code and then the
			// window id.
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(p, 12, p.length - 12));
			int code = d.readInt();
			assertEquals(1, d.readInt());
			// For code 3, the position is followed by 8 skipped bytes and then an image; each such
			// packet must have its marker bit set.
			if (code == 3) {
				int x = d.readInt(), y = d.readInt();
				d.skipBytes(8);
				assertTrue("one packet a strip", (p[1] & 0x80) != 0);
				rebuilt.getGraphics().drawImage(ImageIO.read(d), x, y, null);
			} else {
				messages.add(code + (code == 4 ? " " + d.readInt() + " " + d.readInt() : ""));
			}
		}
		in.close();
		// The paused move to (7,8) is missing, and the rebuilt picture equals the original, so the
		// patch never entered the file.
		assertEquals("[0, 2, 4 3 4, 4 9 9]", messages.toString());
		assertTrue(Share.same(rebuilt, picture, 0, 0));
	}
}
