import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class creates a connection with server and handles ThinClient stream
 * events. It is used in AppShareClient class
 * 
 */
public class BFCP_Client implements Runnable {
	
	/**
	 * For event socket
	 */
	DataOutputStream eventStream;
	
	/**
	 * for control output stream which is actually TCP connection
	 */
	DataOutputStream controlOutputStream;
	/**
	 * For control inpustream which is actually TCP connection
	 */
	DataInputStream controlInputStream;

	/**
	 * Reference to AppShareClient
	 */
	AppShareClient client;

	/**
	 * AppShareWindow reference
	 */
	AppShareClient.AppShareWindow window;
	
	/**
	 * MyEvents reference
	 */
	MyEvents myEvents;
	
	/** 
	 * Rtp stream reference
	 */
	RTPStream rtpStream;

	/**
	 * Actions that a grant allows (keys in run), then the control states
	 */
	final int STATE_KEYBOARD_ALLOWED = 1;
	final int STATE_MOUSE_ALLOWED = 2;
	final int STATE_ALL_ALLOWED = 3;
	final int STATE_NOT_ALLOWED = 0;

	final int NO_CONTROL = 0;
	final int REQUEST_CONTROL = 1;
	final int YES_CONTROL = 2;

	/**
	 * current state, set by the reader thread and read by the window's listeners
	 */
	volatile int state = 0;

	/**
	 * debug level
	 * 
	 */
	int debugLevel = 0;
	
	/**
	 * transaction id
	 */
	int transID;
	
	/**
	 * user id
	 */
	int userID;

	/**
	 * BFCP_Client ip
	 */
	InetAddress ip;
	
	/**
	 * If connection is accepted
	 */
	boolean isConnected = false;

	/**
	 * Returns MyEvent class
	 * @return
	 */
	public MyEvents getMyEvents() {
		return myEvents;
	}
	
	/**
	 * Connect to BFCP Server.
	 * @return
	 */
	public boolean connect() {
		// These IDs are written into every request and release message.
		transID = 0;
		userID = 12;

		try {
			// Connect the client
			Socket socket = new Socket(ip, 6004);
			// TCP NO DELAY
			socket.setTcpNoDelay(true);
			controlInputStream = new DataInputStream(socket.getInputStream());
			controlOutputStream = new DataOutputStream(socket.getOutputStream());

			// Control messages use port 6004 and input events use port 6002 on the same host.
			socket = new Socket(ip, 6002); // input event port
			// TCP NO DELAY
			socket.setTcpNoDelay(true);
			eventStream = new DataOutputStream(socket.getOutputStream());
			
			// Start listening to BFCP Server
			(new Thread(this)).start();
			// isConnected is set only after both sockets are open. A failure returns false, so
			// request() and release() try to connect again next time.
			isConnected = true;
		} catch (Exception e) {
			System.out.println("555 " + e);
			e.printStackTrace();
			try {
				// the control socket is open when only the event port failed
				controlOutputStream.close();
			} catch (Exception x) {
			}
			return false;
		} // catch

		return true;
	}

	
	/**
	 * Constructor function. It accepts four parameters.
	 * @param ip
	 * @param rtpStream
	 * @param client
	 * @param window
	 */
	public BFCP_Client(InetAddress ip, RTPStream rtpStream,
			AppShareClient client, AppShareClient.AppShareWindow window) {
		this.client = client;
		this.rtpStream = rtpStream;
		this.window = window;
		this.ip = ip;
		myEvents = new MyEvents(window); 
	}


