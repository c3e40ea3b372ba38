/*
 * Shows the image URLs passed in the "urls" extra as a swipeable full-screen pager, opening at the
 * "position" extra. A background LoadThread with its own Looper handles requests sent through
 * mThreadHandler: a thumbnail for each page the adapter builds, and the full image for the
 * selected page. Each is read from a local file or downloaded, decoded, and sent back to
 * mMainThreadHandler, which finds the page by its path in mData. A full image also gives a sound
 * path to play and is fed to a GifDecoder; when parsing ends, a separate thread steps through
 * frames while mPlaying holds. The thread must be started before init, which blocks until the
 * thread's handler exists.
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

public class NetViewPagerActivity extends Activity {

	/**
	 * Latest GIF frame, written by the playback thread and read on the main thread by
	 * UpdateImageRunnable.
	 */
	Bitmap currentImage;
	/**
	 * Full image of the selected page; instantiateItem reuses it when that page is rebuilt, and it
	 * is cleared on page change and when GIF playback starts.
	 */
	Bitmap currentBig;
	
	/**
	 * Codes 1 to 3 are handled by mThreadHandler on the load thread; codes 4 and 5 by
	 * mMainThreadHandler.
	 */
	final static int MSG_LOAD_THUMB=1;		//加载缩略图
	final static int MSG_QUIT_THREAD=2;		//退出加载缩略图的线程
	final static int MSG_LOAD_BIG=3;		//加载大图
	final static int MSG_THUM_LOADED=4;		//缩略图已加载结束,更新缩略图
	final static int MSG_BIG_LOADED=5;		//大图加载结束（可能是gif图,也可能是jpg图）
	
	
	/**
	 * Indexed by page position and sized in init; an entry is null while its page is not
	 * instantiated, so each access checks it first.
	 */
	PhotoViewAttacher []mAttacherList;	
	ImageView []mImageViewList;
	
	private ViewPager mViewPager;
	
	SamplePagerAdapter mViewPagerAdapter;
	int mPosition;
	private GifDecoder mGifDecoder;
	private MediaPlayer myPlayer ;
	/**
	 * Each map holds only the "path" key, and that path string is how loaded results are matched
	 * back to their page.
	 */
	ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String,String>>();		// 位图数据源
	
	/**
	 * Starts with no permits; LoadThread releases one after assigning mThreadHandler, and init
	 * acquires it.
	 */
	private Semaphore lockThreadStart=new Semaphore(0);
	/**
	 * Written on the main thread and read by the playback thread's loop.
	 */
	private boolean mPlaying = false;
	LoadThread loadThread=new LoadThread() ;
	 
	/**
	 * Null until LoadThread runs; created on that thread, so its messages run there one at a time.
	 */
	Handler mThreadHandler;//加载线程的消息队列
	
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
		 super.onCreate(savedInstanceState);
		 PushAgent.getInstance(this).onAppStart();// 统计应用启动数据
		 myPlayer		=	new MediaPlayer();
		 // Must come before init, because init blocks on lockThreadStart until this thread has
		 // made its handler.
		 loadThread.start();		//启动加载线程
		 init();
	 }

	 @Override
	 protected void onDestroy() {
	
		//将播放标识置为假
		mPlaying = false;
		if( mGifDecoder != null ){		//有可能没来的急播放就退出,所以要释放
			mGifDecoder.free();
		}
		//退出线程
		mThreadHandler.sendEmptyMessage(MSG_QUIT_THREAD);
		
		// The player is nulled after release, so PlaySound skips a sound that arrives later.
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

	private void init() 
	{
		 
		mViewPager = new HackyViewPager(this);
		setContentView(mViewPager);
	 
		//初始化参数
		String []pathArray=getIntent().getStringArrayExtra("urls");
		mPosition=getIntent().getIntExtra("position",0);
		mAttacherList=new PhotoViewAttacher[pathArray.length];
		mImageViewList=new ImageView[pathArray.length];
		for (int i=0;i<pathArray.length;i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("path", pathArray[i]);
			mData.add(map);
		}
		
		//加载大图
		Message msg = new Message();
		msg.what = MSG_LOAD_BIG;
		msg.obj = mData.get(mPosition).get("path").toString();
		
		try {
			// 等待加载线程创建好消息队列
			lockThreadStart.acquire();
			mThreadHandler.sendMessageDelayed(msg,300);
		} catch (Exception e) {

		}
		
		
		mViewPagerAdapter = new SamplePagerAdapter();
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setOnPageChangeListener( new MyOnPageChangeListener() );
		// onPageSelected acts only when the position differs from mPosition, so this first
		// selection sends no second load.
		mViewPager.setCurrentItem( mPosition );
	}
	
	class SamplePagerAdapter extends PagerAdapter {
	
		@Override
		public int getCount() 
		{
			return mData.size();
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) 
		{
			Bitmap bitmap = null;
			
			//构造ImageView和附加器
			ImageView imageView = new ImageView(container.getContext());
			PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
			
			mAttacherList[position]=attacher;
			mImageViewList[position]=imageView;
			
			// Only the selected page can reuse the full image; any other page gets the placeholder
			// and a thumbnail request.
			if( currentBig != null && position == mPosition )
				bitmap = currentBig;
			
			if( bitmap != null )
				imageView.setImageBitmap( bitmap );
			else
			{
				//位图为空，先显示默认图片
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tupian);
				imageView.setImageBitmap( bitmap );
				 
				//利用消息队列异步加载缩略图
				Message msg = new Message();
				msg.what = MSG_LOAD_THUMB;
				msg.obj = mData.get(position).get("path").toString();
				// Sent each time a page is built; the load thread checks for a local file before
				// downloading.
				mThreadHandler.sendMessage(msg);
			}
			attacher.update();
			container.addView(imageView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			return imageView;
		}
	
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// Nulling lets results for a page that is off-screen skip its view.
			mAttacherList[position]=null;
			mImageViewList[position]=null;
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		@Override
		public void onPageSelected(int current_position) 
		{
			if( current_position != mPosition )
			{
				//将播放标识置为假
				mPlaying = false;
				
				if( mGifDecoder != null )
				{
					mGifDecoder.free();
					mGifDecoder = null;
				}
				
				currentBig = null;
				
				// The page being left drops its full image and shows the bitmap Global holds under
				// the path plus "viewer", or the placeholder when there is none.
				Bitmap bitmap=Global.getImage(mData.get(mPosition).get("path").toString()+"viewer");
				
				if( bitmap != null)
				{
					if( mImageViewList[ mPosition ] != null )
						mImageViewList[ mPosition ].setImageBitmap( bitmap );
				}
				else
				{
					if( mImageViewList[ mPosition ] != null )
					{
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tupian);
						mImageViewList[ mPosition ].setImageBitmap( bitmap );
					}
				}
				
				//利用消息队列异步加载大图
				Message msg = new Message();
				msg.what = MSG_LOAD_BIG;
				msg.obj = mData.get(current_position).get("path").toString();
				// Drops a load still pending for an earlier page (such as init's delayed one), so it
				// cannot run after this one.
				if( mThreadHandler != null )
				{
					mThreadHandler.removeMessages(MSG_LOAD_BIG);
					mThreadHandler.sendMessage(msg);
				}

				// Setting another scale type and then FIT_CENTER makes the attacher re-apply
				// FIT_CENTER even when it was already set.
				if( mAttacherList[ mPosition] != null )
				{
					mAttacherList[ mPosition].setScaleType( ImageView.ScaleType.CENTER );
					mAttacherList[ mPosition].setScaleType( ImageView.ScaleType.FIT_CENTER );
				}
				
				if( mAttacherList[ current_position ] != null )
				{
					mAttacherList[ current_position ].setScaleType( ImageView.ScaleType.CENTER );
					mAttacherList[ current_position ].setScaleType( ImageView.ScaleType.FIT_CENTER );
				}
				
				// Updated last, because the steps above need the old position.
				mPosition	=	current_position;
			}
		}
	}
	
	
	 /**
	  * Resets the player and plays the file at path; a null path, as when the image holds no
	  * sound, plays nothing, and an IOException is only printed.
	  */
	 void PlaySound( String path ) 
	 {
		 // A full image still loading when the activity is destroyed arrives after the player is released.
		 if( path != null && myPlayer != null )
		 {
			  try 
			  {
				  myPlayer.reset();
				  myPlayer.setDataSource( path );
				  
				  if( myPlayer.isPlaying() == false )
				  {
					  myPlayer.prepare();
					  myPlayer.start();
				  } 
				  else
				  {
					  myPlayer.pause();
				  }
				  
			  }
			  catch (IOException e) 
			  {
			    e.printStackTrace();
			  }
		 }
	 }
	 
	 void StopPlay()
	 {
		 if( myPlayer.isPlaying())
			  myPlayer.stop();
	 }

	
	
	/**
	 * Finds the first page whose path equals current_path, sets the bitmap if that page's view
	 * exists, and returns its index, or -1 when none matches; with duplicate paths only the first
	 * page is updated.
	 */
	private int updateBitmap( String current_path, Bitmap bitmap )
	{
		for( int i = 0; i < mData.size(); i++ )
		{
			if( mData.get(i ).get("path").toString().equals(current_path ) )
			{

				if( mImageViewList[ i ] != null )
				{
					mImageViewList[ i ].setImageBitmap( bitmap );
					mAttacherList[ i ].setScaleType( ImageView.ScaleType.CENTER );
					mAttacherList[ i ].setScaleType( ImageView.ScaleType.FIT_CENTER );
				}
				
				return i;
			}
		}
		
		return -1;
	}	 

	/**
	 * Same search as updateBitmap, without touching any view.
	 */
	private int getBitmapPosition( String current_path )
	{
		for( int i = 0; i < mData.size(); i++ )
		{
			if( mData.get(i ).get("path").toString().equals(current_path ) )
			{
				return i;
			}
		}
		return -1;
	}	  
	class LoadThread extends Thread
	{
		 ArrayList<String> loadingList		=	new ArrayList<String>();
		 ArrayList<String> loadingListBig	=	new ArrayList<String>();	
		 /**
		  * Path of the last full image loaded; starting empty lets the first request run, and a
		  * repeat request for the same path is skipped.
		  */
		 String currentBigPath			=	"";
		 
		 boolean	isLoading	(String url)
		 {
			 for(int i=0;i<loadingList.size();i++)
				 if(loadingList.get(i).equals(url))
					 return true;
			 return false;
		 }
		 
		 boolean	isLoadingBig	(String url)
		 {
			 for(int i=0;i<loadingListBig.size();i++)
				 if(loadingListBig.get(i).equals(url))
					 return true;
			 return false;
		 }	
		 
		 void		deleteFromLoadingListBig	(String url)
		 {
			 loadingListBig.remove(url);
		 }
		 
		 @Override
		public void run()
		 {
			 // Must precede creating the Handler, which binds to the looper of the thread that
			 // constructs it.
			 Looper.prepare();
			 mThreadHandler = new Handler()
			 {
				@Override
				public void handleMessage(Message msg) 
				{
					switch(msg.what)
					{
						case MSG_LOAD_THUMB:
						{
							String url=	(String)msg.obj;
							
							String local_path;
							//首先尝试在本地查找
							local_path=Global.getLocalImagePath(url);
							
							//本地找不到,再到网上下载
							File file=new File(local_path);
							if(!file.exists())
							{
								// Blocks this thread while downloading; an empty result is treated
								// as failure below.
								local_path=Util.getbitmapAndSave(url);				//阻塞等待
							}
							
							//如果最终有图片
							if(local_path.length()>0)
							{
								//解码为bitmap,发送消息到主线程更新即可
								Bitmap bitmap=BitmapFactory.decodeFile(local_path);
								Message loadedMsg=new Message();
								loadedMsg.what=MSG_THUM_LOADED;
								// The url travels with the bitmap so the main thread can find the
								// page.
								loadedMsg.obj=new Pair<String, Bitmap>(url, bitmap);
								mMainThreadHandler.sendMessage(loadedMsg);
							}
							break;
						}
						case MSG_QUIT_THREAD:
						{
							getLooper().quit();
							break;
						}
						case MSG_LOAD_BIG:
						{
							String path = (String)msg.obj;
							//如果与当前大图地址不同才继续执行
							if( !path.equals( currentBigPath ) )
							{	 
								// 大图地址: 把".jpg"换成"_org.jpg"
								int index=path.indexOf(".jpg");
								String httpPath	=	path.substring(0, index);
								httpPath+="_org.jpg";
								
								String local_path = Global.getLocalImagePath(httpPath)+".jpg";
								
								//本地找不到,再到网上下载
								File file=new File(local_path);
								if(!file.exists())
								{
									local_path=Util.getbitmapAndSave(httpPath);
								}
								
								if (local_path.length() != 0)
								{
									// Set only on success, so a failed load can be requested
									// again.
									currentBigPath = path;
									
									String sound = Util.getSoundFromBitmap( local_path );		//从图片中取出音频文件
									Bitmap bitmap = BitmapFactory.decodeFile(local_path);		
									
									Message loadedMsg=new Message();
									loadedMsg.what=MSG_BIG_LOADED;
									loadedMsg.obj = new Pair<String, Pair<Bitmap,String>>(path,new Pair<Bitmap, String>(bitmap, sound));
									mMainThreadHandler.sendMessage(loadedMsg);
									
									// The decoder of the previous image is freed before this image
									// gets its own.
									if(mGifDecoder!=null)
									{
										mGifDecoder.free();
										mGifDecoder=null;
									}
									try {
										// Tried for every full image; if the constructor throws,
										// mGifDecoder stays null from the lines above.
										mGifDecoder				=	new GifDecoder(new FileInputStream(new File(local_path)),new MyGifAction(path));
										mGifDecoder.start();
									} catch (Exception e) {
									}
								}
							}
						break;
						}
					}
				}
			 };
			 // Released only once mThreadHandler is set, which unblocks init.
			 lockThreadStart.release();
			 Looper.loop();
			 Log.d("lcp", "thread end");
		 }
	}

	/**
	 * Posted to the main thread when a parse succeeds: clears currentBig so a rebuilt page won't
	 * reuse the still image, then starts frame playback for the page matching path.
	 */
	class GifFinishRunnable implements Runnable
	{
		public String path;
		
		GifFinishRunnable( String path )
		{
			this.path = path;
		}
		
		@Override
		public void run() 
		{
			currentBig = null;
			mPlaying = true;
			
			// If the path matches no page, position is -1, which never equals mPosition, so no
			// frame is drawn.
			new Thread( new PlayGifRunnable( getBitmapPosition( path ) ) ).start();
		}
	}

	class PlayGifRunnable implements Runnable
	{
		public int  position;
		
		PlayGifRunnable( int position )
		{
			this.position = position;
		}
		
		@Override
		public void run() 
		{
			// Stops when the page changes (mPlaying false), the decoder is freed, or no frame is
			// left. The field is read once per frame, as another thread may null it at any time.
			GifDecoder decoder;
			while( mPlaying && ( decoder = mGifDecoder ) != null )
			{
				GifFrame frame = decoder.next();
				if( frame == null )
					break;
				
				// Shared field: UpdateImageRunnable draws whatever frame it holds when it runs,
				// which may be a later one.
				currentImage = frame.image;
				long delay = frame.delay;
				
				if( mMainThreadHandler == null )
					break;
				
				mMainThreadHandler.post( new UpdateImageRunnable(position ) );
				
				// Waits the frame's delay before decoding the next frame.
				SystemClock.sleep(delay);
			}
		}
		
	}
	
	class UpdateImageRunnable implements Runnable
	{
		public int position;
		
		UpdateImageRunnable( int position )
		{
			this.position = position;
		}

		@Override
		public void run() 
		{
			
			UpdateImage();
		}
		
		private void UpdateImage()
		{
			// Draws only while its page is still the selected one.
			if( currentImage != null && position == mPosition )
			{
				if( mImageViewList[ position ] != null )
					mImageViewList[ position ].setImageBitmap( currentImage );
			}
		}
	}
	
	class MyGifAction implements GifAction
	{
		public String  path;
		
		MyGifAction( String path )
		{
			this.path = path;
		}
		
		@Override
		public void parseOk(boolean parseStatus, int frameIndex) 
		{
			if(parseStatus) 
			{
				if( frameIndex == -1 )
				{
					mMainThreadHandler.post( new GifFinishRunnable( path ) );
				}
			}
			else
			{
				if( frameIndex == -1)
				{

					if( mGifDecoder != null )
					{
						mGifDecoder.free();
						mGifDecoder=null;
					}
				}
			}
		}
	}
	
	/**
	 * Built while the activity object is constructed on the main thread, so its messages run on
	 * the main looper.
	 */
	Handler mMainThreadHandler=new Handler() 
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) 
		{
				switch(msg.what)
				{
					case MSG_THUM_LOADED:
					{
						String path;
						Bitmap bitmap;
						Pair<String, Bitmap> p=(Pair	<String, Bitmap>)msg.obj;
						
						path		=	p.first;
						bitmap		=	p.second;
						
						updateBitmap(path, bitmap);
						mViewPagerAdapter.notifyDataSetChanged( );
						break;
					}
					case MSG_BIG_LOADED:
					{
						String path;
						Bitmap bitmap;
						String sound;
						Pair<String, Pair<Bitmap, String>> p		=	(Pair<String, Pair<Bitmap, String>>)msg.obj;
						
						path=p.first;
						bitmap=p.second.first;
						sound=p.second.second;
						
						// The sound plays even when the page is no longer selected; only the image
						// is dropped.
						PlaySound(sound);
						
						int position = getBitmapPosition( path );
						if( position == mPosition)					//确保加载完毕时,浏览的图象确实是当前图象 .如果不是的话就废弃掉.. 释放内存
						{
							updateBitmap(path, bitmap);
							currentBig = bitmap;
						}
						mViewPagerAdapter.notifyDataSetChanged( );
						break;
					}
				}
		}
	};
}
