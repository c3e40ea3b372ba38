/*
 * Full-screen pager over local image paths taken from the intent's "paths" and "position" extras.
 * A background LoadThread with its own Looper decodes thumbnails and full-size images and hands
 * them back to the main-thread handler as Pairs; init blocks on a semaphore until that thread has
 * created mThreadHandler. The current page's full image also has a sound path played and is fed to
 * GifDecoder, whose finish callback starts a thread that posts frames to the main thread until the
 * page changes. Thumbnails are cached in Global under path+"viewer", and page views live in arrays
 * indexed by position.
 */
package com.zenletec.photoviewer;

import uk.co.senab.photoview.PhotoViewAttacher;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenletec.gif.GifAction;
import com.zenletec.gif.GifDecoder;
import com.zenletec.gif.GifFrame;
import com.zenletec.tuku.Global;
import com.zenletec.tuku.R;
import com.zenletec.tuku.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class LocalViewPagerActivity extends Activity {

	/**
	 * Codes 1 to 3 go to the loader thread's handler, 4 and 5 to the main-thread handler.
	 */
	final static int MSG_LOAD_THUMB = 1;
	final static int MSG_QUIT_THREAD = 2;
	final static int MSG_LOAD_BIG = 3;
	final static int MSG_THUM_LOADED = 4;
	final static int MSG_BIG_LOADED = 5;
	
	/**
	 * One map per path, holding only the key "path"; its index is the pager position and the index
	 * into both view arrays.
	 */
	ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();
	
	private ViewPager mViewPager;
	/**
	 * Created inside LoadThread.run, so it stays null until that thread is running.
	 */
	Handler mThreadHandler;
	/**
	 * Page currently shown; onPageSelected updates it only as its last step.
	 */
	int mPosition;
	
	/**
	 * Starts with no permits; LoadThread releases one after assigning mThreadHandler, so the
	 * acquire in init waits for that handler.
	 */
	private Semaphore lockThreadStart = new Semaphore(0);
		 
	/**
	 * Replaced by the loader thread, freed and nulled by the main thread and the parse-failure
	 * callback, and read by the playback thread.
	 */
	private GifDecoder mGifDecoder;

	
	/**
	 * Latest GIF frame, written by the playback thread and shown by UpdateImageRunnable on the
	 * main thread.
	 */
	Bitmap currentImage;		//处理gif
	/**
	 * Full-size bitmap of page mPosition, which instantiateItem prefers over the thumbnail;
	 * cleared on page change and when GIF playback starts.
	 */
	Bitmap currentBig;
	
	PhotoViewAttacher[] mAttacherList;
	ImageView[] mImageViewList;							//每页对应的ImageView,页面销毁后置空
	
	/**
	 * Set true by GifFinishRunnable and false on page change or destroy; the playback loop checks
	 * it before each frame.
	 */
	private boolean mPlaying = false;	//是否播放
	private MediaPlayer myPlayer;							//音乐

	
	LoadThread loadThread=new LoadThread();
	
	//主线程Handler,用于显示不同的图片
	Handler mMainThreadHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			// The thumbnail is cached before display so that instantiateItem and onPageSelected
			// can find it later.
			case MSG_THUM_LOADED:{				
				Pair<String, Bitmap> p=(Pair<String, Bitmap>)msg.obj;
				String path=p.first;
				Bitmap bitmap=p.second;
				Global.setImage(path+"viewer", bitmap);
				updateBitmap(path,bitmap);			//更新viewpager的页面(如果浏览的正好是这张图片)
				mViewPagerAdapter.notifyDataSetChanged();
				break;
			}
			// The sound plays whatever page is showing, but the bitmap is shown and kept only
			// while its path is still the current page, so a late result for a page already left
			// is not displayed.
			case MSG_BIG_LOADED:{
				Pair<String, Pair<Bitmap, String>> data = (Pair<String, Pair<Bitmap, String>>)msg.obj;
				String path = data.first;
				Bitmap bitmap = data.second.first;
				String sound = data.second.second;
				
				PlaySound(sound);
				
				int position=getBitmapPosition(path);		//获取path对应的位置
				if(position==mPosition)					//更新viewpager的显示
				{
					updateBitmap(path,bitmap);
					currentBig = bitmap;
				}
				mViewPagerAdapter.notifyDataSetChanged();
				break;
			}
			default:
				break;
			}
		}
		
	};
	
	
	
	/**
	 * Runs on its own thread and posts one UpdateImageRunnable per frame, sleeping the frame's
	 * delay between them; a 100 ms delay gives about ten frames a second.
	 */
	class PlayGifRunnable implements Runnable {
		public int position;

		PlayGifRunnable(int pos) {
			this.position=pos;
		}

		@Override
		public void run() {

			// Stops when the page changes (mPlaying false) or the decoder is freed or nulled; the
			// field is read once per frame, as another thread may null it at any time.
			GifDecoder decoder;
			while(mPlaying&&(decoder=mGifDecoder)!=null)
			{
				GifFrame frame = decoder.next();
				if (frame == null)
					break;
				// The posted runnable reads this field when it runs, so it may show a later frame
				// than the one set here.
				currentImage = frame.image;
				long delay = frame.delay;
				if (mMainThreadHandler == null)
					break;
				mMainThreadHandler.post(new UpdateImageRunnable(position));
				SystemClock.sleep(delay);
			}
		}
	}
	
	/**
	 * Posted to the main thread when decoding completes; drops the static big image and starts
	 * playback for the path's page.
	 */
	class GifFinishRunnable implements Runnable {
		public String path;

		GifFinishRunnable(String path) {
			this.path = path;
		}
		@Override
		public void run() {
			currentBig = null;
			mPlaying = true;
			new Thread(new PlayGifRunnable(getBitmapPosition(path))).start();
		}
	}

	
	class UpdateImageRunnable implements Runnable {
		public int position;

		UpdateImageRunnable(int pos) {
			this.position=pos;
		}

		@Override
		public void run() {			
			UpdateImage();
		}

		private void UpdateImage() {
			// Skips frames once the user has moved to another page or the page's view has been
			// destroyed.
			if (currentImage != null&&position==mPosition) {
				if(mImageViewList[position]!=null)
					mImageViewList[position].setImageBitmap(currentImage);
			}
		}
	}
	
	class MyGifAction implements GifAction {
		public String path;

		MyGifAction(String path) {
			this.path = path;
		}

		/**
		 * frameIndex -1 marks the end of decoding: with true it starts playback, with false it
		 * frees the decoder; every other index is ignored.
		 */
		@Override
		public void parseOk(boolean parseStatus, int frameIndex) {
			if (parseStatus) {
				if (frameIndex == -1) {	//解码完成
					mMainThreadHandler.post(new GifFinishRunnable(path));
				}
			} else {
				if (frameIndex == -1) {//解码失败
					if (mGifDecoder != null) {
						mGifDecoder.free();
						mGifDecoder = null;
					}
				}
			}
		}
	}
	
	//for view pager adapter
	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mData.size();
		}

		/**
		 * Shows currentBig on the current page, otherwise the cached thumbnail, otherwise a
		 * placeholder while a thumbnail load is requested from the loader thread.
		 */
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			ImageView imageView=new ImageView(container.getContext());
			
			PhotoViewAttacher attacher=new PhotoViewAttacher(imageView);
			
			mAttacherList[position]=attacher;
			mImageViewList[position]=imageView;
			
			Bitmap bitmap=null;
			if(currentBig!=null&&position==mPosition)
				bitmap=currentBig;
			else{
				bitmap = Global.getImage(mData.get(position).get("path").toString()+"viewer");
			}
					
			if(bitmap!=null)
				imageView.setImageBitmap(bitmap);
			else{	
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.tupian);//设置默认背景
				imageView.setImageBitmap(bitmap);
				Message msg = new Message();
				msg.what = MSG_LOAD_THUMB;
				msg.obj = mData.get(position).get("path").toString();
				mThreadHandler.sendMessage(msg);
			}
			
			// Runs after the bitmap is set so the attacher works from the drawable just shown.
			attacher.update();
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Nulling the entries makes later updates for this position skip it until the page is
			// re-created.
			container.removeView((View) object);
			mAttacherList[position]=null;
			mImageViewList[position]=null;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	
	SamplePagerAdapter mViewPagerAdapter;
	
	/**
	 * The loader thread must start before init, because init waits on the semaphore that only that
	 * thread releases.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		
		myPlayer=new MediaPlayer();
		
		loadThread.start();
		
		init();
	}
	
	@Override
	protected void onDestroy() {
		mPlaying = false;
		if (mGifDecoder != null) {
			mGifDecoder.free();
		}
		// Queued behind any pending loads, so those still run before the looper quits.
		mThreadHandler.sendEmptyMessage(MSG_QUIT_THREAD);
		StopPlay();
		myPlayer.release();
		myPlayer = null;
		super.onDestroy();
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
	
	
	/**
	 * Requires a non-empty "paths" extra and a "position" inside it, since both are indexed
	 * without checks.
	 */
	private void init() {
		mViewPager = new HackyViewPager(this);
		setContentView(mViewPager);

		String[] pathArray	= getIntent().getStringArrayExtra("paths");
		mPosition	= getIntent().getIntExtra("position", 0);
				
		mAttacherList = new PhotoViewAttacher[pathArray.length];
		mImageViewList = new ImageView[pathArray.length];
		for (int i=0;i<pathArray.length;i++){
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("path", pathArray[i]);
			
			mData.add(map);
		}
		
		Message msg=new Message();		
		msg.what=MSG_LOAD_BIG;
		msg.obj=mData.get(mPosition).get("path").toString();

			try {		
				// If the wait throws, the exception is ignored and the first big load is never
				// requested.
				lockThreadStart.acquire();
				mThreadHandler.sendMessageDelayed(msg,300);
			} catch (Exception e) {
			}
		
		 mViewPagerAdapter = new SamplePagerAdapter();
		mViewPager.setAdapter(mViewPagerAdapter);

		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Set after the listener, but onPageSelected ignores a position equal to mPosition, so the
		// starting page is not loaded twice.
		mViewPager.setCurrentItem(mPosition);
	}
	
	/**
	 * Only IOException is caught; prepare runs on the main thread.
	 */
	void PlaySound(String sound)
	{
		// A big image still loading when the activity is destroyed arrives after the player is released.
		if(sound!=null&&myPlayer!=null){
			try {
				myPlayer.reset();
				myPlayer.setDataSource(sound);
				if(!myPlayer.isPlaying())
				{
					myPlayer.prepare();
					myPlayer.start();
				}else{
					myPlayer.pause();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}

			}
	}
	
	void StopPlay()
	{
		// Called from onDestroy before the player is released.
		if(myPlayer.isPlaying())
			myPlayer.stop();
	}
	
	
	//load big bitmap Thread
	class LoadThread extends Thread{
		/**
		 * Paths are added here and never removed, so each thumbnail is decoded at most once for
		 * the activity's life.
		 */
		ArrayList<String> loadingList=new ArrayList<String>();
		ArrayList<String> loadingListBig=new ArrayList<String>();
		/**
		 * Only a request equal to the previous one is skipped: after A then B, A loads again, but
		 * A twice in a row loads once.
		 */
		String currentBigPath="";
		boolean isLoading(String path){
			for(int i=0;i<loadingList.size();i++)
			{
				if(loadingList.get(i).equals(path))
					return true;
			}
			return false;
		}
		boolean isLoadingBig(String path){
			for(int i=0;i<loadingListBig.size();i++)
			{
				if(loadingListBig.get(i).equals(path))
					return true;
			}
			return false;
		}
		void deleteFromLoadingListBig(String path)
		{
			loadingListBig.remove(path);
		}
		public void run(){
			// Must precede creating the Handler so that it binds to this thread's looper.
			Looper.prepare();
			mThreadHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_LOAD_THUMB: {
						// Square box of a quarter of the display width; width 1080 gives 270 by
						// 270.
						int iWidth = Global.getDisplayParam().width/4;						
						int iHeight = Global.getDisplayParam().width/4;
						String path=(String)msg.obj;
												
						if(!isLoading(path))
						{
							loadingList.add(path);
							Bitmap bitmap=null;
							bitmap = Util.getImageThumbnail(path,
								iWidth, iHeight);
							Message loadedMsg = new Message();
							loadedMsg.what = MSG_THUM_LOADED;
							loadedMsg.obj=new Pair<String, Bitmap>(path, bitmap);
							mMainThreadHandler.sendMessage(loadedMsg);
						}
						break;
					}
					case MSG_LOAD_BIG:{//load current image
						String path=(String)msg.obj;
												
						if(!path.equals(currentBigPath))
						{
							currentBigPath=path;
							Bitmap bitmap=null;	
							String sound=Util.getSoundFromBitmap(path);
							//设置成默认的分辨率，显示更高品质的图片
						    bitmap = BitmapFactory.decodeFile(path);

							Message loadedMsg = new Message();
							loadedMsg.what = MSG_BIG_LOADED;
							loadedMsg.obj=new Pair<String, Pair<Bitmap, String>>(path, new Pair<Bitmap, String>(bitmap,sound));
							// Sent before the decoder starts so the still image appears while
							// decoding runs.
							mMainThreadHandler.sendMessage(loadedMsg);
							//use the gif decodor to play gif
							if (mGifDecoder != null) {
								mGifDecoder.free();
								mGifDecoder = null;
							}
							// Every big image goes to the decoder; exceptions here are swallowed
							// and leave no animation for that path.
							try {
								mGifDecoder = new GifDecoder(new FileInputStream(new File(path)),
										new MyGifAction(path));
		
							mGifDecoder.start();
							} catch (Exception e) {
							}
						}	
						break;}
					case MSG_QUIT_THREAD:{
						// Ends Looper.loop in run, letting the thread finish.
						getLooper().quit();
						break;
					}
					}
				}
			};
			// Released only after mThreadHandler is assigned, which is what init waits for.
			lockThreadStart.release();
			Looper.loop();
			Log.d("lcp" ,"thread end");
		}
	}
	
	//更新path对应的ImageView的显示,返回其位置,不存在返回-1
	 private int updateBitmap(String path,Bitmap bitmap){
		 for(int i=0;i<mData.size();i++)
		 {
			 if(mData.get(i).get("path").toString().equals(path))
			 {
				 if(mImageViewList[i]!=null)
				 {					 
					 mImageViewList[i].setImageBitmap(bitmap);
					 // Switching to CENTER and back makes the scale type change twice, so the
					 // attacher reapplies FIT_CENTER and the zoom is reset.
					 mAttacherList[i].setScaleType(ImageView.ScaleType.CENTER);
					 mAttacherList[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
				 }
				 return i;
			 }
				 
		 }
		 return -1;
	 }
	 //get the path's position,if not exist,return -1
	 private int getBitmapPosition(String path){
		 // Duplicate paths resolve to their first index.
		 for(int i=0;i<mData.size();i++)
		 {
			 if(mData.get(i).get("path").toString().equals(path))
			 {
				 return i;
			 }
				 
		 }
		 return -1;
	 }

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		

		public void onPageScrollStateChanged(int state) {
		
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		/**
		 * mPosition still names the page being left throughout, so the steps below restore that
		 * page before the field moves to the new one.
		 */
		public void onPageSelected(int currentPosition) {
			if (currentPosition != mPosition) {
				// The playback thread sees this at its next loop check and stops.
				mPlaying = false;
				if (mGifDecoder != null) {
					mGifDecoder.free();
					mGifDecoder = null;
				}
				currentBig = null;	//当前没有大图
				Bitmap bitmap=null;
				// The page being left loses its big image or GIF frame and falls back to its
				// thumbnail or the placeholder.
				bitmap = Global.getImage(mData.get(mPosition).get("path").toString()+"viewer");
				if(bitmap!=null)
				{
					if(mImageViewList[mPosition]!=null)
						mImageViewList[mPosition].setImageBitmap(bitmap);
				}
				else{
					if(mImageViewList[mPosition]!=null)
					{
						bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.tupian);//设置默认背景
						mImageViewList[mPosition].setImageBitmap(bitmap);
					}
				}

				Message msg=new Message();		
				msg.what=MSG_LOAD_BIG;
				msg.obj=mData.get(currentPosition).get("path").toString();
				// Asks for the big image of the page being entered, dropping a load still pending for
				// an earlier page (such as init's delayed one) so it cannot run after this one.
				if(mThreadHandler!=null)
				{
					mThreadHandler.removeMessages(MSG_LOAD_BIG);
					mThreadHandler.sendMessage(msg);
				}
				if(mAttacherList[mPosition]!=null){
					mAttacherList[mPosition].setScaleType(ImageView.ScaleType.CENTER);
					mAttacherList[mPosition].setScaleType(ImageView.ScaleType.FIT_CENTER);	//恢复默认大小
				}
				if(mAttacherList[currentPosition]!=null){
					mAttacherList[currentPosition].setScaleType(ImageView.ScaleType.CENTER);
					mAttacherList[currentPosition].setScaleType(ImageView.ScaleType.FIT_CENTER);	//恢复默认大小
				}
				
				mPosition = currentPosition;
			}

		}

	}

}
