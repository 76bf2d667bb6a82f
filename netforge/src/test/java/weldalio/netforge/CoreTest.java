/*
 * Tests a started NetForge end to end over real sockets: a first start on an empty home and a
 * restart on the saved home, the 403 page and access logging, and the Metaconf server that
 * publishes and stores the configuration. Most tests use the rule's instance, which runs HTTP and
 * Metaconf on free ports. The first test instead builds its own instance in a subdirectory of the
 * rule's home and stops it itself. Configuration is changed through a configuration manager as a
 * user would, and each change is written so that a later start reads it back.
 */
package weldalio.netforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import weldalio.metaconf.CIInt;
import weldalio.metaconf.CIString;
import weldalio.metaconf.ProxyConfigurationManager;

/** Start, restart, logging and the Metaconf server of a started NetForge. */
public class CoreTest {

	/**
	 * Started before each test, then stopped with its home deleted after it. A test may stop and
	 * start it again in between.
	 */
	@Rule public LiveServer s = new LiveServer();

	/**
	 * Responder class used wherever a test needs an area that answers a GET with 200.
	 */
	private static final String TEST = "weldalio.netforge.http.responder.TestResponder";

	/**
	 * Returns item 0 of the named server's configuration, which is the port item that LiveServer
	 * saves for each server.
	 */
	private static int port(NetForge nf, String server) {
		return ((CIInt)nf.confman.getConfig(nf.serverManager.keyForName(server)).itemAt(0)).getInt();
	}

	/**
	 * The home subdirectory does not exist yet, so the constructor must create config/Serv and
	 * logs. The ports 80 and 1377 are only read from the configuration, because both servers are
	 * moved to free ports before any request.
	 */
	@Test public void firstStartAddsTheServersAndARestartKeepsTheChanges() throws Exception {
		File home = new File(s.home, "first");
		NetForge nf = new NetForge(home);
		// The ports are chosen before the first start so the same numbers can be used after the
		// restart, which proves the change was saved.
		int http = LiveServer.freePort(), metaconf = LiveServer.freePort();
		try {
			assertTrue(new File(home, "config/Serv").isFile());
			assertTrue(new File(home, "logs").isDirectory());
			assertEquals(80, port(nf, "HTTP"));
			assertEquals(1377, port(nf, "Metaconf"));
			// The user moves both servers to other ports: they listen there at once.
			LiveServer.set(nf.confman, nf.serverManager.keyForName("HTTP"), "Port", http, "Identify", false);
			LiveServer.set(nf.confman, nf.serverManager.keyForName("Metaconf"), "Port", metaconf);
			// An area is needed because a GET that matches no area gets 403, as noAreaAndLogging
			// shows.
			LiveServer.add(nf.confman, nf.serverManager.keyForName("HTTP")+".Areas", "/t/", TEST);
			assertTrue(LiveServer.send(http, "GET /t/ HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200 OK\r\nDate: "));
		} finally { nf.serverManager.removeAll(); }
		// A second instance on the same home, after removeAll freed the ports, must read the saved
		// ports and area to answer on them.
		nf = new NetForge(home);
		try {
			assertTrue(LiveServer.send(http, "GET /t/ HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200 OK\r\nDate: "));
			ProxyConfigurationManager pcm = new ProxyConfigurationManager();
			pcm.connect("127.0.0.1", metaconf);
			// 0 means the application was selected; the test at the end of this class gets 2 for a
			// wrong password.
			assertEquals(0, pcm.selectApp("NetForge"));
			pcm.disconnect();
		} finally { nf.serverManager.removeAll(); }
	}

