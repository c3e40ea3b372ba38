package com.zenletec.tuku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The host's part, done as the phone would: the stand-in server on this machine, ShuoService
 * created and handed to bindService, the gallery picker and its MediaStore answer, the sound
 * player, and the main looper run while results arrive. start() also signs out a user an earlier test left.
 */
public class Host {
	/**
	 * The path the Gallery provider answers with. pick() sets it before delivering the result, and
	 * null gives a row holding null.
	 */
	static String sPickedPath;

	public static ShuoService start() {
		StubServer.start();
		// Every test starts with no current user, whatever the previous test signed in.
		Global.setCurrentUserId("");
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.zenletec.tuku.MSG_ACTION").setPackage(app.getPackageName());
		ShuoService service = Robolectric.setupService(ShuoService.class);
		IBinder binder = service.onBind(intent);
		ComponentName name = new ComponentName(app, ShuoService.class);
		// The binder is registered both by intent and by component name, so either form of
		// bindService reaches the same service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		// as on Android, unbinding calls no onServiceDisconnected: a reply that comes in after a page closed still finds the service
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// The authority "media" is the one MediaStore URIs use, so the Uri that pick() returns
		// resolves to Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		// the phone names each of its networks ("WIFI", "MOBILE"), as Global.isWiFiActive reads them
		for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
		// the phone's player reads any sound file as one minute long
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Duration of 60000 ms, with no preparation delay.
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
		// Only the class name is compared. The intent is consumed, so a second follow() for the
		// same start fails.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Keeps the user's id and password as the login screen does, for the community to sign in with when it opens. */
	public static void autoLogin(String userId, String password) {
		Context app = RuntimeEnvironment.getApplication();
		Global.saveLoginInfo(app, userId, password);
		Global.setAutoLogin(app, true);
	}

	/** Opens the community from the launcher's button, with no session kept from earlier tests, once it has its service. */
	public static ContentActivity community() {
		TukuActivity tuku = launch();
		// Launching reads saved cookies back into Global, so they are deleted after the launch,
		// not before it.
		Global.deleteCookie();
		tuku.findViewById(R.id.buttonShequ).performClick();
		final ContentActivity hall = follow(tuku, ContentActivity.class);
		waitFor(() -> hall.mHallList != null, 10000);
		return hall;
	}

	/** The position in the community's list of the post whose content starts with text, once it is listed. */
	public static int position(final ContentActivity hall, final String text) {
		final int[] found = { -1 };
		waitFor(() -> {
			// The scan goes through the whole list each time, so when several posts match, the
			// last index wins. -1 means none is listed yet.
			for (int i = 0; i < hall.mHallList.mData.size(); i++)
				if (hall.mHallList.mData.get(i).get("content").toString().startsWith(text))
					found[0] = i;
			return found[0] >= 0;
		}, 10000);
		return found[0];
	}

	/** The shown row of list whose text view textId reads text, or null. */
	public static View row(ListView list, int textId, String text) {
		// Only rows that are laid out are searched. A post scrolled off screen gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(textId);
			if (t != null && t.getText().toString().equals(text))
				return list.getChildAt(i);
		}
		return null;
	}

	/** The text of the text view id inside v. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of the activity's text view id. */
	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** An account that already exists on the server, made the way the register screen makes one. */
	public static void register(String userId, String password, String nickname) {
		post("2_0/android_register.php", "userid=" + enc(userId) + "&password=" + enc(password) + "&nickname=" + enc(nickname) + "&email=a%40b.c", null);
	}

	/** A POST to the stand-in server as the given session (setup only); answers the decoded body, or the new session cookie. */
	public static String post(String path, String form, String cookie) {
		try {
			// Every setup POST carries the same version and channel query.
			HttpURLConnection conn = (HttpURLConnection) new URL("https://tuku-server.example/" + path + "?version=6.0&channel_id=W1").openConnection();
			conn.setDoOutput(true);
			if (cookie != null)
				conn.setRequestProperty("cookie", cookie);
			conn.getOutputStream().write(form.getBytes("utf-8"));
			String body = URLDecoder.decode(new String(conn.getInputStream().readAllBytes(), "utf-8"), "utf-8");
			String set = conn.getHeaderField("Set-Cookie");
			// When the server sets a cookie, as on login, only its name=value part comes back,
			// ready for the cookie header. For example, "sid=abc; path=/" becomes "sid=abc".
			// Otherwise the body comes back.
			return set != null ? set.split(";")[0] : body;
		} catch (Exception e) {
			// Any failure becomes an AssertionError, so setup problems fail the test at once.
			throw new AssertionError(e);
		}
	}

	/** s encoded for a form or query. */
	public static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The app's own NetTask run to url with these name, value pairs (the form of a POST, else the query); answers its result. Its session stays in Global. */
	public static String net(String url, boolean isPost, String... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Params must come in name, value pairs. An odd count throws on the last name.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		final String[] result = new String[1];
		// run() is called directly. The result comes through the callback, so a task that never
		// answers ends in the wait's timeout.
		new NetTask(r -> result[0] = r, url, isPost, isPost ? null : map, isPost ? map : null).run();
		waitFor(() -> result[0] != null, 10000);
		return result[0];
	}

	/** A picture file of one colour, made as a camera or the app saves one: PNG if its name ends in .png, else JPEG. */
	public static File picture(File file, int width, int height, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		// The quality of 90 affects JPEG only, since PNG is lossless.
		bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Idles the main looper until the condition holds, failing after ms milliseconds. */
	public static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Pending main-looper tasks run before each check, so callbacks posted there can
			// change the condition. The check runs at least once, even with ms of 0.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The 20 ms pause gives background work time between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Answers the activity's open gallery pick with the picture at path, as the gallery app does. */
	public static void pick(Activity activity, String path) {
		sPickedPath = path;
		// The activity must already have started a pick for result. Otherwise there is no intent
		// to answer.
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
			// The row holds one value, so the projection must name exactly one column, or
			// MatrixCursor rejects the row.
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
