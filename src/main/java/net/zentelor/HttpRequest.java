/*
 * Mutable data holder for one connection: HttpServer's worker stores the client socket, then fills
 * method, decoded target, path, file name, headers, parameters and optional byte range.
 */
package net.zentelor;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

	public static class ByteRange {
		public long start;
		public long end;
	}

	public String uri;
	public String path;
	public String fileName;
	protected Socket socket;

	public String method;
	public Map<String, String> headers = new HashMap<>();
	public Map<String, String> params = new HashMap<>();

	protected String query;
	public ByteRange range;
}
