/*
 * Thread that carries one history record and, when run, writes it through UpsertCallback inside
 * FreeVideoDatabase.execute, away from the caller's thread.
 */
package app.prefs;

import android.content.Context;

class RecordThread extends Thread
{
	final Context context;
	final String url;
	final String title;
	final String thumbnail;
	
	RecordThread(VideoHistoryDao dao, Context context, String url, String title, String thumbnail)
	{
		this.context = context;
		this.url = url;
		this.title = title;
		this.thumbnail = thumbnail;
	}

	public void run() 
	{
		super.run();
		FreeVideoDatabase.getInstance(context).execute(new UpsertCallback(this));
	}
}
