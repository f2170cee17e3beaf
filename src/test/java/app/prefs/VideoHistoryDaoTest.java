/*
 * Checks that VideoHistoryDao groups recorded page visits by day, newest day first, with one entry
 * per page per day. Each test clears history and records a visit, then moveToYesterday rewrites
 * its day in the database with direct SQL before the next visit is recorded. awaitEntries polls
 * getHistoryByDay until the expected visits show up.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoHistoryDaoTest {

	@Test
	public void visitsOnTwoDaysAreGroupedByDayNewestFirst() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		VideoHistoryDao dao = new VideoHistoryDao();
		dao.clearHistory(context);

		dao.recordHistory(context, "Yesterday's page", "http://a.test/1", null);
		moveToYesterday(dao, context);
		dao.recordHistory(context, "Today's page", "http://a.test/2", null);
		// Recording the same page twice today must leave today's count at 1.
		dao.recordHistory(context, "Today's page", "http://a.test/2", null);
		ArrayList<MediaFolder> days = awaitEntries(dao, context, 2);

		assertEquals(2, days.size());
		assertEquals(1, days.get(0).count);
		assertEquals("Today's page", days.get(0).items.get(0).title);
		// The item's date field holds the page URL, which is what these asserts compare.
		assertEquals("http://a.test/2", days.get(0).items.get(0).date);
		assertEquals("http://a.test/1", days.get(1).items.get(0).date);
		// Today's group name compares greater than yesterday's, which confirms the groups come
		// newest first.
		assertEquals(days.get(0).name.compareTo(days.get(1).name) > 0, true);
	}

	@Test
	public void theSamePageBeforeAndAfterMidnightIsOneEntryOnEachDay() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		VideoHistoryDao dao = new VideoHistoryDao();
		dao.clearHistory(context);
		dao.recordHistory(context, "Late page", "http://late.test/", null);
		moveToYesterday(dao, context);
		dao.recordHistory(context, "Late page", "http://late.test/", null);
		ArrayList<MediaFolder> days = awaitEntries(dao, context, 2);

		assertEquals(2, days.size());
		assertEquals("http://late.test/", days.get(0).items.get(0).date);
		assertEquals("http://late.test/", days.get(1).items.get(0).date);
	}

	/** Waits for the one visit recorded so far, then dates it a day earlier. */
	private static void moveToYesterday(VideoHistoryDao dao, Context context) throws InterruptedException {
		awaitEntries(dao, context, 1);
		// The update moves every type 1 row in table freevideo back one local day, so it must run
		// while only the visit to be moved is stored.
		FreeVideoDatabase.getInstance(context).execute(new FreeVideoDatabase.DbCallback() {
			public Object execute(SQLiteDatabase db) {
				db.execSQL("UPDATE freevideo SET day=date('now','localtime','-1 day') WHERE type=1");
				return true;
			}
		});
	}

	private static ArrayList<MediaFolder> awaitEntries(VideoHistoryDao dao, Context context, int entries) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			ArrayList<MediaFolder> days = dao.getHistoryByDay(context);
			int n = 0;
			for (MediaFolder day : days) n += day.count;
			// Counts are summed across all days; once enough are present, a further 100 ms wait
			// and a fresh read let any write still in progress appear.
			if (n >= entries) {
				Thread.sleep(100);
				return dao.getHistoryByDay(context);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("history was not written");
	}
}
