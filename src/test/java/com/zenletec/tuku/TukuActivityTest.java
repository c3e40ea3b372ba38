/*
 * Robolectric tests for the launcher's gallery and its version check. One test runs the
 * sound-picture flow end to end: a picked image goes through RecordActivity, the new file joins
 * the grid, and clicking it opens LocalViewPagerActivity, which plays the recorded bytes. The
 * other three set stub.newest_version before launching and then act on the upgrade dialog. A 7.0
 * offer either downloads a package for the installer or closes the app when put off, while a 6.5
 * offer can be put off. The @After hook clears the property after each test.
 */
package com.zenletec.tuku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.zenletec.photoviewer.LocalViewPagerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TukuActivityTest {

	@After
	public void clearNewestVersion() {
		// System properties are JVM-wide, so without this an offered version would carry into
		// later tests.
		System.clearProperty("stub.newest_version");
	}

	/**
	 * Reads the adapter's items rather than the child views, so items that are not laid out are
	 * still counted. Each item is a picture's path.
	 */
	static ArrayList<String> gridPaths(TukuActivity tuku) {
		GridView grid = (GridView) tuku.findViewById(R.id.gridView1);
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			paths.add((String) grid.getAdapter().getItem(i));
		return paths;
	}

	@Test
	public void soundPictureFromPickedImageShowsInGridAndPlaysInViewer() throws Exception {
		Host.start();
		File old = Host.picture(new File(Global.getTukuDirectory(), "old.jpg"), 64, 48, Color.RED);
		File picked = Host.picture(new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg"), 64, 48, Color.RED);
		TukuActivity tuku = Host.launch();
		// Only the picture already in the gallery folder is listed. The DCIM image appears only
		// after it becomes a sound picture.
		assertEquals(Arrays.asList(old.getAbsolutePath()), gridPaths(tuku));

		tuku.findViewById(R.id.buttonCreateSoundPhoto).performClick();
		Host.pick(tuku, picked.getAbsolutePath());
		ShadowActivity shadowTuku = shadowOf(tuku);
		// The picked image reaches RecordActivity through a start-for-result intent. The same
		// intent is passed back below to deliver the result.
		Intent recordIntent = shadowTuku.getNextStartedActivityForResult().intent;
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class, recordIntent).setup().get();
		record.findViewById(R.id.start).performClick();
		// the phone's recorder fills the file the app records into
		// (picture downloads an earlier test left running may land beside it)
		File[] amrs = new File(Global.getPackageDirectory()).listFiles((dir, name) -> name.endsWith(".amr"));
		assertEquals(1, amrs.length);
		File amr = amrs[0];
		// These bytes are written while recording and before stop, so the app takes them as the
		// recorded sound. They are compared again after playback.
		byte[] sound = "#!AMR\nrecorded".getBytes("UTF-8");
		Files.write(amr.toPath(), sound);
		record.findViewById(R.id.stop).performClick();
		shadowTuku.receiveResult(recordIntent, shadowOf(record).getResultCode(), null);

		ArrayList<String> paths = gridPaths(tuku);
		assertEquals(2, paths.size());
		// With two paths, the new picture sits at whichever index old.jpg does not. For example,
		// if old.jpg is at 1, then 1 - 1 gives position 0.
		int position = 1 - paths.indexOf(old.getAbsolutePath());
		((GridView) tuku.findViewById(R.id.gridView1)).performItemClick(null, position, position);

		LocalViewPagerActivity viewer = Robolectric.buildActivity(LocalViewPagerActivity.class,
				shadowTuku.getNextStartedActivity()).setup().get();
		// The player is private, so it is read by reflection. Renaming that field breaks this
		// test.
		Field f = LocalViewPagerActivity.class.getDeclaredField("myPlayer");
		f.setAccessible(true);
		final MediaPlayer player = (MediaPlayer) f.get(viewer);
		// Advancing the emulated clock by 300 ms lets any delayed start of playback come due
		// before the wait.
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		Host.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return player.isPlaying();
			}
		}, 5000);
		// The viewer plays a copy written to the temp directory. The first entry is taken, so that
		// directory is expected to hold only that file.
		File played = new File(Global.getTempDirectory()).listFiles()[0];
		assertEquals(DataSource.toDataSource(played.getAbsolutePath()), shadowOf(player).getDataSource());
		assertArrayEquals(sound, Files.readAllBytes(played.toPath()));
	}

	/** Opens the launcher with the stand-in server offering version, once its upgrade dialog shows. */
	static TukuActivity launchOffering(String version) {
		// This is set before Host.start and the launch so that the version check sees this
		// version.
		System.setProperty("stub.newest_version", version);
		Host.start();
		TukuActivity tuku = Host.launch();
		// Returns only once a dialog is up. Otherwise waitFor throws after 5 seconds.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
		return tuku;
	}

	@Test
	public void newerVersionOnServerDownloadsPackageForInstaller() throws Exception {
		final TukuActivity tuku = launchOffering("7.0");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本7.0，请升级后使用", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// peek leaves the intent queued, so getNextStartedActivity below can take it.
				return shadowOf(tuku.getApplication()).peekNextStartedActivity() != null;
			}
		}, 10000);
		Intent install = shadowOf(tuku.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file, whose text names the offered version.
		assertEquals("tuku upgrade package 7.0", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void forcedUpgradePutOffClosesTheApp() {
		TukuActivity tuku = launchOffering("7.0");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs whatever the click posted before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tuku.isFinishing());
	}

	@Test
	public void minorVersionSuggestsUpgradeThatCanBePutOff() {
		TukuActivity tuku = launchOffering("6.5");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本6.5，建议升级", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The same dialog is still the latest and nothing was started, so putting off a 6.5 offer
		// neither downloads anything nor shows a new prompt.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		assertEquals(null, shadowOf(tuku.getApplication()).getNextStartedActivity());
	}
}
