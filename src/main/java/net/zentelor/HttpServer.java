/*
 * Runs a small HTTP/1.1 server on port 8200. A listener thread accepts sockets and queues each as
 * a bare HttpRequest. Worker threads take requests from that shared queue, parse the request line,
 * headers, byte range and form parameters, and pass the request with a new HttpResponse to the
 * ServerEvents handler before closing the socket. start creates twenty pooled workers and the
 * listener; while twenty to seventy-nine requests are in progress, each new connection also starts
 * a one-shot worker. stop clears the shared running flag and interrupts the listener and the
 * pooled workers, which ends their blocking accept and take calls.
 */
package net.zentelor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui.ScreenUtils;

public class HttpServer {

	public interface ServerEvents {
		void onStart();
		
		void onStop();
		
		void handle(HttpRequest request, HttpResponse response) throws Exception;
	}

	private ListenerThread listenerThread;
	/**
	 * Read by the listener and every worker, and written by stop from another thread, hence
	 * volatile.
	 */
	private volatile boolean isRunning = true;
	private WorkerThread[] workerThreads = new WorkerThread[20];
	/**
	 * Counts workers currently handling a request, not threads alive; run increments it after take
	 * and decrements it in its finally block.
	 */
	private AtomicInteger workers = new AtomicInteger(0);
	private LinkedBlockingQueue<HttpRequest> requests = new LinkedBlockingQueue<>();
	private ServerEvents eventsReceiver;

	/**
	 * Every thread calls the receiver without a null check, so a null one is refused here.
	 */
	public HttpServer(ServerEvents eventer) {
		if (eventer == null) {
			throw new IllegalArgumentException("Eventer is null");
		}
		this.eventsReceiver = eventer;
	}

	/**
	 * Only the first call has effect because listenerThread is then set. Workers start before the
	 * listener so consumers exist once accepts begin.
	 */
	public void start() {
		if (listenerThread == null) {
			for(int i = 0; i < workerThreads.length; i = i + 1) {
				workerThreads[i] = new WorkerThread(true);
				workerThreads[i].start();
			}
			
			listenerThread = new ListenerThread();
			listenerThread.start();
		}
	}

	/**
	 * Returns false when start was never called.
	 */
	public boolean stop() {
		if (listenerThread != null) {
			isRunning = false;
			listenerThread.interrupt();
			for (int i = 0 ; i < workerThreads.length; ++i) {
				workerThreads[i].interrupt();
			}
			return true;
		} else {
			return false;
		}
	}

	private class ListenerThread extends Thread {
		
		private ServerSocket server;
		
		@Override
		public void interrupt() {
			super.interrupt();
			try {
			server.close();
			} catch(Exception e) {
				
			}
		}

		@Override
		public void run() {
			// Any exception ends the loop, including the one caused by stop closing the socket;
			// onStop is called afterwards in every case.
			try {
				server = new ServerSocket(8200);
				server.setReuseAddress(true);
				eventsReceiver.onStart();
				
				while (isRunning) {
					Socket client = server.accept();
					HttpRequest request = new HttpRequest();
					request.socket = client;

					requests.offer(request);
					int currentWorker = workers.get();
					// With 25 requests in progress an extra worker starts; with 10 or 80, none
					// does. The extra worker serves one request and exits.
					if (currentWorker < 20 || currentWorker >= 80) {
						continue;
					}

					WorkerThread extraThread = new WorkerThread(false);
					extraThread.start();

				}
			} catch (Exception e) {
				ScreenUtils.logError("server error:" + e.toString(), e);
			}
			
			eventsReceiver.onStop();
			ScreenUtils.logInfo("server over!!!");
		}
	}
	
	private class WorkerThread extends Thread {
		
		// true for the pooled workers, false for a worker started under load
		private boolean pooled = false;
		
		public WorkerThread(boolean pooled) {
			this.pooled = pooled;
			if (!pooled) {
				ScreenUtils.logInfo("开启额外线程...");
			}
		}
		
