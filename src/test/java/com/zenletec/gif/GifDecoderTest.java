/*
 * Checks GifDecoder against GIF bytes built in the test itself. Lzw packs palette indices into
 * variable-width codes, and frame wraps them in a graphic control extension and an image
 * descriptor. decode runs the decoder on its own thread and records every parseOk callback, then
 * next hands back the frames for assertFrame to compare.
 */
package com.zenletec.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecoderTest {
	static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF;

	/** A real LZW encoder, as a GIF writer would use. */
	static class Lzw {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size, next, acc, bits;

		/**
		 * Packs the code least-significant bit first into acc and writes out each full byte. The
		 * width grows once next reaches 1 << size, and never past 12 bits.
		 */
		void emit(int code) {
			acc |= code << bits;
			bits += size;
			for (; bits >= 8; bits -= 8, acc >>= 8)
				out.write(acc & 0xFF);
			if (next == 1 << size && size < 12)
				size++;
		}

		/**
		 * Codes below 1 << m are the indices themselves, followed by clear and end. For m = 2,
		 * clear is 4, end is 5, the first new code is 6, and codes start 3 bits wide.
		 */
		byte[] encode(int m, int[] px) {
			int clear = 1 << m;
			size = m + 1;
			next = clear + 2;
			Map<Integer, Integer> dict = new HashMap<Integer, Integer>();
			emit(clear);
			int prefix = px[0];
			for (int i = 1; i < px.length; i++) {
				Integer c = dict.get(prefix << 8 | px[i]);
				if (c != null) {
					prefix = c;
					continue;
				}
				emit(prefix);
				dict.put(prefix << 8 | px[i], next++);
				prefix = px[i];
			}
			emit(prefix);
			emit(clear + 1);
			// Flushes the last partial byte.
			if (bits > 0)
				out.write(acc);
			return out.toByteArray();
		}
	}

	static void frame(ByteArrayOutputStream g, int delayCs, int trans, int x, int y, int w, int h, int... px) {
		// A packed byte of 1 sets the transparency flag. The delay in centiseconds and the
		// transparent index each take one byte.
		g.write(new byte[] { 0x21, (byte) 0xF9, 4, (byte) (trans >= 0 ? 1 : 0), (byte) delayCs, 0, (byte) Math.max(trans, 0), 0 }, 0, 8);
		g.write(new byte[] { 0x2C, (byte) x, 0, (byte) y, 0, (byte) w, 0, (byte) h, 0, 0, 2 }, 0, 11);
		// Written as one sub-block: its length byte, the data, then a zero terminator.
		byte[] data = new Lzw().encode(2, px);
		g.write(data.length);
		g.write(data, 0, data.length);
		g.write(0);
	}

	static List<String> decode(byte[] bytes, GifDecoder[] out) throws Exception {
		// Synchronized because parseOk is called from the decoder's thread.
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		out[0] = new GifDecoder(new ByteArrayInputStream(bytes), new GifAction() {
			public void parseOk(boolean parseStatus, int frameIndex) {
				calls.add(parseStatus + "," + frameIndex);
			}
		});
		out[0].start();
		out[0].join(10000);
		return calls;
	}

	static void assertFrame(GifFrame f, int delay, int... pixels) {
		// The decoder keeps the delay in milliseconds, so the 10 centiseconds passed to frame come
		// back as 100.
		assertEquals(delay, f.delay);
		int[] actual = new int[16];
		f.image.getPixels(actual, 0, 4, 0, 0, 4, 4);
		assertArrayEquals(pixels, actual);
	}

	@Test
	public void decodesFramesInOrderAndStartsOverAfterTheLast() throws Exception {
		ByteArrayOutputStream g = new ByteArrayOutputStream();
		// Packed 0x81 sets a global color table of 2^(1+1) = 4 entries, which are the 12 bytes
		// that follow.
		g.write(new byte[] { 'G', 'I', 'F', '8', '9', 'a', 4, 0, 4, 0, (byte) 0x81, 0, 0 }, 0, 13);
		g.write(new byte[] { -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0 }, 0, 12); // red, green, blue, black
		frame(g, 10, -1, 0, 0, 4, 4, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 2, 2, 2, 2);
		// A 2x2 patch at (1,1) whose first pixel (index 3) is transparent.
		frame(g, 25, 3, 1, 1, 2, 2, 3, 2, 2, 1);
		g.write(0x3B);
		GifDecoder[] d = new GifDecoder[1];
		List<String> calls = decode(g.toByteArray(), d);
		assertEquals("true,-1", calls.get(calls.size() - 1));

		GifFrame first = d[0].next();
		assertFrame(first, 100, R, R, R, R, R, R, G, G, R, R, G, G, B, B, B, B);
		// The patch's transparent pixel at (1,1) keeps the red beneath it. (2,1) and (1,2) turn
		// blue, (2,2) turns green, and everything outside the patch is unchanged.
		assertFrame(d[0].next(), 250, R, R, R, R, R, R, B, G, R, B, G, G, B, B, B, B);
		assertSame(first, d[0].next());
		d[0].free();
	}

	@Test
	public void jpegIsNotParsed() throws Exception {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		// A JPEG yields a single failed callback and no frames.
		assertEquals(Collections.singletonList("false,-1"), decode(jpg.toByteArray(), new GifDecoder[1]));
	}
}
