/*
 * Requests time stamps from the authority whose URL TestPki supplies and checks each token by
 * parsing it through Sig: signer certificate, a date near now, validity and an imprint that
 * matches the stamped data. The URL and TSA certificate are read once per class, and each test
 * writes core.TSAUrl through TestPki.configure. When the authority cannot be reached, either
 * directly or after the proxy session is closed, the error is an ISMSystemException with
 * SYSTEM.TSA_ERROR. The proxy test runs an in-process HTTP server that asks for Basic credentials
 * and forwards authorised requests.
 */
package es.evsabex.ism.sig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.evsabex.ism.TestPki;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.TimeStampInfo;
import es.evsabex.ism.sig.local.TimeStampingServiceLocal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


/**
 * Time stamps from the stand-in authority at core.TSAUrl, directly and through
 * a proxy.
 */
public class TimeStampTest {

	private static final byte[] DATA = "Stamp me.\n".getBytes();

	/**
	 * Compared with each token's TSA certificate in assertStampOf.
	 */
	private static X509Certificate tsaCert;
	private static String tsaUrl;

	@BeforeClass
	public static void setUpClass() throws Exception {
		tsaUrl = TestPki.tsaUrl();
		tsaCert = TestPki.tsaCertificate();
	}

	private static void assertStampOf(byte[] data, byte[] stamp) throws Exception {
		TimeStampInfo info = Sig.getInstance().parseTimeStamp(stamp);
		assertEquals(tsaCert, info.getTSACertificate());
		// The difference is taken as an absolute value, so a date slightly ahead of or behind this
		// clock passes within the 60000 ms window, one minute.
		assertTrue(Math.abs(info.getDate().getTime() - System.currentTimeMillis()) < 60000);
		assertTrue(info.isValid());
		assertTrue(info.verifyIntegrity(new ByteArrayInputStream(data)));
		// Different bytes must fail, so a pass above shows the imprint really depends on the data.
		assertFalse(info.verifyIntegrity(new ByteArrayInputStream("Other data".getBytes())));
	}

	@Test
	public void stampsStreamsDigestsAndUrls() throws Exception {
		TestPki.configure("core.TSAUrl", tsaUrl);
		Sig sig = Sig.getInstance();
		// generateTimeStamp accepts the data as a stream, as a digest or as a URL it reads; all
		// three must stamp the same bytes.
		assertStampOf(DATA, sig.generateTimeStamp(new ByteArrayInputStream(DATA)));
		// The stamp from a SHA1 digest still verifies against the raw data, so its imprint has to
		// be a SHA1 one.
		assertStampOf(DATA, sig.generateTimeStamp(MessageDigest.getInstance("SHA1").digest(DATA)));
		File file = new File(TestPki.DIR, "stamped.txt");
		Files.write(file.toPath(), DATA);
		assertStampOf(DATA, sig.generateTimeStamp(file.toURI().toURL()));
		// The local service takes raw bytes and returns the encoded token, which parseTimeStamp
		// also accepts as a stream.
		byte[] stamp = new TimeStampingServiceLocal().generateTimeStamp(DATA);
		assertTrue(sig.parseTimeStamp(new ByteArrayInputStream(stamp)).verifyIntegrity(new ByteArrayInputStream(DATA)));
	}

	@Test
	public void anUnreachableAuthorityIsASystemError() throws Exception {
		// Port 0 gets a free port from the system; closing the socket leaves nothing listening
		// there, so the request is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		TestPki.configure("core.TSAUrl", "http://127.0.0.1:" + port + "/");
		try {
			Sig.getInstance().generateTimeStamp(new ByteArrayInputStream(DATA));
			fail();
		} catch (ISMSystemException e) {
			assertEquals("SYSTEM.TSA_ERROR", e.getErrorKey());
		}
	}

	@Test
	public void theProxySessionCarriesTheCalls() throws Exception {
		final List<String> seen = new ArrayList<String>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", (HttpExchange exchange) -> {
			seen.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			// A request without credentials gets 407 and a Basic challenge, so the client must
			// retry with Proxy-Authorization; seen records both attempts.
			if (exchange.getRequestHeaders().getFirst("Proxy-Authorization") == null) {
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
				exchange.sendResponseHeaders(407, -1);
				exchange.close();
				return;
			}
			// the proxy, not the caller, resolves the authority's name: here, to this machine
			URL target = new URL("http://127.0.0.1:" + exchange.getRequestURI().getPort() + exchange.getRequestURI().getPath());
			// NO_PROXY keeps the forwarded call from going back through any configured proxy.
			HttpURLConnection forward = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
			forward.setRequestMethod(exchange.getRequestMethod());
			forward.setDoOutput(true);
			forward.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
			OutputStream out = forward.getOutputStream();
			out.write(exchange.getRequestBody().readAllBytes());
			out.close();
			InputStream in = forward.getInputStream();
			byte[] reply = in.readAllBytes();
			// Relays the authority's status code with the exact body length.
			exchange.sendResponseHeaders(forward.getResponseCode(), reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		proxy.start();
		Sig sig = Sig.getInstance();
		// The .invalid name never resolves, so a stamp can only succeed when the request passes
		// through the proxy, which sends it to 127.0.0.1.
		String unresolvable = tsaUrl.replace("127.0.0.1", "tsa.invalid");
		try {
			TestPki.configure("core.TSAUrl", unresolvable, "core.ProxyHost", "127.0.0.1", "core.ProxyPort",
					Integer.toString(proxy.getAddress().getPort()));
			// The credentials given here must reach the proxy as Basic followed by base64 of
			// alice:wonder.
			sig.openProxySession("alice", "wonder");
			assertTrue(sig.existsProxySession());
			assertStampOf(DATA, sig.generateTimeStamp(new ByteArrayInputStream(DATA)));
			String credentials = "Basic " + Base64.getEncoder().encodeToString("alice:wonder".getBytes());
			// The last request seen carries the full unresolvable URL and the credentials, showing
			// that the call went through the proxy.
			assertEquals(unresolvable + " " + credentials, seen.get(seen.size() - 1));

			// After closing, the same request goes out directly and fails on name resolution.
			sig.closeProxySession();
			assertFalse(sig.existsProxySession());
			try {
				sig.generateTimeStamp(new ByteArrayInputStream(DATA));
				fail("without the proxy the name does not resolve");
			} catch (ISMSystemException e) {
				assertEquals("SYSTEM.TSA_ERROR", e.getErrorKey());
			}
		} finally {
			// Runs even when an assertion fails, ending the session and stopping the server with
			// no delay.
			sig.closeProxySession();
			proxy.stop(0);
		}
	}

}
