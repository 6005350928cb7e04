import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A recording in a new file of the working folder, named with the time it started: each packet
 * after two length bytes, its timestamp (bytes 4-7) set to the one given to write.
 */
public class Recorder implements RecordFullScreenInterface {
	DataOutputStream out;

	public Recorder() {
		String name = "recording-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".rtp";
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(name)));
			System.out.println("Recording to " + name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized int write(byte[] packet, int ts) {
		try {
			out.writeShort(packet.length);
			out.write(packet, 0, 4);
			out.writeInt(ts);
			out.write(packet, 8, packet.length - 8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packet.length + 2;
	}

	public synchronized void close() {
		try {
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
