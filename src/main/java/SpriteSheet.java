/*
 * Reads a packed sprite sheet whole and builds each frame as a PNG image on demand. It joins a
 * fixed header, the frame's check bytes, a block shared by all frames, the frame's own data slice
 * and a fixed trailer. Each frame record also holds x and y offsets, which the bounds tests and
 * the checked draw add to the position. In mode 0, loadFrame and releaseFrame fill and empty a
 * per-frame cache; otherwise each draw builds a new image.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* 定义精灵类 */
public final class SpriteSheet {
	// 数据模式（为0时缓存帧图片）
	private int mode;
	// 所有帧共用的数据大小
	private int frameDataSize;
	// 帧图片信息
	// 第一个字节为帧的个数，随后每12个字节描述一帧信息：
	// 宽、高、数据位置(2字节)、数据长度(2字节)、x偏移、y偏移、IHDR校验值(4字节)
	// 帧信息之后为共用数据大小(2字节)和共用数据
	private byte[] data;
	// 储存精灵所有帧图片
	private Image[] frames;
	// 绘制区域宽高
	private int maxWidth, maxHeight;
	// 唯一实例
	public static SpriteSheet instance;
	
	public SpriteSheet(int backMode, InputStream is,
			int realWidth, int realHeight) throws IOException {
		mode = backMode;
		maxWidth = realWidth;
		maxHeight = realHeight;
		data = readAll(is);
		if (data[0] > 0) {
			// The shared size is the big-endian pair after the frame records: with 2 frames they
			// fill bytes 1 to 24, so it sits at 25 and 26 and the shared data starts at 27.
			frameDataSize = (data[12 * data[0] + 1] << 8) | (data[12 * data[0] + 2] & 0xFF);
			if (backMode == 0) {
				frames = new Image[data[0]];
			}
		}
		instance = this;
	}
	
	// 获取帧数量
	public int getFrameCount() {
		return data[0];
	}
	
	// 释放索引帧
	public void releaseFrame(int frameIndex) {
		if (mode == 0) {
			frames[frameIndex] = null;
		}
	}
	
	// 加载索引帧
	public void loadFrame(int frameIndex) {
		if (mode == 0) {
			frames[frameIndex] = createFrameImage(frameIndex);
		}
	}
	
	// 创建帧Image对象返回
	public Image createFrameImage(int frameIndex) {
		// Records follow the count byte, so frame 1's record starts at 13; the bounds tests use a
		// base one lower with offsets one higher, which reads the same bytes.
		int no = 12 * frameIndex + 1;
		int k = 0;
		int lenIDAT = (data[no + 4] << 8) | (data[no + 5] & 0xFF);
		byte[] imageData = new byte[FRAME_HEADER.length + 4 + frameDataSize + lenIDAT + FRAME_TRAILER.length];
		System.arraycopy(FRAME_HEADER, 0, imageData, k, FRAME_HEADER.length);
		k += FRAME_HEADER.length;
		System.arraycopy(data, no + 8, imageData, k, 4);
		k += 4;
		System.arraycopy(data, 12 * data[0] + 3, imageData, k, frameDataSize);
		k += frameDataSize;
		System.arraycopy(data, (data[no + 2] << 8) | (data[no + 3] & 0xFF), imageData, k, lenIDAT);
		k += lenIDAT;
		System.arraycopy(FRAME_TRAILER, 0, imageData, k, FRAME_TRAILER.length);
		// Indexes 19 and 23 lie inside the copied header and take the frame's width and height
		// bytes from its record.
		imageData[19] = data[no];
		imageData[23] = data[no + 1];
		return Image.createImage(imageData, 0, imageData.length);
	}
	
	// 判断是否与指定矩形相交
	public boolean isFrameInside(int frameIndex, int x, int y, int minX, int minY, int maxX, int maxY) {
		// An out-of-range frame counts as outside, so drawFrameAnchored skips it.
		if (frameIndex >= data[0]) {
			return false;
		}
		int no = 12 * frameIndex;
		byte offsetX = data[no + 7];
		byte offsetY = data[no + 8];
		return (x + offsetX <= maxX && y + offsetY <= maxY
				&& x + offsetX + (data[no + 1] & 0xFF) > minX
				&& y + offsetY + (data[no + 2] & 0xFF) > minY);
	}
	
	// 判断是否在指定矩形内
	public boolean isFrameWithin(int frameIndex, int x, int y, int minX, int minY, int maxX, int maxY) {
		// Lower bounds are strict and upper ones inclusive, so a frame touching minX or minY does
		// not count as within.
		int no = 12 * frameIndex;
		byte offsetX = data[no + 7];
		byte offsetY = data[no + 8];
		return (x + offsetX > minX && y + offsetY > minY
				&& x + offsetX + (data[no + 1] & 0xFF) <= maxX
				&& y + offsetY + (data[no + 2] & 0xFF) <= maxY);
	}
	
	// 描画帧图像
	public void drawFrameAnchored(Graphics g, int frameIndex, int x, int y, int anchor, boolean checked) {
		if (checked && !isFrameInside(frameIndex, x, y, 0, 0, maxWidth, maxHeight)) {
			return;
		}
		Image frame;
		if (mode == 0 && frames[frameIndex] != null) {
			frame = frames[frameIndex];
		} else {
			frame = createFrameImage(frameIndex);
		}
		// Only the checked path adds the frame's own offsets; unchecked draws use x and y as
		// given.
		if (checked) {
			int no = 12 * frameIndex;
			g.drawImage(frame, x + data[no + 7], y + data[no + 8], anchor);
		} else {
			g.drawImage(frame, x, y, anchor);
		}
	}
	
	// 描画帧图像
	public void drawFrameAt(Graphics g, int frame, int x, int y) {
		try {
			// Exceptions from drawing are caught and dropped, so the caller carries on.
			drawFrameAnchored(g, frame, x, y, g.TOP | g.LEFT, true);
		} catch (Exception ex) {
		}
	}
	
	// 读取所有数据
	private static byte[] readAll(InputStream is) throws IOException {
		final int BLOCK = 4096;
		// The spare slot, and growing by 4096 as soon as the array fills, mean read is never asked
		// for zero bytes; with 10 bytes available the array starts at 11 and grows to 4107 once 11
		// bytes arrive.
		byte[] rt = new byte[is.available() + 1];
		int rd = 0, len;
		while ((len = is.read(rt, rd, rt.length - rd)) != -1) {
			if ((rd += len) == rt.length) {
				byte[] buf = new byte[rt.length + BLOCK];
				System.arraycopy(rt, 0, buf, 0, rd);
				rt = buf;
			}
		}
		byte[] buf = new byte[rd];
		System.arraycopy(rt, 0, buf, 0, buf.length);
		return buf;
	}
	
	// PNG文件头和IHDR块头
	private static final byte[] FRAME_HEADER = new byte[] {
			(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00,
			0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x03, 0x00, 0x00, 0x00 };
	// 图片结尾
	private static final byte[] FRAME_TRAILER = new byte[] {
			0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE,
			0x42, 0x60, (byte) 0x82 };
}
