package com.zenletec.tuku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * The host's part, done as the phone would: the stand-in server on this machine, ShuoService
 * created and handed to bindService, the gallery picker and its MediaStore answer, the sound
 * player, and the main looper run while results arrive.
 */
public class Host {
	static String sPickedPath;

	public static ShuoService start() {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.zenletec.tuku.MSG_ACTION").setPackage(app.getPackageName());
		ShuoService service = Robolectric.setupService(ShuoService.class);
		IBinder binder = service.onBind(intent);
		ComponentName name = new ComponentName(app, ShuoService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		Robolectric.setupContentProvider(Gallery.class, "media");
		// the phone's player reads any sound file as one minute long
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		return service;
	}

	/** Opens the launcher, as the phone does when the user taps the app: its start-up sets up Global. */
	public static TukuActivity launch() {
		return Robolectric.buildActivity(TukuActivity.class).setup().get();
	}

	/** Opens the activity that from just started, as Android does, and returns it once created and resumed. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** An account that already exists on the server, made the way the register screen makes one. */
	public static void register(String userId, String password, String nickname) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://tuku-server.example/2_0/android_register.php?version=6.0&channel_id=W1").openConnection();
			conn.setDoOutput(true);
			conn.getOutputStream().write(("userid=" + URLEncoder.encode(userId, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8")
					+ "&nickname=" + URLEncoder.encode(nickname, "utf-8") + "&email=a%40b.c").getBytes("utf-8"));
			conn.getInputStream().close();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper until the condition holds, failing after ms milliseconds. */
	public static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Answers the activity's open gallery pick with the picture at path, as the gallery app does. */
	public static void pick(Activity activity, String path) {
		sPickedPath = path;
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
	}

	/** The gallery's MediaStore: one row, the picked picture's path. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { sPickedPath });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/*";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
