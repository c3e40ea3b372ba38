/*
 * A vertical LinearLayout that inflates a pull header and puts it at index 0, above the ListView
 * that must be its second child. The first layout hides the header with a negative top margin
 * equal to its height. Touches on the list drive mStatus. A downward drag with the list at its top
 * moves the header by half the drag. Once the margin passes 0, releasing calls onRefresh and keeps
 * the header shown. finishRefreshing then hides it and stores the time under mId, which the
 * header's "updated at" text reads.
 */
package com.zenletec.tuku;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

//下拉刷新容器：头部是pull_to_refresh，下面是列表
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	/**
	 * mStatus moves among these four values and starts at STATUS_REFRESH_FINISHED.
	 */
	static final int STATUS_PULL_TO_REFRESH = 0;
	static final int STATUS_RELEASE_TO_REFRESH = 1;
	static final int STATUS_REFRESHING = 2;
	static final int STATUS_REFRESH_FINISHED = 3;

	PullToRefreshListener mListener;
	/**
	 * Key in the default shared preferences for this view's last refresh time. It is set through
	 * setOnRefreshListener.
	 */
	String mId;
	SharedPreferences mPreferences;

	View mHeader;
	ProgressBar mProgressBar;
	ImageView mArrow;
	TextView mDescription;
	TextView mUpdateAt;
	MarginLayoutParams mHeaderLayoutParams;
	ListView mListView;

	int mHideHeaderHeight;
	int mStatus = STATUS_REFRESH_FINISHED;
	int mTouchSlop;
	float mYDown;
	boolean mLoaded = false;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		mProgressBar = (ProgressBar) mHeader.findViewById(R.id.progress_bar);
		mArrow = (ImageView) mHeader.findViewById(R.id.arrow);
		mDescription = (TextView) mHeader.findViewById(R.id.description);
		mUpdateAt = (TextView) mHeader.findViewById(R.id.updated_at);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOrientation(VERTICAL);
		addView(mHeader, 0);
		mHeaderLayoutParams = (MarginLayoutParams) mHeader.getLayoutParams();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!mLoaded) {
			//第一次布局时把头部藏到上面
			mHideHeaderHeight = -mHeader.getHeight();
			mHeaderLayoutParams.topMargin = mHideHeaderHeight;
			mHeader.setLayoutParams(mHeaderLayoutParams);
			// Index 0 is the header added in the constructor, so the list must be the next child.
			// The cast fails otherwise.
			mListView = (ListView) getChildAt(1);
			mListView.setOnTouchListener(this);
			mLoaded = true;
		}
	}

	public void setOnRefreshListener(PullToRefreshListener listener, String id) {
		mListener = listener;
		mId = id;
	}

	public void finishRefreshing() {
		mStatus = STATUS_REFRESH_FINISHED;
		mPreferences.edit().putLong(mId, System.currentTimeMillis()).commit();
		setHeaderTopMargin(mHideHeaderHeight);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mYDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// While refreshing, or while the list is scrolled down, the start point follows the
			// finger. A later pull then counts only from where the list reached its top.
			if (mStatus == STATUS_REFRESHING || !listAtTop()) {
				//列表没到顶时从当前位置重新算下拉距离
				mYDown = event.getRawY();
				return false;
			}
			int distance = (int) (event.getRawY() - mYDown);
			// From the idle state a drag must reach the touch slop before the header moves, so
			// small moves stay with the list.
			if (mStatus == STATUS_REFRESH_FINISHED && distance < mTouchSlop) {
				return false;
			}
			if (distance < 0) {
				distance = 0;
			}
			// The header moves half the finger distance. With a 120 px header, a 300 px drag gives
			// 150 - 120 = 30, which is above 0, so release-to-refresh. A 200 px drag gives -20, so
			// pull-to-refresh.
			setHeaderTopMargin(distance / 2 + mHideHeaderHeight);
			if (mHeaderLayoutParams.topMargin > 0) {
				setStatus(STATUS_RELEASE_TO_REFRESH);
			} else {
				setStatus(STATUS_PULL_TO_REFRESH);
			}
			// Consuming the move keeps the list from scrolling while the header is being pulled.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mStatus == STATUS_RELEASE_TO_REFRESH) {
				setHeaderTopMargin(0);
				setStatus(STATUS_REFRESHING);
				if (mListener != null) {
					mListener.onRefresh();
				}
				return true;
			} else if (mStatus == STATUS_PULL_TO_REFRESH) {
				// A pull that never passed margin 0 snaps back without a refresh. The status is
				// set directly, so the header labels are left unchanged.
				mStatus = STATUS_REFRESH_FINISHED;
				setHeaderTopMargin(mHideHeaderHeight);
				return true;
			}
			break;
		}
		return false;
	}

	boolean listAtTop() {
		View firstChild = mListView.getChildAt(0);
		if (firstChild == null) {
			return true;
		}
		// At top means the first item is visible and not above the list's top padding. An empty
		// list always counts as at top.
		return mListView.getFirstVisiblePosition() == 0 && firstChild.getTop() >= mListView.getPaddingTop();
	}

	void setHeaderTopMargin(int topMargin) {
		mHeaderLayoutParams.topMargin = topMargin;
		mHeader.setLayoutParams(mHeaderLayoutParams);
	}

	void setStatus(int status) {
		// Repeated moves report the same status, and returning early keeps the arrow animation
		// from restarting on each one.
		if (mStatus == status) {
			return;
		}
		int lastStatus = mStatus;
		mStatus = status;
		if (status == STATUS_PULL_TO_REFRESH) {
			mDescription.setText(getResources().getString(R.string.pull_to_refresh));
			mArrow.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			if (lastStatus == STATUS_RELEASE_TO_REFRESH) {
				// Turning back from release to pull spins the arrow from 180 to 360 degrees, so it
				// points down again.
				rotateArrow(180f, 360f);
			} else {
				mArrow.clearAnimation();
			}
		} else if (status == STATUS_RELEASE_TO_REFRESH) {
			mDescription.setText(getResources().getString(R.string.release_to_refresh));
			mArrow.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			rotateArrow(0f, 180f);
		} else if (status == STATUS_REFRESHING) {
			mDescription.setText(getResources().getString(R.string.refreshing));
			mArrow.clearAnimation();
			mArrow.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		refreshUpdatedAtValue();
	}

	void rotateArrow(float from, float to) {
		RotateAnimation animation = new RotateAnimation(from, to,
				mArrow.getWidth() / 2f, mArrow.getHeight() / 2f);
		animation.setDuration(100);
		animation.setFillAfter(true);
		mArrow.startAnimation(animation);
	}

	void refreshUpdatedAtValue() {
		// -1 marks that no refresh time has been stored for this id.
		long lastUpdateTime = mPreferences.getLong(mId, -1);
		long timePassed = System.currentTimeMillis() - lastUpdateTime;
		String text;
		if (lastUpdateTime == -1) {
			text = getResources().getString(R.string.not_updated_yet);
		} else if (timePassed < 0) {
			text = getResources().getString(R.string.time_error);
		} else if (timePassed < Global.ONE_MINUTE) {
			text = getResources().getString(R.string.updated_just_now);
		} else {
			String value;
			// Integer division picks the largest unit the elapsed time has reached and drops the
			// remainder.
			if (timePassed < Global.ONE_HOUR) {
				value = (timePassed / Global.ONE_MINUTE) + "分钟";
			} else if (timePassed < Global.ONE_DAY) {
				value = (timePassed / Global.ONE_HOUR) + "小时";
			} else if (timePassed < Global.ONE_MONTH) {
				value = (timePassed / Global.ONE_DAY) + "天";
			} else if (timePassed < Global.ONE_YEAR) {
				value = (timePassed / Global.ONE_MONTH) + "个月";
			} else {
				value = (timePassed / Global.ONE_YEAR) + "年";
			}
			text = String.format(getResources().getString(R.string.updated_at), value);
		}
		mUpdateAt.setText(text);
	}
}
