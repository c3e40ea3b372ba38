/*
 * Robolectric tests for Util and Global helpers. They cover joining a sound file onto a JPEG or a
 * GIF and reading it back, saving and loading hall records whose text holds single quotes, and
 * turning a masked head image into a string and back. write and picture build the input files and
 * bitmaps these tests use.
 */
package com.zenletec.tuku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
	// A 1x1 GIF: white and black table, one black pixel.
	static final byte[] GIF = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, -1, -1, -1, 0, 0, 0,
			0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 1, 0, 0x3B };

	static File write(String name, byte[] bytes) throws Exception {
		// Files go into Global's temp directory, and any earlier file of the same name is
		// overwritten.
		File f = new File(Global.getTempDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	static Bitmap picture(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, 0xFF000000 | (x * 2 << 16) | (y * 3 << 8) | 0x40);
		return b;
	}

	@Test
	public void soundJoinedToJpegAndGifComesBackWholeAndPlainPictureHasNone() throws Exception {
		byte[] sound = new byte[3000];
		// i*7 wraps when cast to byte, so the 3000 bytes cycle through many values instead of
		// repeating a single one.
		for (int i = 0; i < sound.length; i++)
			sound[i] = (byte) (i * 7);
		String soundPath = write("s.amr", sound).getPath();

		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		picture(40, 30).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		String plainJpg = write("plain.jpg", jpg.toByteArray()).getPath();
		// Pictures with nothing joined give null rather than a path.
		assertNull(Util.getSoundFromBitmap(plainJpg));
		assertNull(Util.getSoundFromBitmap(write("plain.gif", GIF).getPath()));

		// NetTask's form: JPEG bytes joined in the temp directory.
		String joinedJpg = Util.makeSoundImage(jpg.toByteArray(), soundPath);
		assertTrue(joinedJpg.startsWith(Global.getTempDirectory()));
		// A width of 40 shows the JPEG part still decodes with the sound joined after it.
		assertEquals(40, BitmapFactory.decodeFile(joinedJpg).getWidth());
		assertArrayEquals(sound, Files.readAllBytes(new File(Util.getSoundFromBitmap(joinedJpg)).toPath()));

		// RecordActivity's form: a picked GIF joined into the gallery folder.
		String joinedGif = Util.makeSoundImage(write("pick.gif", GIF).getPath(), soundPath);
		assertTrue(joinedGif.startsWith(Global.getTukuDirectory()));
		assertTrue(Util.IsGif(joinedGif));
		// The GIF's single pixel still decodes as opaque black after the join.
		assertEquals(0xFF000000, BitmapFactory.decodeFile(joinedGif).getPixel(0, 0));
		assertArrayEquals(sound, Files.readAllBytes(new File(Util.getSoundFromBitmap(joinedGif)).toPath()));
	}

	@Test
	public void quoteInNicknameIsSavedAndReadBackWhole() {
		// create(null) gives an in-memory database, so no file is left behind.
		Global.setDataBaseConnection(SQLiteDatabase.create(null));
		Global.initDatabaseTable();
		// Single quotes in the nickname and the content must come back unchanged through the save
		// and the load.
		Global.saveRecord(Global.HALL_TABLE_NAME, 7, "u1", "O'Neil", "it's 'here'", "2015-03-01 10:00:00", 1, 0, 2, "pingjing");
		ArrayList<Global.MainRecord> records = Global.loadRecordData(Global.HALL_TABLE_NAME, 0, 10);
		assertEquals(1, records.size());
		assertEquals("O'Neil", records.get(0).nickname);
		assertEquals("it's 'here'", records.get(0).content);
	}

	@Test
	public void maskedHeadSurvivesBitmapToStringAndBack() {
		// An oval mask is applied to a 120x80 picture. The check below expects the result to be
		// square.
		Bitmap head = Util.makeUploadableHeadImage(picture(120, 80), new ShapeDrawable(new OvalShape()));
		Bitmap back = Util.stringToBitmap(Util.bitmapToString(head));
		assertNotNull(back);
		assertEquals(head.getWidth(), back.getWidth());
		assertEquals(head.getWidth(), head.getHeight());
		// The corner lies outside the oval, so it is fully transparent.
		assertEquals(0, Color.alpha(back.getPixel(0, 0)));
		// Opaque pixels come back exactly (PNG); edge pixels may round through premultiplied alpha.
		for (int y = 0; y < head.getHeight(); y++)
			for (int x = 0; x < head.getWidth(); x++)
				if (Color.alpha(head.getPixel(x, y)) == 255)
					assertEquals(head.getPixel(x, y), back.getPixel(x, y));
		// (50,50) lies inside the oval, so it is opaque.
		assertEquals(255, Color.alpha(back.getPixel(50, 50)));
		assertNull(Util.stringToBitmap(""));
	}
}
