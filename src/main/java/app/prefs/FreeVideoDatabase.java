/*
 * Single shared access point to the SQLite database named freevideo, whose one table holds both
 * saved videos and viewing history. Callers pass a DbCallback to execute or an SQL string to
 * query. Both methods are synchronized on the one instance, open the database, do their work and
 * close it in finally, so no connection is kept between calls. Failures are logged through
 * ScreenUtils and become a null result or a shorter list instead of being thrown.
 */
package app.prefs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.ui.ScreenUtils;

public class FreeVideoDatabase 
{
	private static FreeVideoDatabase instance = null;
	private SQLiteDatabase database;
	private DbHelper helper;

	public interface DbCallback
	{
		public Object execute(SQLiteDatabase db);
	}

	private FreeVideoDatabase(Context context){
		helper = new DbHelper(context,"freevideo",null,1);
	}
	
	/**
	 * The instance is built on the first call with that call's context, and the contexts passed on
	 * later calls are ignored.
	 */
	public static FreeVideoDatabase getInstance(Context context){	
		if(instance==null)
			instance = new FreeVideoDatabase(context);
		return instance;
	}
	
	/**
	 * Returns whatever the callback returns, or null when cb is null or anything in it throws.
	 * Callers that treat a non-null result as success therefore have to return a non-null value
	 * from their callback.
	 */
	public synchronized Object execute(DbCallback cb)
	{
		Object result = null;
		if(cb == null)
			return null;
		try{
			database = helper.getWritableDatabase();
			result = cb.execute(database);
		}catch(Exception e){
			ScreenUtils.logError("database execute caller error",e);
			result = null;
		}finally{
			if(database!=null&&database.isOpen()){
				database.close();
				database = null;
			}
		}
		return result;
	}
	
	/**
	 * Maps every row into MediaItem using the freevideo column names, whatever the SQL, so the
	 * query has to select those columns. On an exception, the rows read up to that point are
	 * returned, possibly none.
	 */
	public synchronized ArrayList<MediaItem> query(String sql, String[] values)
	{
		ArrayList<MediaItem> list = new ArrayList<MediaItem>();
		MediaItem item = null;
		Cursor c = null;
		try{
			database = helper.getReadableDatabase();
			c = database.rawQuery(sql,values);
			c.moveToFirst();

			while(!c.isAfterLast())
			{
				item = new MediaItem();
				
				item.type = c.getInt(c.getColumnIndex("_ID"));
				c.getInt(c.getColumnIndex("type"));
				c.getInt(c.getColumnIndex("PID"));
				item.path = c.getString(c.getColumnIndex("dir"));
				item.title = c.getString(c.getColumnIndex("title"));
				item.date = c.getString(c.getColumnIndex("url"));
				item.duration = c.getString(c.getColumnIndex("thumbnail"));
				c.getString(c.getColumnIndex("day"));
				c.getString(c.getColumnIndex("timestamp"));
				
				list.add(item);
				c.moveToNext();
			}
			c.close();
		}catch(Exception e){
			ScreenUtils.logError("database select error",e);
		}finally{
			if(database!=null&&database.isOpen()){
				database.close();
				database = null;
			}
		}
		return list;
	}
	
	private class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) 
		{
			super(context, name, factory, version);
		}

		public void onCreate(SQLiteDatabase db) 
		{
			// This runs only when the database file is first created. _ID INTEGER PRIMARY KEY lets
			// SQLite assign the id on each insert.
			db.execSQL(new StringBuffer()
			.append("create table if not exists ")
			.append("freevideo (")
			.append("_ID INTEGER PRIMARY KEY, ")
			.append("type INTEGER, ")
			.append("PID INTEGER, ")
			.append("dir TEXT(200), ")
			.append("title TEXT(200), ")
			.append("url TEXT(200), ")
			.append("thumbnail TEXT(200), ")
			.append("day TEXT, ")
			.append("timestamp TEXT")
			.append(")")
			.toString());
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			return;
		}
	}
}
