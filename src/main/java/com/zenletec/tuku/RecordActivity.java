/*
 * Displays the image passed in the "path" extra, records a voice clip for it, and hands both to
 * Util.makeSoundImage before closing. onCreate configures one MediaRecorder, shows the image and
 * tries to decode it as a GIF. When parseOk reports the file fully parsed, PlayGifRunnable cycles
 * frames on a background thread and posts each one to redrawHandler, which draws it on the main
 * thread. The start button runs StartRecord and enables stop. Stop runs StopRecord, which releases
 * the recorder and calls process, and process finishes the activity.
 */
package com.zenletec.tuku;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenletec.gif.GifAction;
import com.zenletec.gif.GifDecoder;
import com.zenletec.gif.GifFrame;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

public class RecordActivity extends Activity implements View.OnClickListener, GifAction{
	//录音按钮
    private Button start;
    //停止按钮
    private Button stop;
    //录音文件的SD卡保存路径
    String soundPath;
    private TextView textView;
    
    //用于播放音频的MediaPlayer
    private MediaPlayer myPlayer;
    //用于录制音频的MediaRecorder
    private MediaRecorder myRecorder;
    
    
	/**
	 * Stays null when the image file cannot be opened or the decoder cannot be built, because
	 * onCreate swallows that exception.
	 */
	private GifDecoder mGifDecoder;
	ImageView mImageView;
	/**
	 * Loop flag for PlayGifRunnable. parseOk sets it true and onDestroy sets it false; the loop
	 * checks it only between frames.
	 */
	private boolean mPlaying = false;
	/**
	 * Latest decoded frame. The playback thread writes it and UpdateImage draws it on the main
	 * thread.
	 */
	Bitmap currentImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        setContentView(R.layout.activity_record);
        
        start = (Button)findViewById(R.id.start);
        stop = (Button)findViewById(R.id.stop);
        textView=(TextView) findViewById(R.id.textViewDes);
        
        //初始化音频播放器和录音器
        myPlayer=new MediaPlayer();
        // MediaRecorder needs the audio source, then the output format, then the encoder, in that
        // order. StartRecord adds the output file, which must come before prepare.
        myRecorder=new MediaRecorder();
       
        //设置音频录音的音频源
        myRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        //设置录制的音频输出格式
         myRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        //设置音频的编码
        myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        //判断录音文件保存的目录是否存在
        File directory = new File(Global.getPackageDirectory());
        // mkdir creates only the last directory level, so the parent of the package directory must
        // already exist for recordings to be saved.
        if(!directory.exists())
        	directory.mkdir();
        
        //给“录音”按钮添加事件监听器
        start.setOnClickListener(this);
        // Stop stays disabled until StartRecord succeeds, so the button cannot stop the recorder
        // before it has started.
        stop.setEnabled(false);
        
        //给“停止”按钮添加事件监听器
        stop.setOnClickListener(this); 
        
        
        mImageView=(ImageView) findViewById(R.id.imageView1);
    	//显示一幅图片
        String path=this.getIntent().getStringExtra("path");
		// The still image is shown first. If the file is not a GIF, or decoding fails, it stays as
		// the displayed picture.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
        mImageView.setBackgroundDrawable(null);
        mImageView.setImageBitmap(bitmap);
		//尝试按GIF解码，解码完成后播放动画
		try
		{
			// Any failure here leaves the still image in place. On success the decoder reports
			// back through parseOk, the GifAction callback registered by passing this.
			FileInputStream fis = new FileInputStream(new File(path));
			mGifDecoder=new GifDecoder(fis, this);
			mGifDecoder.start();
		}
		catch(Exception e)
		{
		}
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /**
     * Only a successful call with frameIndex -1 starts playback; every other index, and any failed
     * status, is ignored.
     */
    public void parseOk(boolean parseStatus, int frameIndex) {
	    if(parseStatus)
	    {
	    	if(frameIndex == -1)
	    	{
				mPlaying = true;
				new Thread(new PlayGifRunnable()).start();
	    	}
	    }
    }
    
    private void UpdateImage(){
    	if(currentImage!=null)
    		mImageView.setImageBitmap(currentImage);
    }
    
