/*
 * The main screen: a two-page ViewPager holding a hall list and a rank list, with two clickable
 * tab titles and settings and publish buttons. onCreate builds the tabs and the pager and binds
 * the service. Only when the connection listener reports the service are the publish, record-info
 * and user-info listeners registered and init run; init builds both lists, wires the buttons and
 * tries an automatic login. The rank list is loaded lazily, 300 ms after its tab is first
 * selected, through mHandler. onDestroy removes the listeners, logs out, clears the current user
 * id and unbinds.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContentActivity extends Activity implements LocationListener
{
	MyList mHallList;
	RankList mRankList;
	Dialog dialog;
	
	private TextView tabTitle1;
	private TextView tabTitle2;
	private TextView tabTitle3;
	private ViewPager mPager;
	private List<View> listViews; // Tab页面列表
	/**
	 * Message codes handled by mHandler.
	 */
	private final int RESET_EXIT_STATE = 1;
    private final int GET_RANK_INFO = 2;
	private View cursor;// 动画图片
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	/**
	 * Cleared by RESET_EXIT_STATE in mHandler.
	 */
	boolean mCanExit = false;
	/**
	 * Stays true until the rank tab is first selected; it guards the one-time rank load.
	 */
	boolean mFirstOpenRank = true;
	ShuoServiceConnection mServiceConn;
	
    Location mLocation;
       
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		PushAgent.getInstance(this).onAppStart();
        
        setContentView(R.layout.activity_content);
        
        InitTextView();  
        InitViewPager();
        
        // The lists are created only in init, which runs from onConnect once the bind completes.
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
	
	private void init()
	{
		//头像
		Drawable mask = getResources().getDrawable(R.drawable.head_img_mask);
		// The mask is stored in Global before the lists are built.
		Global.setHeadMaskDrawable(mask);
		
        View loadingView = findViewById(R.id.layoutFirstLoading);
        
        // The hall list gets the first pager page, an empty parameter map and the loading view for
        // its first load.
        mHallList = new MyList(
        		this,
        		listViews.get(0), 
        		"http://tuku.example/android_main_content.php", 
        		new HashMap<String, String>(),
        		Global.HALL_TABLE_NAME,
        		mServiceConn,
        		loadingView
			);
        // The rank list is only constructed here; its data is loaded by mRankList.init when the
        // rank tab is first opened.
        mRankList = new RankList(this, listViews.get(1), mServiceConn);
        
		// 设置按钮点击事件
        ImageButton buttonSetting = (ImageButton)findViewById(R.id.buttonSetting);
        buttonSetting.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				MobclickAgent.onEvent(ContentActivity.this, "setting");
				Intent intent = new Intent();
				intent.setClass(ContentActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
        
        //投稿按钮点击事件
        ImageButton publishButton = (ImageButton)findViewById(R.id.buttonPublish);
        publishButton.setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v) 
			{
				MobclickAgent.onEvent(ContentActivity.this, "tougao");
				Intent intent=new Intent();
				intent.setClass(ContentActivity.this, PublishActivity.class);
				startActivity(intent);
			}
		});
        
        loginIfNeed();
	}
	
	void loginIfNeed()
	{
	    //测试网络
	   	if(!Global.checkWeb(getApplicationContext()))
	   	   return;
	   	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		boolean auto_login = preferences.getBoolean("auto_login", false);
		if(!auto_login)
			return;
		else
		{
			final String user_id = preferences.getString("user_id", "");
			final String password = preferences.getString("password", "");
			// A saved auto-login with an empty user id or password turns auto login off, so the
			// next start does not try again.
			if(user_id.length() == 0 || password.length() == 0)
			{
				Global.setAutoLogin(getApplicationContext(), false);
				return;
			}
				
			HashMap<String, String> params_map = new HashMap<String, String>();
			params_map.put("userid", user_id);
			params_map.put("password", password);	
			
			// Credentials are sent as the "userid" and "password" parameters, and the result goes
			// to a listener that keeps the same user id.
			new NetTask(
					new LoginResultListener(user_id, password), 
					"https://tuku.example/android_user_login.php",
					true, 
					null,
					params_map
				).run();
		}
	}
	
    class LoginResultListener implements NetTask.onResultListener
	{
    	String user_id;
    	String password;
    	
    	LoginResultListener(String user_id, String pwd)
    	{
    		this.user_id = user_id;
    		this.password = pwd;
    	}
    	
		@Override
		public void onResult(String result) 
		{
			Global.ServerMsg sm = Global.analyzeReturnCode(result);
			// A fresh login and an already-logged-in reply both count as success: the user id is
			// stored and the service is told the login changed.
			if(sm.code.equals(Global.return_code_login_success) || sm.code.equals(Global.return_code_has_login))
			{
				Global.setCurrentUserId(user_id);
				mServiceConn.getService().setLoginChange(true);
			} else
			{
				// On failure, a toast appears only when the server sent message text.
				if(sm.msg.length() > 0)
					Util.toastMessage(ContentActivity.this, sm.msg);
			}
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onProviderDisabled(String provider) 
	{
        Log.d("Latitude","disable");
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
        Log.d("Latitude","enable");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
        Log.d("Latitude","status");
	}

	LocationManager locationManager;
	@Override
	public void onLocationChanged(Location location) 
	{
		// The first fix always wins because mLocation starts null; once any fix is accepted,
		// location updates are removed.
		if (isBetterLocation(location, mLocation)) 
		{
			mLocation = location;
			locationManager.removeUpdates(this);
		}
	}
	private static final long TWO_MINUTES = 2 * Global.ONE_MINUTE;
	/**
	 * Judges a new fix by age first and accuracy second. A fix more than two minutes newer wins,
	 * and one more than two minutes older loses outright. Within that window, a more accurate fix
	 * wins, a newer fix that is no less accurate wins, and a newer fix from the same provider wins
	 * if it is at most 200 m less accurate.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) 
	{
	    if (currentBestLocation == null) 
	        return true;

	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;

	    if (isSignificantlyNewer) 
	        return true;
	    else if (isSignificantlyOlder) 
	        return false;

	    // The difference is truncated to int, so a fix 0.8 m worse gives 0 and counts as equally
	    // accurate.
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	    if (isMoreAccurate) 
	        return true;
	    else if (isNewer && !isLessAccurate) 
	        return true;
	    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) 
	        return true;
	    return false;
	}

	private boolean isSameProvider(String provider1, String provider2) 
	{
	    // Two null providers count as the same provider.
	    if (provider1 == null) 
	      return provider2 == null;
	    return provider1.equals(provider2);
	}
	
	private void InitTextView() 
	{
		tabTitle1 = (TextView) findViewById(R.id.text1);

		cursor = (View) findViewById(R.id.imageViewXyz);

		// The cast applies to density alone: density 1.5 gives 1 * 5 = 5 pixels, and density 2.0
		// gives 10.
		offset = (int) getResources().getDisplayMetrics().density * 5;

		// Each title switches the pager to its own page index.
		tabTitle1.setOnClickListener(new MyOnClickListener(0));
		tabTitle2 = (TextView) findViewById(R.id.text2);
		tabTitle2.setOnClickListener(new MyOnClickListener(1));
	}
	
	private void InitViewPager() 
	{
		mPager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		// Page 0 is the hall list view and page 1 the rank list view, the order in which init
		// hands them out.
		listViews.add(inflater.inflate(R.layout.lay1, null));
		listViews.add(inflater.inflate(R.layout.lay2, null));
		
		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener 
	{
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) 
		{
			mPager.setCurrentItem(index);
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) 
		{
			Animation animation = null;
			// The titles' left edges are read at each selection, so the cursor follows their
			// laid-out positions.
			View text = findViewById(R.id.text1);
			int one = text.getLeft();
			text = findViewById(R.id.text2);
			int two = text.getLeft();
			switch (position) 
			{
			case 0:
				if (currIndex == 1) 
				{
					// Slides the cursor from the title of the page being left to the title of the
					// chosen page, both shifted left by offset.
					animation = new TranslateAnimation(
							two - offset, one - offset, 0, 0);
				} 
				break;
			case 1:
				if (currIndex == 0) 
				{
					animation = new TranslateAnimation(
							one - offset, two - offset, 0, 0);
				} 
				// Only the first visit to the rank page loads it, delayed by 300 ms through
				// mHandler.
				if(mFirstOpenRank)
				{
					mFirstOpenRank = false;
					mHandler.sendEmptyMessageDelayed(GET_RANK_INFO, 300);
				}
				break;

			default:
				break;
			}
			// currIndex is updated here so that the next selection slides from this page.
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// Finishing before onConnect leaves getService() null, and no listener was added then.
		if(mServiceConn.getService() != null) {
			mServiceConn.getService().removeOnPublishListener(mPublishListener);
			mServiceConn.getService().removeOnRecordInfoListener(mOnRecordInfoListener);
			mServiceConn.getService().removeOnGetUserInfoListener(mOnGetUserInfoListener);
			mServiceConn.getService().logout();
		}
		// The current user id is cleared even when the service never connected.
		Global.setCurrentUserId("");
		
		unbindService(mServiceConn);
		
		super.onDestroy();
	}

	ShuoServiceConnection.OnConnectListener mConnectListener = new ShuoServiceConnection.OnConnectListener() {
		
        @Override
        public void onConnect(ShuoService service) {
            // init runs only here, so the lists, buttons and auto login appear only after the
            // service connects.
            service.addOnPublishListener(mPublishListener);
            service.addOnRecordInfoListener(mOnRecordInfoListener);
            service.addOnGetUserInfoListener(mOnGetUserInfoListener);
            init();
            
            
        }
        @Override
        public void onDisConnect(ShuoService service) {

        }
	};
	
    ShuoService.OnPublishListener mPublishListener = new ShuoService.OnPublishListener()
    {
		@Override
		public void onPublished() 
		{
        	// A finished publish reloads the hall list from the network.
        	mHallList.loadNetRecord();
		}
    };
    
    ShuoService.OnRecordInfoListener mOnRecordInfoListener = new ShuoService.OnRecordInfoListener()
    {
		@Override
		public void onRecordInfoChanged(String chat_id, int love_num, int hate_num, int reply_count) 
		{
			mHallList.onRecordInfoChanged(chat_id, love_num, hate_num, reply_count);			
		}

		@Override
		public void onRecordImageLoaded(String chat_id, String image_path, String http_path) 
		{	
			// A loaded image only redraws the hall list; its data is not rebuilt.
			mHallList.mAdapter.notifyDataSetChanged();		
		}
    };

    ShuoService.OnGetUserInfoListener mOnGetUserInfoListener = new ShuoService.OnGetUserInfoListener()
    {
		@Override
		public void onGetUserInfo(Global.UserInfo info) 
		{
			// New user info is passed straight to the hall list; the detail callbacks do nothing
			// on this screen.
			mHallList.onUserInfoChanged(info);		
		}

		@Override
		public void onGetUserDetail(String user_id,	ArrayList<Pair<String, String>> infoList) 
		{		
		}

		@Override
		public void onGetUserDetailFail() 
		{		
		}
    };
    
	/**
	 * Runs delayed work on the main thread: clearing the exit flag, and the one-time rank list
	 * load sent from onPageSelected.
	 */
	Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case RESET_EXIT_STATE:
				mCanExit = false;
				break;
			case GET_RANK_INFO:
				mRankList.init();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};	
    
	public Handler guiHandler = new Handler()
	{
        public void handleMessage(android.os.Message msg) 
        {
        	// Every message is ignored, because the only case returns at once.
        	switch(msg.what)
        	{
        		default:
        			return;
        	}        
        };
	};
		
}
