/*
 * Maps file suffixes to numeric media codes and back, and defines DownloadItem, the record that
 * DownloadDatabase stores and reads. Codes are grouped by thousands: 1xxx for image suffixes, 2xxx
 * for video and 3xxx for audio. 5000 maps to apk in one direction only. DownloadItem objects are
 * built by the two factory methods or filled field by field from database rows.
 */
package app.download;

public class MediaType {
	
	/**
	 * Matching ignores case, so JPEG gives 1002. Null, empty and unknown suffixes give 0.
	 */
	public static int codeFromSuffix(String suffix) {
		if (suffix == null || suffix.isEmpty()) return 0;
		suffix = suffix.toLowerCase();
		if (suffix.equals("mp4") || suffix.equals("mpg4"))
			return 2001;
		if (suffix.equals("3gp") || suffix.equals("3gpp"))
			return 2002;
		if (suffix.equals("mkv"))
			return 2004;
		if (suffix.equals("png"))
			return 1001;
		if (suffix.equals("jpg") || suffix.equals("jpeg"))
			return 1002;
		if (suffix.equals("bmp"))
			return 1003;
		if (suffix.equals("webp"))
			return 1004;
		if (suffix.equals("gif"))
			return 1005;
		if (suffix.equals("mp3") || suffix.equals("mpeg"))
			return 3001;
		if (suffix.equals("m4a"))
			return 3002;
		if (suffix.equals("ogg"))
			return 3003;
		if (suffix.equals("wav"))
			return 3004;
		if (suffix.equals("flac"))
			return 3005;
		if (suffix.equals("webm"))
			return 2005;
		
		return 0;
	}
	
	/**
	 * Inverse of codeFromSuffix with one spelling per code, so jpeg gives 1002, which gives back
	 * jpg. 5000 gives apk although codeFromSuffix never returns 5000. Any other code, including 0,
	 * gives null.
	 */
	public static String suffixFromCode(int typeMinor) {
		
		if (typeMinor == 2001)
			return "mp4";
		if (typeMinor == 2002)
			return "3gp";
		if (typeMinor == 2004)
			return "mkv";
		
		if (typeMinor == 1001)
			return "png";
		if (typeMinor == 1002)
			return "jpg";
		if (typeMinor == 1003)
			return "bmp";
		if (typeMinor == 1004)
			return "webp";
		if (typeMinor == 1005)
			return "gif";
		
		if (typeMinor == 3001)
			return "mp3";
		if (typeMinor == 3002)
			return "m4a";
		if (typeMinor == 3003)
			return "ogg";
		if (typeMinor == 3004)
			return "wav";
		if (typeMinor == 3005)
			return "flac";
		
		if (typeMinor == 5000)
			return "apk";
		
		if (typeMinor == 2005)
			return "webm";
		
		return null;
	}
	
	public static class DownloadItem {
		
		/**
		 * Set from the _ID column when DownloadDatabase reads a row back. It stays 0 for an item
		 * built by a factory method.
		 */
		protected int id;
		// 0 until created through a factory method, which sets it to 1
		public int state = 0;
		public boolean selected = false;
		
		public String ident;
		public String identMd5;
		public String title;
		public String name;
		public String url;
		public String urlThumb;
		public int typeMajor;
		public int typeMinor;
		public String suffix;
		public long length;
		public String path;
		public String duration;
		public String provenance;
		public byte[] dataBinary;
		public boolean downloaded;
		public String note;
		public Boolean hidden;
		public String listHeaderParams;
		public long createdTime;
		public long position;
		public int threadNum;
		public Downloader group;
		
		protected DownloadItem() {
		}
		
		/**
		 * Leaves suffix null, unlike createWithSuffix.
		 */
		protected static DownloadItem create(String ident, String title, String url,
				int typeMajor, int typeMinor, long length, String headerParams) {
			DownloadItem dli = new DownloadItem();
			dli.state = 1;
			dli.ident = ident;
			dli.typeMajor = typeMajor;
			dli.typeMinor = typeMinor;
			dli.title = title;
			dli.url = url;
			dli.length = length;
			dli.group = null;
			dli.listHeaderParams = headerParams;
			return dli;
		}
		
		/**
		 * Public counterpart of create that also stores the given suffix.
		 */
		public static DownloadItem createWithSuffix(String ident, String title, String url,
				int typeMinor, String suffix, long length, String headerParams) {
			DownloadItem dli = new DownloadItem();
			dli.state = 1;
			dli.ident = ident;
			dli.typeMajor = typeMinor;
			dli.typeMinor = typeMinor;
			dli.suffix = suffix;
			dli.title = title;
			dli.url = url;
			dli.length = length;
			dli.group = null;
			dli.listHeaderParams = headerParams;
			return dli;
		}
	}
}
