/*
 * Mutable holder for a named folder's media items, their count and a selection flag.
 */
package app.prefs;

import java.util.ArrayList;

public class MediaFolder {
    public String name;
    public int count;
    public ArrayList<MediaItem> items;
    public boolean selected;
}
