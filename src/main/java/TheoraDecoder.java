import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;

import com.fluendo.jheora.Comment;
import com.fluendo.jheora.Info;
import com.fluendo.jheora.State;
import com.fluendo.jheora.YUVBuffer;
import com.jcraft.jogg.Packet;

/**
 * Decodes the Theora pictures of one area of a window with jheora.
 */
public class TheoraDecoder {
	Info info = new Info();
	Comment comment = new Comment();
	State state = new State();
	YUVBuffer yuv = new YUVBuffer();

	public Packet getPacket(byte[] data, int len) {
		Packet p = new Packet();
		p.packet_base = data;
		p.packet = 0;
		p.bytes = len;
		return p;
	}

	/** header packets have the top bit of their first byte set */
	public boolean isHeader(Packet p) {
		return (p.packet_base[p.packet] & 0x80) != 0;
	}

	/** takes the identification, comment and setup headers, one after the other, and starts the decoder */
	public void processHeader(byte[] data, int len) {
		// the comment header: 0x81 "theora", the vendor, the number of comments, then each comment
		int end = 42 + 7;
		end += 4 + le32(data, end);
		int n = le32(data, end);
		end += 4;
		for (int i = 0; i < n; i++) {
			end += 4 + le32(data, end);
		}
		int[] starts = {0, 42, end, len};
		for (int i = 0; i < 3; i++) {
			Packet p = getPacket(data, starts[i + 1]);
			p.packet = starts[i];
			p.bytes = starts[i + 1] - starts[i];
			p.b_o_s = i == 0 ? 1 : 0;
			int result = info.decodeHeader(comment, p);
			if (result < 0) System.out.println("Theora header " + i + " rejected: " + result);
		}
		state.decodeInit(info);
	}

	/** decodes one frame and draws its picture into bi at (x, y) */
	public void processFrame(Packet p, BufferedImage bi, int x, int y) {
		state.decodePacketin(p);
		state.decodeYUVout(yuv);
		ImageProducer picture = (ImageProducer) yuv.getObject(info.offset_x, info.offset_y, info.frame_width, info.frame_height);
		AppShareClientMaemo.toBufferedImage(Toolkit.getDefaultToolkit().createImage(picture), x, y, bi);
	}

	static int le32(byte[] b, int i) {
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
	}
}
