/*
 * Mutable record for one media entry: path, title, type, date and duration strings, two flags that
 * start false, and a thumbnail.
 */
package app.prefs;

import android.graphics.Bitmap;

public class MediaItem {
    public String path;
    public String title;
    public int type;
    public String date;
    public String duration;
    public boolean checked = false;
    public boolean selected = false;
    public Bitmap thumbnail;
}
