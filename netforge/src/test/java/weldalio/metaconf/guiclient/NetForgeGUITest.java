/*
 * Drives the GUI client and the RemoteAction command-line tool against a live server started by
 * the LiveServer rule, through real AWT windows, so each test is skipped when there is no X
 * display. Standard output is captured into printed before each test, because the actions of
 * TestResponder report by printing; after the test it is restored and every open window is closed.
 * The helpers launch, client and protect set up the client's home, open its main frame and put the
 * Metaconf server behind a realm; remoteAction runs the tool in a separate JVM.
 */
package weldalio.metaconf.guiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static weldalio.metaconf.guiclient.GUIClientTest.*;

import java.awt.Choice;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Menu;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import weldalio.netforge.LiveServer;
import weldalio.tk.awt.MessageDialog;

/**
 * The GUI client and RemoteAction on a started NetForge, driven through their windows under X
 * with the helpers of GUIClientTest.
 */
public class NetForgeGUITest {

	/**
	 * Responder class used for every test area; its actions print lines such as "ACTION: sel".
	 */
	private static final String TEST = "weldalio.netforge.http.responder.TestResponder";
	/**
	 * A fresh server for each test; home and metaconfPort are taken from it.
	 */
	@Rule public LiveServer s = new LiveServer();
	/**
	 * Collects System.out during a test; out keeps the real stream so stop can put it back.
	 */
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out = System.out;

	void launch() throws Exception {
		// The client points at the server's Metaconf port on the loopback address and keeps its
		// files under the server's home.
		GUIClient.main(new String[] { "-home", new File(s.home, "gui").getPath(), "-url", "metaconf://127.0.0.1:" + s.metaconfPort + "/NetForge" });
	}

	MainFrame client() throws Exception {
		launch();
		return window(MainFrame.class, "NetForge at 127.0.0.1");
	}

	void protect() throws Exception {
		// Creates a realm with one user and makes the Metaconf server's protection space that
		// realm, so the client and RemoteAction must log in.
		s.realm("admins", "bob", "secret");
		s.set(s.nf.serverManager.keyForName("Metaconf"), "Protection Space", "admins");
	}

	@Before public void start() throws Exception {
		Assume.assumeFalse("no X display", GraphicsEnvironment.isHeadless());
		// Autoflush makes each println reach printed at once, which the exact string comparisons
		// below rely on.
		System.setOut(new PrintStream(printed, true));
	}

	@After public void stop() {
		System.setOut(out);
		for(Window w : Window.getWindows()) {
			// A MainFrame first gets a closing event so its own close handling runs before
			// dispose.
			if(w instanceof MainFrame) w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			w.dispose();
		}
	}

	@Test public void treeAndApplicationInfo() throws Exception {
		MainFrame f = client();
		String t = tree(f);
		// "Servers(" and "HTTP(Areas())" also check the nesting, since the tree text puts children
		// in parentheses.
		for(String n : new String[] { "Logging", "Protection Spaces", "Realms", "Backends", "Servers(", "HTTP(Areas())", "Metaconf" })
			assertTrue(t, t.contains(n));
		fire(menu(menu(f, "View"), "Application Info"));
		assertEquals("This is NetForge version 0.40.", text(window(MessageDialog.class, "Application Info")));
	}

	@Test public void loginDialog() throws Exception {
		protect();
		launch();
		// The wrong password must give an error dialog and a new login dialog; only the right one
		// leads to the main frame.
		for(String pw : new String[] { "wrong", "secret" }) {
			AuthDialog d = window(AuthDialog.class, "Authentication required");
			Container p = find(d, TextField.class, null).getParent();
			item(p, "Login: ", TextField.class).setText("bob");
			item(p, "Password: ", TextField.class).setText(pw);
			click(d, "OK");
			waitFor(() -> !d.isShowing());
			if(pw.equals("wrong")) {
				MessageDialog e = window(MessageDialog.class, "Error");
				assertEquals("Authorization failed.", text(e));
				click(e, "OK");
				waitFor(() -> !e.isShowing());
			}
		}
		assertTrue(tree(window(MainFrame.class, "NetForge at 127.0.0.1")).contains("Metaconf"));
	}

