/*
 * The gallery's start screen. onCreate opens the local database, sets up Global state and the
 * display size, and lists the gallery directory's files in a grid. Tapping a cell opens the
 * full-screen pager at that position. The create button picks a picture, passes its path to
 * RecordActivity, and the grid reloads when that activity returns. A version check at start shows
 * a forced or suggested upgrade dialog depending on the return code.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenletec.photoviewer.LocalViewPagerActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;

public class TukuActivity extends Activity {
	ArrayList<String> mPaths = new ArrayList<String>();
	TukuGridAdapter mGridAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		setContentView(R.layout.activity_tuku);

		// Global receives the connection before initDatabaseTable, loadCookie and init run.
		SQLiteDatabase db = openOrCreateDatabase("tuku", MODE_PRIVATE, null);
		Global.setDataBaseConnection(db);
		Global.initDatabaseTable();
		Global.loadCookie();
		Global.init();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Must be set before the grid draws, because getView sizes its cells from
		// getDisplayParam().width.
		Global.setDisplayParam(dm.widthPixels, dm.heightPixels, dm.density);

		GridView gridView = (GridView) findViewById(R.id.gridView1);
		mGridAdapter = new TukuGridAdapter();
		gridView.setAdapter(mGridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TukuActivity.this, LocalViewPagerActivity.class);
				// All paths go along with the tapped position, so the pager can swipe through the
				// whole gallery.
				intent.putExtra("paths", mPaths.toArray(new String[mPaths.size()]));
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
		// Called after mGridAdapter is assigned, since loadPaths notifies it.
		loadPaths();

		Button buttonCreate = (Button) findViewById(R.id.buttonCreateSoundPhoto);
		buttonCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 1 is the picture pick. Code 2 is the recording started from its
				// result.
				startActivityForResult(i, 1);
			}
		});

		Button buttonShequ = (Button) findViewById(R.id.buttonShequ);
		buttonShequ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(TukuActivity.this, ContentActivity.class);
				startActivity(intent);
			}
		});

		new NetTask(new NetTask.onResultListener() {
			@Override
			public void onResult(String result) {
				Global.ServerMsg sm = Global.analyzeReturnCode(result);
				// Anything other than the two upgrade codes shows nothing.
				if(sm.code.equals(Global.return_code_version_need_upgrade))
					new UpgradeVersion(TukuActivity.this, result).showForceUpgradeDialog();
				else if(sm.code.equals(Global.return_code_version_suggest_upgrade))
					new UpgradeVersion(TukuActivity.this, result).showSuggestUpgradeDialog();
			}
		}, "http://tuku.example/android_check_version.php", false, null, null).run();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 1 && resultCode == Activity.RESULT_OK && null != data) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(data.getData(),
					filePathColumn, null, null, null);
			// a picture with no row or no local file can't be joined to a sound
			String picturePath = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(filePathColumn[0])) : null;
			cursor.close();
			if(picturePath == null)
				return;

			Intent intent = new Intent(this, RecordActivity.class);
			intent.putExtra("path", picturePath);
			// The picked file's path is handed to the recorder, which returns with request code 2.
			startActivityForResult(intent, 2);
		}
		// Reloads whenever the recorder returns, whatever the result code, including a cancel.
		if(requestCode == 2) { //录音完成，刷新图库
			loadPaths();
		}
	}

	// 图库目录里的全部图片
	void loadPaths() {
		mPaths.clear();
		// listFiles gives null when the directory is missing or unreadable, and the grid is then
		// empty. Every entry in the directory is listed, unfiltered.
		File[] files = new File(Global.getTukuDirectory()).listFiles();
		if(files != null) {
			for (int i = 0; i < files.length; i++)
				mPaths.add(files[i].getAbsolutePath());
		}
		mGridAdapter.notifyDataSetChanged();
	}

	class TukuGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return mPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = LayoutInflater.from(TukuActivity.this).inflate(R.layout.tuku_item, null);
			}
			// Cells are a quarter of the screen width square. For example, 1080 px gives 270 px
			// cells.
			int size = Global.getDisplayParam().width / 4;
			ImageView imgView = (ImageView) convertView.findViewById(R.id.imageView);
			// The thumbnail is decoded from the file on every getView call, including for recycled
			// views.
			imgView.setImageBitmap(Util.getImageThumbnail(mPaths.get(position), size, size));
			ViewGroup.LayoutParams lParams = imgView.getLayoutParams();
			lParams.width = size;
			lParams.height = size;
			imgView.setLayoutParams(lParams);
			return convertView;
		}
	}
}
