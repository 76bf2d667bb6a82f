package weldalio.metaconf.guiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import weldalio.metaconf.peer.awt.ServerTreeView;
import weldalio.netforge.LiveServer;
import weldalio.tk.awt.FlowText;
import weldalio.tk.awt.TreeModel;

/** The GUI client and RemoteAction on a started NetForge, driven through their windows under X. */
public class NetForgeGUITest {

	interface Cond { boolean ok() throws Exception; }

	private static final String TEST = "weldalio.netforge.http.responder.TestResponder";
	@Rule public LiveServer s = new LiveServer();
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out = System.out;

	static void waitFor(Cond c) throws Exception {
		for(int i=0; i<300; i++) { if(c.ok()) return; Thread.sleep(100); }
		fail("timed out");
	}

	static Window window(String title) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for(Window w : Window.getWindows()) {
				String t = w instanceof Frame ? ((Frame)w).getTitle() : w instanceof Dialog ? ((Dialog)w).getTitle() : "";
				if(w.isShowing() && t.contains(title)) found[0] = w;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The components of class cls in c, in order. */
	static <T> Vector<T> all(Container c, Class<T> cls, Vector<T> v) {
		for(Component x : c.getComponents()) {
			if(cls.isInstance(x)) v.addElement(cls.cast(x));
			if(x instanceof Container) all((Container)x, cls, v);
		}
		return v;
	}

	static void click(Container c, String label) {
		for(Button b : all(c, Button.class, new Vector<Button>())) if(b.getLabel().equals(label))
			EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
	}

	static void fire(Menu m, String... path) {
		for(int i=0; i<m.getItemCount(); i++) if(m.getItem(i).getLabel().equals(path[0])) {
			MenuItem mi = m.getItem(i);
			if(path.length > 1) { fire((Menu)mi, path[1]); return; }
			EventQueue.invokeLater(() -> mi.dispatchEvent(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand())));
			return;
		}
		fail("no menu item " + path[0]);
	}

	static String text(Container c) throws Exception {
		String s = "";
		Field f = FlowText.class.getDeclaredField("pieces");
		f.setAccessible(true);
		for(FlowText ft : all(c, FlowText.class, new Vector<FlowText>()))
			for(Object p : (Vector)f.get(ft)) {
				Field t = p.getClass().getDeclaredField("text");
				t.setAccessible(true);
				if(t.get(p) != null) s += t.get(p) + " ";
			}
		return s;
	}

	static TreeModel.Node[] nodes(Frame f) throws Exception {
		ServerTreeView t = all(f, ServerTreeView.class, new Vector<ServerTreeView>()).elementAt(0);
		Field fn = ServerTreeView.class.getDeclaredField("nodes"), fl = ServerTreeView.class.getDeclaredField("nodesLock");
		fn.setAccessible(true);
		fl.setAccessible(true);
		waitFor(() -> { synchronized(fl.get(t)) { return fn.get(t) != null; } });
		synchronized(fl.get(t)) { return (TreeModel.Node[])fn.get(t); }
	}

	static String tree(TreeModel.Node[] ns) {
		String s = "";
		for(TreeModel.Node n : ns)
			s += (s.length() > 0 ? "," : "") + n.getName() + (n.getChildren() == null ? "" : "(" + tree(n.getChildren()) + ")");
		return s;
	}

	static Menu popup(TreeModel.Node[] ns, String name) throws Exception {
		for(TreeModel.Node n : ns) {
			if(n.getName().equals(name)) {
				Field fp = n.getClass().getDeclaredField("popup");
				fp.setAccessible(true);
				return (Menu)fp.get(n);
			}
			Menu m = n.getChildren() == null ? null : popup(n.getChildren(), name);
			if(m != null) return m;
		}
		return null;
	}

	Frame client() throws Exception {
		GUIClient.main(new String[] { "-home", new File(s.home, "gui").getPath(), "-url", "metaconf://127.0.0.1:" + s.metaconfPort + "/NetForge" });
		return (Frame)window(" - Metaconf GUI Client");
	}

	void protect() throws Exception {
		s.realm("admins", "bob", "secret");
		s.set(s.nf.serverManager.keyForName("Metaconf"), "Protection Space", "admins");
	}

	@Before public void start() throws Exception {
		Assume.assumeFalse("no X display", GraphicsEnvironment.isHeadless());
		System.setOut(new PrintStream(printed, true));
	}

	@After public void stop() {
		System.setOut(out);
		for(Window w : Window.getWindows()) {
			if(w instanceof MainFrame) w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			w.dispose();
		}
	}

