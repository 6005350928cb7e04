/*
 * Receives an application-sharing stream over RTP and shows each shared window in its own Swing
 * frame. run reads packets from an RTPStream and parses a code and a window id from each payload.
 * It then creates, resizes, moves, scrolls or repaints the matching AppShareWindow in the
 * inherited windows array. Image updates may span several packets up to the RTP marker bit and are
 * decoded either through the AWT toolkit or by Theora decoders kept per rectangle. Each window can
 * record the incoming packets, starting with a snapshot built by generateFullScreen, and can
 * request or release control through its BFCP_Client; main either connects to an address or starts
 * a Listener that runs one client thread per accepted socket pair.
 */
import com.jcraft.jogg.Packet;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Adds its own receive loop, window class and entry point on top of AppShareClient; fields such as
 * rs, windows, isRun, dl and status are not declared here and come from the superclass.
 */
public class AppShareClientMaemo extends AppShareClient {

	/**
	 * Used by Listener with two sockets already accepted; run then hands both to the RTP stream
	 * instead of opening an address.
	 */
	public AppShareClientMaemo(Socket soc, Socket srtc, boolean isE) {
		super(soc,srtc,isE);
	}


	/**
	 * Connects out to ia and port; run applies rl only when isUDP is set, and only the values 0, 1
	 * or 2.
	 */
	public AppShareClientMaemo(InetAddress ia, int port, boolean isE,int rl) {
		super(ia,port,isE,rl);
	}

	public AppShareClientMaemo(JApplet applet, InetAddress ia, int port, boolean isE,int rl) {
		super(ia,port,isE,rl);
	}

	/**
	 * Draws image into dest with its top-left corner at (x, y) and returns dest itself, so one
	 * region of a larger buffer is updated in place. Wrapping the image in an ImageIcon first
	 * waits for it to finish loading, since toolkit images built from bytes load asynchronously
	 * and drawImage could otherwise draw nothing; a false return is only logged.
	 */
	public static BufferedImage toBufferedImage(Image image, int x, int y, BufferedImage dest) {
		image = new ImageIcon(image).getImage();
		Graphics g = dest.createGraphics();
		
		if(!g.drawImage(image, x, y, null)) System.out.println("drawing failed.");
		g.dispose();
		return dest;
	}
	
	/**
	 * For images that are not a BufferedImage, forceRGB false keeps the source color model in the
	 * grabber; an interrupt during the grab is ignored.
	 */
	public static boolean hasAlpha(Image image) {
	// If buffered image, the color model is readily available
		if (image instanceof BufferedImage) {
			return ((BufferedImage)image).getColorModel().hasAlpha();
		}

		// Use a pixel grabber to retrieve the image's color model;
		// grabbing a single pixel is usually sufficient
		PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
		try {pg.grabPixels();} catch (InterruptedException e) {}

		// Get the image's color model
		return pg.getColorModel().hasAlpha();
	}

