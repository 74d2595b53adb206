/*
 * Reads a whole GIF stream into memory, walks its blocks and decodes each image with LZW into
 * palette indices. Those indices are painted onto one ARGB canvas the size of the logical screen,
 * and after each image the canvas is saved as index.png under frameDir. Frame files therefore hold
 * full composed pictures, not patches. Graphic control extensions set delay, disposal and
 * transparency for the next image only. forPath shares one decoder per path; decode must finish
 * before isReady, getFrameCount and getFrameDelays report anything, because those read fields that
 * decode sets at its end.
 */
package com.miui.zeus.gif;

import android.graphics.Bitmap;

import com.miui.zeus.utils.GlobalContext;
import com.miui.zeus.utils.cache.FileCache;
import com.miui.zeus.utils.io.FileUtils;
import com.miui.zeus.utils.io.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes a GIF87a/89a file into one PNG a frame, each composed on the logical screen as it shows,
 * kept under CACHE_DIR in a folder named by the hashed path of the GIF.
 */
public class GifDecoder {
    /**
     * Frame folders live under the app's cache directory; this path is built once, when the class
     * is first loaded.
     */
    static final String CACHE_DIR = GlobalContext.getApplicationContext().getCacheDir().getAbsolutePath() + "/gif/";

    /**
     * Decoders keyed by GIF path; entries are never removed, and every access locks the map
     * itself.
     */
    private static final Map<String, GifDecoder> DECODERS = new HashMap<String, GifDecoder>();
    // Browsers play a delay of 0 as 100 ms.
    private static final int DEFAULT_DELAY = 100;
    /**
     * GIF LZW codes are at most 12 bits wide, so there are at most 4096 of them.
     */
    private static final int MAX_CODES = 4096;
    /**
     * Disposal methods from the graphic control flags: 2 clears the frame's rectangle to
     * transparent, 3 puts back the canvas as it was before the frame.
     */
    private static final int DISPOSE_BACKGROUND = 2;
    private static final int DISPOSE_PREVIOUS = 3;

    private final File frameDir;
    /**
     * decode writes this last and the field is volatile, so a thread that reads true also sees the
     * frameCount and frameDelays written before it.
     */
    private volatile boolean ready;
    private int frameCount;
    private int[] frameDelays;

    /**
     * The whole GIF being parsed and the read position in it; data is set to null at the end of a
     * decode that completes.
     */
    private byte[] data;
    private int pos;

    private GifDecoder(String path) {
        frameDir = new File(CACHE_DIR + FileCache.hashKey(path) + "/");
    }