		/**
		 * Reads header lines up to the blank line, treating the first as the request line. It then
		 * derives the byte range and, for urlencoded POST, reads the body parameters. For other
		 * bodies the stream is left positioned at the body.
		 */
		private void parseRequest(InputStream is, HttpRequest request) throws Exception {
			String line = null;
			boolean init = false;
			while (true) {
				line = readLine(is);
				if (line == null) {
					break;
				}
				if (!init) {
					init = true;
					String[] tokens = line.split(" ");
					// The request line must split on single spaces into exactly three tokens, as
					// "GET / HTTP/1.1" does; anything else throws "bad request", which run logs
					// before closing the socket.
					if (tokens != null && tokens.length == 3) {
						request.method = tokens[0];
						// uri is the whole decoded target, path is the decoded part before '?',
						// and query is the raw part after it, set only when non-empty, so "/a?"
						// leaves query null.
						request.uri = URLDecoder.decode(tokens[1], "utf8");
						if (tokens[1].contains("?")) {
							int idx = tokens[1].indexOf("?");
							request.path = URLDecoder.decode(tokens[1].substring(0, idx), "utf8");
							if (idx < tokens[1].length() - 1) {
								request.query = tokens[1].substring(idx + 1);
							}
						} else {
							request.path = request.uri;
						}

						// A dotless path longer than two characters loses one trailing slash:
						// "/ab/" becomes "/ab", while "/" is left as is.
						if(request.path != null && request.path.length() > 2 && !request.path.contains(".")) {
							if(request.path.charAt(request.path.length()-1) == '/') {
								request.path = request.path.substring(0, request.path.length()-1);
							}
						}
						// "/img/x.png" becomes path "/img" with fileName "x.png", and "/x.png"
						// becomes "/" with "x.png". "/img/.png" (dot right after the slash) and
						// "/a.b/c" (dot before the last slash) are not split.
						if(request.path != null && request.path.length() > 3 && request.path.contains(".")) {
							if(request.path.charAt(request.path.length()-1) == '/') {
								request.path = request.path.substring(0, request.path.length()-1);
							}
							
							// 寻找最后一个.
							int dotIdx = request.path.lastIndexOf('.');
							if(dotIdx != request.path.length()-1) {
								// 寻找最后一个/
								int sepIdx = request.path.lastIndexOf('/');
								
								if(dotIdx > sepIdx) {
									// 确保/和.之间还有文字
									if(dotIdx-sepIdx!=1) {
										if(sepIdx==0) {
											request.fileName = request.path.substring(1);
											request.path = "/";
										} else {
											request.fileName = request.path.substring(sepIdx+1);
											request.path = request.path.substring(0, sepIdx);
										}
									}
								}
							}
						}
						String protocol = tokens[2];
						if (request.method.toUpperCase().equals("GET")) {
							if (request.query != null) {
								tokens = request.query.split("&");
								for(int i = 0; i < tokens.length; ++i) {
									String param = tokens[i];

									// "a=b" is stored, but "=b", "a=" and "flag" are skipped;
									// "a=b=c" maps a to b because only the second split piece is
									// used.
									if (param.contains("=") && param.charAt(0) != '=' && param.charAt(param.length() - 1) != '=') {
										String[] paramItem = param.split("=");
										request.params.put(URLDecoder.decode(paramItem[0], "utf8"), URLDecoder.decode(paramItem[1], "utf8"));
									}
								}
							}
						}
					} else {
						throw new RuntimeException("bad request");
					}
				} else {
					// The name runs to the first colon and the value starts after the first space,
					// so "Host: x:80" gives "Host" and "x:80". A repeated header overwrites the
					// earlier one.
					int colonIdx = line.indexOf(':');
					String name = line.substring(0, colonIdx);
					int spaceIdx = line.indexOf(' ');
					String value = line.substring(spaceIdx+1);

					request.headers.put(name, value);
				}
			}

			if(request.headers.containsKey("Range")) {
				String range = request.headers.get("Range");
				// Range: bytes=x-x
				ScreenUtils.logInfo("Range:" + range);
				// "bytes=100-200" gives start 100 and end 200, and "bytes=100-" gives start 100
				// with end Long.MAX_VALUE. A suffix form such as "bytes=-500" leaves range null.
				if(range.contains("bytes=")) {
					range = range.replace("bytes=","");
					if(range.contains("-") && !range.startsWith("-")) {
						long starter = 0;
						long end = 0;
						String[] params = range.split("-");
						if(params.length == 1) {
							starter = Long.parseLong(params[0]);
							end = Long.MAX_VALUE;
						} else if (params.length == 2) {
							starter = Long.parseLong(params[0]);
							end = Long.parseLong(params[1]);
						}
						HttpRequest.ByteRange brange = new HttpRequest.ByteRange();

						ScreenUtils.logInfo("start range:" + starter + "  end range:" + end);
						brange.start = starter;
						brange.end = end;
						request.range = brange;

					}
				}
			}
			
			// The header loop exits normally only on the blank line, so line is null here unless
			// parsing threw.
			if (line == null) {
				if(request.method != null && request.method.toUpperCase().equals("POST")) {
					if(request.headers.containsKey("Content-Type")) {
						String contentType = request.headers.get("Content-Type");

						// application/x-www-form-urlencoded
						if(contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
							if(request.headers.containsKey("Content-Length")) {
								// Exactly Content-Length bytes are read in chunks of up to 8192,
								// and EOFException is thrown if the client closes early. The bytes
								// become a String with the platform default charset and are split
								// into parameters like a GET query.
								int contentLength = Integer.parseInt(request.headers.get("Content-Length"));
								if(contentLength > 0) {
									ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
									byte[] buffer = new byte[8192];
									int remaining = contentLength;
									while (remaining > 0) {
										int nread = is.read(buffer, 0, Math.min(buffer.length, remaining));
										if (nread == -1) {
											throw new EOFException();
										}
										bodyStream.write(buffer, 0, nread);
										remaining -= nread;
									}
									byte[] postBody = bodyStream.toByteArray();
									String postParams = new String(postBody);
									ScreenUtils.logInfo("post body:" + postParams);

									String[] tokens = postParams.split("&");
									for(int i = 0; i < tokens.length; ++i) {
										String param = tokens[i];

										if (param.contains("=") && param.charAt(0) != '=' && param.charAt(param.length() - 1) != '=') {
											String[] paramItem = param.split("=");
											request.params.put(URLDecoder.decode(paramItem[0], "utf8"), URLDecoder.decode(paramItem[1], "utf8"));
										}
									}
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Reads byte by byte, turning each byte into one char. A '\r' is dropped and sets preR,
		 * and a '\n' after it ends the line. An empty line returns null to mark the end of the
		 * headers. End of stream throws, so a client closing mid-header aborts the request.
		 */
		private String readLine(InputStream is) throws IOException {
			StringBuffer sb = new StringBuffer();
			boolean preR = false;
			while (true) {
				int ch = is.read();
				if (ch == -1) {
					throw new RuntimeException("request illegal");
				} else if (ch == '\r') {
					preR = true;
					continue;
				} else if (ch == '\n') {
					if (preR) {
						if (sb.length() == 0) {
							return null;
						}
						return sb.toString();
					}
				}
				sb.append((char)ch);
			}
		}
		
		@Override
		public void run() {
			while (isRunning) {
				boolean normalExit = true;
				try {
					HttpRequest request = requests.take();
					normalExit = false;
					ScreenUtils.logInfo(">>>>>> worker count:" + workers.incrementAndGet());
					
					try {
						ScreenUtils.logInfo("process request:" + request.socket.getInetAddress().toString());
						InputStream is = request.socket.getInputStream();
						try {
							parseRequest(is, request);
							HttpResponse response = new HttpResponse(request.socket.getOutputStream());
							eventsReceiver.handle(request, response);
						} catch (InterruptedException e) {
							throw e;
						} catch (Exception e) {
							ScreenUtils.logError("request error:" + e.toString(), e);
						}
					} finally {
						request.socket.close();
					}
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					ScreenUtils.logError("worker error:" + e.toString(), e);
				} finally {
					if (!normalExit) {
						ScreenUtils.logInfo("<<<<<< worker count:" + workers.decrementAndGet());
					}
				}

				// a worker started under load ends after one request
				if(!pooled) {
					break;
				}
			}
		}
	}
}
