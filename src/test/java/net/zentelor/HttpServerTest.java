package net.zentelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

	private static final byte[] CONTENT = "0123456789abcdefghij".getBytes();

	@Test
	public void answersGetAndByteRange() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		HttpServer server = new HttpServer(new HttpServer.ServerEvents() {
			public void onStart() { started.countDown(); }

			public void onStop() { }

			public void handle(HttpRequest request, HttpResponse response) throws Exception {
				if (request.range == null) {
					response.setBody(CONTENT);
				} else {
					// Clamps the range end to the last index: "bytes=3-7" keeps 7 and sends bytes
					// 3 to 7, "34567", with "bytes 3-7/20"; a request for 3-99 would end at 19.
					long end = Math.min(request.range.end, CONTENT.length - 1);
					response.setStatus(HttpResponse.StatusCode.Code_206);
					response.setContentRange(request.range.start, end, CONTENT.length);
					// copyOfRange excludes its upper bound, hence end + 1.
					response.setBody(Arrays.copyOfRange(CONTENT, (int) request.range.start, (int) end + 1));
				}
				response.send();
			}
		});
		server.start();
		try {
			// Waits up to ten seconds for onStart; a false result means the server never came up.
			assertEquals(true, started.await(10, TimeUnit.SECONDS));

			HttpURLConnection get = open("/file.bin");
			assertEquals(200, get.getResponseCode());
			assertArrayEquals(CONTENT, read(get.getInputStream()));

			HttpURLConnection ranged = open("/file.bin");
			ranged.setRequestProperty("Range", "bytes=3-7");
			assertEquals(206, ranged.getResponseCode());
			assertEquals("bytes 3-7/20", ranged.getHeaderField("Content-Range"));
			assertArrayEquals("34567".getBytes(), read(ranged.getInputStream()));
		} finally {
			server.stop();
		}
	}

	private static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8200" + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		return c;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Reads until read returns -1, so the whole response body is collected whatever its
		// length.
		for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
