package weldalio.tk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class InetAddressPatternTest {

	private static InetAddress host(String name, int a, int b, int c, int d) throws Exception {
		return InetAddress.getByAddress(name, new byte[] { (byte)a, (byte)b, (byte)c, (byte)d });
	}

	@Test
	public void appliesEntriesInOrder() throws Exception {
		InetAddress lan = host("pc.lan.example", 192, 168, 1, 20),
			lan2 = host("x.other", 192, 168, 2, 20),
			gw = host("gw.lan.example", 10, 0, 0, 1),
			out = host("www.elsewhere", 8, 8, 4, 4);
		// An empty pattern, built with no argument or from an empty string, matches every address.
		assertTrue(new InetAddressPattern().match(out));
		assertTrue(new InetAddressPattern("").match(out));

		// Entries are split on LF or CRLF. A host name entry matches regardless of case:
		// "*.LAN.example" covers pc.lan.example.
		InetAddressPattern p = new InetAddressPattern("-*\n+192.168.*.20\r\n+*.LAN.example\n-gw.lan.example");
		assertTrue(p.match(lan));
		assertTrue(p.match(lan2));
		assertFalse(p.match(gw));
		assertFalse(p.match(out));

		// the later entry wins: excluding first and including after differs from the reverse
		assertTrue(new InetAddressPattern("-8.8.*\n+8.8.4.4").match(out));
		assertFalse(new InetAddressPattern("+8.8.4.4\n-8.8.*").match(out));
		assertFalse(new InetAddressPattern("-8.*.4").match(out));
		assertTrue(new InetAddressPattern("-*.elsewhere.org").match(out));
	}

	@Test
	public void textRoundTrip() {
		// Blanks around an entry and empty lines are dropped. An entry without a sign counts as
		// "+", so toString() shows "+192.168.*".
		InetAddressPattern p = new InetAddressPattern(" -* \r\n\r\n192.168.*\n+*.example.org\n");
		assertEquals(3, p.size());
		assertEquals("-*\n+192.168.*\n+*.example.org", p.toString());
		assertEquals(p.toString(), new InetAddressPattern(p.toString()).toString());
	}
}
