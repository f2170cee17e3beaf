/*
 * Builds an HTTP/1.1 response and writes it to a socket's output stream. Callers set the status,
 * headers and either an in-memory body or a file, then call send once. send writes the status
 * line, headers, a blank line and the content. sendRedirect instead writes a fixed 302 header
 * block at once and ignores anything set before. Nothing is written until one of these two calls,
 * so headers must be set first.
 */
package net.zentelor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HttpResponse {

	public enum StatusCode {
		Code_200,
		Code_206,
		Code_400,
		Code_500;

		/**
		 * Only a null status reaches the fallbacks, so setStatus(null) makes send write "500
		 * Error".
		 */
		private static String toCode(StatusCode sc) {
			if (sc == Code_200) {
				return "200";
			} else if (sc == Code_206) {
				return "206";
			} else if (sc == Code_400) {
				return "400";
			} else if (sc == Code_500) {
				return "500";
			}
			return "500";
		}

		private static String toReason(StatusCode sc) {
			if (sc== Code_200) return "OK";
			if (sc==Code_206) return "Partial Content";
			if (sc==Code_400) return "Bad Request";
			if (sc==Code_500) return "Internal Server Error";
			return "Error";
		}
	}
	
	private OutputStream out;
	private StatusCode status;
	private HashMap<String, String> headers = new HashMap<String, String>();
	private byte[] body = null;
	private File file = null;
	/**
	 * Status starts as 200 until setStatus changes it.
	 */
	protected HttpResponse(OutputStream out) {
		this.out = out;
		this.status = StatusCode.Code_200;
	}
	
	/**
	 * A blank or null name or value is dropped silently, while setContentLength and setContentType
	 * store whatever they get.
	 */
	public void setHeader(String name, String value) {
		if (name == null || name.trim().isEmpty()) {
			return;
		}
		if (value == null || value.trim().isEmpty()) {
			return;
		}
		headers.put(name, value);
	}
	
	public void sendRedirect(String url) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("HTTP/1.1").append(" ");
		sb.append("302");
		sb.append(" ");
		sb.append("Internal Redirect");
		sb.append("\r\n");
		sb.append("Server").append(": ").append("lion");
		sb.append("\r\n");
		sb.append("Location").append(": ").append(url);
		sb.append("\r\n");
		sb.append("\r\n");
		out.write(sb.toString().getBytes("utf8"));
	}
	
	public void send() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("HTTP/1.1").append(" ");
		sb.append(StatusCode.toCode(this.status));
		sb.append(" ");
		sb.append(StatusCode.toReason(this.status));
		sb.append("\r\n");
		
		if (!headers.containsKey("Server")) {
			headers.put("Server", "lion");
		}
		// An explicit Content-Length is kept as given; otherwise a 5-byte body yields "5", an
		// existing file its size, and a missing file no header at all.
		if (!headers.containsKey("Content-Length")) {
			if (body != null) {
				headers.put("Content-Length", String.valueOf(body.length));
			} else if (file != null && file.exists()) {
				headers.put("Content-Length", String.valueOf(file.length()));
			}
		}
		
		// HashMap iteration gives no fixed header order on the wire.
		for(Map.Entry<String, String> item : headers.entrySet()) {
			sb.append(item.getKey()).append(": ").append(item.getValue());
			sb.append("\r\n");
		}
		sb.append("\r\n");
		out.write(sb.toString().getBytes("utf8"));
		
		if (body != null) {
			out.write(body);
		} else if (file != null && file.exists()) {

			// The file is streamed in 64 KiB chunks, and the stream is closed even if a write
			// throws.
			InputStream is = new FileInputStream(file);
			try {
				byte[] bytes = new byte[65536];
				while (true) {
					int nread = is.read(bytes);
					if (nread == -1) {
						break;
					}
					out.write(bytes, 0, nread);
				}
			} finally {
				is.close();
			}
		}
	}
	
	public OutputStream getOutputStream() {
		return out;
	}
	
	public void setContentLength(String length) {
		headers.put("Content-Length", length);
	}
	
	/**
	 * For example, (0, 99, 1000) produces "bytes 0-99/1000".
	 */
	public void setContentRange(long start, long end, long total) {
		headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
	}

	public void setContentType(String contentType) {
		headers.put("Content-Type", contentType);
	}
	
	/**
	 * setFile and setBody each clear the other, so send writes from only one source.
	 */
	public void setFile(File file) {
		body = null;
		this.file = file;
	}
	
	public void setBody(byte[] body) {
		file = null;
		this.body = body;
	}
	
	public void setStatus(StatusCode code) {
		status = code;
	}
}
