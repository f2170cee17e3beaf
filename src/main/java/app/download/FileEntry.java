/*
 * Plain mutable holder for one file's title, path, MIME type, size and selection flag.
 */
package app.download;

public class FileEntry {
    public String title;
    public String path;
    public boolean selected;
    public String mimeType;
    public long size;
}
