/*
 * Drives a client showing two shared windows against an AppShareServer started on a chosen port.
 * Each window's control button is clicked on the Swing event thread, and the test then waits for
 * that window's state, status text and icon to match. The first test passes the floor from one
 * window to the queued other, then checks the button after the server quits. The second moves a
 * window, sends mouse and key events to its label while it is queued and then while it is granted,
 * and matches the lines printed to standard output. Each test first waits until nothing listens on
 * port 6004.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The control button's BFCP floor, and the input it forwards while granted. */
public class RemoteControlTest {
	/**
	 * Set by twoWindows; each test stops it with the quit command.
	 */
	AppShareServer server;

	/** a closed server socket stops listening once its accepting thread has woken */
	static void floorServerGone() throws Exception {
		// Polls until a connection to loopback port 6004 fails: a connect that succeeds is closed
		// at once and counts as not yet gone, while any exception counts as gone.
		Share.waitFor("the floor server gone", () -> {
			try {
				new Socket(InetAddress.getLoopbackAddress(), 6004).close();
				return false;
			} catch (Exception e) {
				return true;
			}
		});
	}

	AppShareClientMaemo twoWindows(int port) throws Exception {
		// Port 6004 is the same for every test, so whatever an earlier test left listening there
		// must be gone before a new server starts.
		floorServerGone();
		// The port doubles as the noise seed, and the same file is passed twice, giving two
		// windows with ids 1 and 2.
		File picture = Share.picture(60, 40, port);
		server = new AppShareServer(new String[] {"-port=" + port, picture.getPath(), picture.getPath()});
		final AppShareClientMaemo c = Share.client(port, true, 0);
		// c.windows is indexed by window id, so index 2 is the second picture.
		Share.waitFor("two windows", () -> c.windows[2] != null && c.windows[2].isVisible());
		return c;
	}

	static void control(final AppShareClient.AppShareWindow w, int state, String status, String icon) throws Exception {
		// invokeAndWait returns only after the click has run on the event thread; the icon is
		// checked once, after the wait. States used here: 0 with reds.png, 1 queued with
		// yellows.png, 2 granted with greens.png.
		SwingUtilities.invokeAndWait(() -> w.control.doClick());
		Share.waitFor(status, () -> w.state == state && w.status.getText().equals(status));
		assertTrue(((ImageIcon) w.control.getIcon()).getDescription().endsWith(icon));
	}

	@Test
	public void theControlButtonGetsQueuesAndReleasesTheFloor() throws Exception {
		AppShareClientMaemo c = twoWindows(7090);
		final AppShareClient.AppShareWindow w1 = c.windows[1], w2 = c.windows[2];
		// w1 asks first and is granted, and w2 is then queued at position 1. When w1 releases, w2
		// is granted without clicking again.
		control(w1, 2, "Mouse and keyboard actions are allowed.", "greens.png");
		control(w2, 1, "Queue Position:1", "yellows.png");
		control(w1, 0, "Control released.", "reds.png");
		Share.waitFor("the floor passed on", () -> w2.state == 2);
		server.command("quit");
		// Waiting for the floor port to close and for w2's floor client to see the closed
		// connection makes the next click fail to connect instead of racing the shutdown.
		floorServerGone();
		Share.waitFor("the floor connection seen closed", () -> !w2.bfcpcli.isConnected);
		control(w2, 0, "Could Not Connect.", "reds.png");
	}

	static void send(final Component c, final java.awt.AWTEvent e) throws Exception {
		// Dispatching on the event thread runs the label's listeners as if the input were real.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(e));
	}

	@Test
	public void inputGoesToTheEventPortOnlyWhileGranted() throws Exception {
		AppShareClientMaemo c = twoWindows(7100);
		AppShareClient.AppShareWindow w1 = c.windows[1], w2 = c.windows[2];
		// Moves window 1 to left 100, top 200, so label coordinates come out shifted in the
		// expected lines: (10, 20) becomes 110 220.
		server.command("move 1 100 200");
		Share.waitFor("moved", () -> w1.left == 100);
		// Now w2 holds the floor and w1 is only queued, so the press below is sent while w1 lacks
		// the floor.
		control(w2, 2, "Mouse and keyboard actions are allowed.", "greens.png");
		control(w1, 1, "Queue Position:1", "yellows.png");
		Component l = w1.label;
		// Shifted by the move, this press would print as event pressed 101 202, which the final
		// assertFalse checks never appears.
		send(l, new MouseEvent(l, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 2, 1, false, MouseEvent.BUTTON1));
		control(w2, 0, "Control released.", "reds.png");
		Share.waitFor("granted", () -> w1.state == 2);
		// MouseEvent arguments are source, id, when, modifiers, x, y, click count, popup trigger
		// and button; this press has click count 2.
		send(l, new MouseEvent(l, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 20, 2, false, MouseEvent.BUTTON1));
		send(l, new MouseEvent(l, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 20, 2, false, MouseEvent.BUTTON1));
		send(l, new MouseEvent(l, MouseEvent.MOUSE_MOVED, 0, 0, 11, 21, 0, false));
		send(l, new MouseEvent(l, MouseEvent.MOUSE_DRAGGED, 0, 0, 12, 22, 0, false));
		// Scroll amount 1 and wheel rotation -2; the expected line ends with the -2 after the
		// shifted 113 223.
		send(l, new MouseWheelEvent(l, MouseEvent.MOUSE_WHEEL, 0, 0, 13, 23, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -2));
		send(l, new KeyEvent(l, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		send(l, new KeyEvent(l, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		// Worked: the press at (10, 20) gives 110 220, where 16 equals InputEvent.BUTTON1_MASK and
		// 2 is the click count. VK_A is 65.
		String[] events = {"event pressed 110 220 16 2", "event released 110 220 16", "event moved 111 221", "event dragged 112 222", "event wheel 113 223 -2", "event key pressed 65", "event key released 65"};
		for (int i = 0; i < events.length; i++) {
			final String e = events[i];
			// The trailing newline makes each string match a line's end, not a prefix of a longer
			// line.
			Share.waitFor(e, () -> Share.printed(e + "\n"));
		}
		// The buffer holds all output since Share loaded, so this covers every test run in this
		// JVM.
		assertFalse(Share.printed("event pressed 101 202"));
		server.command("quit");
	}
}
