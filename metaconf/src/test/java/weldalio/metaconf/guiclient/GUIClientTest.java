package weldalio.metaconf.guiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weldalio.metaconf.example.Example;
import weldalio.metaconf.peer.awt.ItemFrame;
import weldalio.metaconf.peer.awt.LocalGUI;
import weldalio.metaconf.peer.awt.ServerTreeView;
import weldalio.tk.awt.FlowText;
import weldalio.tk.awt.HTMLFlowText;
import weldalio.tk.awt.MessageDialog;
import weldalio.tk.awt.PlainFlowText;
import weldalio.tk.awt.TreeModel;

/** The library example and the GUI client on it, driven through their windows under X. */
public class GUIClientTest {

	interface Cond { boolean ok() throws Exception; }

	static void waitFor(Cond c) throws Exception {
		for(int i=0; i<300; i++) { if(c.ok()) return; Thread.sleep(100); }
		fail("timed out");
	}

	/** The showing window of the class whose title contains the text. */
	static <T extends Window> T window(Class<T> c, String title) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for(Window w : Window.getWindows()) {
				String t = w instanceof Frame ? ((Frame)w).getTitle() : w instanceof Dialog ? ((Dialog)w).getTitle() : "";
				if(c.isInstance(w) && w.isShowing() && t.contains(title)) found[0] = w;
			}
			return found[0] != null;
		});
		return c.cast(found[0]);
	}

	static <T> T find(Container c, Class<T> cls, String label) {
		for(Component x : c.getComponents()) {
			if(cls.isInstance(x) && (label == null || x instanceof Button && label.equals(((Button)x).getLabel()))) return cls.cast(x);
			T t = x instanceof Container ? find((Container)x, cls, label) : null;
			if(t != null) return t;
		}
		return null;
	}

	/** The component of class cls that follows the label name in f, or is in the peer that follows it. */
	static <T> T item(Container f, String name, Class<T> cls) {
		Component[] cs = f.getComponents();
		for(int i=0; i<cs.length-1; i++)
			if(cs[i] instanceof Label && ((Label)cs[i]).getText().equals(name))
				return cls.isInstance(cs[i+1]) ? cls.cast(cs[i+1]) : find((Container)cs[i+1], cls, null);
		return null;
	}

	static void click(Container c, String label) {
		Button b = find(c, Button.class, label);
		EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
	}

	static void fire(MenuItem m) {
		EventQueue.invokeLater(() -> m.dispatchEvent(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, m.getActionCommand())));
	}

	static MenuItem menu(Menu m, String label) {
		for(int i=0; i<m.getItemCount(); i++) if(m.getItem(i).getLabel().equals(label)) return m.getItem(i);
		return null;
	}

	static Menu menu(Frame f, String label) {
		for(int i=0; i<f.getMenuBar().getMenuCount(); i++)
			if(f.getMenuBar().getMenu(i).getLabel().equals(label)) return f.getMenuBar().getMenu(i);
		return null;
	}

	/** The words that the flow texts in c show. */
	static String text(Component c) throws Exception {
		String s = "";
		if(c instanceof FlowText) {
			Field f = FlowText.class.getDeclaredField("pieces");
			f.setAccessible(true);
			for(Object p : (Vector)f.get(c)) {
				Field t = p.getClass().getDeclaredField("text"), sp = p.getClass().getDeclaredField("space");
				t.setAccessible(true);
				sp.setAccessible(true);
				if(t.get(p) != null) s += (sp.getBoolean(p) ? " " : "") + t.get(p);
			}
		} else if(c instanceof Container)
			for(Component x : ((Container)c).getComponents()) s += text(x);
		return s;
	}

	/** The nodes of the frame's tree once it is built. */
	static TreeModel.Node[] nodes(Frame f) throws Exception {
		ServerTreeView t = find(f, ServerTreeView.class, null);
		Field fn = ServerTreeView.class.getDeclaredField("nodes"), fl = ServerTreeView.class.getDeclaredField("nodesLock");
		fn.setAccessible(true);
		fl.setAccessible(true);
		waitFor(() -> { synchronized(fl.get(t)) { return fn.get(t) != null; } });
		synchronized(fl.get(t)) { return (TreeModel.Node[])fn.get(t); }
	}

	/** The tree's nodes, as "name(child,child),name". */
	static String tree(Frame f) throws Exception {
		return names(nodes(f));
	}

	static String names(TreeModel.Node[] ns) {
		String s = "";
		for(TreeModel.Node n : ns)
			s += (s.length() > 0 ? "," : "") + n.getName() + (n.getChildren() == null ? "" : "(" + names(n.getChildren()) + ")");
		return s;
	}

	/** The popup menu of the node with that name. */
	static Menu popup(Frame f, String name) throws Exception {
		TreeModel.Node n = node(nodes(f), name);
		Field fp = n.getClass().getDeclaredField("popup");
		fp.setAccessible(true);
		return (Menu)fp.get(n);
	}

	static TreeModel.Node node(TreeModel.Node[] ns, String name) {
		for(TreeModel.Node n : ns) {
			if(n.getName().equals(name)) return n;
			TreeModel.Node c = n.getChildren() == null ? null : node(n.getChildren(), name);
			if(c != null) return c;
		}
		return null;
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	String tmp() throws Exception {
		return folder.newFolder().getPath();
	}

	/** Starts the library example on a free port; returns the port. */
	static int example(String dir) throws Exception {
		int port = freePort();
		Example.main(new String[] { dir, "" + port });
		waitFor(() -> { try { new Socket("localhost", port).close(); return true; } catch(Exception e) { return false; } });
		return port;
	}

	@Before public void needsX() {
		Assume.assumeFalse("no X display", GraphicsEnvironment.isHeadless());
	}

	@After public void closeWindows() {
		for(Window w : Window.getWindows()) {
			if(w instanceof MainFrame) w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			w.dispose();
		}
	}

	@Test public void commandLineAndWrongPort() throws Exception {
		String[][] runs = { { "-h" }, { "-x" } };
		for(int i=0; i<2; i++) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"weldalio.metaconf.guiclient.GUIClient", runs[i][0]).redirectErrorStream(true).start();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for(int c; (c = p.getInputStream().read()) != -1;) b.write(c);
			String out = b.toString("UTF-8");
			assertEquals(i, p.waitFor());
			assertTrue(out, out.contains(i == 0 ? "-url <URL>     Open a \"metaconf:\" URL" : "Error: Illegal argument \"-x\""));
		}
		int port = freePort();
		GUIClient.main(new String[] { "-home", tmp(), "-url", "metaconf://localhost:" + port + "/Example" });
		MessageDialog d = window(MessageDialog.class, "Error");
		assertTrue(text(d).contains("Couldn't connect to localhost:" + port + ": java.net.ConnectException"));
		click(d, "OK");
		waitFor(() -> !d.isShowing());
		assertEquals("Metaconf GUI Client", window(MainFrame.class, "").getTitle());
	}

	@Test public void libraryExampleConfiguredWithTheClient() throws Exception {
		String dir = tmp();
		int port = example(dir);
		assertEquals("Greeting", tree(window(LocalGUI.class, "Example: Local Configuration GUI")));
		GUIClient.main(new String[] { "-home", tmp(), "-url", "metaconf://localhost:" + port + "/Example" });
		MainFrame f = window(MainFrame.class, "Example at localhost:" + port);
		assertEquals("Greeting", tree(f));
		fire(menu(popup(f, "Greeting"), "Configure"));
		ItemFrame i = window(ItemFrame.class, "Greeting (class weldalio.metaconf.example.Example)");
		assertEquals("A greeting that is printed on Apply.", text(i));
		// The mouse rests on an item: its description pops up.
		Component peer = item(i, "Times", TextField.class).getParent();
		EventQueue.invokeLater(() -> peer.dispatchEvent(new MouseEvent(peer, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false)));
		waitFor(() -> { for(Window w : i.getOwnedWindows()) if(w.isShowing() && text(w).equals("How often to print it")) return true; return false; });

		item(i, "Times", TextField.class).setText("many");
		click(i, "Apply");
		MessageDialog d = window(MessageDialog.class, "Error");
		assertEquals("Times: You have to enter a decimal integer value", text(d));
		click(d, "OK");
		waitFor(() -> !d.isShowing());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			item(i, "Times", TextField.class).setText("2");
			item(i, "Greeting", TextField.class).setText("Hi");
			click(i, "Apply");
			waitFor(() -> !i.isShowing() && printed.toString().equals("Hi\nHi\n"));
		} finally { System.setOut(out); }
		assertTrue(new File(dir, "Greeting").isFile());

		fire(menu(popup(f, "Greeting"), "Configure"));
		ItemFrame i2 = window(ItemFrame.class, "Greeting");
		assertEquals("Hi", item(i2, "Greeting", TextField.class).getText());
		click(i2, "Reset to defaults");
		waitFor(() -> !i2.isShowing() && !new File(dir, "Greeting").exists());
		ItemFrame i3 = window(ItemFrame.class, "Greeting");
		assertEquals("Hello", item(i3, "Greeting", TextField.class).getText());
		item(i3, "Times", TextField.class).setText("7");
		click(i3, "Reload current");
		waitFor(() -> !i3.isShowing());
		ItemFrame i4 = window(ItemFrame.class, "Greeting");
		assertEquals("1", item(i4, "Times", TextField.class).getText());
		click(i4, "Cancel");
		waitFor(() -> !i4.isShowing());
	}

	@Test public void bookmarks() throws Exception {
		int port = example(tmp());
		String home = tmp();
		GUIClient.main(new String[] { "-home", home });
		MainFrame f = window(MainFrame.class, "Metaconf GUI Client");
		fire(menu(menu(f, "Bookmarks"), "Edit bookmarks"));
		ItemFrame i = window(ItemFrame.class, "Bookmarks (class weldalio.metaconf.guiclient.Bookmarks)");
		item(i, "Bookmarks", TextArea.class).setText("Example@metaconf://localhost:" + port + "/Example\n");
		click(i, "Apply");
		waitFor(() -> menu(menu(f, "Bookmarks"), "Example") != null);
		assertTrue(new File(home, "bookmarks").isFile());
		fire(menu(menu(f, "Bookmarks"), "Example"));
		assertEquals("Greeting", tree(window(MainFrame.class, "Example at localhost:" + port)));
	}

	@Test public void flowTextWrapsAndBalancesLines() {
		FlowText t = new PlainFlowText("one two three four five six seven eight nine ten", 120);
		int h = t.getPreferredSize().height;
		assertTrue(t.getPreferredSize().width <= 126 && h >= 3 * t.getFontMetrics(new java.awt.Font("Dialog", 0, 12)).getHeight());
		t.setOptimizeWidth(true);
		assertEquals(h, t.getPreferredSize().height);
		HTMLFlowText html = new HTMLFlowText("<B>a</B>&lt;b&gt;<P><A HREF=x>c</A>", 120);
		assertTrue(html.getPreferredSize().height > new HTMLFlowText("a&lt;b&gt; c", 120).getPreferredSize().height);
	}
}
