/*
 * Runs one HTTP request off the calling thread and hands its text result to an onResultListener
 * through an Android Handler. When a bitmap list is given, the request is a multipart upload made
 * with Apache HttpClient. It reports progress and status text through an UploadBitmapListener.
 * Otherwise the request is a url-encoded GET or POST made with HttpURLConnection. Both paths add
 * version and channel_id to the query, send the cookie string from Global, and turn failures into
 * a JSON string with code and msg. mHandler is set by run or runInCurrentThread before any
 * runnable posts to it, so every listener callback runs on that Handler's thread.
 */
package com.zenletec.tuku;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetTask {
	
	/**
	 * Base address; each runnable always appends '?' and the query to it.
	 */
	String mUrl;    
	Map<String, String> mUrlParam;

	/**
	 * Sent as the url-encoded body for a plain POST, or as text parts for an upload.
	 */
	Map<String, String> mPostParam;	
	/**
	 * Each entry needs a "key" (the part name) and a "path" (the image file); a non-null list
	 * selects the upload path in run and runInCurrentThread.
	 */
	ArrayList<HashMap<String, Object>> mBitmapList;
	boolean mIsPost;
	/**
	 * Receives exactly one result string per request, either the decoded response or an error
	 * JSON.
	 */
	onResultListener mOnResultListener;
	/**
	 * Used only by the upload path, for progress and status text; it must be non-null there
	 * because messages are posted to it unconditionally.
	 */
	UploadBitmapListener mUploadBitmapListener;
	Handler mHandler;
	
    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";
    private static final String BOUNDARY = "WebKitFormBoundarywctnp61hE845jytV";
    private static final String CONTENT_TYPE = "multipart/form-data";
	
	/**
	 * Plain request; mBitmapList stays null, so run chooses NetRunnable.
	 */
	NetTask(onResultListener listener, String url, boolean isPost, Map<String, String> url_param, Map<String, String> post_param)
	{
		mOnResultListener = listener;
		mUrl = url;
		mUrlParam = url_param;
		mPostParam = post_param;
		mIsPost = isPost;
	}
	
	/**
	 * Upload request; mIsPost is not set here because the upload path always sends a POST.
	 */
	NetTask(onResultListener listener, UploadBitmapListener uploadBitmapListener, String url, Map<String, String> url_param, Map<String, String> post_param, ArrayList<HashMap<String, Object>> bitmapList)
	{
		mOnResultListener = listener;
		mUploadBitmapListener = uploadBitmapListener;
		mUrl = url;
		mUrlParam = url_param;
		mPostParam = post_param;		
		mBitmapList = bitmapList;
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this overload must be called from a
	 * thread that has one, typically the UI thread.
	 */
	void run()
	{
		run(new Handler());
	}
	
	void run(Handler handler)
	{
		mHandler = handler;
		if(mBitmapList != null)
		{
			new Thread(new NetRunnableWithBitmap(mUrl, mUrlParam, mPostParam, mBitmapList)).start();
		}
		else
		{
			new Thread(new NetRunnable(mUrl, mIsPost, mUrlParam, mPostParam)).start();
		}
	}
	
	/**
	 * For plain requests the network call blocks the calling thread, while results still reach the
	 * listener by posting to the given handler; uploads still start their own thread.
	 */
	void runInCurrentThread(Handler ui_thread_handler)
	{
		mHandler = ui_thread_handler;
		if(mBitmapList != null)
		{
			new Thread(new NetRunnableWithBitmap(mUrl, mUrlParam, mPostParam, mBitmapList)).start();
		}
		else
		{
			new NetRunnable(mUrl, mIsPost, mUrlParam, mPostParam).run();
		}
	}
	
	class NetRunnable implements Runnable
	{
		String mUrl;
		Map<String, String> mUrlParam;
		Map<String, String> mPostParam;
		boolean mIsPost;
		NetRunnable(String url, boolean isPost, Map<String, String> url_param, Map<String, String> post_param)
		{
			mUrl = url;
			mUrlParam = url_param;
			mPostParam = post_param;
			mIsPost = isPost;
		}
		public void run() {
			HttpURLConnection urlConn = null;
			try 
			{		
				// Builds "url?k1=v1&...&version=V&channel_id=C", with each key and value UTF-8
				// url-encoded; with no url params it is just "url?version=V&channel_id=C".
				String src_url = mUrl;
				src_url += "?";
				if(mUrlParam != null && mUrlParam.size() > 0)
				{
					Iterator<Entry<String, String>> iter = mUrlParam.entrySet().iterator();
					while(iter.hasNext())
					{
						Entry<String, String> entry = iter.next();
						src_url += URLEncoder.encode(entry.getKey(), "utf-8");
						src_url += "=";	
						src_url += URLEncoder.encode(entry.getValue(), "utf-8");
						src_url += "&";	
					}
				}
				src_url += "version=";	
				src_url += URLEncoder.encode(Global.VERSION, "utf-8");
				src_url += "&";				
				src_url += "channel_id=";	
				src_url += URLEncoder.encode(Global.CHANNEL_ID, "utf-8");
				URL url = new URL(src_url);
				urlConn = (HttpURLConnection)url.openConnection();		
				urlConn.setDoInput(true);
				urlConn.setDoOutput(mIsPost);
				// The same connection setup serves GET and POST. Only a POST opens the body stream
				// below, which is left empty when there are no post parameters; a GET writes its
				// would-be body nowhere, so it stays a GET.
				urlConn.setRequestMethod(mIsPost?"POST":"GET");
				urlConn.setConnectTimeout(10*1000);
				urlConn.setReadTimeout(10*1000);
				urlConn.setUseCaches(false);
				urlConn.setRequestProperty("Content-type","application/x-www-form-urlencoded");		
				urlConn.setRequestProperty("Charset", "utf-8");
				Global.GetCookieString();
				if(Global.GetCookieString().length() > 0)
				{
					urlConn.setRequestProperty("cookie", Global.GetCookieString());
				}
				urlConn.connect();
				DataOutputStream dop = new DataOutputStream(mIsPost ? urlConn.getOutputStream() : new ByteArrayOutputStream());
				// Joins pairs in the map's iteration order, placing '&' only between entries by
				// counting i, so {a:1, b:2} becomes "a=1&b=2" with no trailing separator.
				if(mPostParam != null && mPostParam.size() > 0)
				{
					Iterator<Entry<String, String>> iter = mPostParam.entrySet().iterator();
					String param = "";
					int i = 0;
					while(iter.hasNext())
					{
						Entry<String, String> entry = iter.next();
						param += URLEncoder.encode(entry.getKey(), "utf-8");
						param += "=";	
						param += URLEncoder.encode(entry.getValue(), "utf-8");
						if(i < mPostParam.size() -1)
						{
							param += "&";
						}
						i++;
					}
					// writeBytes keeps only the low byte of each char, which is enough here
					// because URLEncoder output is pure ASCII.
					dop.writeBytes(param);
				}				
				dop.flush();
				dop.close();
				// The reader uses the platform default charset, and readLine drops line breaks, so
				// a multi-line body arrives joined into one line.
				BufferedReader bufferedReader = new BufferedReader(  
	                        new InputStreamReader(urlConn.getInputStream()));  
	            String result = "";
	            String line = "";
	            while ((line = bufferedReader.readLine()) != null) 
	            {  
	            	result += line;  
	            }  
	            bufferedReader.close();
	            // Header keys are scanned from index 1, because HttpURLConnection reports the
	            // status line at index 0 with a null key. src_url is reused here only as the
	            // current header name. Every Set-Cookie header found is processed, each by its own
	            // index, and the cookies are saved straight away.
	            for (int i = 1; (src_url = urlConn.getHeaderFieldKey(i)) != null; i++)
	            {
	            	if (src_url.equalsIgnoreCase("Set-Cookie"))
	            	{
						// Cookies are stored before the result is posted, so a request started
						// from the listener already sends them.
						Global.ProcessCookieString(urlConn.getHeaderField(i));
						Global.saveCookie();
	            	}
                }
				urlConn.disconnect();			
				// The whole body is url-decoded, so '+' becomes a space; a malformed '%' sequence
				// throws IllegalArgumentException, which reaches the generic catch below as a
				// network error.
				mHandler.post(new ResultRunnable(URLDecoder.decode(result,"utf-8")));
		} 
		catch (MalformedURLException e)
		{	
			try {
				JSONObject json = new JSONObject();
				json.put("code", Global.return_code_net_error);
				json.put("msg",  "网址错误");
				mHandler.post(new ResultRunnable(json.toString()));
				} catch (Exception ignored) {

			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			try {
				JSONObject json = new JSONObject();
				json.put("code", Global.return_code_net_error);
				json.put("msg",  "网络请求超时");
				mHandler.post(new ResultRunnable(json.toString()));
				} catch (Exception ignored) {

			}
		} catch (IOException e) {
			e.printStackTrace();						
			try {
				JSONObject json = new JSONObject();
				json.put("code", Global.return_code_net_error);
				json.put("msg",  "网络发生错误");
				mHandler.post(new ResultRunnable(json.toString()));
				} catch (Exception ignored) {

			}
		} catch (Exception e) {
			e.printStackTrace();						
			try {
				JSONObject json = new JSONObject();
				json.put("code", Global.return_code_net_error);
				json.put("msg",  "网络发生错误");
				mHandler.post(new ResultRunnable(json.toString()));
				} catch (Exception ignored) {

			}
		} finally {
			if(urlConn != null)
				urlConn.disconnect();
		}
		}

	}
	
	class NetRunnableWithBitmap implements Runnable
	{
		String mUrl;
		Map<String, String> mUrlParam;
		Map<String, String> mPostParam;
		ArrayList<HashMap<String, Object>> mBitmapList;
		NetRunnableWithBitmap(String url, Map<String, String> url_param, Map<String, String> post_param, ArrayList<HashMap<String, Object>> bitmapList)
		{
			mUrl = url;
			mUrlParam = url_param;
			mPostParam = post_param;
			mBitmapList = bitmapList;
		}
		public void run() {
			try 
			{									
				// Same query-string construction as NetRunnable. An unparsable address makes the
				// HttpPost constructor throw IllegalArgumentException, which ends in the generic
				// error handler.
				String src_url = mUrl;
				src_url += "?";
				if(mUrlParam != null && mUrlParam.size() > 0)
				{
					Iterator<Entry<String, String>> iter = mUrlParam.entrySet().iterator();
					while(iter.hasNext())
					{
						Entry<String, String> entry = iter.next();
						src_url += URLEncoder.encode(entry.getKey(), "utf-8");
						src_url += "=";	
						src_url += URLEncoder.encode(entry.getValue(), "utf-8");
						src_url += "&";	
					}
				}
				src_url += "version=";	
				src_url += URLEncoder.encode(Global.VERSION, "utf-8");
				src_url += "&";				
				src_url += "channel_id=";	
				src_url += URLEncoder.encode(Global.CHANNEL_ID, "utf-8");
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext httpContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(src_url);											
				httpPost.setHeader("Charset", "utf-8");	
				if(Global.GetCookieString().length() > 0)
				{
					httpPost.setHeader("cookie", Global.GetCookieString());
				}
				
				mHandler.post(new UploadMessageRunnable("开始连接网络..."));
				// Shared with the entity below; its total_byte has to be filled in before the
				// entity is written, or the percentages are meaningless.
				MyProgressListener progressListener = new MyProgressListener();
				// post参数
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(progressListener);
			    if(mPostParam != null && mPostParam.size() > 0)
				{
					Iterator iter = mPostParam.keySet().iterator();
					while(iter.hasNext())
					{
						String key = iter.next().toString();
						String value = mPostParam.get(key);
						multipartContent.addPart(key, new StringBody(value, ContentType.DEFAULT_TEXT));
					}
				}
			    
			    mHandler.post(new UploadMessageRunnable("正在处理图片..."));
				// 遍历文件
			    ArrayList<HashMap<String, Object>> partList = new ArrayList<HashMap<String, Object>>();			    
			    // Each input image yields two parts. Key "img" becomes part "img" (processed with
			    // false) and part "img_org" (processed with true). Only the _org part carries
			    // org_path, so only it can be replaced by a GIF or sound-image variant. The source
			    // file is decoded once for each part.
			    for (int i = 0; i < mBitmapList.size(); i++) 
				{
			    	HashMap<String, Object> input_map = mBitmapList.get(i);
			    	String upload_name = input_map.get("key").toString();
			    	HashMap<String, Object> map = new HashMap<String, Object>();
			    	map.put("path", upload_name);
			    	map.put("upload_path", upload_name);
			    	Bitmap bitmap = Util.makeUploadableImage(BitmapFactory.decodeFile(input_map.get("path").toString()), false);
			    	map.put("bitmap", bitmap);
			    	partList.add(map);
			    	
			    	HashMap<String, Object> map_big = new HashMap<String, Object>();
			    	map_big.put("path", upload_name+"_org");
			    	map_big.put("upload_path", upload_name+"_org");
			    	bitmap = Util.makeUploadableImage(BitmapFactory.decodeFile(input_map.get("path").toString()), true);
			    	map_big.put("org_path", input_map.get("path"));
			    	map_big.put("bitmap", bitmap);
			    	partList.add(map_big);				    	
				}
			    
			    mHandler.post(new UploadMessageRunnable("正在上传图片，请耐心等待..."));
			    for(int i = 0; i < partList.size(); i++)
				{
			    	HashMap<String, Object> map = partList.get(i);
			    	ByteArrayOutputStream bStream = new ByteArrayOutputStream();
					((Bitmap)map.get("bitmap")).compress(CompressFormat.JPEG, 100, bStream);
					byte[] bytes = bStream.toByteArray();
					bStream.close();	
					String org_path = (String)map.get("org_path");
					if(org_path != null)
					{
						// GIF files are sent as their raw file bytes, so any animation survives
						// instead of being flattened by the JPEG re-encode; the part is still
						// labelled image/jpeg with a .jpg name.
						if(Util.IsGif(org_path)){
							//解决Gif转换问题
							try {
								FileInputStream fis = new FileInputStream(new File(org_path));
								bytes = new byte[(int) fis.getChannel().size()];
								fis.read(bytes);
								fis.close();
							} catch (Exception e) {
								 Log.d("lcp","read false");
							}
						}
						else{
							// When a sound path is found, the JPEG bytes are replaced by the
							// contents of the file made by makeSoundImage, and both temporary
							// files are then deleted. On a read failure the plain JPEG bytes are
							// kept silently.
							String sound_path = Util.getSoundFromBitmap(org_path);
							if(sound_path != null)
							{
								String sound_image_path = Util.makeSoundImage(bytes, sound_path);
								try 
								{
									FileInputStream fin = new FileInputStream(sound_image_path);
									int length = fin.available();
									byte[] buffer = new byte[length];
									fin.read(buffer);
									fin.close();						
									bytes = buffer;
									new File(sound_path).delete();
									new File(sound_image_path).delete();
								}
								catch(Exception e) 
								{
									
								}
							}
						}
					}
					// The part name is the entry's path key, and the file name is upload_path plus
					// ".jpg", for example "img_org.jpg".
					multipartContent.addPart(map.get("path").toString(), new ByteArrayBody(bytes, ContentType.create("image/jpeg"), map.get("upload_path").toString()+".jpg"));
				}
			    // Read before execute, because the progress listener divides every transferred
			    // count by this total.
			    progressListener.total_byte = (int) multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost, httpContext);   
		        HttpEntity responseEntity = response.getEntity();
		        String res = EntityUtils.toString(responseEntity);
		        httpClient.getConnectionManager().shutdown();
		        // As in NetRunnable, the body is url-decoded before it is delivered.
		        mHandler.post(new ResultRunnable(URLDecoder.decode(res,"utf-8")));
		} 
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			try {
				JSONObject json = new JSONObject();
				json.put("code", Global.return_code_net_error);
				json.put("msg",  "网络请求超时");
				mHandler.post(new ResultRunnable(json.toString()));
				} catch (Exception ignored) {

			}
		} catch (IOException e) {
			e.printStackTrace();						
			try {
				JSONObject json = new JSONObject();
				json.put("code", Global.return_code_net_error);
				json.put("msg",  "网络发生错误");
				mHandler.post(new ResultRunnable(json.toString()));
				} catch (Exception ignored) {
					
			}
		} catch (Exception e) {
			e.printStackTrace();						
			try {
				JSONObject json = new JSONObject();
				json.put("code", Global.return_code_net_error);
				json.put("msg",  "网络发生错误");
				mHandler.post(new ResultRunnable(json.toString()));
				} catch (Exception ignored) {
					
			}
		} 
		}
	}
	
	/**
	 * Carries the final string to the Handler's thread, where it calls onResult; mOnResultListener
	 * must be non-null.
	 */
	class ResultRunnable implements Runnable
	{
		private String result;
		
		ResultRunnable(String ret)
		{
			result = ret;
		}
		
		@Override
		public void run() {
			mOnResultListener.onResult(result);
		}
	}
	
	public interface onResultListener
	{
		public void onResult(String result);
	}
	public interface UploadBitmapListener
	{
		public void onProgress(int progress);
		public void onMessage(String message);
	}
	
	/**
	 * Progress and status runnables forward to mUploadBitmapListener on the Handler's thread,
	 * because the upload itself runs on a worker thread.
	 */
	class UploadProgressRunnable implements Runnable
	{
		private int progress;
		
		UploadProgressRunnable(int progress)
		{
			this.progress = progress;
		}
		
		@Override
		public void run() {
			mUploadBitmapListener.onProgress(progress);
		}
	}
	
	class UploadMessageRunnable implements Runnable
	{
		private String msg;
		
		UploadMessageRunnable(String msg)
		{
			this.msg = msg;
		}
		
		@Override
		public void run() {
			mUploadBitmapListener.onMessage(msg);				
		}
	}
	
	public class CustomMultiPartEntity extends MultipartEntity {
	    private ProgressListener listener;

	    public CustomMultiPartEntity(final ProgressListener listener) {
	        super();
	        this.listener = listener;
	    }

	    public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
	        super(mode);
	        this.listener = listener;
	    }

	    public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
	        super(mode, boundary, charset);
	        this.listener = listener;
	    }

	    @Override
	    public void writeTo(final OutputStream outstream) throws IOException {
	        super.writeTo(new CountingOutputStream(outstream, this.listener));
	    }

	    public class CountingOutputStream extends FilterOutputStream {

	        private final ProgressListener listener;
	        private long transferred;

	        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
	            super(out);
	            this.listener = listener;
	            this.transferred = 0;
	        }

	        /**
	         * The count is cumulative over the whole entity, and the listener fires once per write
	         * call. FilterOutputStream.write(byte[]) goes through this overload, so array writes
	         * are counted too.
	         */
	        public void write(byte[] b, int off, int len) throws IOException {
	            out.write(b, off, len);
	            this.transferred += len;
	            this.listener.transferred(this.transferred);
	        }

	        public void write(int b) throws IOException {
	            out.write(b);
	            this.transferred++;
	            this.listener.transferred(this.transferred);
	        }
	    }
	}
	
	interface ProgressListener {

	    void transferred(long num);
	}
	
	class MyProgressListener implements ProgressListener
	{
		int total_byte;
		public void transferred(long num) 
		{
			// The float division prevents the integer truncation to zero that long/int division
			// would cause; for example, 50000 of 200000 bytes gives 25. A total_byte of 0 gives
			// infinity or NaN, which casts to Integer.MAX_VALUE or 0.
			mHandler.post(new UploadProgressRunnable((int)(num/(float)total_byte*100)));
		}
	}
}
