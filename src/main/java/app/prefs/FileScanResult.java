/*
 * Mutable holder for one scan group: its name, total size, count, type code, download items and
 * files.
 */
package app.prefs;

import app.download.MediaType;

import java.io.File;
import java.util.ArrayList;

public class FileScanResult {
    public String name;
    public long size;
    public int count;
    public int type;
    public ArrayList<MediaType.DownloadItem> items;
    public ArrayList<File> files;
}