    /**
     * Each pass takes the next frame, stores it in currentImage and posts an empty message so the
     * main thread redraws. It then sleeps for the frame's delay in milliseconds, so a delay of 100
     * gives about ten redraws per second.
     */
    class PlayGifRunnable implements Runnable {
		public void run() {			
			while(mPlaying)
			{
				GifFrame frame = mGifDecoder.next(); 
				currentImage=frame.image;		
				long delay = frame.delay;				
				if (null == redrawHandler) 
					break;
				Message msg = redrawHandler.obtainMessage();
				redrawHandler.sendMessage(msg);
				SystemClock.sleep(delay);			
			}
		}
	};
	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there, where views may be touched. The message carries no data because
	 * the frame travels through currentImage.
	 */
	private Handler redrawHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UpdateImage();
		}
	};

	
    
    //按钮点击处理
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.start://开始录音
        	MobclickAgent.onEvent(this, "record_button");
        	StartRecord();
        	break;
        case R.id.stop://停止录音
        	MobclickAgent.onEvent(this, "stop_record_button");
        	StopRecord();
        	break;
        }
    }
    
    /**
     * The recorder is released here and never rebuilt, which is why process closes the screen
     * afterwards.
     */
    private void StopRecord()
    {
    	//停止录音
        try {
            myRecorder.stop();
        } catch (RuntimeException e) {
            // stopped before any sound was captured: the sound file stays empty
        }
        //释放录音器资源
        myRecorder.release();
        
        //使“录音”按钮可用
        start.setEnabled(true);
        //使“停止”按钮不可用
        stop.setEnabled(false);
        
        textView.setText("");
        process();
    }
    
    /**
     * A random UUID gives a unique file name in the package directory, such as "<uuid>.amr". If
     * any step throws, the buttons and soundPath keep their earlier state, so the user can press
     * record again.
     */
    private void StartRecord()
    {
    	//生成一个临时文件，将录制的音频文件保存在其中
        String temp_file=UUID.randomUUID().toString();
        String path=Global.getPackageDirectory();
        //设置录制音频文件的保存路径
        try {
				String file_name = temp_file+ ".amr";
				File file = new File(path, file_name);
				myRecorder.setOutputFile(file.getAbsolutePath());
            
				//准备录音
				file.createNewFile();
				myRecorder.prepare();
				//开始录音
				myRecorder.start();
	            //使“录音”按钮不可用
	            start.setEnabled(false);
	            //使“停止”按钮可用
	            stop.setEnabled(true);
	            textView.setText("录音开始，最多30秒");
	             
				soundPath=file.getAbsolutePath();
			} 
        catch (Exception e) {
				e.printStackTrace();
        }
    }

	/**
	 * makeSoundImage returns the combined file's path or null. Only a non-null path is broadcast
	 * to the media scanner so that galleries index it. The temporary sound is deleted either way,
	 * and the caller receives result code 1 with no data.
	 */
	private void process() {
    	String image_path=this.getIntent().getStringExtra("path");
    	String new_path=Util.makeSoundImage(image_path, soundPath);

    	if(new_path!=null)
    	{
	        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
	        
	        Uri uri = Uri.fromFile(new File(new_path));  
	        intent.setData(uri);     
	        getBaseContext().sendBroadcast(intent);
    	}
        
       	File deleteFile=new File(soundPath);
    	deleteFile.delete();

        
        this.setResult(1, null);
        this.finish();
	}
    
    @Override
    protected void onDestroy() {
    	mPlaying = false;
    	if (mGifDecoder != null) {
            mGifDecoder.free();
        }
    	
    	// When "delete_when_end" is true, the source image itself is deleted, so the caller loses
    	// that file once this screen is destroyed.
    	if(getIntent().getBooleanExtra("delete_when_end", false))
    	{
    		String image_path=this.getIntent().getStringExtra("path");
        	File f=new File(image_path);
        	f.delete();
    	}
    	
    	if (myPlayer.isPlaying()){
    		myPlayer.stop();
    		myPlayer.release();
    	}
        myPlayer.release();
        myRecorder.release();
		super.onDestroy();
	}
}
