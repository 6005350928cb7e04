/*
 * Gives the tests things to poll and to compare. Everything printed to standard output after the
 * class loads is also copied into a buffer, which waitFor conditions can search. Pictures written
 * from a seeded generator can be checked pixel by pixel against what a window shows.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** What the tests share: pictures to share, waiting, what was printed, the windows shown. */
public class Share {
	/**
	 * Never cleared, so it holds output from every test in the JVM. It is locked on itself because
	 * printing and reading happen on different threads.
	 */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static {
		// Kept so that every byte still reaches the real console as well as the buffer.
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				// Single bytes reuse the array path, so both the console and the buffer get them.
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				synchronized (printed) {
					printed.write(b, off, len);
				}
			}
		}, true));
	}

	static boolean printed(String s) {
		synchronized (printed) {
			return printed.toString().contains(s);
		}
	}

	/** a picture with a band of noise, so that its PNG takes several packets */
	static File picture(int w, int h, long seed) throws Exception {
		// The same seed gives the same picture. Only the first min(h, 30) rows get random colors:
		// for 60 x 40, rows 30 to 39 stay black.
		Random r = new Random(seed);
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < Math.min(h, 30); y++)
			for (int x = 0; x < w; x++)
				bi.setRGB(x, y, r.nextInt());
		File f = File.createTempFile("picture", ".png");
		f.deleteOnExit();
		ImageIO.write(bi, "png", f);
		return f;
	}

	static boolean same(BufferedImage shown, File picture, int x, int y) {
		try {
			BufferedImage p = ImageIO.read(picture);
			for (int j = 0; j < p.getHeight(); j++)
				for (int i = 0; i < p.getWidth(); i++)
					if ((shown.getRGB(x + i, y + j) & 0xffffff) != (p.getRGB(i, j) & 0xffffff)) return false;
			return true;
		} catch (Exception e) {
			// An unreadable file, or a shown image too small to hold the picture at (x, y), gives
			// false.
			return false;
		}
	}

	static void waitFor(String what, BooleanSupplier done) throws Exception {
		// At most 300 polls, 50 ms apart (about 15 seconds); then one final check decides the
		// assertion, so a condition met during the last sleep still passes.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(what, done.getAsBoolean());
	}

	static AppShareClientMaemo client(int port, boolean isEvent, int rl) throws Exception {
		AppShareClientMaemo c = new AppShareClientMaemo(InetAddress.getLoopbackAddress(), port, isEvent, rl);
		c.start();
		return c;
	}

	/** the sharing windows on the screen */
	static Vector shown() {
		Vector v = new Vector();
		// getFrames also returns hidden frames, hence the isVisible filter.
		Frame[] f = Frame.getFrames();
		for (int i = 0; i < f.length; i++)
			if (f[i] instanceof AppShareClient.AppShareWindow && f[i].isVisible()) v.add(f[i]);
		return v;
	}
}
