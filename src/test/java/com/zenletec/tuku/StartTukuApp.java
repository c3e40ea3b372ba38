/*
 * A runner rather than a check: it launches the app on the emulated phone and waits up to 3
 * seconds for an upgrade dialog. It then saves a PNG of the launcher window and prints every
 * visible text in it, followed by the texts of any dialog still showing. printTexts walks the view
 * tree depth-first to produce that listing.
 */
package com.zenletec.tuku;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command: mvn -q test -Dtest=StartTukuApp -Dsurefire.failIfNoSpecifiedTests=false
 * The phone's storage is target/sdcard (or -Dtuku.sdcard=DIR); the gallery shows its 有声图库 folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTukuApp {
	@Test
	public void start() throws Exception {
		// This is set before Host.start and the launch so that they see this directory as external
		// storage. A relative path resolves against the working directory.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("tuku.sdcard", "target/sdcard")).toAbsolutePath());
		Host.start();
		TukuActivity activity = Host.launch();
		try {
			// the version check shows a dialog only when the server offers an upgrade
			Host.waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return ShadowDialog.getLatestDialog() != null;
				}
			}, 3000);
		} catch (AssertionError noUpgrade) {
		}
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor's laid-out size. A window that was never laid out would give
		// a width or height of 0, and createBitmap would then throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/tuku-screen.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// The quality value 100 is ignored for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + png.getAbsolutePath());
		printTexts(decor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog still on screen is printed, so one already dismissed is skipped.
		if (dialog != null && dialog.isShowing())
			printTexts(dialog.getWindow().getDecorView());
	}

	/**
	 * Prints the text of each visible TextView, depth-first. A group that is not visible is
	 * skipped together with all its children, and empty texts are left out.
	 */
	static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
