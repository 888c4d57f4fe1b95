/*
 * Builds a two-frame sprite sheet in memory and checks how SpriteSheet decodes and culls its
 * frames. chunk makes PNG chunks, frame deflates a one-index image into an IDAT chunk, and sheet
 * writes the per-frame entries, the shared PLTE and tRNS chunks and both IDAT chunks, in that
 * order, into the stream SpriteSheet reads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {
    @BeforeClass
    public static void device() throws Exception {
        Game.start();
    }

    /**
     * Lays out a chunk as PNG does: big-endian data length, the four type letters, the data, then
     * a CRC-32 over the type and data only.
     */
    private static byte[] chunk(String type, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /* A frame of one palette index, as an IDAT chunk. */
    private static byte[] frame(int w, int h, int index) throws Exception {
        // Each row is a filter byte left at 0, meaning no filtering, then w palette indexes, so a
        // 2x1 frame gives 3 bytes.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                raw[y * (w + 1) + 1 + x] = (byte) index;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[256];
        int n = deflater.deflate(buf);
        byte[] data = new byte[n];
        System.arraycopy(buf, 0, data, 0, n);
        return chunk("IDAT", data);
    }

    /**
     * CRC-32 of an IHDR for a w by h image with bit depth 8 and colour type 3 (indexed). Width and
     * height are four big-endian bytes with only the low one set, so both stay below 256.
     */
    private static long ihdrCrc(int w, int h) {
        CRC32 crc = new CRC32();
        crc.update(new byte[] {'I', 'H', 'D', 'R', 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 3, 0, 0, 0});
        return crc.getValue();
    }

    /* Two frames, 2x1 of red and 3x2 of blue at offset (1, -2), sharing PLTE and tRNS. */
    static SpriteSheet sheet() throws Exception {
        byte[] shared = concat(chunk("PLTE", new byte[] {0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255}),
                chunk("tRNS", new byte[] {0, (byte) 255, (byte) 255}));
        byte[][] frames = {frame(2, 1, 1), frame(3, 2, 2)};
        int[][] entries = {{2, 1, 0, 0}, {3, 2, 1, -2}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        // Offset of frame 0: the count byte, two 12-byte entries, the two-byte shared length, and
        // the 21 + 15 shared bytes, which gives 63. Each frame then adds its own length.
        int pos = 1 + 12 * 2 + 2 + shared.length;
        for (int i = 0; i < 2; i++) {
            int[] e = entries[i];
            out.writeByte(e[0]);
            out.writeByte(e[1]);
            out.writeShort(pos);
            out.writeShort(frames[i].length);
            out.writeByte(e[2]);
            out.writeByte(e[3]);
            out.writeInt((int) ihdrCrc(e[0], e[1]));
            pos += frames[i].length;
        }
        out.writeShort(shared.length);
        out.write(shared);
        out.write(frames[0]);
        out.write(frames[1]);
        return new SpriteSheet(0, new ByteArrayInputStream(bytes.toByteArray()), 176, 204);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    public void framesAreBuiltFromTheSharedChunksAndTheirOwnData() throws Exception {
        SpriteSheet sheet = sheet();
        assertEquals(2, sheet.getFrameCount());
        Image red = sheet.createFrameImage(0);
        Image blue = sheet.createFrameImage(1);
        assertEquals(2, red.getWidth());
        assertEquals(1, red.getHeight());
        assertEquals(3, blue.getWidth());
        assertEquals(2, blue.getHeight());
        int[] rgb = new int[1];
        // getRGB takes array, offset, scan length, x, y, width, height, so this reads pixel (1,
        // 0); the mask drops alpha.
        red.getRGB(rgb, 0, 1, 1, 0, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        blue.getRGB(rgb, 0, 1, 2, 1, 1, 1);
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void cullingAddsTheOffsetsAndSkipsFramesOutOfRange() throws Exception {
        SpriteSheet sheet = sheet();
        // frame 1 at (10, 10) covers x 11..13, y 8..9
        assertTrue(sheet.isFrameInside(1, 10, 10, 13, 9, 20, 20));
        assertFalse(sheet.isFrameInside(1, 10, 10, 14, 0, 20, 20));
        assertFalse(sheet.isFrameInside(1, 10, 10, 0, 10, 20, 20));
        assertTrue(sheet.isFrameWithin(1, 10, 10, 10, 7, 14, 10));
        assertFalse(sheet.isFrameWithin(1, 10, 10, 11, 7, 14, 10));
        // Index 2 is past the last frame, and drawing frame 5 must not throw.
        assertFalse(sheet.isFrameInside(2, 10, 10, 0, 0, 176, 204));
        sheet.drawFrameAt(Image.createImage(176, 204).getGraphics(), 5, 0, 0);
    }
}