	/**
	 * Sets up the RTP stream, then reads and dispatches messages until rs.read returns null, an
	 * exception escapes, or closing the last window clears isRun. Each payload begins with an int
	 * code and an int window id, both read big-endian by DataInputStream.
	 */
	public void run() {
		System.out.println("starting");
		
		RTPMessage rtpMessage = null;
		int index = 0;

		boolean skip = false;
		int windowId;
		int code;
		int left;
		int top;
		int width;
		int height;
		int x;
		int y;
		int w;
		int h;
		int right;
		int bottom;
		long last =0;

		boolean RESET = false;

		Toolkit tk = Toolkit.getDefaultToolkit(); 

		// never entered: local display test of a single window
		while (RESET) {
			try {
				int l = 0;
				last = System.currentTimeMillis();
				windows[l] = new AppShareWindow(false);
				System.out.println("1 "+(System.currentTimeMillis() - last)/1000+ " sec");

				windows[l].initialize();
				System.out.println("2 "+(System.currentTimeMillis() - last)/1000+ " sec");

				width = 640;
				height= 480;

				System.out.println("reading");
				System.out.println(windows[l].bi+"");
				System.out.println(windows[l].bi.getColorModel()+"");
				System.out.println(windows[l].bi.getSampleModel()+"");

				System.out.println("READ "+(System.currentTimeMillis() - last)/1000+ " sec");

				windows[l].label.bi = windows[l].bi;
				windows[l].label.setSize(windows[l].bi.getWidth(),windows[l].bi.getHeight());
				windows[l].label.validate();
				windows[l].pack();

				windows[l].setVisible(true);
				System.out.println("OK");
				System.out.println("6 "+(System.currentTimeMillis() - last)/1000+ " sec");
				Thread.sleep(30000);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		

		System.out.println("starting");

		refTheDec = new TheoraDecoder();

		// status 1 marks setup in progress and becomes 2 once the stream is ready, so the value
		// set at exit tells which stage was reached.
		status = 1;
		try {
			rs = new RTPStream(101);
			// Three ways to attach: sockets that were already accepted, UDP with a reliability
			// level plus an immediate full intra request asking the sender for a complete picture,
			// or an outgoing connection.
			if (s!=null) {
				rs.setSockets(s,srtcp);
			} else if(isUDP) {
				if (rl == 2)
					rs.setReliabilityLevel(2);
				else if (rl == 1)
					rs.setReliabilityLevel(1);
				else if (rl ==0)
					rs.setReliabilityLevel(0);

				rs.setRemoteAddress(ip,port,2);
				rs.rtcp.sendFIR();
			} else {
				rs.setRemoteAddress(ip,port,1);
			}
			ImageReader reader =null;

			ImageIO.getImageReadersByFormatName("png").next().getDefaultReadParam();
			reader =  ImageIO.getImageReadersByFormatName("jpg").next();
			rtpMessage = null;
			// Reassembly buffer for one image; fragments are appended at index until the marker
			// bit arrives.
			byte data[] = new byte[10485760];
			startTime = System.currentTimeMillis();
			lastSecond = 0;

			ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();          
			DataOutputStream recordOut = new DataOutputStream(recordBytes);
			byte[] rtpSendHeader = new byte[65536];
			// set while the current image is being recorded
			boolean isRecording = false;
			byte payload[] =new byte[65536];
			Packet op = null;
			int totalSpeedByte = 0;
			long speedTimeStart = 0;
			long totalSpeedByteX = 0;
			status = 2;

			while (isRun) {
				// After an out-of-order fragment breaks reassembly, skip makes the loop handle
				// that already-read packet as a fresh message instead of reading a new one.
				if (!skip) {
		  			rtpMessage = rs.read();
				} else {
					skip = false;
				}

				if (rtpMessage==null){
					isRun = false;
					continue;
				} 

				// In speed-test mode payloads are only counted. totalSpeedByteX is printed and
				// reset each second while totalSpeedByte keeps growing, and nothing is decoded.
				if (isSpeedTest) {
					totalSpeedByte += rtpMessage.data.length;
					totalSpeedByteX += rtpMessage.data.length;	
					if (System.currentTimeMillis() - speedTimeStart > 1000) {
						System.out.println(""+totalSpeedByteX+" "+totalSpeedByte);
						speedTimeStart = System.currentTimeMillis();
						index = 0;
						totalSpeedByteX =0;
					}
					index++;

					continue;
				}		

				// Byte 3 is the low byte of the big-endian code. Payloads whose code byte lies
				// outside 0..20, or that are too short for code and window id, are logged and
				// dropped.
				if (rtpMessage.data.length<8 || rtpMessage.data[3] > 20 || rtpMessage.data[3] <0) {
					System.out.println("READ:"+rtpMessage);
					continue;
				}
				if (dl>1) System.out.println("rtpHeader:"+rtpMessage);			
				// Drops packets whose sequence number does not advance, except across the 16-bit
				// wrap. With last 65530, sequence 5 passes because 5 < 1000 and 65530 > 65000,
				// while 65520 is dropped.
				if (rtpMessage.seqNumber <= lastRTPSeqNumber  && !( rtpMessage.seqNumber <1000 && lastRTPSeqNumber > 65000) ) {
					System.out.print("\nOUT OF ORDER-1: "+rtpMessage.seqNumber+" "+lastRTPSeqNumber);
					continue;
				} else {
					lastRTPSeqNumber = rtpMessage.seqNumber;
				}

				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rtpMessage.data, 0, rtpMessage.data.length)); 
				code = dis.readInt();
				//id is index for the windows in the array
				windowId = dis.readInt();
				// Accepts an in-range id only when code 0 targets an empty slot, or any other code
				// targets an existing window; the two mismatches fall to the else branches below.
				if (windowId<=MAX_WINDOW && windowId >=0 && (!(windows[windowId]==null) || code==0) &&   (!(windows[windowId]!=null && code==0))) { 
					if (windows[windowId]!=null) 
						windows[windowId].lastTS = rtpMessage.timeStamp;
					// Recording is decided once per message from the window's state, and
					// continuation fragments reuse the value captured here.
					isRecording = windows[windowId] != null && windows[windowId].RECORD_STATE == RECORD_STATE_RECORDING;
					// Copies the whole payload to the recorder behind the recording stream's own
					// RTP header, keeping the first two incoming header bytes (version flags,
					// marker bit and payload type). mark and reset rewind dis so parsing resumes
					// right after code and window id.
					if (isRecording) {
						recordBytes.reset();
						dis.mark(rtpMessage.length - 8);
						rtpSendHeader = windows[windowId].rsrecord.getRTPHeader();
						System.arraycopy(rtpMessage.header,0,rtpSendHeader,0,2);
						recordOut.write(rtpSendHeader,0,rtpSendHeader.length);
						recordOut.writeInt(code);
						recordOut.writeInt(windowId);
						dis.readFully(payload,0,rtpMessage.length-8);
						recordOut.write(payload,0,rtpMessage.length-8);
						windows[windowId].r.write( recordBytes.toByteArray(), (int)rtpMessage.timeStamp);
						dis.reset();
					}
					if (code==0) {  // new window
						System.out.println("New Window id:"+windowId);
						// The BFCP_Client must be attached before initialize, which registers its
						// event listeners on the label when isEvent is set.
						windows[windowId] = new AppShareWindow(isEvent);

						if (isEvent) {
							if (isUDP) {
								ip = rs.getRemoteAddress();
							}
							BFCP_Client bf = new BFCP_Client(ip,rs, this, windows[windowId]);
							windows[windowId].bfcpcli = bf;
						}
						windows[windowId].initialize();
						windows[windowId].pack();
						windows[windowId].setVisible(true);

					} else if (code==1) {  // close window
						// Only the extra id is read and logged; the window stays in its slot.
						int id = dis.readInt();
						System.out.println("Close Window "+id);
					} else if (code==2) {  // new size
						windows[windowId].left = dis.readInt();
						windows[windowId].top = dis.readInt();
						width = dis.readInt();
						height = dis.readInt();
						// left and top are stored either way, but a new back buffer is made only
						// when the size changes; it starts blank and later image messages fill it.
						if (!(width ==  windows[windowId].bi.getWidth() && height == windows[windowId].bi.getHeight())) {
							System.out.println("New Size id:"+windowId+" w:"+width+" h:"+height);
							BufferedImage resized = null;

							GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
							try {
								// Prefers an opaque image compatible with the screen; on a
								// headless system, or if none is returned, a plain RGB image is
								// used.
								resized = ge.getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width,height,Transparency.OPAQUE);
							} catch (HeadlessException e) {
							}
							if (resized == null) resized = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);

							windows[windowId].bi = resized;
							windows[windowId].label.bi = windows[windowId].bi;
							windows[windowId].label.setSize(width,height);
							windows[windowId].label.validate();
							windows[windowId].pack();

						} else {
							System.out.println("Same Size id:"+windowId+" w:"+width+" h:"+height);
						}
					} else if (code==3 || code==13 || code==14) {	// image: png, jpeg or theora
						long currentTime = System.currentTimeMillis();
						index = 0;
						x = dis.readInt();
						y = dis.readInt();
						w = dis.readInt();
						h = dis.readInt();
						if (dl>1 &&(w*h > 40000)){
							if (code == 3)  
								System.out.print("P("+w+"x"+h+")"+" ");
							else if (code==13)  
								System.out.print("J"+"");
							else if (code==14)  
								System.out.print("T"+"");
						}
						boolean marker = false;
						int restsize=0;
						totalImage++;
						try {
							// Code, window id and rectangle take 24 bytes, so rtpMessage.length
							// less 24 is the image data in this first packet.
							index = rtpMessage.length-24;
							if(index>0) dis.readFully(data,0,index);
							if (rtpMessage.markerBit) {
								marker = true;
							}
							// the image continues in the following packets up to the marker bit
							while (!marker) {
								rtpMessage = rs.read();

								if (dl>1) System.out.println("rtpHeader:"+rtpMessage);
								// Continuation fragments must carry exactly the next sequence
								// number, with 65535 followed by 0 allowed; any gap abandons this
								// image and sets skip.
								if (!(rtpMessage.seqNumber==lastRTPSeqNumber+1) &&  !(rtpMessage.seqNumber==0 && lastRTPSeqNumber==65535)) {
									System.out.println("OUT OF ORDER-2:"+rtpMessage.seqNumber+" "+lastRTPSeqNumber);
									skip = true;
									break;
								}
								dis = new DataInputStream(new ByteArrayInputStream(rtpMessage.data, 0, rtpMessage.data.length)); 

								lastRTPSeqNumber = rtpMessage.seqNumber;
								restsize = rtpMessage.length;

								if (dl>1) System.out.println("PNG READ index:"+index+" len:"+restsize+" "+"RTP"+rtpMessage);
								if (restsize>0)
									dis.readFully(data,index,restsize);

								// Continuation fragments are recorded as raw bytes behind a fresh
								// header, without code or window id, the same way they arrive.
								if (isRecording) {
									recordBytes.reset();
									rtpSendHeader = windows[windowId].rsrecord.getRTPHeader();
									System.arraycopy(rtpMessage.header,0,rtpSendHeader,0,2);
									recordOut.write(rtpSendHeader,0,rtpSendHeader.length);
									recordOut.write(data,index,restsize);
									windows[windowId].r.write( recordBytes.toByteArray(), (int)rtpMessage.timeStamp);
								}
								index+=restsize;
								
								if (rtpMessage.markerBit) {
									marker = true;
								}
							}
							
							if (skip) {
								continue;
							}

							if (dl>-1) System.out.println("BitBlt id:"+windowId+" code:"+code+" x:"+x+" y:"+y+" w:"+w+" h:"+h+" byte:"+(w*h*3)+" png:"+ index+" "+System.currentTimeMillis());

							System.out.print("(0)"+(System.currentTimeMillis() - currentTime)+"ms ");

							// Updates of at least 320x240 pixels count as frames for the averages:
							// 320*240 is 76800, and the test is w*h > 76799.
							if (w*h > 320*240 - 1)
							{ 		 
								frame++;
								totalImageByte += index;
							}

							totalByte += index;

							// With debug level above 1, prints the totals once per elapsed second,
							// plus the byte rate since the previous print spread over the seconds
							// that passed.
							if (dl>1 && (System.currentTimeMillis()- startTime)/1000 != lastSecond) {
								long seconds = (System.currentTimeMillis()- startTime)/1000 - lastSecond;
								lastSecond = (System.currentTimeMillis()- startTime)/1000;
								cal = new GregorianCalendar();

								System.out.println("\n"+cal.get(GregorianCalendar.HOUR_OF_DAY)+":"+cal.get(GregorianCalendar.MINUTE)+":"+cal.get(GregorianCalendar.SECOND)	+" "+"Img:"+totalImage+" "+"KB:"+totalByte/1024+" "+"Sec:"+lastSecond+" "+"frm:"+frame+" "+"AvgImg:"+(totalImageByte/frame)+" "+"AvgKB:"+(totalByte/lastSecond)+"           KB:"+((totalByte-lastByte)/(1024*seconds) )+" "+seconds+"sec");
								System.out.println(rs.getStats());

								lastByte = totalByte;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							if(code == 3 || code==13) {
								System.out.print("(2)"+(System.currentTimeMillis() - currentTime)+"ms ");
								// PNG and JPEG bytes go through the AWT toolkit and are drawn
								// straight into the window buffer at (x, y).
								Image image = tk.createImage(data,0,index);

								toBufferedImage(image,x,y,windows[windowId].bi);

								System.out.print("(3)"+(System.currentTimeMillis() - currentTime)+"ms ");
								System.out.print("(4)"+(System.currentTimeMillis() - currentTime)+"ms");
							} else if(code == 14) {
								// The reference decoder only classifies the packet; decoding uses
								// a decoder keyed by the exact rectangle. A header always starts a
								// fresh decoder for that rectangle, and a frame that arrives with
								// no decoder is dropped until a header comes.
								op = refTheDec.getPacket(data,index);
								if (refTheDec.isHeader(op)) {
									System.out.println("THIS IS HEADER");
								}

								TheoraDecoder th = windows[windowId].getTheoraDec(x,y,w,h,false);

								if (th == null) {
									if (refTheDec.isHeader(op)) {
										th = windows[windowId].getTheoraDec(x,y,w,h,true);
										th.processHeader(data,index);

										if (dl>0) System.out.println("New decoder created and processed header.");
									} else {
										if (dl>0) System.out.println("THERE IS NO DECODER FOR THIS STREAM.");
									}
								} else {
									if (!refTheDec.isHeader(op)) {
										if (dl>0) System.out.println("theora decode frame: " + index  +" "+data.length);
										th.processFrame(op,windows[windowId].bi,x,y);
									} else {
										th = windows[windowId].getTheoraDec(x,y,w,h,true);
										th.processHeader(data,index);
										if (dl>0) System.out.println("New decoder created and processed header.");
									}
								}
							}
							// Repaints only the rectangle that was just updated.
							windows[windowId].label.repaint(x,y,w,h);
							System.out.println("(5F)"+(System.currentTimeMillis() - currentTime)+"ms");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (code ==4) {  // moved
						// Only the stored position changes; the frame on screen is not moved.
						windows[windowId].left = dis.readInt();
						windows[windowId].top = dis.readInt();
						System.out.println("Moved id:"+windowId+" l:"+windows[windowId].left+" t:"+windows[windowId].top);
					} else if (code == 10) {  // move rectangle
						x = dis.readInt();
						y = dis.readInt();
						left = dis.readInt();
						right = dis.readInt();
						top = dis.readInt();
						bottom = dis.readInt();
						System.out.println("MoveRect id:"+windowId+" x:"+x+" y:"+y+" l:"+left+" r:"+right+" t:"+top+" b:"+bottom);


						Thread.sleep(slowMotion);

						try {
							// getData returns a raster whose origin is (x, y), and setRect shifts
							// it by (left-x, top-y), so the block lands at (left, top). For
							// example x=10, y=20, left=50, top=60 gives offset (40, 40) and
							// destination (50, 60); the size is right-left by bottom-top.
							windows[windowId].bi.getRaster().setRect(left-x,top-y,windows[windowId].bi.getData(new Rectangle(x,y,right-left, bottom-top))); 
						} catch (ArrayIndexOutOfBoundsException e) {
							System.out.println("----------\n"+e);
							e.printStackTrace();
						} catch (IllegalArgumentException e){
							System.out.println("----------\n"+e);
							e.printStackTrace();
						}							
						// Both the destination and the source areas are repainted.
						windows[windowId].label.repaint(left,top,right-left,bottom-top);
						windows[windowId].label.repaint(x,y,right-left,bottom-top);

					} else {

						// Any other code ends the whole process, not just this connection.
						System.exit(0);

					}

				} else if (windowId <=MAX_WINDOW && windowId >=0) {
					// The id is in range but did not match: a non-creating code for an empty slot,
					// or a second creation for a slot already in use.
					if (windows[windowId] == null) {
						System.out.println("There is no window with id :"+windowId);
						if (isUDP)
							rs.rtcp.sendFIR();  // packets were probably lost
					} else {
						System.out.println("There is already a window with id:"+windowId);
					}
				} else {
					System.out.println("There is no window with id:"+windowId);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Every remaining window shows the lost connection. status ends as -1 if setup never
		// finished, and as 10 otherwise.
		for (int i=0;i<windows.length;i++) {
			if (windows[i] != null) windows[i].status.setText("Connection Lost."); 
		}
		System.out.println("CONNECTION LOST.");
		status = status == 1 ? -1 : 10;
	}
	
	/**
	 * Accepts connections in pairs on port and port+1 (6000 and 6001 by default) and starts one
	 * AppShareClientMaemo thread per pair. status is 2 while waiting, 3 after a first accept and
	 * -1 if binding fails.
	 */
	static class Listener extends Thread {
		int port = 6000;
		int status = 0;
		boolean isEvent;
		AppShareClient asc = null;

		public Listener(int p) {
			port = p;
		}

		public Listener() {

		}

		public Listener(boolean isE) {
			isEvent = isE;
		}

		public Listener(int p, boolean isE) {
			port = p;
			isEvent = isE;
		}

		public void run() { 
			Socket s=null;
			Socket s2=null;
			try {  
				ServerSocket ss = new ServerSocket(port);
				ServerSocket ss2;
				// If the second port cannot be bound, the first server socket is closed before the
				// error ends run.
				try {
					ss2 = new ServerSocket(port+1);
				} catch (Exception e) {
					ss.close();
					throw e;
				}
				while (true) {
					try {
						status=2;
						s = ss.accept();
						status =3;

						s.setTcpNoDelay(true);
						s.setKeepAlive(true);
						System.out.println("NEW CONNECTION "+s);
						// Blocks until a connection also arrives on port+1; the two sockets become
						// the client's two constructor arguments, in this order.
						s2 = ss2.accept();
						s2.setTcpNoDelay(true);
						s2.setKeepAlive(true);
						System.out.println("\n"+s2);

						new Thread(new AppShareClientMaemo(s,s2,isEvent)).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				status=-1;
				return;
			}
		}

	}
		
	/**
	 * Synchronized on the client; it only schedules a repaint of the given area of one window.
	 */
	public synchronized void refreshNow(int windowId, int x, int y, int dx, int dy) {
		System.out.println("Refresh at x:"+x+" y:"+y+" w:"+dx+" h:"+dy);
		windows[windowId].label.repaint(x,y,dx,dy); 
	}
	
	
	/**
	 * Window subclass that adds state icons, Theora decoders per rectangle, snapshot generation
	 * for recordings, and its own Swing layout and button handlers.
	 */
	class AppShareWindow extends AppShareClient.AppShareWindow {
		public AppShareWindow(boolean isE) {
			super(isE);
		}

		/**
		 * States 0, 1 and 2 show red, yellow and green icons with the given text; any other value
		 * is stored without changing the icon or text. The control button handler reads state to
		 * choose between request and release.
		 */
		public void setControlState(int controlState, String text) {
			state = controlState;
			if (dl>0) System.out.println("setControlState:"+state);
			if (state==0) {
				control.setIcon(new ImageIcon("images/reds.png"));
				status.setText(text);
			} else if(state==2) {
				control.setIcon(new ImageIcon("images/greens.png"));
				status.setText(text);
			} else if (state == 1) {
				control.setIcon(new ImageIcon("images/yellows.png"));
				status.setText(text);
			}
		}
		class TheoraEncParams
		{
			int l;
			int t;
			int w;
			int h;
			int count;
			TheoraDecoder theoDec;
		}
		/**
		 * Holds TheoraEncParams entries in insertion order; each rectangle has at most one entry,
		 * because creation removes any match first.
		 */
		Vector theoDecs = new Vector();

		/**
		 * Looks up the decoder for an exact x, y, w, h match. With create false it returns that
		 * decoder or null; with create true it discards any match and returns a new decoder stored
		 * for the rectangle.
		 */
		public TheoraDecoder getTheoraDec(int x, int y, int w, int h, boolean create) {
			for (int i=0;i<theoDecs.size();i++) {
				TheoraEncParams p = (TheoraEncParams) theoDecs.elementAt(i);
				if (p.l==x && p.t==y && p.w==w && p.h==h) {
					if (!create) return p.theoDec;
					theoDecs.remove(i);
					break;
				}
			}
			if (!create) return null;
			TheoraEncParams p = new TheoraEncParams();
			p.l = x;
			p.t = y;
			p.w = w;
			p.h = h;
			p.theoDec = new TheoraDecoder();
			theoDecs.add(p);
			return p.theoDec;
		}

		/**
		 * Writes a synthetic start into a recording: a code 0 creation and a code 2 size message
		 * for window id 1, both stamped 20 below the last received timestamp, then the current
		 * buffer as code 3 PNG strips. Any exception is printed and ends generation early.
		 */
		public void generateFullScreen(RecordFullScreenInterface rec) {
				try {
					ByteArrayOutputStream b2 = new ByteArrayOutputStream();          
					DataOutputStream d2 = new DataOutputStream(b2);
					
					d2.write(rsrecord.getRTPHeader(lastTS-20),0,12);
					d2.writeInt(0);
					d2.writeInt(1);
					rec.write( b2.toByteArray(), (int)lastTS-20);
					b2.reset();
					d2.write(rsrecord.getRTPHeader(lastTS-20),0,12);
					
					d2.writeInt(2);
					d2.writeInt(1);
					d2.writeInt(left);
					d2.writeInt(top);
					d2.writeInt(bi.getWidth());
					d2.writeInt(bi.getHeight());
					rec.write( b2.toByteArray(), (int)lastTS-20);
					b2.reset();

					// target size in bytes of each png strip
					int size = 1000;
					int s;
					if (size == -1) {
						s = bi.getHeight();
					} else {
						// The first strip height aims at about size bytes; for width 800, 1000/800
						// + 1 gives strips of 2 rows.
						s = size/bi.getWidth() + 1;
					}
					int total = 0;
					byte[] bytes;
					for (int i=0;i<bi.getHeight();i+=s) {

						// adapt the strip height to the compressed size of the previous strips
						if (total>2) {
							total = 0;
							s++;
						} else if (total == -1 && s>1) {
							total=0;
							s--;
						}
						if (i+s>bi.getHeight()) {
							s = bi.getHeight()-i;
						}
								
						ImageIO.write(bi.getSubimage(0,i,bi.getWidth(),s),"PNG",b2);
						bytes = b2.toByteArray();
						if (bytes.length < size)
							total++;        
						else if (bytes.length > size)
							total=-1;        
					b2.reset();

					int index = 0;
					// Each PNG strip is cut into pieces of at most 64000 bytes. Only the last
					// piece of a strip carries the marker bit, and only the first carries code 3,
					// window 1 and the strip rectangle (0, i, width, s).
					while (index < bytes.length) {
						int mx = bytes.length - index;
						if (mx > 32000*2) {
							mx = 32000*2;
						}

						if (index+mx == bytes.length) {
							// The marker flag is set just before getRTPHeader builds the header
							// and cleared right after, so it affects only this piece.
							rsrecord.isMarker(true);
						}
						d2.write(rsrecord.getRTPHeader(),0,12);
						if (index == 0) {
							d2.writeInt(3);
							d2.writeInt(1);
							d2.writeInt(0);
							d2.writeInt(i);
							d2.writeInt(bi.getWidth());
							d2.writeInt(s);
						}
						rsrecord.isMarker(false);
						System.out.println("off:"+index+" "+mx+" scl:"+s);
						d2.write(bytes, index,mx);
						int written=rec.write( b2.toByteArray(), (int)lastTS-20);
						index= index+written-14; // 14 bytes of header are not payload
						b2.reset();
					}
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		/**
		 * Builds the Swing layout and the button handlers. When isEvent is set, bfcpcli must
		 * already be assigned because its listeners are registered here.
		 */
		public void initialize() {
			bottom.setLayout(new BorderLayout());
			bottomMiddle.setLayout(new BoxLayout(bottomMiddle, BoxLayout.LINE_AXIS));
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				// Closing clears this window's slot; when every slot is empty, isRun is cleared so
				// the receive loop stops after its current read.
				public void windowClosing(WindowEvent e) {
					for (int i=0;i<windows.length;i++) {	
						if (windows[i] != null)
							if (windows[i].equals(AppShareWindow.this)) {
								windows[i] = null;
							}
					}
					boolean b = true;
					for (int i=0;i<windows.length;i++) {
						if (windows[i] != null)
							b = false;
					}
					if (b) isRun = false;
				}
			});

			

			try {
				// Placeholder picture until a size message replaces bi; if flag.jpg cannot be
				// read, a blank 320x240 image is used.
				bi = ImageIO.read(new File("flag.jpg"));
			} catch (Exception e) {
		e.printStackTrace();
				bi = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			}

			label = new DisplayComp(bi);
			label.setFocusTraversalKeysEnabled(false);
			scrollPane = new JScrollPane(label);
			getContentPane().add(scrollPane,BorderLayout.CENTER);

			status = new JLabel("status");
			bottomMiddle.add(fullScreen);
			bottomMiddle.add(status);

			bottom.add(bottomMiddle,BorderLayout.CENTER);
			bottom.add(control,BorderLayout.EAST);
			control.setIcon(new ImageIcon("images/reds.png"));

			recPanel.add(record);
			recPanel.add(stop);
			bottomMiddle.add(recPanel);
			if (isEvent) {
				label.addMouseListener(bfcpcli.getMyEvents());
				label.addKeyListener(bfcpcli.getMyEvents());
				label.addMouseMotionListener(bfcpcli.getMyEvents());
				label.addMouseWheelListener(bfcpcli.getMyEvents());
			} else {
				control.setEnabled(false);
			}
			bottom.add(decorate,BorderLayout.WEST);
			getContentPane().add(bottom,BorderLayout.SOUTH);

			fullScreen.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Each switch disposes the frame first, because setUndecorated is allowed only
					// while the frame is not displayable. Full screen shows the bare label in an
					// undecorated frame; leaving it restores the scroll pane and the bottom bar.
					if (fs) {
						dispose();
						GraphicsDevice device = GraphicsEnvironment
							.getLocalGraphicsEnvironment().getDefaultScreenDevice();

						setResizable(true);
						device.setFullScreenWindow(null);
						decorate.setEnabled(true);
						getContentPane().add(bottom,BorderLayout.SOUTH);
						getContentPane().remove(label);
						getContentPane().add(scrollPane,BorderLayout.CENTER);
						setUndecorated(false);
						pack();
						fs = false;
						setVisible(true);
							
					} else {
						dispose();
							getContentPane().remove(bottom);
							getContentPane().remove(scrollPane);
							getContentPane().add(label,BorderLayout.CENTER);
						
						setUndecorated(true);
						setResizable(false); 
						decorate.setEnabled(false);

						GraphicsDevice device = GraphicsEnvironment
							.getLocalGraphicsEnvironment().getDefaultScreenDevice();
							try {
								System.out.println(device.isFullScreenSupported()+" x ");
								device.setFullScreenWindow(AppShareWindow.this);
							} catch (Exception x) {
								x.printStackTrace();
							 }   finally {
								 System.out.println(device.isFullScreenSupported()+" PROBLEM  ");
							 }   

							fs = true;
							validate();
                
					}
				}
			});

			decorate.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Toggles window decoration. Removing it on a window without event control
					// also takes the bottom bar out of the content pane.
					if (decor) {
						dispose();
						if (!isEvent)
							getContentPane().remove(bottom);
						setUndecorated(true);
						pack();
						decor = false;
						setVisible(true);
					} else {
						dispose();
						setUndecorated(false);
						decor = true;
						pack();
						setVisible(true);
					}
				}
			});	

			record.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Toggles between recording and paused by attaching or detaching the recorder
					// on rs. From stopped it makes a new Recorder and writes the snapshot before
					// attaching it, so the file begins with window creation and a full image.
					if (RECORD_STATE == RECORD_STATE_RECORDING) {
						RECORD_STATE = RECORD_STATE_PAUSED;
						rs.removeRecorder(r);
						record.setText(">");
					} else if (RECORD_STATE == RECORD_STATE_PAUSED) {
						RECORD_STATE = RECORD_STATE_RECORDING;
						rs.addRecorder(r);
						record.setText("||");
					} else if (RECORD_STATE == RECORD_STATE_STOPPED) {
						r = new Recorder();
						generateFullScreen(r);
						RECORD_STATE = RECORD_STATE_RECORDING;
						rs.addRecorder(r);
						record.setText("||");
						status.setText("Recording...");
					}
				}
			});	
			

