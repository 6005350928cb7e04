import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import org.junit.Test;

/** The applet, as an applet host starts it, with its code base on this machine. */
public class AppletTest {

	@Test
	public void startsTwoClientsToItsCodeBaseHost() throws Exception {
		final File picture = Share.picture(60, 40, 14);
		AppShareServer server = new AppShareServer(new String[] {picture.getPath()});
		BassClientApplet applet = new BassClientApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return getCodeBase();
			}

			// The host in this URL is the one the applet is expected to connect to; the document
			// base returns the same URL.
			public URL getCodeBase() {
				try {
					return new URL("http://127.0.0.1:8765/");
				} catch (Exception e) {
					return null;
				}
			}

			public String getParameter(String name) {
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		// Each of the two windows must match the picture from its top-left corner.
		Share.waitFor("a window from each of 6000 and 6006", () -> Share.shown().size() == 2
				&& Share.same(((AppShareClient.AppShareWindow) Share.shown().get(0)).bi, picture, 0, 0)
				&& Share.same(((AppShareClient.AppShareWindow) Share.shown().get(1)).bi, picture, 0, 0));
		assertTrue(Share.printed("on stream 6000") && Share.printed("on stream 6006"));
		server.command("quit");
	}
}