	/**
	 * Request the server to share control
	 */
	public void request() {

		if (!isConnected) {
			boolean result = connect();
			if (!result) {
				window.setControlState(NO_CONTROL, "Could Not Connect.");
				return;
			}
		}

		try {
			// A message is a 12-byte header plus one 4-byte attribute. Byte 3 = 1 announces that
			// single 4-byte word, matching how run() reads incoming messages.
			byte[] buf = new byte[16]; 
			window.setControlState(REQUEST_CONTROL, "Sending Request.");

			// Bfcp Header
			buf[0] = (byte) 32;
			// Primitive
			buf[1] = (byte) 1; // 01 or 02 is allowed
			// Conference ID
			buf[2] = 0;
			buf[3] = 1;
			buf[4] = 0;
			buf[5] = 0;
			buf[6] = 0;
			buf[7] = 0;
			// Transaction ID
			buf[8] = (byte) 0;
			// Only the low byte of the transaction and user IDs is sent, so values above 255 wrap.
			buf[9] = (byte) transID;
			// User ID
			buf[10] = (byte) 0;
			buf[11] = (byte) userID;

			// Attribute ICON
			buf[12] = 4;
			// 01 (2 bytes length) 4
			buf[13] = 4;
			// Icon type
			buf[14] = 0;
			buf[15] = 0;

			controlOutputStream.write(buf, 0, buf.length);
		} catch (SocketException sExp) {
			System.out.println("111 " + sExp);
			window.setControlState(NO_CONTROL, "Could Not Connect.");
		} catch (Exception e) {
			System.out.println("1134 " + e);
			e.printStackTrace();
		} // catch
	}

	/**
	 * Release control
	 */
	public void release() {
		if (!isConnected) {
			boolean result = connect();
			if (!result){
				window.setControlState(NO_CONTROL, "Could Not Connect.");
				return;
			}
		}

		try {
			byte[] buf = new byte[16];

			// BFCP HEADER
			buf[0] = (byte) 32;
			// Primitive
			buf[1] = (byte) 2; // 01 or 02 is allowed
			// Conference ID
			buf[2] = 0;
			buf[3] = 1;
			buf[4] = 0;
			buf[5] = 0;
			buf[6] = 0;
			buf[7] = 0;
			// Transaction ID
			buf[8] = (byte) 0;
			buf[9] = (byte) transID;
			// User ID
			buf[10] = (byte) 0;
			buf[11] = (byte) userID;

			// Attribute ICON
			buf[12] = 4;
			// 01 (2 bytes length)
			buf[13] = 4;
			// Icon type
			buf[14] = 0;
			buf[15] = 0;

			controlOutputStream.write(buf, 0, buf.length);
			// The status is updated as soon as the release is written, without waiting for the
			// server's reply.
			window.setControlState(NO_CONTROL, "Control released.");
		} catch (SocketException sExp) {
			System.out.println("1521 " + sExp);
			window.setControlState(NO_CONTROL, "Could Not Connect.");
		} catch (Exception e) {
			System.out.println("23452 " + e);
		}
	}
	
	/**
	 * Listen to BFCP Server
	 */
	public void run() {
		byte[] buf = new byte[12];
		byte[] other = null;

		while (true) {
			try {

				controlInputStream.readFully(buf, 0, 12);
				if (debugLevel > 0) {
					System.out.println("\n\n\n\nNEW MESSAGE FROM SERVER");
				}
				if (buf[3] > 0) {
					// Byte 3 of the header is the number of 4-byte words that follow, e.g. 4 gives
					// a 16-byte payload. Being a signed byte, values above 127 read as negative
					// and no payload is read. When there is no payload, other keeps the previous
					// message's bytes; if no payload has arrived yet it is null, and the
					// NullPointerException falls into the generic catch.
					other = new byte[buf[3] * 4];
					controlInputStream.readFully(other, 0, buf[3] * 4);
				}

				if (buf[1] != 4) {
					System.out.println("BFCP Primitive " + buf[1]
							+ " is not supported.");
				}

				else if (other[10] == 2) {// QUEUE
					state = REQUEST_CONTROL;
					byte pos = other[11];
					window
							.setControlState(REQUEST_CONTROL, "Queue Position:"
									+ pos);
				}

				else if (other[10] == 3) {// Granted
					state = YES_CONTROL;
					byte keys = -1;

					// Key permissions are read only from a 16-byte payload whose byte 12 is 0x3c.
					// Otherwise keys stays -1 and the generic "Control granted." text is shown.
					if (other.length == 16 && other[12] == 0x3c) {
						keys = other[15];
					}

					if (debugLevel > 0) {
						System.out.println("other[15]" + other[15]);
					}

					if (keys == STATE_ALL_ALLOWED) {
						window.setControlState(YES_CONTROL,
								"Mouse and keyboard actions are allowed.");
					} else if (keys == STATE_KEYBOARD_ALLOWED) {
						window.setControlState(YES_CONTROL,
								"Only keyboard actions are allowed.");
					} else if (keys == STATE_MOUSE_ALLOWED) {
						window.setControlState(YES_CONTROL,
								"Only Mouse actions are allowed.");
					} else if (keys == STATE_NOT_ALLOWED) {
						window
								.setControlState(
										YES_CONTROL,
										"Mouse and keyboard actions are temprorarily disabled.");
					} else {
						window.setControlState(YES_CONTROL, "Control granted.");
					}

				}

				else if (other[10] == 6) {// Release
					state = NO_CONTROL;

					window.setControlState(NO_CONTROL, "Control released.");
				}

			} catch (SocketException s) {
				System.out.println("333 " + s);
				break;
			} catch (EOFException eof) {
				System.out.println("555 " + eof);
				break;
			} catch (Exception e) {
				System.out.println("444 " + e);
				continue;
			}
		} // outer while loop
		// the connection has ended: the next request or release connects again
		isConnected = false;
	}

