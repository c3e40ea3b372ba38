/*
 * Shows a full-screen, swipeable, zoomable gallery of the images whose URLs arrive in the "urls"
 * intent extra, starting at the page given by the "position" extra. Nothing is laid out until the
 * bound service connects. onConnect then registers the image listener and calls init, which builds
 * one bitmap per URL from local copies (the original first, then the regular copy, then a
 * placeholder drawable) and asks the service to fetch originals. When the service reports a loaded
 * image, the matching slots in mBitmaps and any page view already created are replaced, and an
 * original image may carry a sound that is played.
 */
package com.zenletec.photoviewer;

import uk.co.senab.photoview.PhotoViewAttacher;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenletec.tuku.Global;
import com.zenletec.tuku.R;
import com.zenletec.tuku.ShuoService;
import com.zenletec.tuku.ShuoServiceConnection;
import com.zenletec.tuku.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ViewPagerActivity extends Activity 
{	
    /**
     * One bitmap per URL, at the same index as the urls array; the adapter's getCount is its size.
     */
    ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();

    SamplePagerAdapter mViewPagerAdapter;
    /**
     * Both arrays are sized to the URL count in init and filled only as instantiateItem creates
     * pages, so a slot stays null for a page never shown.
     */
    PhotoViewAttacher[] mAttacherList;
    ImageView[] mImageViewList;
    /**
     * Index of the page currently shown; onPageSelected resets the zoom of this page before moving
     * it to the new one.
     */
    int mPosition;
    ShuoServiceConnection mServiceConn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		PushAgent.getInstance(this).onAppStart();
		
		// Created here, used by PlaySound and StopPlay, and released in onDestroy.
		myPlayer = new MediaPlayer();
		
        // No content view is set here; init sets it once the connection listener reports the
        // service.
        mServiceConn = new ShuoServiceConnection(mConnectListener);
		Intent intent = new Intent("com.zenletec.tuku.MSG_ACTION").setPackage(getPackageName());
		bindService(intent, mServiceConn, BIND_AUTO_CREATE);
    }
    
	@Override
	protected void onResume() 
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

    
	@Override
	protected void onDestroy() 
	{
		// The listener is only added in onConnect, so it is removed only when a service is held.
		if(mServiceConn.getService() != null)
			mServiceConn.getService().removeOnRecordInfoListener(mOnRecordInfoListener);
		unbindService(mServiceConn);
		
		// The player is stopped before release because it may not be used at all after release.
		StopPlay();
		myPlayer.release();
		
		super.onDestroy();
	}
	
	private void init()
	{
        mViewPager = new HackyViewPager(this);
        setContentView(mViewPager);        
		
        String[] pathArray = getIntent().getStringArrayExtra("urls");
        mPosition = getIntent().getIntExtra("position", 0);
        
        mAttacherList = new PhotoViewAttacher[pathArray.length];
        mImageViewList = new ImageView[pathArray.length];
        
        String false_content = "";
        for(int i=0; i<pathArray.length; i++)
        {
        	String path = pathArray[i];
        	
	        // The original's local name is built from the URL up to its first ".jpg". For
	        // "a/b.jpg" the prefix is "a/b", the lookup name is "a/b_org.jpg", and ".jpg" is then
	        // appended to the returned path.
	        int index = path.indexOf(".jpg");
	        String org_http_path = path.substring(0, index);
            String local_org_path = Global.getLocalImagePath(org_http_path + "_org.jpg");
            local_org_path += ".jpg";
	        
        	
            Bitmap bitmap = null;
    		if(new File(local_org_path).exists())
    		{
    			bitmap = BitmapFactory.decodeFile(local_org_path);
    		}
    		else
    		{
    			String local_path = Global.getLocalImagePath(path);
    			
    			if(new File(local_path).exists())
    				bitmap = BitmapFactory.decodeFile(local_path);
    		}
            // A missing or undecodable file falls back to the placeholder drawable, so every slot
            // in mBitmaps holds a bitmap.
            if(bitmap == null)
            	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tupian);
            
            mBitmaps.add(bitmap);
            
            // Each URL becomes one tag: two URLs give <img path="x.jpg"/><img path="y.jpg"/>, and
            // the result is sent with an empty chat id.
            false_content += "<img path=\"";
            false_content += pathArray[i];
            false_content += "\"/>";
        }
        // init runs from onConnect, so getService() is already set here.
        mServiceConn.getService().getOrgImageFromNetIfNeed("", false_content);
        
        mViewPagerAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mViewPager.setCurrentItem(mPosition);
	}
        
    ShuoService.OnRecordInfoListener mOnRecordInfoListener = new ShuoService.OnRecordInfoListener()
    {
		@Override
		public void onRecordInfoChanged(String chat_id, int love_num, int hate_num, int reply_count) 
		{
		}

		@Override
		public void onRecordImageLoaded(String chat_id, String image_path, String http_path) 
		{	
			// Every URL whose base file name occurs in http_path is updated, so one load can fill
			// several pages.
			String[] pathArray = getIntent().getStringArrayExtra("urls");
			for(int i=0; i<pathArray.length; i++)
			{
				String base_name = Global.getBaseFileName(pathArray[i]);
				if(http_path.indexOf(base_name) >= 0)
				{
		            Bitmap bitmap = BitmapFactory.decodeFile(image_path);
					if(bitmap == null)
					{
						bitmap = Global.getImage(pathArray[i]);
						if(bitmap == null)
							bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tupian);
					}
					
					// Only a path with "_org" after its first character counts as an original; any
					// sound found in it is played.
					if(image_path.indexOf("_org") > 0)
					{
						String sound = Util.getSoundFromBitmap(image_path);
						if(sound != null)
							PlaySound(sound);
					}
					
					mBitmaps.set(i, bitmap);
					// The adapter's default getItemPosition leaves pages it has already made in
					// place, so a page that has been built is updated directly here.
					if(mImageViewList[i] != null)
					{
						mImageViewList[i].setImageBitmap(mBitmaps.get(i));
						
						// Switching the scale type away and back makes the attacher apply
						// FIT_CENTER again, so the new bitmap is shown fitted.
						mAttacherList[i].setScaleType(ImageView.ScaleType.CENTER);
						mAttacherList[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
			        if(mViewPagerAdapter != null)
			        	mViewPagerAdapter.notifyDataSetChanged();
				}
			}
		}
    };

    ShuoServiceConnection.OnConnectListener mConnectListener = new ShuoServiceConnection.OnConnectListener() {
		
        @Override
        public void onConnect(ShuoService service) {
            service.addOnRecordInfoListener(mOnRecordInfoListener);
            
            init();
            
        }
        @Override
        public void onDisConnect(ShuoService service) {

        }
	};
	
    

	
	class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mBitmaps.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
        	ImageView imageView = new ImageView(container.getContext());
        	
        	// The attacher and the view are stored by position so that later image loads and page
        	// changes can reach them.
        	PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
        	mAttacherList[position] = attacher;
        	mImageViewList[position] = imageView;
        	
        	imageView.setImageBitmap(mBitmaps.get(position));
        	// update lets the attacher recompute its matrix for the bitmap just set.
        	attacher.update();
        	
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener 
	{

		@Override
		public void onPageScrollStateChanged(int state)
		{
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		{
			
		}

		@Override
		public void onPageSelected(int current_position) 
		{
	        // Resets the page being left, so it shows fitted rather than zoomed when the user
	        // swipes back to it.
	        if(mAttacherList[mPosition] != null)
	        {
				mAttacherList[mPosition].setScaleType(ImageView.ScaleType.CENTER);
				mAttacherList[mPosition].setScaleType(ImageView.ScaleType.FIT_CENTER);
	        }
	    	mPosition = current_position;
		}
	}
	
	private ViewPager mViewPager;
	private MediaPlayer myPlayer; 
	
	void PlaySound(String path)
	{
		if(path != null)
		{
			try 
			{
				// reset returns the player to idle so that a new data source can be set even while
				// a sound is playing; prepare runs synchronously before start.
				myPlayer.reset();
				myPlayer.setDataSource(path);
				if(!myPlayer.isPlaying())
				{
					myPlayer.prepare();
	    			myPlayer.start();
				}
				else
				{
					myPlayer.pause();
				}
			} catch (IOException e) 
			{
				// A failed load is only logged, and nothing plays.
				e.printStackTrace();
			}	
		}
	}
	
	void StopPlay()
	{
		if(myPlayer.isPlaying())
			myPlayer.stop();
	}
}
