/*
 * Base class for one sharing connection, run as a Thread. It holds where the connection goes:
 * either two TCP sockets for RTP and RTCP, or a remote address and port with a reliability level
 * for UDP. It also holds the traffic counters and a table of shared windows indexed by window id.
 * The constructor used decides isUDP. getFPS reads the frame counter against startTime.
 * AppShareWindow is the abstract frame that keeps each window's image, controls and recording
 * state, and it draws the image through DisplayComp.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.Socket;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Base of the sharing clients: the connection, its counters and the windows it shows.
 * The receive loop (run) and the window's controls are in the subclass.
 */
public abstract class AppShareClient extends Thread {
	/**
	 * windows has MAX_WINDOW + 1 slots, so any id from 0 to MAX_WINDOW indexes it directly.
	 */
	static final int MAX_WINDOW = 100;
	/**
	 * The three values that AppShareWindow.RECORD_STATE moves between.
	 */
	static final int RECORD_STATE_STOPPED = 0;
	static final int RECORD_STATE_RECORDING = 1;
	static final int RECORD_STATE_PAUSED = 2;

	/** 0 initializing, 1 connecting, 2 connected, 10 disconnected, -1 could not connect */
	int status = 0;
	InetAddress ip;
	int port;
	boolean isEvent;
	/**
	 * Only the UDP constructor sets rl; a socket-built client keeps 0.
	 */
	int rl;
	boolean isUDP;
	Socket s;
	Socket srtcp;
	RTPStream rs;
	TheoraDecoder refTheDec;
	AppShareWindow windows[] = new AppShareWindow[MAX_WINDOW + 1];
	boolean isRun = true;
	boolean isSpeedTest = false;
	int dl = 0;
	int slowMotion = 0;
	int lastRTPSeqNumber = -1;

	long totalByte = 0;
	long totalImageByte = 0;
	int totalImage = 0;
	int frame = 0;
	long startTime = 0;
	long lastSecond = 0;
	long lastByte = 0;
	GregorianCalendar cal;

	/**
	 * TCP form: ip is the peer of the RTP socket, but port is that socket's local port, not the
	 * remote one.
	 */
	public AppShareClient(Socket rtp, Socket rtcp, boolean isE) {
		s = rtp;
		srtcp = rtcp;
		ip = rtp.getInetAddress();
		port = rtp.getLocalPort();
		isEvent = isE;
		isUDP = false;
	}

	/**
	 * UDP form: no sockets are stored here; the address, port and reliability level are all the
	 * client keeps.
	 */
	public AppShareClient(InetAddress ia, int p, boolean isE, int r) {
		ip = ia;
		port = p;
		isEvent = isE;
		rl = r;
		isUDP = true;
	}

	/** frames per second since the stream started */
	public long getFPS() {
		if (startTime == 0) return 0;
		// The multiplication is done in long before dividing, and Math.max avoids a zero divisor
		// when no millisecond has passed. For example, 50 frames after 2000 ms gives 50 * 1000 /
		// 2000 = 25.
		return frame * 1000L / Math.max(1, System.currentTimeMillis() - startTime);
	}

	class DisplayComp extends Component {
		BufferedImage bi;
		Rectangle r = new Rectangle();
		
		public DisplayComp(BufferedImage image) {
			bi = image;
		}

		public Dimension getPreferredSize() {
			return new Dimension(bi.getWidth(), bi.getHeight());
		}

		/**
		 * Each paint draws the whole image at the origin, whatever the clip bounds are.
		 */
		public void paint(Graphics g) {
			r  = g.getClipBounds(r);
			g.drawImage(bi, 0,0,null);
		}
	}

	abstract class AppShareWindow extends JFrame {
		BufferedImage bi;
		DisplayComp label;
		JScrollPane scrollPane;
		JLabel status;
		JButton control = new JButton();
		JButton fullScreen = new JButton("Full Screen");
		JButton decorate = new JButton("Decorations");
		JButton record = new JButton(">");
		JButton stop = new JButton("Stop");
		JPanel bottom = new JPanel();
		JPanel bottomMiddle = new JPanel();
		JPanel recPanel = new JPanel();
		boolean fs = false;
		boolean decor = true;
		int state = 0;
		boolean isEvent;
		BFCP_Client bfcpcli;
		/**
		 * A separate payload-type-101 stream whose getRTPHeader keeps its own sequence count and
		 * SSRC, apart from the received stream.
		 */
		RTPStream rsrecord = new RTPStream(101);
		Recorder r;
		/**
		 * A window starts with recording stopped.
		 */
		int RECORD_STATE = RECORD_STATE_STOPPED;
		long lastTS;
		int left;
		int top;

		public AppShareWindow(boolean isE) {
			isEvent = isE;
		}

		public abstract void initialize();

		public abstract void setControlState(int controlState, String text);

		public abstract TheoraDecoder getTheoraDec(int x, int y, int w, int h, boolean create);

		/** the picture takes the keyboard focus, so that key events go to the server */
		public void myRequestFocus() {
			label.requestFocusInWindow();
		}
	}
}
