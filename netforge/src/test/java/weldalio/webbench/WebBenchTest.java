package weldalio.webbench;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;

import weldalio.netforge.LiveServer;

/** WebBench 2 3 against a running NetForge. */
public class WebBenchTest {

	@Rule public LiveServer s = new LiveServer();

	@Test public void testBenchmark() throws Exception {
		PrintStream out = System.out, err = System.err;
		// The server's own warnings (a client's unread answer resets its connection when it is
		// collected) also go to standard error, so the benchmark's report is read from out alone.
		ByteArrayOutputStream b = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		System.setErr(new PrintStream(e, true));
		try {
			// WebBench takes its target from these system properties.
			System.setProperty("bench.server", "127.0.0.1");
			System.setProperty("bench.port", Integer.toString(s.httpPort));
			// No area yet: "/" is answered with 403.
			WebBench.main(new String[] {"2", "3"});
			// A refused run reports on standard error and must print no timing.
			waitFor(e, "HTTP error: HTTP/1.0 403 ");
			assertTrue(b.toString(), !b.toString().contains("Benchmark took"));

			// Once "/" is a files area, the same run succeeds.
			s.set(s.filesArea("/", "weldalio.netforge.http.responder.DirectFrontend"), "Root offset", "");
			b.reset();
			WebBench.main(new String[] {"2", "3"});
			waitFor(b, "Benchmark took ");
			// The whole report must be just the start and timing lines, so no client hit an error.
			assertTrue(b.toString(), b.toString().matches("(?s)Starting benchmark with 2 loops and 3 clients.\\s+Benchmark took [0-9.]+ seconds.\\s*"));
		} finally {
			// Restored in finally so a failure leaves later tests with the real streams.
			System.setOut(out);
			System.setErr(err);
		}
	}

	private static void waitFor(ByteArrayOutputStream b, String text) throws InterruptedException {
		// This polls 200 times at 50 ms, about 10 seconds at most. The assertion message then
		// shows what was printed.
		for(int i=0; i<200 && !b.toString().contains(text); i++) Thread.sleep(50);
		assertTrue(b.toString(), b.toString().contains(text));
	}
}