	/**
	 * The access log is off at first, so the first 403 must not create its file. Turning the log
	 * on, with only the last of the six bits in the standard error field set, makes both later
	 * requests appear in the file and on System.err.
	 */
	@Test public void noAreaAndLogging() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		try {
			String a = s.get("/none", "");
			assertTrue(a, a.startsWith("HTTP/1.0 403 Forbidden\r\n"));
			assertTrue(a, a.contains("<H1>NetForge Error</H1>") && a.contains("No responder was found for the requested URI."));

			File access = new File(s.home, "logs/access_log");
			assertFalse(access.exists());
			s.set("Log", "Use access log", true,
				"Log to standard error stream", new boolean[] { false, false, false, false, false, true });
			// System.err is swapped only around the two logged requests so that the capture holds
			// just their lines. The finally block restores it if an earlier assertion fails.
			System.setErr(new PrintStream(captured, true));
			// Neither the query nor the Authorization header changes the user field: it stays "-",
			// and the request line is logged with its query.
			s.request("GET /none?a=b HTTP/1.0\r\nAuthorization: Basic am9lOnNlY3JldA==\r\n\r\n");
			// A request line with no version is still answered and logged, and the quoted part
			// then holds only the method and path.
			s.request("GET /x\r\n");
			System.setErr(err);
			// Common log format prefix for a loopback client with no ident and no user, with the
			// bracketed time matched loosely.
			String clf = "127\\.0\\.0\\.1 - - \\[\\d+ \\w{3} \\d{4} \\d+:\\d\\d:\\d\\d GMT\\] ";
			List<String> lines = Files.readAllLines(access.toPath());
			assertEquals(2, lines.size());
			assertTrue(lines.get(0), lines.get(0).matches(clf+"\"GET /none\\?a=b HTTP/1\\.0\" 403 -"));
			assertTrue(lines.get(1), lines.get(1).matches(clf+"\"GET /x\" 403 -"));
			// Carriage returns are removed so the comparison holds whatever line ending System.err
			// writes.
			assertEquals(lines.get(0)+"\n"+lines.get(1)+"\n", captured.toString().replace("\r", ""));

			String server = new String(Files.readAllBytes(new File(s.home, "logs/server_log").toPath()));
			// The server log already holds the listening note for the HTTP port written at start.
			assertTrue(server, server.matches("(?s).*\\] <note> HTTP server listening on port "+s.httpPort+"\r?\n.*"));
		} finally { System.setErr(err); }
	}

	/**
	 * A network client reads the published keys and values and writes through Metaconf. It then
	 * protects the Metaconf server with a user and checks after a restart that only that user's
	 * password gets in.
	 */
	@Test public void metaconfServerPublishesAndSavesTheConfiguration() throws Exception {
		ProxyConfigurationManager pcm = new ProxyConfigurationManager();
		try {
			s.area("/t/", TEST);
			pcm.connect("127.0.0.1", s.metaconfPort);
			assertEquals(0, pcm.selectApp("NetForge"));
			List keys = Collections.list(pcm.keys());
			String http = s.nf.serverManager.keyForName("HTTP");
			// The five top-level keys, the HTTP server's key and its area list must all be
			// published.
			for(String k : new String[] { "Log", "Prot", "Auth", "Back", "Serv", http, s.areas() })
				assertTrue(k+" in "+keys, keys.contains(k));
			assertEquals(s.httpPort, ((CIInt)pcm.getConfig(http).itemAt(0)).getInt());
			// With Identify off, the Date header follows the status line directly, which the
			// startsWith check relies on.
			LiveServer.set(pcm, http, "Identify", false);
			assertTrue(s.get("/t/", "").startsWith("HTTP/1.0 200 OK\r\nDate: "));

			String admins = LiveServer.add(pcm, "Prot", "admins", "weldalio.netforge.security.SimpleUserProtectionSpace");
			s.set(admins, "Users", new String[] { "admin", "pw" });
			String metaconf = s.nf.serverManager.keyForName("Metaconf");
			LiveServer.set(pcm, metaconf, "Protection Space", "admins");
			// A write is not answered: this round trip waits until it is done.
			assertEquals("admins", ((CIString)pcm.getConfig(metaconf).itemAt(1)).getString());
			pcm.disconnect();
			// A new instance on the same home proves that the area and the protection setting were
			// saved, not only held in memory.
			s.stop();
			s.start();
			assertTrue(s.get("/t/", "").startsWith("HTTP/1.0 200 OK\r\nDate: "));
			pcm.connect("127.0.0.1", s.metaconfPort);
			// A wrong password gives 2 and the right one gives 0.
			assertEquals(2, pcm.selectApp("NetForge", "admin", "wrong"));
			assertEquals(0, pcm.selectApp("NetForge", "admin", "pw"));
			// Without its protection space the server lets nobody in
			s.nf.protectionSpaceManager.remove("admins");
			pcm.connect("127.0.0.1", s.metaconfPort);
			assertEquals(2, pcm.selectApp("NetForge", "admin", "pw"));
		} finally { pcm.disconnect(); }
	}
}
