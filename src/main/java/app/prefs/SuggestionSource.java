package app.prefs;

import android.content.Context;

import java.util.ArrayList;

/**
 * The address bar's drop-down: history and bookmark rows whose title or url holds the typed text,
 * newest first, one per url. Never null.
 */
public class SuggestionSource {

    public ArrayList<MediaItem> getSuggestions(Context context, String text) {
        String like = "%" + text + "%";
        return FreeVideoDatabase.getInstance(context).query(
                "SELECT * FROM freevideo WHERE (title LIKE ? OR url LIKE ?) AND _ID IN "
                        + "(SELECT MAX(_ID) FROM freevideo GROUP BY url) ORDER BY timestamp DESC LIMIT 10",
                new String[]{like, like});
    }
}
