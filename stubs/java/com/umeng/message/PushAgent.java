// Stand-in for the push SDK's PushAgent: the app announces its start here; no push service is reached.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static final PushAgent sInstance = new PushAgent();

	public static PushAgent getInstance(Context context) {
		return sInstance;
	}

	public void onAppStart() {
	}
}
