package com.zenletec.gif;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a GIF stream on its own thread into a linked list of GifFrame, each frame the whole
 * picture as shown at that step. Reports each decoded frame through parseOk(true, index), then
 * parseOk(true, -1) at the end, or parseOk(false, -1) when the stream is not a GIF it can read.
 */
public class GifDecoder extends Thread {
	/**
	 * LZW codes are at most 12 bits wide, so 4096 entries hold every code one table can define.
	 */
	private static final int MAX_CODES = 4096;
	// A GIF delay of 0 would make the players spin; browsers show such frames for 100 ms.
	private static final int DEFAULT_DELAY = 100;

	private InputStream in;
	private GifAction action;
	/**
	 * Volatile because free() is called from another thread while the decode loop polls this flag.
	 */
	private volatile boolean freed = false;

	private GifFrame firstFrame;
	private GifFrame lastFrame;
	private GifFrame currentFrame;
	private int frameCount = 0;

	private int width;
	private int height;
	private int[] globalTable;
	private int[] canvas;
	private int[] savedCanvas;

	// From the graphic control extension, for the next image.
	private int disposal = 0;
	private boolean transparency = false;
	private int transIndex = 0;
	private int delay = 0;

	// The previous image, for its disposal.
	private int lastDisposal = 0;
	private int lastX, lastY, lastW, lastH;

	/**
	 * A sub-block's length is one byte, so no sub-block is longer than 255 bytes.
	 */
	private byte[] block = new byte[256];

	public GifDecoder(InputStream is, GifAction action) {
		in = is;
		this.action = action;
	}

	@Override
	public void run() {
		boolean ok;
		try {
			in = new BufferedInputStream(in);
			ok = readStream();
		} catch (Exception e) {
			Log.d("lcp", "gif decode: " + e);
			ok = false;
		}
		// After free(), the action is never called back. A stream that ends properly but has no
		// image still reports failure.
		if (!freed)
			action.parseOk(ok && frameCount > 0, -1);
	}

	/**
	 * The next frame in turn, starting over after the last; null when there are no frames.
	 */
	public synchronized GifFrame next() {
		// Wraps back to the first frame after the last one. Returns null while the list is empty
		// or after free().
		if (currentFrame == null || currentFrame.nextFrame == null)
			currentFrame = firstFrame;
		else
			currentFrame = currentFrame.nextFrame;
		return currentFrame;
	}

	public void free() {
		freed = true;
		// Clearing under the lock means next() never sees a half-cleared list. Closing the stream
		// makes a blocked read fail, so the thread ends.
		synchronized (this) {
			firstFrame = null;
			lastFrame = null;
			currentFrame = null;
		}
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	private boolean readStream() throws IOException {
		if (read() != 'G' || read() != 'I' || read() != 'F')
			return false;
		read();
		read();
		read(); // version
		width = readShort();
		height = readShort();
		int packed = read();
		read(); // background colour index
		read(); // pixel aspect ratio
		if ((packed & 0x80) != 0)
			globalTable = readColorTable(2 << (packed & 7));
		canvas = new int[width * height];

		while (!freed) {
			int code = read();
			if (code == 0x2C) {
				if (!readImage())
					return false;
			} else if (code == 0x21) {
				// Only the graphic control extension is used. Every other extension is skipped
				// sub-block by sub-block.
				if (read() == 0xF9)
					readGraphicControl();
				else
					skipBlocks();
			} else if (code == 0x3B) {
				return true;
			} else if (code != 0) {
				return false;
			}
		}
		return false;
	}

	private void readGraphicControl() throws IOException {
		read(); // block size
		int packed = read();
		disposal = (packed >> 2) & 7;
		transparency = (packed & 1) != 0;
		// The delay is in hundredths of a second, e.g. 5 becomes 50 ms.
		delay = readShort() * 10;
		transIndex = read();
		read(); // terminator
	}

	private boolean readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = read();
		boolean interlace = (packed & 0x40) != 0;
		int[] table = globalTable;
		if ((packed & 0x80) != 0)
			table = readColorTable(2 << (packed & 7));
		// With neither a local nor a global table, the indexes cannot be mapped to colours, so
		// decoding stops.
		if (table == null)
			return false;

		byte[] pixels = new byte[iw * ih];
		decodeImageData(pixels);

		// Undo the previous image as its disposal asks.
		if (lastDisposal == 2) {
			fillRect(lastX, lastY, lastW, lastH);
		} else if (lastDisposal == 3 && savedCanvas != null) {
			System.arraycopy(savedCanvas, 0, canvas, 0, canvas.length);
		}
		// Disposal 3 returns the canvas to its state before this image, so it is saved after the
		// undo and before drawing.
		if (disposal == 3) {
			if (savedCanvas == null)
				savedCanvas = new int[canvas.length];
			System.arraycopy(canvas, 0, savedCanvas, 0, canvas.length);
		}

		// Interlaced rows arrive in four passes. For ih = 10 the order is 0,8, 4, 2,6, 1,3,5,7,9.
		int pass = 0, step = 8, row = 0;
		for (int i = 0; i < ih; i++) {
			int line = i;
			if (interlace) {
				while (row >= ih) {
					pass++;
					row = pass == 1 ? 4 : (pass == 2 ? 2 : 1);
					step = pass == 1 ? 8 : (pass == 2 ? 4 : 2);
				}
				line = row;
				row += step;
			}
			int y = iy + line;
			// Parts of the image that lie past the logical screen are clipped.
			if (y >= height)
				continue;
			for (int j = 0; j < iw; j++) {
				int x = ix + j;
				if (x >= width)
					break;
				int index = pixels[i * iw + j] & 0xFF;
				// A transparent index leaves the earlier canvas pixel showing through.
				if (!(transparency && index == transIndex))
					canvas[y * width + x] = table[index];
			}
		}

		GifFrame frame = new GifFrame(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888),
				delay > 0 ? delay : DEFAULT_DELAY);
		synchronized (this) {
			// Checked under the same lock free() takes, so a frame is never added to a list that
			// has been freed.
			if (freed)
				return false;
			if (firstFrame == null)
				firstFrame = frame;
			else
				lastFrame.nextFrame = frame;
			lastFrame = frame;
		}
		// The index is the count before the increment, so the first frame reports 0.
		action.parseOk(true, frameCount);
		frameCount++;

