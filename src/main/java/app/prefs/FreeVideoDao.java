/*
 * Stores and reads saved videos, the freevideo rows with type 2. Each write or single lookup runs
 * as a DbCallback inside FreeVideoDatabase.execute, which opens the database for that one call and
 * closes it afterwards; list reads go through FreeVideoDatabase.query. Rows map into MediaItem
 * with _ID in type, dir in path, url in date and thumbnail in duration, so callers must read those
 * fields that way.
 */
package app.prefs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.config.AppConfig;

public class FreeVideoDao {
	
	
	public FreeVideoDao()
	{
		
	}
	
	/**
	 * Upserts on the pair of title and url. An existing type 2 row only gets its day and timestamp
	 * refreshed; otherwise a row is inserted with PID 0 and a null dir, which is what makes it
	 * appear in getAllVideos. The row is then read back so the returned item carries its _ID, and
	 * null comes back if no row is found or execute caught an exception.
	 */
	public MediaItem saveVideo(final Context context, final String title,final String url, final String thumbnail)
	{
		return (MediaItem)FreeVideoDatabase.getInstance(context)
			.execute(new FreeVideoDatabase.DbCallback(){
				public Object execute(SQLiteDatabase database){
					Cursor c = database.rawQuery("SELECT * FROM freevideo WHERE type=2 AND title=? AND url=?",new String[]{title,url});
					int id = -1;
					if(c != null && c.moveToFirst())
					{
						id = c.getInt(c.getColumnIndex("_ID"));
					}
					c.close();
					if(id == -1)
					{
						database.execSQL("INSERT INTO freevideo (type,title,url,thumbnail,day,timestamp,PID,dir) VALUES (2,?,?,?,date('now','localtime'),datetime('now','localtime'),?,?)",new String[]{title,url,thumbnail,"0",null});
					}
					else
					{
						database.execSQL("UPDATE freevideo SET day=date('now','localtime'),timestamp=datetime('now','localtime') WHERE _ID=?",new String[]{Integer.toString(id)});
					}
					MediaItem item = null;
					c = database.rawQuery("SELECT * FROM freevideo WHERE type=2 AND title=? AND url=? LIMIT 1",new String[]{title,url});
					if(c != null && c.moveToFirst() && !c.isAfterLast())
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
						c.close();
					}
					return item;
				}
			});
	}
	
	/**
	 * Returns true unless execute caught an exception and returned null, even when no row had that
	 * id. The delete has no type filter, so any row with that _ID is removed.
	 */
	public boolean deleteVideo(final Context context, final int id)
	{
		return FreeVideoDatabase.getInstance(context).execute(new FreeVideoDatabase.DbCallback(){
			public Object execute(SQLiteDatabase database){
				database.execSQL("DELETE FROM freevideo WHERE _ID=?",new String[]{String.valueOf(id)});
				return true;
			}
		})!=null?true:false;
	}
	
	/**
	 * A null list returns false without opening the database, and an empty list returns true. Ids
	 * are deleted one statement at a time.
	 */
	public boolean deleteVideos(final Context context, final ArrayList<Integer> ids)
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
	
	public ArrayList<MediaItem> getVideosByPid(Context context,int id)
	{
		// Rows arrive newest first by timestamp before the reordering below. The result is an
		// empty list, never null, when nothing matches or the query fails.
		ArrayList<MediaItem> videos = FreeVideoDatabase.getInstance(context).query("SELECT * FROM freevideo WHERE type=2 AND PID=? ORDER BY timestamp DESC",new String[]{String.valueOf(id)});
		
		// Items with a directory are moved to the end of the list, each only once
		for(int i=0;i<videos.size();i++)
		{
			MediaItem item = videos.get(i);
			if(item.path != null && !item.checked)
			{
				item.checked = true;
				// Removing shifts the later items left, so i-- rechecks the same index, and the
				// checked flag stops a moved item from moving again. For A(dir), B, C(dir): A
				// moves, giving B, C, A; then C moves, giving B, A, C; then the loop ends. The
				// checked flags stay set on the returned items.
				videos.add(videos.remove(i));
				i--;
			}
		}
		return videos;
	}
	
	/**
	 * Looks up by url alone. A null thumbnail column becomes AppConfig.defaultIconAsset, and no
	 * match returns null.
	 */
	public MediaItem getVideoByUrl(final Context context,final String url)
	{
		return (MediaItem)FreeVideoDatabase.getInstance(context)
			.execute(new FreeVideoDatabase.DbCallback(){
				public Object execute(SQLiteDatabase database){
					MediaItem item = null;
					Cursor c = database.rawQuery("SELECT * FROM freevideo WHERE type=2 AND url=? LIMIT 1",new String[]{url});
					if(c != null && c.moveToFirst() && !c.isAfterLast())
					{
						item = new MediaItem();
						
						item.type = c.getInt(c.getColumnIndex("_ID"));
						c.getInt(c.getColumnIndex("type"));
						c.getInt(c.getColumnIndex("PID"));
						item.path = c.getString(c.getColumnIndex("dir"));
						item.title = c.getString(c.getColumnIndex("title"));
						item.date = c.getString(c.getColumnIndex("url"));
						if(c.getString(c.getColumnIndex("thumbnail"))==null)
							item.duration = AppConfig.defaultIconAsset;
						else
							item.duration = c.getString(c.getColumnIndex("thumbnail"));
						c.getString(c.getColumnIndex("day"));
						c.getString(c.getColumnIndex("timestamp"));
					}
					if(c != null)
						c.close();
					return item;
				}
			});
	}

	public ArrayList<MediaItem> getAllVideos(Context context)
	{
		return getVideosByPid(context,0);
	}
}
