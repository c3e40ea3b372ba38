/*
 * Drives the picture viewer end to end. A fresh user publishes a sound-carrying JPEG and a
 * two-frame GIF through PublishActivity, and the post's picture grid in the community opens
 * NetViewPagerActivity. The test then checks the full-size picture, the files kept on disk, the
 * sound handed to the player and the GIF's changing frames. RealSleep makes SystemClock.sleep
 * block in real time so the animation moves on, while ShadowSystemClock.advanceBy moves the paused
 * clock to release delayed tasks.
 */
package com.zenletec.photoviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenletec.tuku.ContentActivity;
import com.zenletec.tuku.Global;
import com.zenletec.tuku.Host;
import com.zenletec.tuku.PublishActivity;
import com.zenletec.tuku.R;
import com.zenletec.tuku.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NetViewPagerActivityTest.RealSleep.class)
public class NetViewPagerActivityTest {

	/** The phone's clock: a sleeping thread really sleeps (the GIF player paces its frames so). */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			// An interrupt ends the sleep early and is swallowed.
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	/** A two-frame GIF, green then blue, 100 ms a frame. */
	static File gif(File file) throws Exception {
		// Takes the first GIF writer ImageIO offers and writes both frames into one sequence.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		for (int rgb : new int[] { 0x00FF00, 0x0000FF }) {
			BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
			int[] pixels = new int[60 * 40];
			Arrays.fill(pixels, rgb);
			image.setRGB(0, 0, 60, 40, pixels, 0, 60);
			IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
			IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
			((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).setAttribute("delayTime", "10");
			// Edits to the tree take effect only once the tree is set back into the metadata.
			meta.setFromTree("javax_imageio_gif_image_1.0", root);
			writer.writeToSequence(new IIOImage(image, null, meta), null);
		}
		writer.endWriteSequence();
		out.close();
		return file;
	}

	static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static int shownPixel(ImageView view) {
		// Masking off the low four bits of each channel absorbs JPEG rounding. For example, a red
		// decoded as 0xFFFE0101 still masks to 0xFFF00000, the same as the masked Color.RED.
		return shown(view).getPixel(shown(view).getWidth() / 2, shown(view).getHeight() / 2) & 0xFFF0F0F0;
	}

	@Test
	public void postPicturesDownloadPlayTheirSoundAndAnimate() throws Exception {
		Host.start();
		// nanoTime makes the user name new on each run, and the post text carries it so the post's
		// row can be found later.
		String user = "v" + System.nanoTime(), text = "两张" + user;
		Host.register(user, "pw", "看图人");
		Host.autoLogin(user, "pw");
		// published through the app, signed in by the community's auto-login
		final ContentActivity content = Host.community();
		Host.waitFor(() -> Global.getCurrentUserId().equals(user), 10000);

		// a sound picture made as the app makes one, and a GIF
		File dir = new File(Global.getTempDirectory());
		File jpg = Host.picture(new File(dir, "red.jpg"), 800, 400, Color.RED);
		byte[] sound = "#!AMR\nhello".getBytes("UTF-8");
		File amr = new File(dir, "s.amr");
		Files.write(amr.toPath(), sound);
		// The joined picture's path is what gets attached, not the bare JPEG.
		String soundPicture = Util.makeSoundImage(jpg.getPath(), amr.getPath());
		File animated = gif(new File(dir, "anim.gif"));
		content.findViewById(R.id.buttonPublish).performClick();
		final PublishActivity publish = Host.follow(content, PublishActivity.class);
		publish.findViewById(R.id.buttonAttach).performClick();
		Host.pick(publish, soundPicture);
		publish.findViewById(R.id.buttonAttach).performClick();
		// The sound picture is attached first and the GIF second; later the grid's item 0, urls[0]
		// and page 0 are checked as the JPEG, and page 1 as the GIF.
		Host.pick(publish, animated.getPath());
		((EditText) publish.findViewById(R.id.editContent)).getText().insert(0, text);
		publish.findViewById(R.id.buttonPublish).performClick();
		Host.waitFor(publish::isFinishing, 20000);

		// the post's picture grid in the hall opens the viewer
		ListView list = (ListView) content.findViewById(R.id.list_view);
		GridView grid = (GridView) list.getAdapter().getView(Host.position(content, text), null, list).findViewById(R.id.gridViewImg);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		// the phone's player plays any sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent intent = shadowOf(content).getNextStartedActivity();
		assertEquals(NetViewPagerActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<NetViewPagerActivity> controller = Robolectric.buildActivity(NetViewPagerActivity.class, intent).setup();
		final NetViewPagerActivity viewer = controller.get();
		String[] urls = intent.getStringArrayExtra("urls");
		// The player is reachable only through this private field.
		Field f = NetViewPagerActivity.class.getDeclaredField("myPlayer");
		f.setAccessible(true);
		final MediaPlayer player = (MediaPlayer) f.get(viewer);
		// Releases tasks the viewer posted with a delay on the paused clock.
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		// A width of 800 means the original picture is on screen, not a thumbnail.
		Host.waitFor(() -> player.isPlaying() && shown(viewer.mImageViewList[0]).getWidth() == 800, 10000);
		assertEquals(Color.RED & 0xFFF0F0F0, shownPixel(viewer.mImageViewList[0]));

		// the original is shown, thumbnails and original are kept where the app looks for them, the joined sound plays
		assertEquals(320, BitmapFactory.decodeFile(Global.getLocalImagePath(urls[0])).getWidth());
		assertTrue(new File(Global.getLocalImagePath(urls[1])).exists());
		// The original sits under the URL with _org inserted before .jpg, plus a further .jpg
		// suffix.
		File org = new File(Global.getLocalImagePath(urls[0].replace(".jpg", "_org.jpg")) + ".jpg");
		assertTrue(org.exists());
		// The sound is split out into the temp directory, named after the original with .amr
		// appended, and its bytes must match what was joined.
		File played = new File(Global.getTempDirectory(), org.getName() + ".amr");
		assertEquals(DataSource.toDataSource(played.getPath()), shadowOf(player).getDataSource());
		assertArrayEquals(sound, Files.readAllBytes(played.toPath()));

		// the GIF page animates, frame after frame
		final Set<Integer> seen = new HashSet<Integer>();
		((ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).setCurrentItem(1);
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		Host.waitFor(() -> {
			seen.add(shownPixel(viewer.mImageViewList[1]));
			return seen.contains(0xFF00F000) && seen.contains(0xFF0000F0);
		}, 10000);
		// Runs the first viewer through its closing lifecycle before a second is built from the
		// same intent.
		controller.pause().stop().destroy();

		// the same viewer under its second name opens on the original picture
		ViewPagerActivity second = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
		assertEquals(800, shown(second.mImageViewList[0]).getWidth());
	}
}