		lastDisposal = disposal;
		lastX = ix;
		lastY = iy;
		lastW = iw;
		lastH = ih;
		// Graphic control values apply to one image only. An image without its own control block
		// gets the defaults.
		disposal = 0;
		transparency = false;
		delay = 0;
		return true;
	}

	/**
	 * Restore to background: the area becomes transparent.
	 */
	private void fillRect(int x, int y, int w, int h) {
		for (int r = y; r < y + h && r < height; r++)
			for (int c = x; c < x + w && c < width; c++)
				canvas[r * width + c] = 0;
	}

	/**
	 * LZW-decodes the image's data sub-blocks into colour indexes. Pixels the data does not reach
	 * stay at index 0.
	 */
	private void decodeImageData(byte[] pixels) throws IOException {
		int minCodeSize = read();
		// E.g. minCodeSize 8 gives clear 256, end 257, the first new code 258, and 9-bit codes.
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		int old = -1;
		int[] prefix = new int[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] first = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clear && i < MAX_CODES; i++) {
			suffix[i] = (byte) i;
			first[i] = (byte) i;
		}

		int datum = 0, bits = 0, count = 0, bi = 0, pos = 0;
		boolean dataEnded = false;
		decode:
		while (pos < pixels.length) {
			while (bits < codeSize) {
				if (count == 0) {
					count = readBlock();
					bi = 0;
					if (count == 0) {
						dataEnded = true;
						break decode;
					}
				}
				// Codes are packed least significant bit first across the bytes.
				datum |= (block[bi++] & 0xFF) << bits;
				bits += 8;
				count--;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;

			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end)
				break;
			// The first code after a clear must be a literal. Anything else ends decoding, and the
			// remaining pixels keep index 0.
			if (old == -1) {
				if (code >= clear)
					break;
				pixels[pos++] = suffix[code];
				old = code;
				continue;
			}
			// A code past the next free slot cannot be decoded, so decoding stops here.
			if (code > next)
				break;

			int sp = 0;
			int c = code;
			if (code == next) {
				// The code being defined: the previous string plus its own first byte.
				stack[sp++] = first[old];
				c = old;
			}
			// The string is pushed in reverse by walking back through the prefixes, then popped
			// out in order.
			while (c > end) {
				stack[sp++] = suffix[c];
				c = prefix[c];
			}
			stack[sp++] = suffix[c];

			// Once all 4096 slots are used, no more codes are defined and the width stays at 12
			// bits.
			if (next < MAX_CODES) {
				prefix[next] = old;
				suffix[next] = stack[sp - 1];
				first[next] = first[old];
				next++;
				// E.g. 9-bit codes grow to 10 bits when next reaches 512.
				if (next == (1 << codeSize) && codeSize < 12)
					codeSize++;
			}
			while (sp > 0 && pos < pixels.length)
				pixels[pos++] = stack[--sp];
			old = code;
		}
		// When decoding stopped before the empty sub-block, the rest is skipped so the next read
		// lands on a block introducer.
		if (!dataEnded)
			skipBlocks();
	}

	private int[] readColorTable(int n) throws IOException {
		// Always 256 entries, so any byte index is in range. Entries past n stay 0, which is
		// transparent.
		int[] table = new int[256];
		for (int i = 0; i < n; i++) {
			int r = read();
			int g = read();
			int b = read();
			table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}

	private int readBlock() throws IOException {
		int n = read();
		int off = 0;
		while (off < n) {
			// read() may return fewer bytes than asked for, so this loops until the whole block is
			// read.
			int r = in.read(block, off, n - off);
			if (r < 0)
				throw new EOFException();
			off += r;
		}
		return n;
	}

	private void skipBlocks() throws IOException {
		while (readBlock() > 0) {
		}
	}

	private int readShort() throws IOException {
		// GIF stores 16-bit values little-endian.
		return read() | (read() << 8);
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}
}
