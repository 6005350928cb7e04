/*
 * Starts two client threads from an applet, both aimed at the host that served the applet, on
 * ports 6000 and 6006.
 */
import java.net.InetAddress;

import javax.swing.JApplet;

public class BassClientApplet extends JApplet {
	public void init() {

		// Set size of applet
		setSize(300, 100);
		// Both threads are built before either starts, so a failed host lookup starts neither.
		try {
			Thread thread1 = new AppShareClientMaemo(this, InetAddress.getByName(getCodeBase().getHost()), 6000, true, 0);
			Thread thread2 = new AppShareClientMaemo(this, InetAddress.getByName(getCodeBase().getHost()), 6006, true, 0);
			// Start connection
			thread1.start();
			thread2.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
