import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class is the main class for client GUI. This class also handles user
 * inerface events and events from AppShareClient class and for each connection
 * it runs two AppShareClient classes. (see Connection class)
 */
public class AppShareClientGUI implements ActionListener {
	/** IP address or name of the server */
	JTextField hostText;
	/** Port of the server */
	JTextField portText;
	/** Listening port of the client */
	JTextField lisPortText;
	/** List of RL */
	JComboBox RLList;
	JFrame frame;
	JPanel connections;
	/**
	 * This Vector is shared: Connection threads add and remove clients, while the Stats pass
	 * copies it every second.
	 */
	Vector curConnVector = new Vector();

	/**
	 * Builds the client GUI by calling createAndShowGUI() on the event
	 * dispatch thread.
	 * 
	 * @param args
	 */
	public AppShareClientGUI(String[] args) {
		// The frame is built on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	private void createAndShowGUI() {
		// Main frame
		frame = new JFrame("BASS Client");

		JPanel mainPanel = new JPanel();

		// Connections panel which shows connections
		connections = new JPanel();

		// Panel of connection bar
		JPanel connectionPanel = new JPanel();

		JPanel serverPanel = new JPanel();

		// Set borders
		connections.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("Connections"), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));

		connectionPanel.setBorder(BorderFactory
				.createCompoundBorder(BorderFactory
						.createTitledBorder("New Connection"), BorderFactory
						.createEmptyBorder(5, 5, 5, 5)));

		serverPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder("Listening Server"), BorderFactory
				.createEmptyBorder(5, 5, 5, 5)));

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		connections.setLayout(new GridBagLayout());

		GridLayout gridLayout = new GridLayout(0, 2);
		gridLayout.setHgap(5);
		gridLayout.setVgap(5);
		connectionPanel.setLayout(gridLayout);
		// The same GridLayout object (two columns, rows added as needed) lays out both panels.
		serverPanel.setLayout(gridLayout);

		// Add borders
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		frame.getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Add panels
		mainPanel.add(connectionPanel, BorderLayout.CENTER);
		mainPanel.add(serverPanel, BorderLayout.CENTER);
		mainPanel.add(connections, BorderLayout.CENTER);

		// For jFrame description
		JLabel serverLabel = new JLabel("Server");
		JLabel portLabel = new JLabel("Port");
		JLabel reLabel = new JLabel("Reliability Level");
		// Host text
		hostText = new JTextField("IP address or hostname");
		// Port text
		portText = new JTextField("6000");
		// Reliabilty list
		String[] rlString = { "No Reliability", "Normal Reliability",
				"Full Reliability" };
		// The selected index (0 to 2) is passed on as the reliability level.
		RLList = new JComboBox(rlString);
		RLList.setSelectedIndex(0);

		JButton connect = new JButton("Connect");
		connect.setActionCommand("connect");
		//handle actions
		connect.addActionListener(this);

		connectionPanel.add(serverLabel);
		connectionPanel.add(hostText);
		connectionPanel.add(portLabel);
		connectionPanel.add(portText);
		connectionPanel.add(reLabel);
		connectionPanel.add(RLList);
		connectionPanel.add(new JLabel(""));
		connectionPanel.add(connect);

		lisPortText = new JTextField("6000");
		JButton create = new JButton("Create");
		create.setActionCommand("create");
		create.addActionListener(this);
		serverPanel.add(new JLabel("Port"));
		serverPanel.add(lisPortText);
		serverPanel.add(new JLabel(""));
		serverPanel.add(create);

		frame.pack();
		frame.setVisible(true);

		// Run the statistics thread
		new Stats().start();
	}

	/**
	 * This class is a thread and it shows the statistics of the connections
	 * 
	 */
	public class Stats extends Thread {
		/**
		 * lastConnSize is the number of data rows currently shown. It must match curConnVector
		 * after each pass, or the cell indices below go wrong.
		 */
		int lastConnSize = 0;
		int column = 5;

		public void run() {

			// Create GUI
			GridBagConstraints grid = new GridBagConstraints();
			grid.gridy = 0;
			grid.weightx = 0.5;
			grid.ipadx = 5;
			grid.ipady = 2;
			grid.fill = GridBagConstraints.HORIZONTAL;

			// The labels are added and changed on the event dispatch thread, which lays them out and
			// paints them.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					grid.gridx = 0;
					connections.add(new JLabel("Status"), grid);
					grid.gridx = 1;
					connections.add(new JLabel(" Hostname:Port"), grid);
					grid.gridx = 2;
					connections.add(new JLabel("Total KB"), grid);
					grid.gridx = 3;
					connections.add(new JLabel("Video Frames"), grid);
					grid.gridx = 4;
					connections.add(new JLabel("Frame KB"), grid);
				}
			});

			while (true) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						// A copy of the entries, so that a connection that ends during the pass leaves its
						// size and elements alike.
						Vector conns = new Vector(curConnVector);
						int curConnSize = conns.size();

						// New connections were added.
						if (curConnSize > lastConnSize) {
							// add one row for each new connection
							for (int r = 0; r < curConnSize - lastConnSize; r++) {
								// Rows are offset by one for the header; with 2 rows shown, the first new
								// row goes to gridy 3.
								grid.gridy = lastConnSize + r + 1;
								grid.gridx = 0;
								connections.add(new JLabel(""), grid);
								grid.gridx = 1;
								connections.add(new JLabel(""), grid);
								grid.gridx = 2;
								connections.add(new JLabel(""), grid);
								grid.gridx = 3;
								connections.add(new JLabel(""), grid);
								grid.gridx = 4;
								connections.add(new JLabel(""), grid);
							}
						} else if (curConnSize < lastConnSize) {
							// connections ended; remove their rows
							for (int r = 0; r < column * (lastConnSize - curConnSize); r++) {
								// remove the first cell after the header row
								connections.remove(column);
							}
						}

						for (int i = 0; i < curConnSize; i++) {
							int type = -1;
							AppShareClient client = null;
							AppShareClientMaemo.Listener listener = null;
							// Entries are either AppShareClient or AppShareClientMaemo.Listener. A failed cast
							// to the first marks the entry as a listener.
							try {
								client = (AppShareClient) conns.elementAt(i);
								type = 0;
							} catch (Exception e) {
								type = 1;
								listener = (AppShareClientMaemo.Listener) conns.elementAt(i);
							}

							// Each row has column (5) cells and the header fills components 0 to 4, so row
							// i starts at (i + 1) * 5; e.g. i = 1 uses components 10 to 14.
							JLabel status = (JLabel) connections
									.getComponent((i + 1) * column);
							JLabel host = (JLabel) connections
									.getComponent((i + 1) * column + 1);
							JLabel total = (JLabel) connections
									.getComponent((i + 1) * column + 2);
							JLabel frames = (JLabel) connections
									.getComponent((i + 1) * column + 3);
							JLabel imageByte = (JLabel) connections
									.getComponent((i + 1) * column + 4);

							if (type == 0) {
								if (client.status == 0) {
									status.setText("Initializing.");
								} else if (client.status == 1) {
									status.setBackground(Color.yellow);
									status.setOpaque(true);
									status.setText("Connecting.");
								} else if (client.status == 2) {
									status.setBackground(Color.green);
									status.setOpaque(true);
									status.setText("Connected.");
								} else if (client.status == 10) {
									status.setText("Disconnected.");
								} else if (client.status == -1) {
									status.setText("Could not connect.");
								}
								host.setText("  " + client.ip.getHostName() + ":"
										+ client.port);
								// Integer division truncates, e.g. 2047 bytes shows as 1KB.
								total.setText(client.totalByte / 1024 + "KB");
								frames.setText("Ttl:" + client.frame + "  FPS:"
										+ client.getFPS());
								imageByte.setText(client.totalImageByte / 1024
										+ "KB");
							} else if (type == 1) {
								if (listener.status == 0) {
									status.setText("Initializing.");
								} else if (listener.status == 1) {
									status.setText("Opening ports.");
								} else if (listener.status == 2) {
									status.setBackground(Color.green);
									status.setOpaque(true);
									status.setText("Running.");
								} else if (listener.status == 10) {
									status.setText("Disconnected.");
								} else if (listener.status == -1) {
									status.setText("Not Running.");
								}
								host.setText("  Port:"+listener.port+"");
								total.setText("     ");
								frames.setText("     ");
								imageByte.setText("     ");
							}
						}
						// The frame is resized to fit the rows that were added or removed.
						frame.pack();
						lastConnSize = curConnSize;
						frame.repaint();
					}
				});
				try {
					// The view refreshes once a second, and interrupts are ignored.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Runs a pair of clients or listeners on port and port + 6. Both are listed for the statistics
	 * view only while running, and removed once both have ended.
	 */
	public class Connection extends Thread {
		InetAddress ip;
		int port;
		int reliabilityLevel;
		boolean isEvent;
		boolean isListener;

		public Connection(InetAddress ip, int port, boolean isEventEnabled,
				int rl) {
			this.ip = ip;
			this.reliabilityLevel = rl;
			this.port = port;
			this.isEvent = isEventEnabled;
			this.isListener = false;
		}

		public Connection(int lisport, boolean isEventEnabled) {
			
			this.isListener = true;
			this.port = lisport;
			this.isEvent = isEventEnabled;
		}

		public void run() {
			Thread appShare1;
			Thread appShare2;
			if (!isListener) {
				appShare1 = new AppShareClientMaemo(ip, port, isEvent,
						reliabilityLevel);
				// The second client uses the entered port plus 6, e.g. 6000 and 6006.
				appShare2 = new AppShareClientMaemo(ip, port
						+ 6, isEvent, reliabilityLevel);
			} else {
				appShare1 = new AppShareClientMaemo.Listener(port, isEvent);
				appShare2 = new AppShareClientMaemo.Listener(port+6, isEvent);
			}
			
			// Each entry is added before it is started, so its row can show the initial status.
			curConnVector.add(appShare1);
			appShare1.start();

			curConnVector.add(appShare2);
			appShare2.start();

			try {
				// Both threads are joined before removal, so the pair's rows stay until both have
				// ended.
				appShare1.join();
			} catch (Exception err) {
				err.printStackTrace();
			}

			try {
				appShare2.join();
			} catch (Exception err) {
				err.printStackTrace();
			}

			
			curConnVector.remove(appShare1);
			curConnVector.remove(appShare2);

			System.out.println("Finalizing.");
		}
	}

	/**
	 * 
	 * Action performed after each operation
	 */
	public void actionPerformed(ActionEvent ev) {
		// A non-numeric port makes Integer.parseInt throw NumberFormatException, which this
		// handler does not catch.
		if ("connect".equals(ev.getActionCommand())) {
			InetAddress ip;
			try {
				ip = InetAddress.getByName(hostText.getText());

				// When connect button pressed
				Connection conn = new Connection(ip, Integer.parseInt(portText
						.getText()), true, RLList.getSelectedIndex());
				conn.start();
			} catch (UnknownHostException e) {
				// On a failed lookup the error text replaces the host field's contents.
				hostText.setText("Host name or IP address is invalid");
			} // catch
		} else if ("create".equals(ev.getActionCommand())) {
			// When create button pressed
			Connection conn = new Connection(Integer.parseInt(lisPortText
					.getText()), true);
			conn.start();
		} // if
	}

	public static void main(String[] args) {
		new AppShareClientGUI(args);
	}
}
