/*
 * Tests the HTML configuration pages of a WebconfigResponder area at /config/, mostly using a
 * TestResponder area whose configuration holds items of many kinds. Pages are fetched by key with
 * GET and changed with urlencoded POSTs: __context names the configuration and a button field
 * picks the action. Results are checked in the page HTML, in the running configuration manager
 * and, after a stop and start, in what was saved.
 */
package weldalio.netforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import weldalio.metaconf.CIString;
import weldalio.metaconf.Config;

/** The web configuration pages of a WebconfigResponder area /config/. */
public class WebconfigTest {

	@Rule public LiveServer s = new LiveServer();
	private String test;

	@Before public void start() throws Exception {
		s.area("/config/", "weldalio.netforge.http.responder.WebconfigResponder");
		test = s.area("/test/", "weldalio.netforge.http.responder.TestResponder");
	}

	/**
	 * A configuration's page is its key appended to /config/, and an empty key gives the welcome
	 * page.
	 */
	private String get(String key) throws Exception {
		return s.get("/config/"+key, "");
	}

	/** Posts the form of key with the given field names and values. */
	private String post(String key, String... nv) throws Exception {
		// __context always comes first. Names may repeat, which lets several checked bit field
		// boxes be sent under one name.
		StringBuffer b = new StringBuffer("__context="+key);
		for(int i=0; i<nv.length; i+=2)
			b.append('&').append(URLEncoder.encode(nv[i], "UTF-8")).append('=').append(URLEncoder.encode(nv[i+1], "UTF-8"));
		return s.request("POST /config/"+key+" HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+b.length()+"\r\n\r\n"+b);
	}

	/**
	 * Item 1 of the test responder's configuration is the Test string, read from the running
	 * manager rather than from the page.
	 */
	private String testValue() {
		Config c = s.nf.confman.getConfig(test);
		return ((CIString)c.itemAt(1)).getString();
	}

	@Test public void welcomeInfoAndErrorPages() throws Exception {
		// /config without its slash redirects, with a Location that holds the port and the
		// trailing slash.
		assertTrue(s.get("/config", "").contains(":"+s.httpPort+"/config/\r\n"));
		String a = get("");
		assertTrue(a, a.startsWith("HTTP/1.0 200 OK\r\n"));
		String[][] links = {{"Log", "Logging"}, {"Prot", "Protection Spaces"}, {"Auth", "Realms"}, {"Back", "Backends"}, {"Serv", "Servers"}};
		for(int i=0; i<links.length; i++) {
			assertTrue(a, a.contains("<A HREF=\""+links[i][0]+"\"><B>"+links[i][1]+"</B></A>"));
			String d = s.nf.confman.getDescription(links[i][0]);
			// Only the last 20 characters of each description are looked for, so the check does
			// not depend on how the text begins.
			assertTrue(a, a.contains(d.substring(d.length()-20)));
		}
		assertTrue(get("info").contains("This is NetForge version 0.40."));
		// An unknown key is refused with 403, and a POST with no form body gets 400.
		assertTrue(get("Nope").startsWith("HTTP/1.0 403 "));
		assertTrue(s.request("POST /config/Serv HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 400 "));
	}

	/**
	 * Each kind of item has its own HTML control. The expected strings fix the exact markup for
	 * the test responder's items and for backend, protection space, proxy, server and area list
	 * pages.
	 */
	@Test public void formDrawsEachItemByItsPeer() throws Exception {
		String a = get(test);
		assertTrue(a, a.contains("<INPUT TYPE=HIDDEN NAME=\"__context\" VALUE=\""+test+"\">"));
		assertTrue(a, a.contains("<A HREF=\"./\">Welcome</A> <FONT SIZE=-1>&lt;-</FONT> <A HREF=\"Serv\">Servers</A>"));
		assertTrue(a, a.contains("<A HREF=\""+s.areas()+"\">Areas</A><P>"));
		assertTrue(a, a.contains("<OPTION VALUE=\"(none)\" SELECTED> (none)"));
		assertTrue(a, a.contains("<INPUT TYPE=TEXT NAME=\"Test\" VALUE=\"foo\" SIZE=75>"));
		assertTrue(a, a.contains("<INPUT TYPE=RADIO NAME=\"Selector 1\" VALUE=0 CHECKED>&nbsp;Zero"));
		assertTrue(a, a.contains("<SELECT NAME=\"Selector 2\" SIZE=1>"));
		assertTrue(a, a.contains("<INPUT TYPE=CHECKBOX VALUE=1 NAME=\"Boolean\" CHECKED>"));
		assertTrue(a, a.contains("<INPUT TYPE=CHECKBOX NAME=\"Bitfield 1\" VALUE=\".1.\" CHECKED> Zwei"));
		assertTrue(a, a.contains("<TEXTAREA NAME=\"Text area\" COLS=73 ROWS=10>Hello\nWorld</TEXTAREA>"));
		assertTrue(a, a.contains("<SELECT NAME=\"Hash table 1__1\" SIZE=5>"));
		assertTrue(a, a.contains("<TEXTAREA NAME=\"Hash table 2\""));
		assertTrue(a, a.contains("<INPUT TYPE=SUBMIT NAME=\"Actions__button\" VALUE=\"  Select Me!  \">"));
		assertTrue(a, a.contains("<INPUT TYPE=SUBMIT NAME=\"__button\" VALUE=\"  Perform changes  \">"));
		String b = s.add("Back", "files", "weldalio.netforge.backend.FilesysBackend");
		String p = s.add("Prot", "hosts", "weldalio.netforge.security.HostProtectionSpace");
		// The leading minus is part of the pattern text and must come back unchanged in the text
		// area.
		s.set(p, "Hosts", "-10.*");
		assertTrue(get(p).contains("<TEXTAREA NAME=\"Hosts\" COLS=73 ROWS=5>-10.*</TEXTAREA>"));
		a = get(s.area("/docs/", "weldalio.netforge.http.responder.DirectFrontend"));
		// Once the backend "files" exists, a DirectFrontend's backend selection offers it.
		assertTrue(a, a.contains("<OPTION VALUE=\"files\"> files"));
		a = get(s.area("http:", "weldalio.netforge.http.proxy.ProxyResponder"));
		assertTrue(a, a.contains("<DT>$LOCALNAME<DD>The requested resource"));
		a = get(s.nf.serverManager.keyForName("HTTP"));
		assertTrue(a, a.contains("<LI><A HREF=\""+s.areas()+"\">Areas</A>"));
		a = get(s.areas());
		// Each option value in the area list is the area's encoded key, shown next to its name.
		assertTrue(a, a.contains("<OPTION VALUE=2F646F63732F> /docs/"));
		assertTrue(a, a.contains("<INPUT NAME=\"Areas__3\" VALUE=\"weldalio.netforge.http.responder.WebconfigResponder\" TYPE=RADIO>"));
		assertTrue(b, get(b).contains("<INPUT TYPE=TEXT NAME=\"Root directory\""));
	}

	/**
	 * A valid post answers 302 to the parent page, here the area list, and the restart proves the
	 * values were written. The Boolean is left out of the post, which unchecks it.
	 */
	@Test public void performChangesSavesAndReturnsToParent() throws Exception {
		// Bitfield 1 is sent twice, as .0. and .2.; after the restart .2. shows as checked.
		String a = post(test, "__button", "  Perform changes  ", "Test", "fine", "Selector 1", "2", "Bitfield 1", ".0.", "Bitfield 1", ".2.");
		assertTrue(a, a.startsWith("HTTP/1.0 302 "));
		assertTrue(a, a.contains(":"+s.httpPort+"/config/"+s.areas()+"\r\n"));
		s.stop();
		s.start();
		a = get(test);
		assertTrue(a, a.contains("NAME=\"Test\" VALUE=\"fine\""));
		assertTrue(a, a.contains("NAME=\"Selector 1\" VALUE=2 CHECKED"));
		assertTrue(a, a.contains("NAME=\"Bitfield 1\" VALUE=\".2.\" CHECKED"));
		assertTrue(a, a.contains("NAME=\"Boolean\">"));
		assertTrue(s.get("/test/", "").contains("value is \"fine\""));

		a = post(test, "__button", "  Perform changes  ", "Test", "bar");
		// A value the responder rejects gives a 200 page with the message and leaves the saved
		// value unchanged.
		assertTrue(a, a.startsWith("HTTP/1.0 200 ") && a.contains("String 'Test' has to start with a lowercase 'f'."));
		assertEquals("fine", testValue());
		String p = s.area("http:", "weldalio.netforge.http.proxy.ProxyResponder");
		// A parent proxy that is not a URL is rejected in the same way.
		a = post(p, "__button", "  Perform changes  ", "Parent Proxy", "nonsense", "Authentication realm", "(none)");
		assertTrue(a, a.startsWith("HTTP/1.0 200 ") && a.contains("Malformed Parent Proxy URL"));
	}

	@Test public void resetAndReload() throws Exception {
		s.set(test, "Test", "fine");
		// Reload discards the posted value and shows the saved one.
		assertTrue(post(test, "__button", "  Reload current  ", "Test", "fx").contains("NAME=\"Test\" VALUE=\"fine\""));
		String a = post(test, "__button", "  Reset to defaults  ");
		assertTrue(a, a.contains("NAME=\"Test\" VALUE=\"foo\""));
		assertEquals("foo", testValue());
		// Reset restores the default values and removes the configuration's saved file.
		assertFalse(new File(s.home, "config/"+test).exists());
		// A frontend's reset drops its realm too
		s.realm("Staff", "joe", "secret");
		String files = s.filesArea("/files/", "weldalio.netforge.http.responder.DirectFrontend");
		s.set(files, "Authentication realm", "Staff");
		assertTrue(s.get("/files/", "").startsWith("HTTP/1.0 401 "));
		post(files, "__button", "  Reset to defaults  ");
		// After the reset the area no longer asks for credentials and answers 500 instead of
		// serving files.
		assertTrue(s.get("/files/", "").startsWith("HTTP/1.0 500 "));
	}

	/**
	 * Container buttons read Areas__ fields: 2 holds the new name, 3 the chosen class or -1 to use
	 * the class typed in 4, and 1 the selected entry for Configure and Delete.
	 */
	@Test public void containerButtons() throws Exception {
		String k = s.areas();
		String a = post(k, "Areas__button", "  Add area  ", "Areas__2", "/t2/", "Areas__3", "weldalio.netforge.http.responder.TestResponder");
		assertTrue(a, a.contains("<OPTION VALUE=2F74322F> /t2/"));
		post(k, "Areas__button", "  Add area  ", "Areas__2", "/r/", "Areas__3", "-1", "Areas__4", "weldalio.netforge.http.responder.RedirectionResponder");
		assertEquals("weldalio.netforge.http.responder.RedirectionResponder", s.nf.confman.getClassName(k+".2F722F"));
		// A class that cannot be created leaves an error message on the page instead of a new
		// area.
		assertTrue(post(k, "Areas__button", "  Add area  ", "Areas__2", "/x/", "Areas__3", "-1", "Areas__4", "no.Such").contains("Failed to create area /x/"));
		a = post(k, "Areas__button", "  Configure  ", "Areas__1", "2F74322F");
		assertTrue(a, a.startsWith("HTTP/1.0 302 ") && a.contains(":"+s.httpPort+"/config/"+k+".2F74322F\r\n"));
		s.set(k+".2F74322F", "Test", "fx");
		File f = new File(s.home, "config/"+k+".2F74322F");
		assertTrue(f.exists());
		// Delete removes the area, its saved file and its route, so a request to /t2/ falls back
		// to 403.
		a = post(k, "Areas__button", "  Delete  ", "Areas__1", "2F74322F");
		assertFalse(a, a.contains("/t2/"));
		assertFalse(f.exists());
		assertTrue(s.get("/t2/", "").startsWith("HTTP/1.0 403 "));
		assertTrue(post(k, "Areas__button", "  Reload area list  ").contains("<OPTION VALUE=2F722F> /r/"));
		s.stop();
		s.start();
		// After the restart the deleted area is gone, while the area added with a typed class name
		// remains.
		assertEquals(null, s.nf.confman.getName(k+".2F74322F"));
		assertEquals("weldalio.netforge.http.responder.RedirectionResponder", s.nf.confman.getClassName(k+".2F722F"));
	}

	@Test public void actionButtonRunsItsListener() throws Exception {
		// System.out is captured because the Actions button's listener prints its action there.
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			assertTrue(post(test, "Actions__button", "  Select Me!  ").startsWith("HTTP/1.0 200 "));
		} finally { System.setOut(old); }
		assertEquals("ACTION: sel", b.toString().trim());
	}
}
