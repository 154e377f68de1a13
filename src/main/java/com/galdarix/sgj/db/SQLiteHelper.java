/*
 * Stores one chat-background image path for each user ID in a two-column SQLite table. Each static
 * method opens its own helper on the database named by BD, queries on USERID, writes or reads, and
 * then closes the helper. uploadData inserts a user's path or overwrites the existing one, getData
 * reads it back, and delete removes it.
 */
package com.galdarix.sgj.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 聊天室背景聊天室数据表
 * 
 *
 */
public class SQLiteHelper extends SQLiteOpenHelper {
	/**库名*/
	public static final String BD = "sgj_chat_background_db";
	/**表 名*/
	public static final String TABLE = "sgj_chat_background";
	private static final int VERSION = 1;
	/**用户id*/
	public static final String USERID = "userid";
	/**绝对路径*/
	public static final String PATH = "path";

	public SQLiteHelper(Context context, String name) {
		this(context, name, VERSION);
	}

	public SQLiteHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public SQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * 建表SQL语句
	 * userid String TXT
	 * path   String TXT图片的绝对路径
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Neither column is keyed, so the table holds one row per user only because uploadData
		// updates an existing row instead of inserting a second one.
		db.execSQL("create table " + TABLE
				+ "(" + USERID + " TXT," + PATH + " TXT" + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 获取时间
	 */
	public static String getDate() {
		// Produces the current date as a dash-separated year, month and day, using the default
		// time zone and locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}
	
	/**
	 * 添加数据 PATH绝对路径
	 */
	public static void uploadData(Context context, String userid, String path) {
		SQLiteHelper database = new SQLiteHelper(context, BD);
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(USERID, userid);//得到用户ID
		contentValues.put(PATH, path);
		Cursor couser = db.query(TABLE, new String[]{USERID,PATH}, USERID + "=?", new String[]{userid},
				null, null, null, null);
		
		// 已存在则更新，否则插入
		boolean isAction = true;
		// Each existing row triggers an update that rewrites every row for this userid with the
		// new path. For a user with no row the loop never runs, and the insert below adds one.
		while(couser.moveToNext()){
			db.update(TABLE, contentValues, USERID + "=?", new String[]{userid});
			isAction = false;
		}
		if (isAction) {
			db.insert(TABLE, null, contentValues);
		}
		couser.close();
		database.close();
	}
	
	/**
	 * 查询数据
	 */
	public static String getData(Context context, String userid) {
		SQLiteHelper database = new SQLiteHelper(context, BD);
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor couser = db.query(TABLE,new String[]{USERID,PATH}, USERID + "=?", new String[]{userid},
				null, null, null);
		
		// 判断是否存在
		String path = null;
		// Only the first matching row is read. For a user who was never stored, path stays null
		// and null is returned.
		if(couser.moveToNext()){
			path = couser.getString(couser.getColumnIndex(PATH));
		}
		couser.close();
		database.close();
		return path;
	} 
	
	/**
	 * 删除数据
	 */
	public static void delete(Context context, String userid) {
		SQLiteHelper database = new SQLiteHelper(context, BD);
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor couser = db.query(TABLE, new String[]{USERID}, USERID + "=?", new String[]{userid},
				null, null, null, null);
		// 判断是否存在
		while(couser.moveToNext()){
			// One delete removes every row for the user, so any later pass of the loop deletes
			// zero rows.
			db.delete(TABLE, USERID + "=?", new String[]{userid});
		}
		couser.close();
		database.close();
	}
}