    /**
     * One decoder per path, so a second drawable of the same file finds its frames ready.
     */
    public static GifDecoder forPath(String path) {
        synchronized (DECODERS) {
            GifDecoder decoder = DECODERS.get(path);
            if (decoder == null) {
                decoder = new GifDecoder(path);
                DECODERS.put(path, decoder);
            }
            return decoder;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int[] getFrameDelays() {
        return frameDelays;
    }

    public File getFrameFile(int index) {
        return new File(frameDir, index + ".png");
    }

    /**
     * Replaces any earlier frames for this path: ready goes false at once, and the frame folder is
     * emptied after the header is read, so readers must check isReady again. A bad signature, a
     * missing colour table or an unknown block throws IOException, leaving ready false and any
     * frames already written on disk.
     */
    public void decode(InputStream inputStream) throws IOException {
        ready = false;
        data = StreamUtils.toByteArray(inputStream);
        pos = 0;
        // 13 bytes cover the header plus the logical screen descriptor; only the three signature
        // letters are checked, not the version.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Not a gif file");
        }
        // Skips the six bytes of signature and version; the width and height that follow are
        // little-endian.
        pos = 6;
        int width = readShort();
        int height = readShort();
        int packed = readByte();
        pos += 2; // background colour index and pixel aspect ratio
        // Bit 7 of packed marks a global table, whose size is 2 to the power (low three bits + 1);
        // for example, low bits 7 give 2 << 7 = 256 entries.
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;

        FileUtils.delete(frameDir);
        frameDir.mkdirs();
        // The canvas starts fully transparent (0) and keeps its pixels from frame to frame, which
        // lets partial frames build on earlier ones.
        int[] canvas = new int[width * height];
        int[] saved = null;
        List<Integer> delays = new ArrayList<Integer>();
        // Pending graphic control values for the next image, then the disposal and rectangle of
        // the image drawn last.
        int delay = 0;
        int dispose = 0;
        int transparentIndex = -1;
        int lastDispose = 0;
        int[] lastRect = null;

        while (pos < data.length) {
            int block = readByte();
            // 0x3B is the trailer; a stream that ends without one also stops once pos reaches the
            // end of data.
            if (block == 0x3B) {
                break;
            } else if (block == 0x21) {
                // 0x21 starts an extension; only graphic control (0xF9) is parsed, and any other
                // extension is skipped as sub-blocks.
                int label = readByte();
                if (label == 0xF9) {
                    // Graphic control extension: disposal, delay in 1/100 s, transparent index.
                    readByte();
                    // The readByte before this skipped the block size; disposal is bits 2 to 4,
                    // and bit 0 marks the transparent index as valid.
                    int flags = readByte();
                    dispose = (flags >> 2) & 7;
                    // Hundredths of a second to milliseconds: 5 becomes 50 ms.
                    delay = readShort() * 10;
                    int index = readByte();
                    transparentIndex = (flags & 1) != 0 ? index : -1;
                    // Consumes the block terminator.
                    readByte();
                } else {
                    readSubBlocks();
                }
            } else if (block == 0x2C) {
                // Image descriptor: the frame's position and size inside the logical screen, then
                // flags for a local table, interlacing and table size.
                int ix = readShort();
                int iy = readShort();
                int iw = readShort();
                int ih = readShort();
                int flags = readByte();
                // A local table replaces the global one for this image only.
                int[] table = (flags & 0x80) != 0 ? readColorTable(2 << (flags & 7)) : globalTable;
                boolean interlaced = (flags & 0x40) != 0;
                int minCodeSize = readByte();
                // pixels holds one palette index per frame pixel, in stored row order; if the data
                // runs short, the remaining pixels stay index 0.
                byte[] pixels = decodeLzw(minCodeSize, readSubBlocks(), iw * ih);
                if (table == null) {
                    throw new IOException("No colour table");
                }

                // The last frame's disposal applies before this one is drawn.
                if (lastDispose == DISPOSE_BACKGROUND) {
                    // Clears only the previous frame's rectangle to transparent, not the whole
                    // screen.
                    fill(canvas, width, height, lastRect, 0);
                } else if (lastDispose == DISPOSE_PREVIOUS && saved != null) {
                    // Puts back the canvas as it was saved before the previous frame was drawn.
                    System.arraycopy(saved, 0, canvas, 0, canvas.length);
                }
                if (dispose == DISPOSE_PREVIOUS) {
                    // The snapshot is taken before this frame paints, so the next frame can undo
                    // it.
                    saved = canvas.clone();
                }
                // lines maps the nth stored row to its real row; for example, an interlaced 10-row
                // image stores rows 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
                int[] lines = rowOrder(ih, interlaced);
                for (int row = 0; row < ih; row++) {
                    int y = iy + lines[row];
                    for (int col = 0; col < iw && y < height; col++) {
                        int x = ix + col;
                        int index = pixels[row * iw + col] & 0xff;
                        // Pixels off the screen, the transparent index and indices past the
                        // table's end leave the canvas unchanged, which lets earlier frames show
                        // through.
                        if (x < width && index != transparentIndex && index < table.length) {
                            canvas[y * width + x] = table[index];
                        }
                    }
                }
                // Frame files are numbered from 0 in display order; the number is how many delays
                // have already been recorded.
                saveFrame(canvas, width, height, delays.size());
                delays.add(delay == 0 ? DEFAULT_DELAY : delay);

                lastDispose = dispose;
                lastRect = new int[] {ix, iy, iw, ih};
                // Graphic control values apply to one image only, so they reset before the next
                // block.
                delay = 0;
                dispose = 0;
                transparentIndex = -1;
            } else {
                throw new IOException("Unknown block " + block);
            }
        }
        data = null;

        // ready is true only when at least one image was found; a GIF with no images decodes
        // without error but never becomes ready.
        frameDelays = new int[delays.size()];
        for (int i = 0; i < frameDelays.length; i++) {
            frameDelays[i] = delays.get(i);
        }
        frameCount = frameDelays.length;
        ready = frameCount > 0;
    }

    private int readByte() {
        // Masks the byte to 0..255 and advances pos.
        return data[pos++] & 0xff;
    }

    private int readShort() {
        // Little-endian: bytes 0x2C then 0x01 give 0x012C = 300.
        return readByte() | (readByte() << 8);
    }

    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            // Each entry is opaque ARGB built from red, green and blue bytes; for example, FF 80
            // 00 gives 0xFFFF8000.
            table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    /**
     * Joins data sub-blocks, each a length byte followed by that many bytes, until a zero length;
     * pos ends just after the terminator.
     */
    private byte[] readSubBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = readByte()) > 0) {
            out.write(data, pos, size);
            pos += size;
        }
        return out.toByteArray();
    }

    /**
     * The image's rows in the order they are stored: interlaced images take every 8th row from 0,
     * every 8th from 4, every 4th from 2, then every 2nd from 1.
     */
    private static int[] rowOrder(int height, boolean interlaced) {
        int[] lines = new int[height];
        if (!interlaced) {
            for (int i = 0; i < height; i++) {
                lines[i] = i;
            }
            return lines;
        }
        int[] starts = {0, 4, 2, 1};
        int[] steps = {8, 8, 4, 2};
        int row = 0;
        for (int pass = 0; pass < 4; pass++) {
            for (int y = starts[pass]; y < height; y += steps[pass]) {
                lines[row++] = y;
            }
        }
        return lines;
    }

    /**
     * Variable-width LZW as GIF uses it: codes are read least-significant bit first, start at
     * minCodeSize + 1 bits and grow to 12. Each code's string is unwound from the prefix and
     * suffix tables onto stack in reverse, then copied out. Decoding stops after pixelCount
     * indices, at the end code, or when the data runs out.
     */
    private static byte[] decodeLzw(int minCodeSize, byte[] block, int pixelCount) {
        byte[] pixels = new byte[pixelCount];
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        // Codes below clear are single indices, and clear and clear + 1 (end) are reserved, so new
        // strings start at clear + 2. For minCodeSize 8: clear is 256, end is 257, the first new
        // code is 258, and codes start 9 bits wide.
        int clear = 1 << minCodeSize;
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }
        int codeSize = minCodeSize + 1;
        int available = clear + 2;
        int old = -1;
        byte first = 0;
        int datum = 0;
        int bits = 0;
        int in = 0;
        int out = 0;
        while (out < pixelCount) {
            // Tops up datum with whole bytes until a full code is available.
            while (bits < codeSize && in < block.length) {
                datum |= (block[in++] & 0xff) << bits;
                bits += 8;
            }
            if (bits < codeSize) {
                break;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            // After a clear the first code is a literal and adds no table entry.
            if (old == -1) {
                first = suffix[code];
                pixels[out++] = first;
                old = code;
                continue;
            }
            int current = code;
            int top = 0;
            if (code >= available) {
                // The code being defined: the last string plus its own first byte.
                stack[top++] = first;
                code = old;
            }
            // Walks back through prefixes to a literal, pushing suffixes so the string sits
            // reversed on the stack.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = first;
            // The new entry is the previous string plus the first byte of this one; once 4096
            // codes exist, the table is frozen until the next clear.
            if (available < MAX_CODES) {
                prefix[available] = (short) old;
                suffix[available] = first;
                available++;
                // Width grows when the next code would need another bit, for example at 512 with
                // 9-bit codes, and never past 12.
                if (available == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
            // Pops in reverse to restore string order, and drops any bytes beyond pixelCount.
            while (top > 0 && out < pixelCount) {
                pixels[out++] = stack[--top];
            }
        }
        return pixels;
    }

    private static void fill(int[] canvas, int width, int height, int[] rect, int color) {
        // Clipped to the screen, so a rectangle reaching past its edge stays inside canvas.
        for (int y = rect[1]; y < rect[1] + rect[3] && y < height; y++) {
            for (int x = rect[0]; x < rect[0] + rect[2] && x < width; x++) {
                canvas[y * width + x] = color;
            }
        }
    }

    private void saveFrame(int[] canvas, int width, int height, int index) throws IOException {
        // The bitmap gets its own copy of the pixels, so later changes to canvas don't alter this
        // frame.
        Bitmap bitmap = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(getFrameFile(index));
        try {
            // PNG is lossless, so the quality value 100 is ignored; the stream is closed and the
            // bitmap recycled even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            StreamUtils.closeQuietly(out);
            bitmap.recycle();
        }
    }
}
