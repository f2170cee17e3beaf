/*
 * Keeps a local SQLite table, cldl, of download records and turns its rows into
 * MediaType.DownloadItem objects. A single instance is built by init and fetched with getInstance.
 * Every public method is synchronized: it opens the database through the nested helper, runs one
 * statement or query, and closes the handle in finally, keeping it in the shared database field
 * meanwhile. Rows are added with insert, whose returned id is what the update and delete methods
 * take. The three list methods read rows back, filtering on the downloaded, music_pl and dont_show
 * flags.
 */
package app.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class DownloadDatabase {

	/**
	 * Set once by init; until init runs it stays null, and getInstance returns null.
	 */
	private static DownloadDatabase instance;
	
	private DatabaseHelper helper;
	/**
	 * Opened at the start of each method and closed and reset to null in its finally block, so it
	 * holds a handle only while a synchronized method runs.
	 */
	private SQLiteDatabase database;
	
	private DownloadDatabase(Context context) {
		// Database file cldldb at schema version 4. SQLiteOpenHelper calls onCreate for a new file
		// and onUpgrade when the stored version is lower.
		helper = new DatabaseHelper(
			context, "cldldb", null, 4
		);
	}
	
	protected static void init(Context context) {
		// Later calls keep the first instance, so a different Context passed afterwards is
		// ignored.
		if (instance == null)
		instance = new DownloadDatabase(context);
	}
	
	protected static DownloadDatabase getInstance() {
		return instance;
	}
	
	/**
	 * Counts rows whose ident_md5 matches. Any exception is logged and reported as false, the same
	 * answer as no match.
	 */
	public synchronized boolean existsByMd5(String md5) {
		try {
			database = helper.getReadableDatabase();
			Cursor c = database.rawQuery(
				"SELECT count(*) AS size FROM cldl " +
				"WHERE ident_md5=?",
				new String [] { md5 }
			);
			// count(*) always yields one row, so moveToFirst succeeds even when nothing matches
			// and size is then 0.
			c.moveToFirst();
			int size = c.getInt(c.getColumnIndex("size"));
			c.close();
			if (size > 0)
				return true;
		} catch (Exception ex) {
			ScreenUtils.logError("dl update download item path error:" + ex.toString(), ex);
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
		return false;
	}
	
	/**
	 * Marks every row whose downloaded value is above zero as dont_show=1. This removes it from
	 * listVisible but leaves it in the table and in listDownloadedByType.
	 */
	public synchronized void hideDownloaded() {
		try {
			database = helper.getReadableDatabase();
			database.execSQL("UPDATE cldl SET dont_show=1 WHERE downloaded>0");
		} catch (Exception ex) {
			ScreenUtils.logError("dl dont show download item error:" + ex.toString(), ex);
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
	}
	
	public synchronized void deleteItem(int id) {
		// Zero and negative ids, including the -1 that insert returns on failure, are ignored
		// without touching the database.
		if (id <= 0) return;
		try {
			database = helper.getReadableDatabase();
			database.execSQL("DELETE FROM cldl WHERE _ID=?", new Object[] {
				id
			});
		} catch (Exception ex) {
			ScreenUtils.logError("dl delete download item error:" + ex.toString(), ex);
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
	}
	
	/**
	 * Returns fully downloaded rows of one type_major, newest first. The text timestamp sorts in
	 * time order because insert writes it as yyyy-MM-dd HH:mm:ss. On an error, the rows read so
	 * far are returned.
	 */
	public synchronized ArrayList<MediaType.DownloadItem> listDownloadedByType(int type) {
		ArrayList<MediaType.DownloadItem> list = new ArrayList<MediaType.DownloadItem>();
		Cursor c = null;
		try {
			database = helper.getReadableDatabase();
			c = database.rawQuery(
				"SELECT * FROM cldl " +
				"WHERE type_major=? AND downloaded=1 " +
				"ORDER BY timestamp DESC",
				new String[] { String.valueOf(type) }
			);
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs and an empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				MediaType.DownloadItem dl = new MediaType.DownloadItem();
                dl.id = c.getInt(c.getColumnIndex("_ID"));
                dl.ident = c.getString(c.getColumnIndex("ident"));
                dl.identMd5 = c.getString(c.getColumnIndex("ident_md5"));
                dl.name = c.getString(c.getColumnIndex("name"));
                dl.title = c.getString(c.getColumnIndex("title"));
                dl.url = c.getString(c.getColumnIndex("url"));
                dl.urlThumb = c.getString(c.getColumnIndex("url_thumb"));
                dl.typeMajor = c.getInt(c.getColumnIndex("type_major"));
                dl.typeMinor = c.getInt(c.getColumnIndex("type_minor"));
                dl.suffix = c.getString(c.getColumnIndex("suffix"));
                dl.length = c.getLong(c.getColumnIndex("length"));
                dl.path = c.getString(c.getColumnIndex("path"));
                dl.duration = c.getString(c.getColumnIndex("duration"));
                dl.provenance = c.getString(c.getColumnIndex("provenance"));
                dl.dataBinary = c.getBlob(c.getColumnIndex("data_binary"));
                dl.listHeaderParams = c.getString(c.getColumnIndex("list_header_params"));
                dl.threadNum = c.getInt(c.getColumnIndex("thread_num"));
                // Stored as an integer; any nonzero value counts as downloaded.
                dl.downloaded = (c.getInt(c.getColumnIndex("downloaded")) != 0);
				list.add(dl);
                c.moveToNext();
			}
			c.close();
		} catch (Exception ex) {
			ScreenUtils.logError("dl get_all_download error:" + ex.toString(), ex);
		} finally {
			// This close covers the path where reading a row throws before the close at the end of
			// the try block.
			if (c != null) c.close();
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
		return list;
	}
	
	/**
	 * Returns every row flagged by setMusicPlaylist, newest first, whether or not it is downloaded
	 * or hidden.
	 */
	public synchronized ArrayList<MediaType.DownloadItem> listMusicPlaylist() {
		ArrayList<MediaType.DownloadItem> list = new ArrayList<MediaType.DownloadItem>();
		try {
			database = helper.getReadableDatabase();
			Cursor c = database.rawQuery(
				"SELECT * FROM cldl " +
				"WHERE music_pl=1 " +
				"ORDER BY timestamp DESC", null
			);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				MediaType.DownloadItem dl = new MediaType.DownloadItem();
                dl.id = c.getInt(c.getColumnIndex("_ID"));
                dl.ident = c.getString(c.getColumnIndex("ident"));
                dl.identMd5 = c.getString(c.getColumnIndex("ident_md5"));
                dl.name = c.getString(c.getColumnIndex("name"));
                dl.title = c.getString(c.getColumnIndex("title"));
                dl.url = c.getString(c.getColumnIndex("url"));
                dl.urlThumb = c.getString(c.getColumnIndex("url_thumb"));
                dl.typeMajor = c.getInt(c.getColumnIndex("type_major"));
                dl.typeMinor = c.getInt(c.getColumnIndex("type_minor"));
                dl.suffix = c.getString(c.getColumnIndex("suffix"));
                dl.length = c.getLong(c.getColumnIndex("length"));
                dl.path = c.getString(c.getColumnIndex("path"));
                dl.duration = c.getString(c.getColumnIndex("duration"));
                dl.provenance = c.getString(c.getColumnIndex("provenance"));
                dl.dataBinary = c.getBlob(c.getColumnIndex("data_binary"));
                dl.listHeaderParams = c.getString(c.getColumnIndex("list_header_params"));
                dl.threadNum = c.getInt(c.getColumnIndex("thread_num"));
                dl.downloaded = (c.getInt(c.getColumnIndex("downloaded")) != 0);
				list.add(dl);
                c.moveToNext();
			}
			c.close();
		} catch (Exception ex) {
			ScreenUtils.logError("dl get_all_download error:" + ex.toString(), ex);
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
		return list;
	}
	
	/**
	 * Returns the rows not hidden by hideDownloaded, newest first, whether or not their download
	 * has finished.
	 */
	public synchronized ArrayList<MediaType.DownloadItem> listVisible() {
		ArrayList<MediaType.DownloadItem> list = new ArrayList<MediaType.DownloadItem>();
		try {
			database = helper.getReadableDatabase();
			Cursor c = database.rawQuery(
				"SELECT * FROM cldl " +
				"WHERE dont_show=0 " +
				"ORDER BY timestamp DESC", null
			);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				MediaType.DownloadItem dl = new MediaType.DownloadItem();
                dl.id = c.getInt(c.getColumnIndex("_ID"));
                dl.ident = c.getString(c.getColumnIndex("ident"));
                dl.identMd5 = c.getString(c.getColumnIndex("ident_md5"));
                dl.name = c.getString(c.getColumnIndex("name"));
                dl.title = c.getString(c.getColumnIndex("title"));
                dl.url = c.getString(c.getColumnIndex("url"));
                dl.urlThumb = c.getString(c.getColumnIndex("url_thumb"));
                dl.typeMajor = c.getInt(c.getColumnIndex("type_major"));
                dl.typeMinor = c.getInt(c.getColumnIndex("type_minor"));
                dl.suffix = c.getString(c.getColumnIndex("suffix"));
                dl.length = c.getLong(c.getColumnIndex("length"));
                dl.path = c.getString(c.getColumnIndex("path"));
                dl.duration = c.getString(c.getColumnIndex("duration"));
                dl.provenance = c.getString(c.getColumnIndex("provenance"));
                dl.dataBinary = c.getBlob(c.getColumnIndex("data_binary"));
                dl.listHeaderParams = c.getString(c.getColumnIndex("list_header_params"));
                dl.threadNum = c.getInt(c.getColumnIndex("thread_num"));
                dl.downloaded = (c.getInt(c.getColumnIndex("downloaded")) != 0);
				list.add(dl);
                c.moveToNext();
			}
			c.close();
		} catch (Exception ex) {
			ScreenUtils.logError("dl get_show_download error:" + ex.toString(), ex);
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
		return list;
	}
	
	// Returns the _ID of the inserted row, or -1 on failure
	public synchronized int insert(MediaType.DownloadItem item) {
		if (item == null) return -1;
		try {
			Date dt = new Date();
			// Uses the device clock and default time zone. The fixed-width, year-first pattern
			// keeps ORDER BY timestamp chronological, for example 2020-01-09 sorting before
			// 2020-01-10.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dts = sdf.format(dt);
			database = helper.getReadableDatabase();
			database.execSQL("INSERT INTO cldl " +
				"(ident,ident_md5,title,name,url,url_thumb,type_major,type_minor,suffix," +
					"length,path,duration,provenance,data_binary,timestamp,list_header_params," +
					" thread_num)" +
				"VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] {
				item.ident,
				item.identMd5,
				item.title,
				item.name,
				item.url,
				item.urlThumb,
				item.typeMajor,
				item.typeMinor,
				item.suffix,
				item.length,
				item.path,
				item.duration,
				item.provenance,
				item.dataBinary,
				dts,
				item.listHeaderParams,
				item.threadNum
			});
			// The id returned is the largest _ID in the table. The synchronized lock keeps other
			// calls on this object from inserting between the INSERT and this query.
			Cursor c = database.rawQuery(
				"SELECT MAX(_ID) AS CID FROM cldl", null
			);
			// If the cursor yields no row, execution falls through to return -1.
			if ( c != null && c.moveToFirst() && !c.isAfterLast() ) {
				int cpid = c.getInt( c.getColumnIndex("CID") );
				c.close();
				return cpid;
			}
		} catch (Exception ex) {
			ScreenUtils.logError("dl insert download item error:" + ex.toString(), ex);
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
		return -1;
	}
	
	public synchronized void setMusicPlaylist(int id, boolean music_playlist) {
		if (id <= 0) return;
		try {
			database = helper.getReadableDatabase();
			// The flag is stored as 1 or 0, matching the music_pl=1 filter in listMusicPlaylist.
			database.execSQL("UPDATE cldl SET music_pl=? WHERE _ID=?", new Object[] {
				(music_playlist? 1 : 0), id
			});
		} catch (Exception ex) {
			ScreenUtils.logError("dl set music show error:" + ex.toString(), ex);
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
	}
	
	public synchronized void renameItem(int id, String name) {
		if (id <= 0) return;
		try {
			database = helper.getReadableDatabase();
			database.execSQL("UPDATE cldl SET name=? WHERE _ID=?", new Object[] {
				name, id
			});
		} catch (Exception ex) {
			ScreenUtils.logError("dl update download item name error:" + ex.toString(), ex);
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
	}
	
	/**
	 * Records the file path, duration and size for one row. Passing downloaded as true makes the
	 * row appear in listDownloadedByType.
	 */
	public synchronized void updateFile(int id, String path, String duration, long length, boolean downloaded) {
		if (id <= 0) return;
		try {
			database = helper.getReadableDatabase();
			// Android binds the Boolean downloaded argument as 1 or 0, which is what the
			// downloaded=1 filter and the != 0 read expect.
			database.execSQL("UPDATE cldl SET path=?, duration=?, downloaded=?, length=? " +
				"WHERE _ID=?", new Object[] {
				path, duration, downloaded, length, id
			});
		} catch (Exception ex) {
			ScreenUtils.logError("dl update download item path error:" + ex.toString(), ex);
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
	}
	
	
	
	/**
	 * Defines the cldl schema for version 4 and the steps that bring older files up to it.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(
				Context context, 
				String name, 
				SQLiteDatabase.CursorFactory factory, 
				int version) {

			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// Builds the full current schema, including list_header_params and thread_num, so a
			// new install needs no onUpgrade step. A column added here also needs an alter
			// statement in onUpgrade and a higher version in the DownloadDatabase constructor.
			StringBuffer sb = new StringBuffer();
			sb.append("create table if not exists ");
			sb.append("cldl (");
			sb.append("_ID INTEGER PRIMARY KEY, ");
			sb.append("ident TEXT, ");
			sb.append("ident_md5 TEXT, ");
			sb.append("title TEXT, ");
			sb.append("name TEXT, ");
			sb.append("url TEXT, ");
			sb.append("url_thumb TEXT, ");
			sb.append("type_major INTEGER, ");
			sb.append("type_minor INTEGER, ");
			sb.append("suffix TEXT, ");
			sb.append("length INTEGER, ");
			sb.append("path TEXT, ");
			sb.append("duration TEXT, ");
			sb.append("provenance TEXT, ");
			sb.append("data_binary, BLOB, ");
			// These three flags default to 0, which insert relies on by leaving them out.
			sb.append("downloaded INTEGER DEFAULT 0, ");
			sb.append("dont_show INTEGER DEFAULT 0, ");
			sb.append("music_pl INTEGER DEFAULT 0, ");
			sb.append("timestamp TEXT, ");
			sb.append("list_header_params TEXT, ");
			sb.append("thread_num INTEGER DEFAULT 0");
			sb.append(")");
			
			db.execSQL(sb.toString());
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Every column added after oldVersion is added, so an upgrade from 3 to 4 adds
			// thread_num alone.
			if (oldVersion < 3)
				db.execSQL("alter table cldl add column list_header_params TEXT");
			if (oldVersion < 4)
				db.execSQL("alter table cldl add column thread_num INTEGER DEFAULT 0");
		}
	}
	
	
}
