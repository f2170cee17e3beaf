/*
 * Reads and writes viewing history, the freevideo rows with type 1, with each operation running as
 * a DbCallback through FreeVideoDatabase.execute. Recording is asynchronous on a RecordThread, so
 * a read made right after recordHistory may not see the new row yet. Reads group the rows by their
 * local day string into MediaFolder objects, each holding its items newest first.
 */
package app.prefs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class VideoHistoryDao {
	
	
	public VideoHistoryDao()
	{
		
	}
	
	/**
	 * Returns at once. The write happens on a new thread, and a failure there is only logged.
	 */
	public void recordHistory(Context context,String title,String url, String thumbnail) 
	{
		RecordThread thread = new RecordThread(this,context,url,title,thumbnail);
		thread.start();
	}
	
	
	/**
	 * Deletes every type 1 row. Returns true unless execute caught an exception.
	 */
	public boolean clearHistory(Context context)
	{
		return FreeVideoDatabase.getInstance(context).execute(new FreeVideoDatabase.DbCallback(){
			public Object execute(SQLiteDatabase database){
				database.execSQL("DELETE FROM freevideo WHERE type=1");
				return true;
			}
		}) != null;
	}
	
	/**
	 * Deletes by _ID with no type filter, so saved-video ids passed here are removed as well. A
	 * null list returns false and an empty list returns true.
	 */
	public boolean deleteHistory(Context context, final ArrayList<Integer> ids)
	{
		if(ids == null)
			return false;
		
		return FreeVideoDatabase.getInstance(context).execute(new FreeVideoDatabase.DbCallback(){
			public Object execute(SQLiteDatabase database){
				for(int i=0;i<ids.size();i++)
				{
				database.execSQL("DELETE FROM freevideo WHERE _ID=?",new String[]{String.valueOf(ids.get(i))});
				}
				return true;
			}
		})!=null?true:false;
	}
	
	public boolean deleteHistoryByDay(Context context, final String day)
	{
		return FreeVideoDatabase.getInstance(context).execute(new FreeVideoDatabase.DbCallback(){
			public Object execute(SQLiteDatabase database){
				database.execSQL("DELETE FROM freevideo WHERE type=1 AND day=?",new String[]{day});
				return true;
			}
		})!=null?true:false;
	}
	
	
	/**
	 * The first query builds one folder per day, newest day first, with its count taken from
	 * count(*). The second pass fills each folder's items in timestamp order. Two days holding 3
	 * rows and 1 row give two folders with counts 3 and 1. The result of execute is ignored, so
	 * after a failure the folders built so far are returned, possibly incomplete.
	 */
	public ArrayList<MediaFolder> getHistoryByDay(Context context)
	{
		final ArrayList<MediaFolder> list = new ArrayList<MediaFolder>();
		FreeVideoDatabase.getInstance(context)
		.execute(new FreeVideoDatabase.DbCallback(){
			public Object execute(SQLiteDatabase database){
				
				Cursor c = database.rawQuery("SELECT _ID,day,count(*) as size FROM freevideo WHERE type=1 GROUP BY day ORDER BY day DESC",null);
				MediaFolder folder = null;
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					folder = new MediaFolder();
					c.getInt(c.getColumnIndex("_ID"));
					folder.name = c.getString(c.getColumnIndex("day"));
					folder.count = c.getInt(c.getColumnIndex("size"));
					
					list.add(folder);
					c.moveToNext();
				}
				c.close();
				
				for(int i=0;i<list.size();i++)
				{
					folder = list.get(i);
					folder.items = new ArrayList<MediaItem>();
					c = database.rawQuery("SELECT * FROM freevideo WHERE type=1 AND day=? ORDER BY timestamp DESC",new String[]{folder.name});
					c.moveToFirst();
					while(!c.isAfterLast())
					{
						MediaItem item = new MediaItem();
						
						item.type = c.getInt(c.getColumnIndex("_ID"));
						c.getInt(c.getColumnIndex("type"));
						c.getInt(c.getColumnIndex("PID"));
						item.path = c.getString(c.getColumnIndex("dir"));
						item.title = c.getString(c.getColumnIndex("title"));
						item.date = c.getString(c.getColumnIndex("url"));
						item.duration = c.getString(c.getColumnIndex("thumbnail"));
						c.getString(c.getColumnIndex("day"));
						c.getString(c.getColumnIndex("timestamp"));
	
						folder.items.add(item);
						c.moveToNext();
					}
					c.close();
				}
				return true;
			}
		});
		return list;
	}
}
