package com.zenletec.tuku;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;

/**
 * The app's helpers.
 *
 * A sound picture is the picture's own bytes, then the sound's bytes, then an 8-byte trailer: the
 * sound length (4 bytes, big-endian) and the marker "TKSD". Picture decoders stop at the end of the
 * picture, so the file still opens as that picture; a file that does not end with the marker
 * carries no sound.
 */
public class Util {
	private static final byte[] SOUND_MAGIC = { 'T', 'K', 'S', 'D' };
	/**
	 * 4 bytes of sound length plus the 4-byte marker.
	 */
	private static final int SOUND_TRAILER_SIZE = 8;
	// Longest side of an uploaded picture: the list picture and the full-view picture.
	private static final int LIST_IMAGE_SIZE = 320;
	private static final int ORG_IMAGE_SIZE = 1024;
	private static final int HEAD_IMAGE_SIZE = 100;

	public static void toastMessage(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The third argument is not used; its callers pass null.
	 */
	public static void toastMessage(Context context, String text, Object unused) {
		toastMessage(context, text);
	}

	/**
	 * Doubles each single quote, so the text can stand between single quotes in SQL.
	 */
	public static String sqliteEncode(String text) {
		if (text == null)
			return "";
		// Only quotes are changed. A null text becomes an empty string.
		return text.replace("'", "''");
	}

	public static boolean IsGif(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			byte[] head = new byte[4];
			int n = fis.read(head);
			fis.close();
			// "GIF8" matches both GIF87a and GIF89a. A file shorter than 4 bytes is not a GIF.
			return n == 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Scales the picture down so its longer side is at most the list size (false) or the full-view
	 * size (true). A smaller picture is returned as it is.
	 */
	public static Bitmap makeUploadableImage(Bitmap bitmap, boolean isOriginal) {
		if (bitmap == null)
			return null;
		int max = isOriginal ? ORG_IMAGE_SIZE : LIST_IMAGE_SIZE;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w <= max && h <= max)
			return bitmap;
		// E.g. 2048x1536 becomes 1024x768 for the full view, or 320x240 for the list.
		float scale = (float) max / Math.max(w, h);
		// Math.max(1, ...) keeps a very thin picture from getting a side of 0.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
	}

	public static Bitmap makeSquareImage(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int size = Math.min(w, h);
		// E.g. 400x300 gives a 300x300 square starting at x = 50.
		return Bitmap.createBitmap(bitmap, (w - size) / 2, (h - size) / 2, size, size);
	}

	/**
	 * The centre square at the head size; with a mask, only the pixels where the mask is opaque are
	 * kept.
	 */
	public static Bitmap makeUploadableHeadImage(Bitmap bitmap, Drawable mask) {
		if (bitmap == null)
			return null;
		Bitmap head = Bitmap.createScaledBitmap(makeSquareImage(bitmap), HEAD_IMAGE_SIZE, HEAD_IMAGE_SIZE, true);
		if (mask == null)
			return head;
		Bitmap maskBitmap = Bitmap.createBitmap(HEAD_IMAGE_SIZE, HEAD_IMAGE_SIZE, Bitmap.Config.ARGB_8888);
		mask.setBounds(0, 0, HEAD_IMAGE_SIZE, HEAD_IMAGE_SIZE);
		mask.draw(new Canvas(maskBitmap));
		Bitmap result = Bitmap.createBitmap(HEAD_IMAGE_SIZE, HEAD_IMAGE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(head, 0, 0, null);
		Paint paint = new Paint();
		// DST_IN keeps the head only where the mask has alpha, scaled by the mask's alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(maskBitmap, 0, 0, paint);
		return result;
	}

	/**
	 * PNG, so a masked head keeps its transparent corners.
	 */
	public static String bitmapToString(Bitmap bitmap) {
		if (bitmap == null)
			return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// NO_WRAP puts the whole encoding on one line with no line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static Bitmap stringToBitmap(String text) {
		try {
			byte[] bytes = Base64.decode(text, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap getbitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			Log.e("lcp", "getbitmap " + e);
			return null;
		}
	}

	/**
	 * Saves the downloaded bytes unchanged to the path its callers look in: the list picture at
	 * Global.getLocalImagePath(httpPath), an "_org" picture at that path plus ".jpg".
	 */
	public static String getbitmapAndSave(String httpPath) {
		String localPath = Global.getLocalImagePath(httpPath);
		// "_org" anywhere in the URL marks the full-view picture.
		if (httpPath.indexOf("_org") >= 0)
			localPath += ".jpg";
		File file = new File(localPath);
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(httpPath).openConnection();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				// Closed even when the copy fails; the outer catch then deletes the partial file.
				out.close();
				in.close();
				conn.disconnect();
			}
			return localPath;
		} catch (Exception e) {
			// A partial file would pass for a cached picture later.
			file.delete();
			Log.e("lcp", "getbitmapAndSave " + e);
			return "";
		}
	}

	public static Bitmap getImageThumbnail(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// min keeps the decoded picture at least the target size on both sides. E.g. 2000x1500 to
		// 180x180 gives min(11, 8) = 8.
		int sample = Math.min(options.outWidth / width, options.outHeight / height);
		// A failed bounds decode leaves negative sizes, so the sample becomes 1 and the next
		// decode returns null.
		options.inSampleSize = sample < 1 ? 1 : sample;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return null;
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * Joins the sound to the picture bytes in a new file in the temp directory.
	 */
	public static String makeSoundImage(byte[] imageBytes, String soundPath) {
		File file = new File(Global.getTempDirectory(), UUID.randomUUID().toString() + ".jpg");
		return writeSoundImage(imageBytes, soundPath, file);
	}

	/**
	 * Joins the sound to the picture file in a new picture in the gallery folder, with the
	 * picture's extension.
	 */
	public static String makeSoundImage(String imagePath, String soundPath) {
		try {
			byte[] imageBytes = readFile(new File(imagePath));
			String ext = ".jpg";
			int dot = imagePath.lastIndexOf('.');
			// The dot must come after the last slash, so a dot in a folder name is never taken as
			// the extension.
			if (dot > imagePath.lastIndexOf('/'))
				ext = imagePath.substring(dot);
			File dir = new File(Global.getTukuDirectory());
			dir.mkdirs();
			return writeSoundImage(imageBytes, soundPath, new File(dir, System.currentTimeMillis() + ext));
		} catch (Exception e) {
			Log.e("lcp", "makeSoundImage " + e);
			return null;
		}
	}

	/**
	 * Writes the joined sound to the temp directory, named after the picture, and returns its
	 * path; null when the file carries no sound.
	 */
	public static String getSoundFromBitmap(String path) {
		try {
			RandomAccessFile raf = new RandomAccessFile(path, "r");
			try {
				long length = raf.length();
				if (length < SOUND_TRAILER_SIZE)
					return null;
				raf.seek(length - SOUND_TRAILER_SIZE);
				// readInt is big-endian, which matches the order writeSoundImage writes.
				int soundLength = raf.readInt();
				byte[] magic = new byte[4];
				raf.readFully(magic);
				// The length check keeps a bogus value from seeking before the start of the file.
				if (!Arrays.equals(magic, SOUND_MAGIC) || soundLength <= 0 || soundLength > length - SOUND_TRAILER_SIZE)
					return null;
				byte[] sound = new byte[soundLength];
				raf.seek(length - SOUND_TRAILER_SIZE - soundLength);
				raf.readFully(sound);
				// The same picture name always maps to the same sound file, so an earlier one is
				// overwritten.
				File soundFile = new File(Global.getTempDirectory(), new File(path).getName() + ".amr");
				FileOutputStream out = new FileOutputStream(soundFile);
				out.write(sound);
				out.close();
				return soundFile.getAbsolutePath();
			} finally {
				raf.close();
			}
		} catch (Exception e) {
			Log.e("lcp", "getSoundFromBitmap " + e);
			return null;
		}
	}

	private static String writeSoundImage(byte[] imageBytes, String soundPath, File file) {
		try {
			byte[] sound = readFile(new File(soundPath));
			FileOutputStream out = new FileOutputStream(file);
			out.write(imageBytes);
			out.write(sound);
			int n = sound.length;
			// Big-endian, e.g. 5000 bytes is written as 00 00 13 88.
			out.write(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
			out.write(SOUND_MAGIC);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e("lcp", "makeSoundImage " + e);
			// A partly written file would otherwise look like a sound picture.
			file.delete();
			return null;
		}
	}

	private static byte[] readFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		in.close();
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}
}