	@Test public void treeAndApplicationInfo() throws Exception {
		Frame f = client();
		String t = tree(nodes(f));
		for(String n : new String[] { "Logging", "Protection Spaces", "Realms", "Backends", "Servers(", "HTTP(Areas())", "Metaconf" })
			assertTrue(t, t.contains(n));
		fire(f.getMenuBar().getMenu(2), "Application Info");
		assertEquals("This is NetForge version 0.40. ", text((Container)window("Application Info")));
	}

	@Test public void loginDialog() throws Exception {
		protect();
		GUIClient.main(new String[] { "-home", new File(s.home, "gui").getPath(), "-url", "metaconf://127.0.0.1:" + s.metaconfPort + "/NetForge" });
		for(String pw : new String[] { "wrong", "secret" }) {
			Window d = window("Authentication required");
			Vector<TextField> fs = all(d, TextField.class, new Vector<TextField>());
			fs.elementAt(0).setText("bob");
			fs.elementAt(1).setText(pw);
			click(d, "OK");
			waitFor(() -> !d.isShowing());
			if(pw.equals("wrong")) {
				Window e = window("Error");
				assertEquals("Authorization failed. ", text((Container)e));
				click(e, "OK");
				waitFor(() -> !e.isShowing());
			}
		}
		assertTrue(tree(nodes((Frame)window("NetForge at 127.0.0.1"))).contains("Metaconf"));
	}

	@Test public void addAndDeleteAnArea() throws Exception {
		Frame f = client();
		fire(popup(nodes(f), "Areas"), "Add a new area");
		Window a = window("Add a new area to Areas");
		all(a, TextField.class, new Vector<TextField>()).elementAt(0).setText("/t/");
		all(a, Choice.class, new Vector<Choice>()).elementAt(0).select(TEST);
		click(a, "Add");
		waitFor(() -> tree(nodes(f)).contains("Areas(/t/)"));
		assertTrue(s.request("GET /t/ HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200 OK"));

		for(String answer : new String[] { "Cancel", "Delete" }) {
			fire(popup(nodes(f), "/t/"), "Delete");
			Window q = window("Really delete?");
			assertEquals("Are you sure you want to delete \"Area /t/\"? ", text((Container)q));
			click(q, answer);
			waitFor(() -> !q.isShowing());
			EventQueue.invokeAndWait(() -> {});
			String r = s.request("GET /t/ HTTP/1.0\r\n\r\n");
			assertTrue(r, r.startsWith(answer.equals("Cancel") ? "HTTP/1.0 200 " : "HTTP/1.0 403 "));
		}
		waitFor(() -> tree(nodes(f)).contains("HTTP(Areas())"));
	}

	@Test public void actionEntryRunsOnTheServer() throws Exception {
		s.area("/t/", TEST);
		fire(popup(nodes(client()), "/t/"), "Actions", "Select Me!");
		waitFor(() -> printed.toString().equals("ACTION: sel\n"));
	}

	/** Runs RemoteAction on the server with the input on its terminal; returns its exit code and output. */
	String remoteAction(String input, String... args) throws Exception {
		Vector<String> cmd = new Vector<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"weldalio.metaconf.remoteaction.RemoteAction", "metaconf://127.0.0.1:" + s.metaconfPort + "/NetForge"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes());
		p.getOutputStream().close();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for(int c; (c = p.getInputStream().read()) != -1;) b.write(c);
		return p.waitFor() + " " + b;
	}

	@Test public void remoteAction() throws Exception {
		String t = s.area("/t/", TEST);
		assertEquals("0 ", remoteAction("", t, "Actions", "Select Me!"));
		assertEquals("ACTION: sel\n", printed.toString());
		String[][] wrong = { { "nokey", "Actions", "Select Me!", "Key nokey not found." },
			{ t, "Nope", "Select Me!", "Item Nope not found." },
			{ t, "Actions", "Nope", "Item Actions does not understand action Nope." } };
		for(String[] w : wrong) {
			String r = remoteAction("", w[0], w[1], w[2]);
			assertTrue(r, r.startsWith("5 ") && r.contains(w[3] + "\n"));
		}
		protect();
		printed.reset();
		assertEquals("0 login: password: ", remoteAction("bob\nsecret\n", t, "Actions", "Me too!"));
		assertEquals("ACTION: too\n", printed.toString());
		assertEquals("5 login: password: Authorization failed.\n", remoteAction("bob\nbad\n", t, "Actions", "Me too!"));
	}
}
