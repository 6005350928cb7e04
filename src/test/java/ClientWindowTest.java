/*
 * Drives the client GUI's action handler directly and reads the results from its connections grid.
 * That grid is a flat list of labels, five to a row, with a header row first. Each test opens a
 * fresh GUI and disposes every frame afterwards. Servers are started on distinct ports, and each
 * client or listener pair shows up as two rows, the second one on port + 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The "BASS Client" window: its panels, Connect and Create. */
public class ClientWindowTest {
	AppShareClientGUI gui;

	@Before
	public void open() throws Exception {
		gui = new AppShareClientGUI(new String[0]);
		// Five components means the header row alone, with no connection rows yet.
		Share.waitFor("the window with the statistics header", () -> gui.frame != null && gui.frame.isVisible() && gui.connections.getComponentCount() == 5);
	}

	@After
	public void close() {
		// Disposing every frame also closes the shared windows, so Share.shown() starts empty in
		// the next test.
		Frame[] f = Frame.getFrames();
		for (int i = 0; i < f.length; i++) f[i].dispose();
	}

	/**
	 * Row-major lookup: row 2, column 1 is component 2 * 5 + 1 = 11. It returns null past the end,
	 * so polling conditions do not throw while rows are still being added.
	 */
	String cell(int row, int column) {
		Component[] c = gui.connections.getComponents();
		int i = row * 5 + column;
		return i < c.length ? ((JLabel) c[i]).getText() : null;
	}

	@Test
	public void opensWithItsThreePanels() {
		Vector titles = new Vector();
		// Each panel's title sits in the outside half of its compound border.
		Component[] panels = ((JComponent) gui.frame.getContentPane().getComponent(0)).getComponents();
		for (int i = 0; i < panels.length; i++)
			titles.add(((TitledBorder) ((CompoundBorder) ((JComponent) panels[i]).getBorder()).getOutsideBorder()).getTitle());
		assertEquals("[New Connection, Listening Server, Connections]", titles.toString());
		assertEquals("Status", cell(0, 0));
	}

	@Test
	public void anInvalidHostOrPortIsShown() throws Exception {
		gui.hostText.setText("no such host");
		gui.actionPerformed(new ActionEvent(this, 0, "connect"));
		assertEquals("Host name or IP address is invalid", gui.hostText.getText());
		gui.hostText.setText("127.0.0.1");
		// The first client gets 65530, but the second needs 65530 + 6 = 65536, which is past the
		// largest port, so only that row reads "Could not connect."
		gui.portText.setText("65530");
		gui.actionPerformed(new ActionEvent(this, 0, "connect"));
		Share.waitFor("the second client's port out of range", () -> "Connected.".equals(cell(1, 0)) && "Could not connect.".equals(cell(2, 0)));
	}

	@Test
	public void connectListsTwoClientsUntilTheyEnd() throws Exception {
		File picture = Share.picture(320, 240, 7);
		AppShareServer server = new AppShareServer(new String[] {"-port=7060", picture.getPath()});
		gui.hostText.setText("127.0.0.1");
		gui.portText.setText("7060");
		// Index 2 is read back below as the client's rl of 2.
		gui.RLList.setSelectedIndex(2);
		gui.actionPerformed(new ActionEvent(this, 0, "connect"));
		Share.waitFor("two connected rows", () -> "Connected.".equals(cell(1, 0)) && "Connected.".equals(cell(2, 0)));
		assertEquals("  localhost:7060", cell(1, 1));
		assertEquals("  localhost:7066", cell(2, 1));
		Share.waitFor("a window from each stream", () -> Share.shown().size() == 2);
		AppShareClient first = (AppShareClient) gui.curConnVector.get(0);
		assertEquals(2, first.rl);
		// The KB column is totalByte divided by 1024 and rounded down. "Ttl:1" appears once the
		// first picture has been counted.
		Share.waitFor("its frame counted", () -> cell(1, 3).startsWith("Ttl:1  FPS:") && cell(1, 2).equals(first.totalByte / 1024 + "KB") && first.totalByte > 0);
		server.command("quit");
		// When the streams end, their rows are removed and the grid goes back to the header alone.
		Share.waitFor("the rows removed", () -> gui.connections.getComponentCount() == 5);
	}

	@Test
	public void createListsTwoListenersThatShowAConnectingServer() throws Exception {
		gui.lisPortText.setText("7070");
		gui.actionPerformed(new ActionEvent(this, 0, "create"));
		Share.waitFor("two running rows", () -> "Running.".equals(cell(1, 0)) && "Running.".equals(cell(2, 0)));
		assertEquals("  Port:7070", cell(1, 1));
		assertEquals("  Port:7076", cell(2, 1));
		File picture = Share.picture(50, 40, 8);
		// Here the server connects out to the two listeners, on 7070 and 7076.
		AppShareServer server = new AppShareServer(new String[] {"-port=7070", "-connect=127.0.0.1", picture.getPath()});
		Share.waitFor("the server's window on each stream", () -> Share.shown().size() == 2 && Share.same(((AppShareClient.AppShareWindow) Share.shown().get(0)).bi, picture, 0, 0));
		server.command("quit");
	}

	/** rows that end while a pass reads them, and labels that only the event thread may change */
	@Test
	public void theStatisticsKeepUpWithConnectionsThatComeAndGo() throws Exception {
		final Vector offTheEventThread = new Vector(), uncaught = new Vector();
		// Collects exceptions from any thread, such as a statistics pass that reads a row removed
		// under it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		// Records each component that is marked for repaint from a thread other than the event
		// thread.
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread()) offTheEventThread.add(c);
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		AppShareClientMaemo.Listener c = new AppShareClientMaemo.Listener(7080, false);
		// For three seconds the same listener is added and removed five times per round, so the
		// connection vector keeps changing while the grid is rebuilt.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
			for (int i = 0; i < 5; i++) gui.curConnVector.add(c);
			for (int i = 0; i < 5; i++) gui.curConnVector.remove(c);
		}
		gui.curConnVector.add(c);
		// Ten components are the header plus exactly one row; a listener that has not started yet
		// shows status "Initializing."
		Share.waitFor("one row", () -> gui.connections.getComponentCount() == 10 && "Initializing.".equals(cell(1, 0)));
		// Further statistics passes run during the wait, and the grid must still hold one row, not
		// a duplicate.
		Thread.sleep(1500);
		assertEquals(10, gui.connections.getComponentCount());
		assertEquals("[]", uncaught.toString());
		assertTrue("labels changed off the event thread", offTheEventThread.isEmpty());
		// Restores the default repaint manager and handler so later tests run without them.
		RepaintManager.setCurrentManager(null);
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
}