	/**
	 * Translates local mouse and key events into event-socket messages. Coordinates are offset by
	 * the window's left and top values.
	 */
	class MyEvents implements MouseListener, MouseMotionListener, KeyListener, MouseWheelListener {
		AppShareClient.AppShareWindow window;

		public MyEvents(AppShareClient.AppShareWindow window) {
			this.window = window;
		}

		// For MouseListener
		public void mouseClicked(MouseEvent e) {
			try {
				if (debugLevel > 0) {
					System.out.println(e + "\n");
				}
			} catch (Exception err) {
				System.out.println(err + "\n");
			}
		} // mouseClicked

		public void mouseEntered(MouseEvent e) {
			if (debugLevel > 0) {
				System.out.println(e + "\n");
			}
		} // mouseEntered

		public void mouseExited(MouseEvent e) {
			if (debugLevel > 0) {
				System.out.println(e + "\n");
			}
		} // mouseExited

		public void mousePressed(MouseEvent e) {
			try {
				if (debugLevel > 0) {
					System.out.println(e + "\n");
				}
				window.myRequestFocus();
				// Input is forwarded only while state equals YES_CONTROL, which run() stores on a
				// Granted message; the queue and release states block all events.
				if (state == YES_CONTROL) {
					// The length prefix counts the bytes that follow it: 29 = a 12-byte RTP fixed
					// header + 1 code byte + four 4-byte ints. Keep it in step with any change to
					// the fields written below.
					writeUnsignedShort(8 * 3 + 5); // send Mouse
					// header
					eventStream.write(rtpStream.getRTPHeader());
					eventStream.writeByte((byte) 0);
					// MOUSEPRESSED CODE
					eventStream.writeInt(e.getX() + window.left);
					// X
					eventStream.writeInt(e.getY() + window.top);
					// Y
					eventStream.writeInt(e.getModifiers());
					// Mouse Button
					eventStream.writeInt(e.getClickCount());
					eventStream.flush();
				}
			} catch (IOException err) {
				if (debugLevel > 0) {
					System.out.println(err + "\n");
				}
			}
		} // mousePressed

		public void mouseReleased(MouseEvent e) {
			try {
				if (debugLevel > 0) {
					System.out.println(e + "\n");
				}
				if (state == YES_CONTROL) {
					// 25 = 12-byte RTP header + 1 code byte + three 4-byte ints.
					writeUnsignedShort(8 * 3 + 1); // send Mouse event
					// header
					eventStream.write(rtpStream.getRTPHeader());
					eventStream.writeByte((byte) 1);
					// MOUSERELEASED CODE
					eventStream.writeInt(e.getX() + window.left);
					// X
					eventStream.writeInt(e.getY() + window.top);
					// Y
					eventStream.writeInt(e.getModifiers());
					// Modifier
					eventStream.flush();
				}
			} catch (IOException err) {
				System.out.println(err + "\n");
			}
		} // mouseReleased

		// For MouseMotionListener