	@Test public void addAndDeleteAnArea() throws Exception {
		MainFrame f = client();
		fire(menu(popup(f, "Areas"), "Add a new area"));
		Window a = window(Window.class, "Add a new area to Areas");
		find(a, TextField.class, null).setText("/t/");
		find(a, Choice.class, null).select(TEST);
		click(a, "Add");
		waitFor(() -> tree(f).contains("Areas(/t/)"));
		assertTrue(s.get("/t/", "").startsWith("HTTP/1.0 200 OK"));

		// Cancel must leave the area serving 200; Delete removes it, after which /t/ answers 403.
		for(String answer : new String[] { "Cancel", "Delete" }) {
			fire(menu(popup(f, "/t/"), "Delete"));
			MessageDialog q = window(MessageDialog.class, "Really delete?");
			assertEquals("Are you sure you want to delete \"Area /t/\"?", text(q));
			click(q, answer);
			waitFor(() -> !q.isShowing());
			// Lets pending events run so the dialog's answer has been handled before the server is
			// asked.
			EventQueue.invokeAndWait(() -> {});
			String r = s.get("/t/", "");
			assertTrue(r, r.startsWith(answer.equals("Cancel") ? "HTTP/1.0 200 " : "HTTP/1.0 403 "));
		}
		waitFor(() -> tree(f).contains("HTTP(Areas())"));
	}

	@Test public void actionEntryRunsOnTheServer() throws Exception {
		s.area("/t/", TEST);
		fire(menu((Menu)menu(popup(client(), "/t/"), "Actions"), "Select Me!"));
		// Polled, because the action is carried out on the server and prints there some time after
		// the menu event.
		waitFor(() -> printed.toString().equals("ACTION: sel\n"));
	}

	/** Runs RemoteAction on the server with the input on its terminal; returns its exit code and output. */
	String remoteAction(String input, String... args) throws Exception {
		// A separate JVM with the test's own class path, so RemoteAction talks to the server only
		// over Metaconf.
		Vector<String> cmd = new Vector<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"weldalio.metaconf.remoteaction.RemoteAction", "metaconf://127.0.0.1:" + s.metaconfPort + "/NetForge"));
		cmd.addAll(Arrays.asList(args));
		// Error output is merged so that failure messages appear in the returned text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes());
		// Closing standard input gives RemoteAction end of input once the given lines are used up.
		p.getOutputStream().close();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for(int c; (c = p.getInputStream().read()) != -1;) b.write(c);
		return p.waitFor() + " " + b;
	}

	@Test public void remoteAction() throws Exception {
		String t = s.area("/t/", TEST);
		assertEquals("0 ", remoteAction("", t, "Actions", "Select Me!"));
		assertEquals("ACTION: sel\n", printed.toString());
		// Each row is key, item, action and the message expected with exit code 5.
		String[][] wrong = { { "nokey", "Actions", "Select Me!", "Key nokey not found." },
			{ t, "Nope", "Select Me!", "Item Nope not found." },
			{ t, "Actions", "Nope", "Item Actions does not understand action Nope." } };
		for(String[] w : wrong) {
			String r = remoteAction("", w[0], w[1], w[2]);
			assertTrue(r, r.startsWith("5 ") && r.contains(w[3] + "\n"));
		}
		protect();
		printed.reset();
		// With protection on, the prompts "login: " and "password: " appear without line breaks,
		// since the typed input is not echoed; the result is exit code 0 followed by the prompts.
		assertEquals("0 login: password: ", remoteAction("bob\nsecret\n", t, "Actions", "Me too!"));
		assertEquals("ACTION: too\n", printed.toString());
		assertEquals("5 login: password: Authorization failed.\n", remoteAction("bob\nbad\n", t, "Actions", "Me too!"));
	}
}
