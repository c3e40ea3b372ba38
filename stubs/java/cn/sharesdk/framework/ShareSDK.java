// Stand-in for the share/sign-in SDK's entry point: it offers one platform, "QQ", whose sign-in the driver answers.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static final Platform[] sPlatforms = { new Platform("QQ") };

	public static void initSDK(Context context) {
	}

	public static Platform[] getPlatformList() {
		return sPlatforms;
	}
}