			stop.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Stop detaches and closes the recorder from either active state; pressing it
					// while stopped does nothing.
					if (RECORD_STATE == RECORD_STATE_RECORDING || RECORD_STATE == RECORD_STATE_PAUSED) {
						RECORD_STATE = RECORD_STATE_STOPPED;
						rs.removeRecorder(r);
						record.setText(">");
						r.close();
						status.setText("Recording saved to file.");
					}
				}
			});	
			
			control.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// State 0 asks the control client for the floor; any other state releases it.
					if (state == 0) {
						bfcpcli.request();
					} else {
						bfcpcli.release();
					}
				}
			});						
			validate();
		}
	}

	/**
	 * Arguments: -e enables event control, -l in any case listens, -rl=N sets the reliability
	 * level, and anything else is read as host/port, for example name/5000. Listener mode uses the
	 * default port, while client mode waits for its thread and exits the process when that thread
	 * ends. With neither -l nor a host that resolves, nothing starts.
	 */
	public static void main(String args[]) {
		boolean isListener = false;
		boolean isE = false;
		
		InetAddress ip = null;
		int port=0;
		int rl = 0;
		
		if (args.length >0) {
			for (int i=0;i<args.length;i++) {
				if (args[i].equals("-e")) {
					isE = true;
				} else if (args[i].equalsIgnoreCase("-l")) {
					isListener=true;
				} else if (args[i].startsWith("-rl=")) {
					StringTokenizer st = new StringTokenizer(args[i],"=");
					st.nextToken();
					if (st.hasMoreTokens())
						rl = Integer.parseInt(st.nextToken());
				} else {
					StringTokenizer st = new StringTokenizer(args[i],"/");
					try {
						if (st.hasMoreTokens())
							ip = InetAddress.getByName(st.nextToken());
						if (st.hasMoreTokens())
							port = Integer.parseInt(st.nextToken());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			System.out.println("usage: java AppShareClient [-l] [-e] [-rl=0,1,2] [adddress/port]");
		}

		System.out.println("isListener:"+isListener+" isEvent:"+isE+" address:"+ip+" port:"+port+" rl:"+rl);

		if (isListener) {
			AppShareClientMaemo.Listener s = new AppShareClientMaemo.Listener(isE);
			s.start();
		} else if (ip != null) {
			AppShareClientMaemo asc = new AppShareClientMaemo(ip,port,isE,rl);
			Thread t = new Thread(asc);
			t.start();
			while (t.isAlive()) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.exit(0);
		}
	}

}
