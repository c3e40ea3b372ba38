// Stand-in for the share SDK's OnekeyShare: show() hands the title, text and picture to the system share sheet.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {
	private String mTitle = "";
	private String mText = "";
	private String mImagePath = "";

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTitleUrl(String url) {
	}

	public void setText(String text) {
		mText = text;
	}

	public void setImagePath(String path) {
		mImagePath = path;
	}

	public void setUrl(String url) {
	}

	/**
	 * setTitleUrl and setUrl are ignored in this stub, whereas the SDK's OnekeyShare carries those
	 * links into what it shares.
	 */
	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		send.putExtra(Intent.EXTRA_TEXT, mText);
		if (mImagePath != null && mImagePath.length() > 0) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
		} else {
			send.setType("text/plain");
		}
		Intent chooser = Intent.createChooser(send, mTitle);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
