// Stand-in for the sign-in SDK's Platform. authorize() signs in with whatever account its PlatformDb holds:
// the driver fills the account in, as the QQ app would on the phone; with none it reports an error.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	private final String mName;
	private final PlatformDb mDb = new PlatformDb();
	private PlatformActionListener mListener;

	Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public PlatformDb getDb() {
		return mDb;
	}

	public void authorize() {
		if (mListener == null) {
			return;
		}
		if (mDb.getUserId().length() > 0) {
			mListener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
		} else {
			mListener.onError(this, ACTION_AUTHORIZING, new Throwable("no " + mName + " account"));
		}
	}
}
