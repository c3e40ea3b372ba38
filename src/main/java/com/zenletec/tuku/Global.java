/*
 * Holds the app's shared static state and the helpers around it. The state covers the cookie map,
 * the SQLite handle behind the local cache, the mood plates, the logged-in user id, bitmap caches
 * and screen metrics. setDataBaseConnection must run before initDatabaseTable, loadCookie or any
 * save or load, since each of them reads mSQLiteDatabase. Every database helper catches its own
 * exception and logs it, so a failure shows up only as an empty list, null, false or an unchanged
 * row. Cookies flow from ProcessCookieString into mCookieMap, are joined by GetCookieString,
 * stored by saveCookie and rebuilt by loadCookie. setDisplayParam must run before
 * extractTextToImgGrid reads the screen metrics.
 */
package com.zenletec.tuku;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Global {
	final public static boolean USE_DB_CACHE = true;
	final public static String VERSION = "6.0";
	public static final String CHANNEL_ID = "W1";
	public static final int FORCE_UPGRADE = 1;
	public static final int SUGGEST_UPGRADE = 2;
	public static final int NO_UPGRADE = 3;
	public static final int NET_ERROR = 4;
	/**
	 * The (long) cast on the first factor makes each product long; ONE_YEAR is 31,104,000,000 ms,
	 * far past the int maximum of 2,147,483,647. ONE_YEAR is 360 days, exactly 12 × ONE_MONTH, so
	 * absTimeToRelTime reports at most 11 months before it switches to years.
	 */
	public static final long ONE_MINUTE = (long)60*1000;
	public static final long ONE_HOUR = (long)3600*1000;
	public static final long ONE_DAY = (long)86400*1000;
	public static final long ONE_MONTH = (long)86400*30*1000;
	public static final long ONE_YEAR = (long)86400*360*1000;
	
	/**
	 * Codes are strings, the same type as ServerMsg.code that analyzeReturnCode fills, so any
	 * check against them needs equals rather than ==.
	 */
	public final static String return_code_net_error = "-1";
	
	public final static String return_code_not_login = "1";
	public final static String return_code_param_error = "2";
	public final static String return_code_database_error = "3";
	public final static String return_code_login_success = "4";
	public final static String return_code_login_fail = "5";
	public final static String return_code_version_need_upgrade = "6";
	public final static String return_code_version_suggest_upgrade = "7";
	public final static String return_code_version_no_upgrade = "8";
	public final static String return_code_publish_success = "9";
	public final static String return_code_publish_fail = "10";
	public final static String return_code_has_login = "11";
	public final static String return_code_user_unregister = "12";
	public final static String return_code_password_error = "13";
	public final static String return_code_logout_success = "14";
	public final static String return_code_feedback_success = "15";
	public final static String return_code_feedback_fail = "16";
	public final static String return_code_add_love_num_success = "17";
	public final static String return_code_add_love_num_fail = "18";
	public final static String return_code_has_register = "19";
	public final static String return_code_unregister = "20";
	public final static String return_code_register_failed = "21";
	public final static String return_code_register_success = "22";
	public final static String return_code_get_info_success = "23";
	public final static String return_code_set_head_img_success = "24";
	public final static String return_code_set_head_img_fail = "25";
	public final static String return_code_set_signature_success = "26";
	public final static String return_code_set_signature_fail = "27";
	public final static String return_code_set_nick_success = "28";
	public final static String return_code_set_nick_fail = "29";
	public final static String return_code_update_record_info_success = "30";
	public final static String return_code_add_hate_num_success = "31";
	public final static String return_code_add_hate_num_fail = "32";
	public final static String return_code_add_reply_success = "33";
	public final static String return_code_add_reply_fail = "34";
	public final static String return_code_get_user_replies_success = "35";
	public final static String return_code_get_rank_success = "36";
	public final static String return_code_get_rank_fail = "37";
	public final static String return_code_upload_image_success = "38";
	public final static String return_code_upload_image_fail = "39";
	
	/**
	 * These keys are what the plate column stores and what init registers in mColorMap;
	 * XQ_GUANGGAO is not registered there, so getColor returns null for it.
	 */
	public static final String XQ_PINGJING = "pingjing";//无
	public static final String XQ_GAOXING = "gaoxing";//喜
	public static final String XQ_FENNU = "fennu";//怒
	public static final String XQ_YOUSHANG = "youshang";//哀
	public static final String XQ_HAIPA = "haipa";//惧
	public static final String XQ_FANZAO = "fanzao";//烦
	public static final String XQ_JIMO = "jimo";//寂
	public static final String XQ_YUHUO = "yuhuo";//欲
	public static final String XQ_GUANGGAO = "guanggao";
	
	public static final String HALL_TABLE_NAME = "hall_record_v1_6";
	/**
	 * With no user logged in, getCurrentUserId is empty and the per-user table gets exactly this
	 * bare name.
	 */
	public static final String SELF_TABLE_NAME = "self_record_v1_6"; //後面會加上用戶id
	public static final String REPLY_TABLE_NAME = "reply_v1_6";
	public static final String LOVE_TABLE_NAME = "love_v1_6";
	public static final String HATE_TABLE_NAME = "hate_v1_6";
	public static final String REPLY_LOVE_TABLE_NAME = "reply_love_v1_6";
	public static final String USER_INFO_TABLE_NAME = "user_info_v1_6";
    public static final String IMAGE_RELATION_TABLE_NAME = "image_relation_v1_6";
    public static final String RANK_TABLE_NAME = "rank_v1_6";

	public static String mAppid = "YOUR_APP_ID";
	/**
	 * Cookie name to value; a HashMap, so GetCookieString joins the pairs in no fixed order. A
	 * later cookie with the same name replaces the earlier value.
	 */
	public static Map<String, String> mCookieMap = new HashMap<String, String>();
	/**
	 * An empty string means nobody is logged in; hasLogin tests only its length.
	 */
	private static String currentUserId = "";
	
	/**
	 * Null until setDataBaseConnection; every helper below dereferences it inside its try block,
	 * so an early call is caught and logged rather than propagated.
	 */
	static private SQLiteDatabase mSQLiteDatabase;
	
	/**
	 * mColorMap and mColorList hold the same ColorPair objects: the list keeps registration order,
	 * and the map gives lookup by plate name. Only addXinQing fills them.
	 */
	static private HashMap<String, ColorPair> mColorMap = new HashMap<String, ColorPair>();
	static private ArrayList<ColorPair> mColorList = new ArrayList<ColorPair>();
	
	static Drawable mHeadMaskDrawable = null;
	
	/**
	 * Fields follow the column order of the record table's select, and the loaders fill them by
	 * column index.
	 */
	static public class MainRecord {
		public int chat_id;
		public String user_id;
		public String nickname;
		public String content;
		public String chat_time;
		public int love_num;
		public int hate_num;
		public int reply_count;
		public String plate;
	}
	
	static public class ReplyRecord {
		public int chat_id;
		public int reply_id;
		public String user_id;
		public String nickname;
		public String content;
		public String chat_time;
		public int love_num;
	}
	
	/**
	 * init passes a drawable resource id as bk_color and a color resource id as text_color, not
	 * ARGB values.
	 */
	static class ColorPair {
		int bk_color;
		int text_color;
		String text;
		String name;
		
		ColorPair(String name, int bk_color, int text_color, String text) {
			this.bk_color = bk_color;
			this.text_color = text_color;
			this.text = text;
			this.name = name;
		}
	}
	
	/**
	 * Returns null for a plate that was never registered, or for any plate before init has run.
	 */
	public static ColorPair getColor(String plate) {
		return mColorMap.get(plate);
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that changes it changes what later callers
	 * see.
	 */
	public static ArrayList<ColorPair> getColorList() {
		return mColorList;
	}
	
	
	/**
	 * Pairs are written as key=value and joined with ";" without spaces; for a map {a=1, b=2} the
	 * result is "a=1;b=2" or "b=2;a=1". An empty map yields "".
	 */
	public  static String GetCookieString() {
		// 获取迭代器
        Iterator<String> iter = mCookieMap.keySet().iterator();
        
        String cookieString = "";
         
        // 迭代
        while (iter.hasNext()) {
             
        	// A separator goes before every pair except the first, which is detected by the string
        	// still being empty.
        	if (cookieString.length() > 0) {
        		cookieString += ";";
        	}
        	
            // key 
            String key = iter.next();
             
            // value
            String value = mCookieMap.get(key);
             
            cookieString += key;
            cookieString += "=";
            cookieString += value;
        }
        
        return cookieString;
	}
	
	public static void ProcessCookieString(String cookie) {
		// Only the first "name=value" segment of a header is kept; the attributes after the first
		// ";" are dropped. A segment with no "=" is ignored; the value runs from the first "=" on,
		// so it may contain "=".
		String cookies[] = cookie.split(";");
		// A string made only of semicolons, such as ";;", splits to zero elements because split
		// drops trailing empty strings, hence this guard.
		if (cookies.length > 0) {
			String cookieIdAndContent[] = cookies[0].split("=", 2);
			if (2 == cookieIdAndContent.length) {
				mCookieMap.put(cookieIdAndContent[0], cookieIdAndContent[1]);
			}
		}
	}
	
	/**
	 * Must be called before any other database helper here.
	 */
	public static void setDataBaseConnection(SQLiteDatabase db) {
		mSQLiteDatabase = db;
	}
	
	/**
	 * Delete-then-insert keeps the cookie table at one row holding the joined string. If the
	 * delete throws, the insert in the same try is skipped.
	 */
	public static void saveCookie() {
		try{
			//首先清空數據
			String sqlDeleteAll = "delete from cookie;";
			mSQLiteDatabase.execSQL(sqlDeleteAll);
			
			// The joined cookie string passes through Util.sqliteEncode before being placed inside
			// the quotes.
			String sqlInsertData = "insert into cookie (cookie) values ('" + Util.sqliteEncode(GetCookieString()) + "');";
			mSQLiteDatabase.execSQL(sqlInsertData);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
	}
	
	public static void deleteCookie() {
		try{
			//首先清空數據
			String sqlDeleteAll = "delete from cookie;";
			mSQLiteDatabase.execSQL(sqlDeleteAll);
			// The map is replaced only after the delete succeeds, so a failed delete leaves the
			// in-memory cookies in place.
			mCookieMap  = new HashMap<String, String>();
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
	}
	
	/**
	 * Stores one post row in the given record table. chat_id is the primary key, so inserting an
	 * id already present fails, the exception is logged and the stored row keeps its old values;
	 * updateRecordInfo is the way to change counters of an existing row.
	 */
	public static void saveRecord(String table_name, int chat_id, String user_id, String nickname, String content, String chat_time,
			int love_num, int hate_num, int reply_count,String plate) {
		try{
			String sqlInsertData = "insert into " + table_name + " (chat_id, user_id, nickname, content, chat_time, love_num, hate_num, reply_count, plate) values ("
				+ Integer.toString(chat_id) + ", " 
				+ "?, '"
				+ Util.sqliteEncode(nickname) + "', '"
				+ Util.sqliteEncode(content) + "', "
				+ "?, "
				+ Integer.toString(love_num) + ", "
				+ Integer.toString(hate_num) + ", "
				+ Integer.toString(reply_count) + ", "
				+ "?);";
			// The three bind values fill the three ? placeholders in the order they appear in the
			// statement: user_id, chat_time, then plate.
			mSQLiteDatabase.execSQL(sqlInsertData, new Object[] { user_id, chat_time, plate });
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
	}
	
	/**
	 * Stores one reply; its chat_id is the primary key of the reply table, so a duplicate id is
	 * rejected and logged like in saveRecord.
	 */
	static void saveReply(int chat_id, int reply_id, String user_id, String nickname, String content, String chat_time, int love_num) {
		try{
			String sqlInsertData = "insert into " + REPLY_TABLE_NAME + " (chat_id, reply_id, user_id, nickname, content, chat_time, love_num) values ("
				+ Integer.toString(chat_id) + ", "
				+ Integer.toString(reply_id) + ", "
				+ "?, '"
				+ Util.sqliteEncode(nickname) + "', '"
				+ Util.sqliteEncode(content) + "', "
				+ "?, "
				+ Integer.toString(love_num) + ");";
			mSQLiteDatabase.execSQL(sqlInsertData, new Object[] { user_id, chat_time });
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
	}
	
	/**
	 * Pages through a record table newest first. less_than_chat_id of 0 starts from the newest
	 * row; num of 0 or less means no limit. With less_than_chat_id 500 and num 20, the rows come
	 * back as up to 20 posts with chat_id below 500, highest first, and passing the last one's
	 * chat_id fetches the next page. On error, the rows read so far are returned.
	 */
	public static ArrayList<MainRecord> loadRecordData(String table_name, int less_than_chat_id, int num) {
		ArrayList<MainRecord> records = new ArrayList<MainRecord>();
		try {
			String sql = "select chat_id, user_id, nickname, content, chat_time, love_num, hate_num, reply_count, plate from " + table_name + " ";
			if (less_than_chat_id != 0) {
				sql += "where chat_id < " + Integer.toString(less_than_chat_id) + " ";
			}
			sql += " order by chat_id desc ";
			if (num > 0) {
				sql += " limit " + Integer.toString(num);
			}
			sql += ";";
			Cursor cursor = mSQLiteDatabase.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				MainRecord record = new MainRecord();
				record.chat_id = cursor.getInt(0);
				record.user_id = cursor.getString(1);
				record.nickname = cursor.getString(2);
				record.content = cursor.getString(3);
				record.chat_time = cursor.getString(4);
				record.love_num = cursor.getInt(5);
				record.hate_num = cursor.getInt(6);
				record.reply_count = cursor.getInt(7);
				record.plate = cursor.getString(8);
				records.add(record);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		return records;
	}
	
	/**
	 * Reads cached user rows ordered by score, highest first; num of 0 or less returns all rows.
	 */
	public static ArrayList<UserInfo> loadRankData(int num) {
		ArrayList<UserInfo> rankInfos = new ArrayList<Global.UserInfo>();
		try {
			String sql = "select user_id, nickname, signiture, head_img, third_party, email, update_time, score from " + USER_INFO_TABLE_NAME + " ";
			sql += " order by score desc ";
			if (num > 0) {
				sql += " limit " + Integer.toString(num);
			}
			sql += ";";
			Cursor cursor = mSQLiteDatabase.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				UserInfo userInfo = new UserInfo();
				userInfo.user_id = cursor.getString(0);
				userInfo.nickname = cursor.getString(1);
				userInfo.signiture = cursor.getString(2);
				userInfo.head_img = cursor.getString(3);
				userInfo.third_party = cursor.getString(4);
				userInfo.email = cursor.getString(5);
				userInfo.update_time = cursor.getString(6);
				// Score is read as an integer and stored back as a string, so UserInfo.score is
				// always a decimal string here.
				userInfo.score = Integer.toString(cursor.getInt(7));
				rankInfos.add(userInfo);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		return rankInfos;
	}
	
	//根據chat_id獲得圖片信息
	public static MainRecord getInfoByChatId(String chat_id) {
		try {
			String sql = "select chat_id, user_id, nickname, content, chat_time, love_num, hate_num, reply_count, plate from " + HALL_TABLE_NAME
					+ " where chat_id=?;";
			Cursor cursor = mSQLiteDatabase.rawQuery(sql, new String[] { chat_id });
			if (cursor.moveToNext()) {
				MainRecord record = new MainRecord();
				record.chat_id = cursor.getInt(0);
				record.user_id = cursor.getString(1);
				record.nickname = cursor.getString(2);
				record.content = cursor.getString(3);
				record.chat_time = cursor.getString(4);
				record.love_num = cursor.getInt(5);
				record.hate_num = cursor.getInt(6);
				record.reply_count = cursor.getInt(7);
				record.plate = cursor.getString(8);
				cursor.close();
				return record;
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
		return null;
	}
	
	//great_than_chat_id：要比這個大
	public static ArrayList<ReplyRecord> loadReply(String reply_id, int great_than_chat_id, int num) {
		ArrayList<ReplyRecord> records = new ArrayList<ReplyRecord>();
		try {
			String sql = "select chat_id, reply_id, user_id, nickname, content, chat_time, love_num from " + REPLY_TABLE_NAME + " where reply_id=";
			sql += "?";
			sql += " ";
			if (great_than_chat_id != 0) {
				sql += "and chat_id > " + Integer.toString(great_than_chat_id) + " ";
			}
			sql += " order by chat_id asc ";
			if (num > 0) {
				sql += " limit " + Integer.toString(num);
			}
			sql += ";";
			Cursor cursor = mSQLiteDatabase.rawQuery(sql, new String[] { reply_id });
			while (cursor.moveToNext()) {
				ReplyRecord record = new ReplyRecord();
				record.chat_id = cursor.getInt(0);
				record.reply_id = cursor.getInt(1);
				record.user_id = cursor.getString(2);
				record.nickname = cursor.getString(3);
				record.content = cursor.getString(4);
				record.chat_time = cursor.getString(5);
				record.love_num = cursor.getInt(6);
				records.add(record);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		return records;
	}
	
	//刪除數據庫，重新初始化必要
	static void deleteDatabase(Context context) {
		try {
			context.deleteDatabase("tuku");
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
	}
	
	/**
	 * The size check makes repeat calls add nothing. The order of these calls is the order
	 * getColorList returns.
	 */
	public static void init() {
		if (mColorList.size() <= 0) {
			addXinQing(new ColorPair(XQ_PINGJING, R.drawable.xinqing_pingjing, R.color.main_text, "无"));
			addXinQing(new ColorPair(XQ_GAOXING, R.drawable.xinqing_gaoxing, R.color.main_text, "喜"));
			addXinQing(new ColorPair(XQ_FENNU, R.drawable.xinqing_fennu, R.color.main_text, "怒"));
			addXinQing(new ColorPair(XQ_YOUSHANG, R.drawable.xinqing_youshang, R.color.main_text, "哀"));
			addXinQing(new ColorPair(XQ_HAIPA, R.drawable.xinqing_haipa, R.color.main_text, "惧"));
			addXinQing(new ColorPair(XQ_FANZAO, R.drawable.xinqing_fanzao, R.color.main_text, "烦"));
			addXinQing(new ColorPair(XQ_JIMO, R.drawable.xinqing_jimo, R.color.main_text, "寂"));
			addXinQing(new ColorPair(XQ_YUHUO, R.drawable.xinqing_yuhuo, R.color.main_text, "欲"));
		}
	}
	
	/**
	 * A repeated name would replace the map entry but append a second list entry.
	 */
	private static void addXinQing(ColorPair cp) {
		mColorMap.put(cp.name, cp);
		mColorList.add(cp);
	}
	
	/**
	 * Every statement uses "if not exists", so calling this again is harmless. Each statement has
	 * its own try, so one failing table does not stop the rest. The per-user table name is taken
	 * from the user id current at call time.
	 */
	public static void initDatabaseTable() {
		//創建錶
		createRecordTable(HALL_TABLE_NAME);
		createRecordTable(SELF_TABLE_NAME + getCurrentUserId());
		
		// Reply rows are keyed by their own chat_id; the reply_id column is the one loadReply
		// filters on.
		String sqlCreateReply = "create table if not exists " + REPLY_TABLE_NAME + " (chat_id int unsigned primary key,"
			+ "user_id varchar(50) not null,"
			+ "reply_id int unsigned not null,"
			+ "nickname varchar(50) not null,"
			+ "content text,"
			+ "chat_time datetime not null,"
			+ "love_num int unsigned not null"
			+ ");";
		try {
			mSQLiteDatabase.execSQL(sqlCreateReply);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
		// A single text column; loadCookie reads it as column 0.
		String sqlCreateCookie = "create table if not exists cookie (cookie text);";
		try {
			mSQLiteDatabase.execSQL(sqlCreateCookie);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
		// The love, hate and reply-love tables each hold just a set of ids. The primary key makes
		// a second insert of the same id fail, and the chat*Is* checks only test presence.
		String sqlCreateLove = "create table if not exists " + LOVE_TABLE_NAME + " (chat_id int unsigned not null primary key);";
		try {
			mSQLiteDatabase.execSQL(sqlCreateLove);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
		
		String sqlCreateHate = "create table if not exists " + HATE_TABLE_NAME + " (chat_id int unsigned not null primary key);";
		try {
			mSQLiteDatabase.execSQL(sqlCreateHate);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
		String sqlCreateReplyLove = "create table if not exists " + REPLY_LOVE_TABLE_NAME + " (chat_id int unsigned not null primary key);";
		try {
			mSQLiteDatabase.execSQL(sqlCreateReplyLove);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
		// score defaults to 0, but saveUserInfo always writes it explicitly through
		// formatIntString.
		String sqlCreateUserInfo = "create table if not exists " + USER_INFO_TABLE_NAME + " ("
			+ "user_id varchar(50) not null primary key, "
			+ "nickname varchar(50) not null, "
			+ "signiture varchar(100), "
			+ "head_img text, "
			+ "third_party varchar(50), "
			+ "email varchar(50), "
			+ "update_time datetime,  "
			+ "score int unsigned not null default 0);";
		try {
			mSQLiteDatabase.execSQL(sqlCreateUserInfo);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
	}
	
	/**
	 * The same schema serves the hall table and each per-user table; the column order matches the
	 * select list in loadRecordData and getInfoByChatId.
	 */
	public static void createRecordTable(String table_name) {
		String sqlCreateRecord = "create table if not exists " + table_name + " (chat_id int unsigned primary key,"
			+ "user_id varchar(50) not null,"
			+ "nickname varchar(50) not null,"
			+ "content text,"
			+ "chat_time datetime not null,"
			+ "love_num int unsigned not null default 0,"
			+ "hate_num int unsigned not null default 0,"
			+ "reply_count int unsigned not null default 0,"
			+ "plate varchar(30)"
			+ ");";
		try {
			mSQLiteDatabase.execSQL(sqlCreateRecord);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
	}
	
	/**
	 * Each stored row, the joined "k1=v1;k2=v2" string, is split back into its cookies, each going
	 * through ProcessCookieString.
	 */
	public static void loadCookie() {
		try {
			Cursor cursor = mSQLiteDatabase.rawQuery("select * from cookie", null);
			while (cursor.moveToNext()) {
				// Cookies are merged into the existing map rather than replacing it. A stored
				// "a=1;b=2" becomes two ProcessCookieString calls, and a name already in the map
				// takes the stored value.
				String cookie = cursor.getString(0);
				for (String one : cookie.split(";"))
					ProcessCookieString(one);
				Log.d("loadCookie", "cookie loaded");
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
	}
	
	/**
	 * Changes what hasLogin reports and which per-user table a later initDatabaseTable creates.
	 */
	public static void setCurrentUserId(String current_user_id) {
		currentUserId = current_user_id;
	}
	
	public static String getCurrentUserId() {
		return currentUserId;
	}
	
	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" time, read in the default time zone, into a coarse age label.
	 * A string that cannot be parsed is returned unchanged, and a time in the future gives "".
	 * Each unit is floor-divided; 90 minutes is 5,400,000 ms, at least ONE_HOUR, and 5,400,000 /
	 * 3,600,000 = 1, giving "1小时前". 45 days is past ONE_MONTH and gives "1月前".
	 */
	public static String absTimeToRelTime(String absTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date;
		try {
			date = sdf.parse(absTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return absTime;
		}   
		Date curTimeDate = new Date(System.currentTimeMillis());
		long timePassed = curTimeDate.getTime() - date.getTime();
		String value;
		if (timePassed < 0) {
			value = "";
		} else if (timePassed < ONE_MINUTE) {
			value = "刚刚";
		} else if (timePassed < ONE_HOUR) {
			long timeIntoFormat = timePassed / ONE_MINUTE;        
			value = timeIntoFormat + "分钟前";  
		} else if (timePassed < ONE_DAY) {  
			long timeIntoFormat = timePassed / ONE_HOUR;        
			value = timeIntoFormat + "小时前";  
		} else if (timePassed < ONE_MONTH) {  
			long timeIntoFormat = timePassed / ONE_DAY;        
			value = timeIntoFormat + "天前";  
		} else if (timePassed < ONE_YEAR) {  
			long timeIntoFormat = timePassed / ONE_MONTH;        
			value = timeIntoFormat + "月前";  
		} else {  
			long timeIntoFormat = timePassed / ONE_YEAR;        
			value = timeIntoFormat + "年前";  
		}
		return value;
	}
	
	/**
	 * Takes milliseconds since the epoch and formats the date part in the default time zone;
	 * 86,400,000 gives "1970-01-02" in a UTC zone.
	 */
	public static String convertIntTimeToDateString(long intTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date(intTime);
		return sdf.format(date);
	}
	
	/**
	 * True only when the love table holds this id; a failed query gives false.
	 */
	static boolean chatIdIsLoved(int chat_id) {
		try {
			Cursor cursor = mSQLiteDatabase.rawQuery("select * from " + LOVE_TABLE_NAME + " where chat_id=" + Integer.toString(chat_id) + ";", null);
			if (cursor.moveToNext()) {
				cursor.close();
				return true;
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		return false;
	}
	
	static boolean chatIdIsHated(int chat_id) {
		try {
			Cursor cursor = mSQLiteDatabase.rawQuery("select * from " + HATE_TABLE_NAME + " where chat_id=" + Integer.toString(chat_id) + ";", null);
			if (cursor.moveToNext()) {
				cursor.close();
				return true;
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		return false;
	}
	
	
	/**
	 * Reply ids are stored in the chat_id column of the reply-love table, so this query matches on
	 * that column.
	 */
	public static boolean replyIdIsLoved(int reply_id) {
		try {
			Cursor cursor = mSQLiteDatabase.rawQuery("select * from " + REPLY_LOVE_TABLE_NAME + " where chat_id=" + Integer.toString(reply_id) + ";", null);
			if (cursor.moveToNext()) {
				cursor.close();
				return true;
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		return false;
	}
	
	/**
	 * Insert only; marking the same id twice fails on the primary key and is logged, leaving one
	 * row.
	 */
	static void setChatIdLoved(int chat_id) {
		try {
			String sqlInsertData = "insert into " + LOVE_TABLE_NAME + " (chat_id) values ("
				+ Integer.toString(chat_id) + ");";
			mSQLiteDatabase.execSQL(sqlInsertData);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
	}
	
	static void setChatIdHated(int chat_id) {
		try {
			String sqlInsertData = "insert into " + HATE_TABLE_NAME + " (chat_id) values ("
				+ Integer.toString(chat_id) + ");";
			mSQLiteDatabase.execSQL(sqlInsertData);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
	}
	
	
	static void setReplyIdLoved(int reply_id) {
		try {
			String sqlInsertData = "insert into " + REPLY_LOVE_TABLE_NAME + " (chat_id) values ("
				+ Integer.toString(reply_id) + ");";
			mSQLiteDatabase.execSQL(sqlInsertData);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
	}
	
	/**
	 * Overwrites the three counters with the given absolute values rather than adding to them;
	 * when no row has this chat_id nothing changes.
	 */
	public static void updateRecordInfo(String table_name, int chat_id, int love_num, int hate_num, int reply_count) {
		try {
			String sql = "update " + table_name + " set love_num=" + Integer.toString(love_num) + ", "
			+ "hate_num=" + Integer.toString(hate_num) + ", " 
			+ "reply_count=" + Integer.toString(reply_count)
			+ " where chat_id=" + Integer.toString(chat_id) + ";";
			mSQLiteDatabase.execSQL(sql);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
	}
	
	/**
	 * Matches the reply by its own chat_id, the reply table's primary key.
	 */
	public static void updateReplyInfo(int chat_id, int love_num) {
		try {
			String sql = "update " + REPLY_TABLE_NAME + " set love_num=" + Integer.toString(love_num) 
				+ " where chat_id=" + Integer.toString(chat_id) + ";";
			mSQLiteDatabase.execSQL(sql);
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
		
	}
	
	/**
	 * The local file name is the base name without ".jpg". "/upload/pic_01.jpg" maps to
	 * ".../com.zenletec.tuku/pic_01", and a path with no match gives a path ending in "/".
	 */
	public static String getLocalImagePath(String http_path) {
		//處理圖片
		String base_file_name = getBaseFileName(http_path);
		File dir = new File(Environment.getExternalStorageDirectory(), "com.zenletec.tuku");
		return dir.getAbsolutePath() + "/" + base_file_name;		
	}
	
	public static String getBaseFileName(String http_path) {
		// Needs a "/", then letters, digits, "_" or "-", then a lower-case ".jpg"; the first match
		// wins. "/img/a-1.jpg" gives "a-1", while ".JPG" or a name containing a dot gives "".
		Pattern p = Pattern.compile("/([_a-zA-Z0-9\\-]+?)\\.jpg");
		Matcher m = p.matcher(http_path);
		if (m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}
	
	/**
	 * Only builds the path; it does not create the directory.
	 */
	public static String getPackageDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory(), "com.zenletec.tuku");
		return dir.getAbsolutePath();
	}
	
	/**
	 * mkdir creates one level only, so the package directory has to exist before the temp
	 * directory can be made. The mkdir results are not checked, and the path is returned either
	 * way.
	 */
	public static String getTempDirectory() {
		File packageDir = new File(getPackageDirectory());
		if (!packageDir.exists()) {
			packageDir.mkdir();
		}
		File tempDir = new File(packageDir.getAbsoluteFile(), "temp");
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		return tempDir.getAbsolutePath();
	}
	
	/**
	 * Only builds the path; nothing here creates this directory.
	 */
	public static String getTukuDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory(), "有声图库");
		return dir.getAbsolutePath();		
	}
	
	public static boolean hasLogin() {
		return currentUserId.length() > 0;
	}
	
	/**
	 * Both fields stay "" for whatever analyzeReturnCode could not read.
	 */
	static public class ServerMsg {
		String code = "";
		String msg = "";
	}
	
	/**
	 * Expects a top-level JSON object with "code" and "msg". Any other input, such as an array,
	 * fails the cast and is logged. If "code" is read but "msg" is missing, code keeps its value
	 * and msg stays "".
	 */
	public static ServerMsg analyzeReturnCode(String retMsg) {
		ServerMsg sm = new ServerMsg();
		try {
			JSONTokener jsonParser = new JSONTokener(retMsg);
			JSONObject jobject = (JSONObject) jsonParser.nextValue();
			sm.code = jobject.getString("code");
			sm.msg = jobject.getString("msg");
		} catch (Exception e) {
			Log.e("lcp", "analyzeReturnCode json error");
		}
		return sm;
	}
	
	/**
	 * Any string parseInt rejects, including null, " 12" and "1.5", becomes "0", so the result can
	 * always be placed in SQL as a bare number.
	 */
	private static String formatIntString(String strNum) {
		int num = 0;
		try {
			num = Integer.parseInt(strNum);
		} catch (Exception e) {
			
		}
		return Integer.toString(num);
	}
	
	/**
	 * Upserts by user_id: an existing row is updated, otherwise a new one is inserted. Either way,
	 * score is normalised through formatIntString.
	 */
	public static void saveUserInfo(UserInfo userInfo) {
		try {
			String sqlQueryString = "select * from " + USER_INFO_TABLE_NAME + " where user_id=?;";
			Cursor cursor = mSQLiteDatabase.rawQuery(sqlQueryString, new String[] { userInfo.user_id });
			if (cursor.moveToNext()) {
				String sqlUpdate = "update " + USER_INFO_TABLE_NAME + " set "
					+ "nickname='" + Util.sqliteEncode(userInfo.nickname) + "', "
					+ "signiture='" + Util.sqliteEncode(userInfo.signiture) + "', "
					+ "head_img=?, "
					+ "third_party=?, "
					+ "email='" + Util.sqliteEncode(userInfo.email) + "', "
					+ "update_time=?, "
					+ "score=" + formatIntString(userInfo.score)
					+ " where user_id=?;";
				mSQLiteDatabase.execSQL(sqlUpdate, new Object[] { userInfo.head_img, userInfo.third_party,
						userInfo.update_time, userInfo.user_id });
			} else {
				String sqlInsert = "insert into " + USER_INFO_TABLE_NAME + " (user_id, nickname, signiture, head_img, third_party, email, update_time, score) values ("
						+ "?, "
						+ "'" + Util.sqliteEncode(userInfo.nickname) + "', "
						+ "'" + Util.sqliteEncode(userInfo.signiture) + "', "
						+ "?, "
						+ "?, "
						+ "'" + Util.sqliteEncode(userInfo.email) + "', " 
						+ "?, "
						+ formatIntString(userInfo.score)
						+ ");";
				mSQLiteDatabase.execSQL(sqlInsert, new Object[] { userInfo.user_id, userInfo.head_img,
						userInfo.third_party, userInfo.update_time });
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}
	}
	
	/**
	 * The two values go in separate edits, each committed synchronously before the next.
	 */
	public static void saveLoginInfo(Context context, String userId, String password) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit()
				.putString("user_id", userId)
				.commit();
		preferences.edit()
				.putString("password", password)
				.commit();
	}
	
	public static void setAutoLogin(Context context, boolean autoLogin) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferences.edit()
			.putBoolean("auto_login", autoLogin)
			.commit();
	}
	
	/**
	 * Returns "" when no user id has been saved.
	 */
	public static String getUserId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(
				context).getString("user_id", "");
	}	
	
	/**
	 * Every field starts as "", and score is held as a decimal string.
	 */
	static public class UserInfo {
		public String user_id = "";
		public String nickname = "";
		public String email = "";
		public String third_party = "";
		public String signiture = "";
		public String head_img = "";
		public String update_time = "";
		public String score = "";
	}
	
	/**
	 * Returns null when no row matches or the query fails, so callers must check before use.
	 */
	public static UserInfo getUserInfo(String userId) {
		UserInfo info = null;
		try {
			Cursor cursor = mSQLiteDatabase.rawQuery("select user_id, nickname, signiture, head_img, third_party, email, update_time, score from " + USER_INFO_TABLE_NAME
					+ " where user_id=?;", new String[] { userId });
			if (cursor.moveToNext()) {
				info = new UserInfo();
				info.user_id = cursor.getString(0);
				info.nickname = cursor.getString(1);
				info.signiture = cursor.getString(2);
				info.head_img = cursor.getString(3);
				info.third_party = cursor.getString(4);
				info.email = cursor.getString(5);
				info.update_time = cursor.getString(6);
				info.score = Integer.toString(cursor.getInt(7));
				cursor.close();
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("lcp", e.getMessage());
		}		
		return info;
	}
	
	public static Drawable getHeadMaskDrawable() {
		return mHeadMaskDrawable;
	}
	
	public static void setHeadMaskDrawable(Drawable drawable) {
		mHeadMaskDrawable = drawable;
	}
	
	/**
	 * True only when an active network exists and reports itself available; any exception leaves
	 * the result false.
	 */
	public static boolean checkWeb(Context context){
		boolean blnSuccess = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo(); // get current
															// network
															// connection
															// info.
			
			if (netInfo != null && netInfo.isAvailable()) {
				blnSuccess = true;
				Log.d("lcp"," Web------config Success=" + blnSuccess);
			} else {
				Log.d("lcp"," Web------config Success=" + blnSuccess);
			}
		} catch (Exception e) {

			Log.d("lcp"," Bug-----------------config" + e.getMessage().toString());
		}
		return blnSuccess;
	}
	
	//判断wifi连接
	 public static boolean isWiFiActive(Context inContext) { 
		 // Scans every network for one whose type name is "WIFI" and which is connected; a missing
		 // service or list gives false.
		 Context context = inContext.getApplicationContext();
		 ConnectivityManager connectivity = (ConnectivityManager) context
		 .getSystemService(Context.CONNECTIVITY_SERVICE);
		 if (connectivity != null) {
			 NetworkInfo[] info = connectivity.getAllNetworkInfo(); 
			 if (info != null) { 
				 for (int i = 0; i < info.length; i++) { 
					 if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) { 
						 return true; 
						 }
					 }
				 }
			 } 
		 return false;
	 }
	 
	/**
	 * Bitmaps keyed by user id and by image URL respectively; nothing in this class removes
	 * entries.
	 */
	static HashMap<String, Bitmap> mHeadMap = new HashMap<String, Bitmap>();
	static HashMap<String, Bitmap> mImageMap = new HashMap<String, Bitmap>();
	 
	public static Bitmap getHead(String user_id) {
		return mHeadMap.get(user_id);
	}
	
	public static void setHead(String user_id, Bitmap head) {
		mHeadMap.put(user_id, head);
	}
	
	public static void setImage(String http_path, Bitmap image) {
		mImageMap.put(http_path, image);
	}
	
	public static Bitmap getImage(String http_path) {
		return mImageMap.get(http_path);
	}
	
	
	static public class DisplayParam {
		public int width;
		public int height;
		float density;
	};
	
	/**
	 * Null until setDisplayParam runs; extractTextToImgGrid reads its fields directly.
	 */
	static DisplayParam mDisplayParam = null;
	
	public static void setDisplayParam(int width, int height, float density) {
		mDisplayParam = new DisplayParam();
		mDisplayParam.width = width;
		mDisplayParam.height = height;
		mDisplayParam.density = density;
	}
	
	public static DisplayParam getDisplayParam() {
		return mDisplayParam;
	}
	
	/**
	 * Inspects the text view's content for image tags. Without any, the grid is hidden. With some,
	 * the text is cut to a short preview followed by a link label, and the grid is sized and
	 * filled with the tag paths.
	 */
	public static void extractTextToImgGrid(TextView textView, GridView gridView) {
		String content = textView.getText().toString();
		 
		{
		
			// The plain indexOf check decides whether the grid is shown at all. The regex below
			// then pulls out the paths; when the marker is present but no tag is well formed, the
			// adapter is cleared and the grid hidden.
			int image_split_index = content.indexOf("<img path");
			if (image_split_index < 0) {
				gridView.setAdapter(null);
				gridView.setVisibility(View.GONE);
			} else {
				
				Pattern p = Pattern.compile("<img path=\"(.+?)\"/>");
				Matcher m = p.matcher(content);
				if (m.find()) {
					ArrayList<String> pathList = new ArrayList<String>();
					// Each pass restarts the search just after the whole previous match, so every
					// tag path is collected once, in text order.
					do {
						pathList.add(m.group(1));
					} while (m.find(m.start(0) + m.group(0).length()));
					
					//拆分字符串
					String sub_content;
					// The preview is at most 100 characters and never reaches into the first tag:
					// a tag at index 40 keeps 40 characters, and one at index 250 keeps 100.
					int max_chars = 100;
					if (image_split_index <= max_chars) {
						max_chars = image_split_index;
					}
					sub_content = content.substring(0, max_chars);
					int len = sub_content.length();
					sub_content += "点击查看详情"  + "\n";
					
					SpannableString ss = new SpannableString(sub_content);
					// The span length 6 equals the six characters of the appended label, so the
					// colour and underline cover the label but not the trailing newline.
					ss.setSpan(new ForegroundColorSpan(Color.MAGENTA), len, len + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ss.setSpan(new UnderlineSpan(), len, len + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView.setText(ss);
					
					{
						ViewGroup.LayoutParams lParams = gridView.getLayoutParams();
						Global.DisplayParam dp = Global.getDisplayParam();
						// Rows are (n + 2) / 3, the ceiling of n / 3 for three columns, and each
						// row is 5·density plus a quarter of the width, truncated to int. With
						// density 2, width 720 and 4 images: (10 + 180) × 2 = 380.
						lParams.height = (int)(5*dp.density + dp.width/4)*((pathList.size() + 2)/3);
					}
					gridView.setAdapter(new ImageGridAdapter(gridView, pathList));
					gridView.setVisibility(View.VISIBLE);
				} else {
					gridView.setAdapter(null);
					gridView.setVisibility(View.GONE);
				}
			}
			
		}
	}
	
	//安装应用的接口
	public static void installApk(Context context, String name) {
		// Opens the file at the given path with the package-archive MIME type, handing it to
		// whatever activity handles installs.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(name)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
