/*
 * Checks the pull-to-refresh header above the hall's list by sending touch events to the list. The
 * preference key hall_record_v1_6 serves as the sign that a refresh has finished. The test waits
 * for it after the first load, removes it before releasing a pull, and waits for it again to know
 * that the refresh started by the release has completed.
 */
package com.zenletec.tuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshableViewTest {

	static void send(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// Every event is at x 50 and only y varies; send does not run the looper, while touch does
		// so that the header updates.
		MotionEvent e = MotionEvent.obtain(t, t, action, 50, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void touch(View v, int action, float y) {
		send(v, action, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pullingHallDownPastHeaderRefreshesAndFinishingHidesHeader() {
		Host.start();
		final Activity activity = Host.community();
		final ListView list = (ListView) activity.findViewById(R.id.list_view);
		final View header = ((View) list.getParent()).findViewById(R.id.pull_to_refresh_head);
		final String key = "hall_record_v1_6";
		// the first load from the server ends with finishRefreshing, which saves the time
		Host.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains(key), 10000);
		assertEquals(0, list.getTop());
		// At rest the list sits at the top and the header is hidden above it.
		assertTrue(header.getBottom() <= 0);

		int h = header.getHeight();
		touch(list, MotionEvent.ACTION_DOWN, 10);
		// A drag of one header height still shows pull_to_refresh; three heights reaches
		// release_to_refresh.
		touch(list, MotionEvent.ACTION_MOVE, 10 + h);
		TextView description = (TextView) header.findViewById(R.id.description);
		assertEquals(activity.getString(R.string.pull_to_refresh), description.getText().toString());
		touch(list, MotionEvent.ACTION_MOVE, 10 + 3 * h);
		assertEquals(activity.getString(R.string.release_to_refresh), description.getText().toString());
		assertEquals(activity.getString(R.string.updated_just_now),
				((TextView) header.findViewById(R.id.updated_at)).getText().toString());
		assertTrue(list.getTop() > h);

		// The key is removed so that its return can only come from the refresh this release
		// starts.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(key).commit();
		// the looper is not run, so the server's answer cannot arrive yet
		send(list, MotionEvent.ACTION_UP, 10 + 3 * h);
		assertEquals(activity.getString(R.string.refreshing), description.getText().toString());
		// A top margin of 0 means the header is fully shown while refreshing.
		assertEquals(0, ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin);
		// onRefresh asked the server again; its answer puts the header away
		Host.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains(key), 10000);
		assertEquals(0, list.getTop());
		assertTrue(header.getBottom() <= 0);
	}
}
