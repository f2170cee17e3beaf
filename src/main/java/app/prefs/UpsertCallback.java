/*
 * Adds no second type 1 row for a url on the same local day: a row already there for today only
 * gets its timestamp refreshed, and otherwise a new row is inserted. It returns null in both
 * cases, so the result of execute cannot signal success.
 */
package app.prefs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class UpsertCallback implements FreeVideoDatabase.DbCallback
{
	final RecordThread thread;
	
	UpsertCallback(RecordThread thread)
	{
		this.thread = thread;
	}
	
	public Object execute(SQLiteDatabase database) 
	{
		int id = -1;
		Cursor c = database.rawQuery("SELECT * FROM freevideo WHERE type=1 AND day=date('now','localtime') AND url=? LIMIT 1",new String[]{thread.url});
		if(c.moveToFirst())
		{
			id = c.getInt(c.getColumnIndex("_ID"));
			c.close();
			database.execSQL("UPDATE freevideo SET timestamp=datetime('now','localtime') WHERE _ID="+id);
		}
		else
		{
			c.close();
			database.execSQL("INSERT INTO freevideo (type,title,url,thumbnail,day,timestamp) VALUES (1,?,?,?,date('now','localtime'),datetime('now','localtime'))",new String[]{thread.title,thread.url,thread.thumbnail});
		}
		return null;
	}
}