		public void mouseMoved(MouseEvent e) {
			try {
				if (debugLevel > 0) {
					System.out.println(e + "\n");
				}
				if (state == YES_CONTROL) {
					// 21 = 12-byte RTP header + 1 code byte + two 4-byte ints.
					writeUnsignedShort(8 * 2 + 5); // send Mouse event
					// header
					eventStream.write(rtpStream.getRTPHeader());
					eventStream.writeByte((byte) 2);
					// MOUSEMOVED
					eventStream.writeInt(e.getX() + window.left);
					// X
					eventStream.writeInt(e.getY() + window.top);
					// Y
					eventStream.flush();
				}
			} catch (IOException err) {
				System.out.println(err + "\n");
			}
		} // mouseMoved

		public void mouseDragged(MouseEvent e) {
			try {
				if (debugLevel > 0) {
					System.out.println(e + "\n");
				}
				if (state == YES_CONTROL) {
					writeUnsignedShort(8 * 2 + 5); // send Mouse event
					// header
					eventStream.write(rtpStream.getRTPHeader());
					// MOUSEDRAGGED CODE
					eventStream.writeByte((byte) 3);
					// X
					eventStream.writeInt(e.getX() + window.left);
					// Y
					eventStream.writeInt(e.getY() + window.top);
					eventStream.flush();
				}
			} catch (IOException err) {
				System.out.println(err + "\n");
			}
		} // mouseDragged

		public void mouseWheelMoved(MouseWheelEvent e) {
			try {
				if (debugLevel > 0) {
					System.out.println(e + "-123-\n");
				}
				if (state == YES_CONTROL) {
					writeUnsignedShort(8 * 3 + 1); // send Mouse event
					// header
					eventStream.write(rtpStream.getRTPHeader());
					eventStream.writeByte((byte) 4);
					// MOUSEWHEEL CODE
					eventStream.writeInt(e.getX() + window.left);
					// X
					eventStream.writeInt(e.getY() + window.top);
					// Y
					eventStream.writeInt(e.getWheelRotation());
					// Wheel rotation
					eventStream.flush();
				}
			} catch (IOException err) {
				System.out.println(err + "\n");
			}
		} // mouseWheelMoved

		// For KeyListener

		public void keyPressed(KeyEvent e) {
			try {
				if (debugLevel > 0) {
					System.out.println(e + "\n");
				}
				if (state == YES_CONTROL) {
					if (debugLevel > 0) {
						System.out.println(e + "\n");
					}
					// 17 = 12-byte RTP header + 1 code byte + one 4-byte key code.
					writeUnsignedShort(8 * 2 + 1); // send Key event
					// header
					eventStream.write(rtpStream.getRTPHeader());
					eventStream.writeByte((byte) 10);
					// KEYPRESSED
					eventStream.writeInt(e.getKeyCode());
					// Key Code
					eventStream.flush();
					System.out.println("key pressed:"
							+ System.currentTimeMillis());

				}
			} catch (IOException err) {
				System.out.println(err + "\n");
			}
		} // keyPressed

		public void keyReleased(KeyEvent e) {
			try {
				if (debugLevel > 0) {
					System.out.println(e + "\n");
				}
				if (state == YES_CONTROL) {
					System.out.println(e + "\n");
					writeUnsignedShort(8 * 2 + 1); // send Key event
					// header
					eventStream.write(rtpStream.getRTPHeader());
					eventStream.writeByte((byte) 11);
					// KEYRELEASED CODE
					eventStream.writeInt(e.getKeyCode());
					// Key Code
					eventStream.flush();
					System.out.println("key released:"
							+ System.currentTimeMillis());
				}
			} catch (IOException err) {
				System.out.println(err + "\n");
			}
		} // keyReleased

		public void keyTyped(KeyEvent e) {
			try {
				if (debugLevel > 0) {
					System.out.println(e + "\n");
				}
			} catch (Exception err) {
				System.out.println(err + "\n");
			}
		} // keyTyped

	} // MyEvents

	/**
	 * Writes the length big-endian as two bytes, e.g. 29 becomes 0x00 0x1D. Errors are only
	 * printed, so the caller goes on writing the rest of the event.
	 */
	public void writeUnsignedShort(int x) {
		try {
			eventStream.write((byte) (0xFF & (x >> 8)));
			eventStream.write((byte) (0xFF & x));
		} catch (Exception e) {
			System.out.println(e + "\n");
		}
	} // writeUnsignedShort

} // BFCP_Client
