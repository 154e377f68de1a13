/*
 * Keeps a local list of group IDs that the user has toggled into the no-disturb state, in a
 * one-column SQLite table. Every static method builds its own helper on the database named by BD,
 * runs one query and then writes or reads, and closes the helper before returning, so callers
 * never share an open connection. uploadData works as a toggle that relies on delete to remove
 * rows, and isNotDisturb reports whether a group ID is present.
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
 * 不再提示收到的群聊数据表
 * 
 *
 */
public class GroupNotDisturbHelper extends SQLiteOpenHelper {
	/**库名*/
	public static final String BD = "group_not_disturb_db";
	/**表 名*/
	public static final String TABLE = "group_not_disturb";
	private static final int VERSION = 1;
	/**群ID*/
	public static final String GROUPID = "groupid";

	public GroupNotDisturbHelper(Context context, String name) {
		this(context, name, VERSION);
	}

	public GroupNotDisturbHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public GroupNotDisturbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * 建表SQL语句
	 * groupid String TXT
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column has no key or unique constraint, so a group ID stays unique only because
		// uploadData checks for it before inserting.
		db.execSQL("create table " + TABLE
				+ "(" + GROUPID + " TXT" + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 获取时间
	 */
	public static String getDate() {
		// Formats the current moment as a four-digit year, month and day separated by dashes,
		// using the default time zone and locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}
	
	/**
	 * 添加数据 GroupId
	 */
	public static boolean uploadData(Context context, String groupid) {
		GroupNotDisturbHelper database = new GroupNotDisturbHelper(context, BD);
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(GROUPID, groupid);//群ID
		// The query only checks whether the ID is present. The method returns true when the group
		// was absent and has now been inserted, and false when it was present and has now been
		// removed.
		Cursor couser = db.query(TABLE,new String[]{GROUPID}, GROUPID + "=?", new String[]{groupid},
				null, null, null, null);
		
		// 已存在则删除，否则插入
		boolean isAction = true;
		// For each existing row, delete opens a second helper and removes every row with this ID,
		// so the first pass already clears any duplicates. Setting isAction to false then skips
		// the insert and becomes the return value.
		while(couser.moveToNext()){
			delete(context, groupid);
			isAction = false;
		}
		if (isAction) {
			db.insert(TABLE, null, contentValues);
		}
		couser.close();
		database.close();
		return isAction;
	}
	
	/**
	 * 查询数据
	 */
	public static boolean isNotDisturb(Context context, String groupid) {
		GroupNotDisturbHelper database = new GroupNotDisturbHelper(context, BD);
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor couser = db.query(TABLE, new String[]{GROUPID}, GROUPID + "=?", new String[]{groupid},
				null, null, null);
		
		// 判断是否存在
		try {
			// The first row found returns at once, so the result is true when at least one row
			// matches and false on an empty cursor. The finally block closes the cursor and the
			// helper on both paths.
			while(couser.moveToNext()){
				return true;
			}
			return false;
		} finally {
			couser.close();
			database.close();
		}
	} 
	
	/**
	 * 删除数据
	 */
	public static void delete(Context context, String groupid) {
		GroupNotDisturbHelper database = new GroupNotDisturbHelper(context, BD);
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor couser = db.query(TABLE, new String[]{GROUPID}, GROUPID + "=?", new String[]{groupid},
				null, null, null, null);
		// 判断是否存在
		while(couser.moveToNext()){
			// One delete removes every matching row, so any later pass of the loop deletes zero
			// rows.
			db.delete(TABLE, GROUPID + "=?", new String[]{groupid});
		}
		couser.close();
		database.close();
	}
}
