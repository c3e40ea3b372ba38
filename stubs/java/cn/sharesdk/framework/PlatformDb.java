// Stand-in for the sign-in SDK's PlatformDb: the signed-in account's fields, as the platform's app hands them over.
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {
	public static final String USER_ID = "userID";
	public static final String TOKEN = "token";
	public static final String USER_ICON = "icon";
	private final HashMap<String, String> mValues = new HashMap<String, String>();

	public void put(String key, String value) {
		mValues.put(key, value);
	}

	public String get(String key) {
		String value = mValues.get(key);
		return value == null ? "" : value;
	}

	public String getUserId() {
		return get(USER_ID);
	}

	public String getToken() {
		return get(TOKEN);
	}

	public String getUserIcon() {
		return get(USER_ICON);
	}
}
