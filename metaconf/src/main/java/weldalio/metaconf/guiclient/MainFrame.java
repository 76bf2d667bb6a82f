/*
 * Shows the configuration tree of one remote application at a time. open connects a
 * ProxyConfigurationManager to the URL's host and port, and takes the application from the URL
 * path or else the first one the server lists. It selects that application with any user and
 * password from the URL, and asks for a login through AuthDialog for as long as the server answers
 * that authorization is needed. Only on success is the manager kept and a ServerTreeView put into
 * the scroll pane; close undoes this and runs before each open. The bookmarks menu is rebuilt,
 * sorted by name, whenever the bookmarks configuration is set.
 */
package weldalio.metaconf.guiclient;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import weldalio.metaconf.ProxyConfigurationManager;
import weldalio.metaconf.ProxyProtocolConstants;
import weldalio.metaconf.WorkListener;
import weldalio.metaconf.peer.awt.AppInfoDialog;
import weldalio.metaconf.peer.awt.ItemFrame;
import weldalio.metaconf.peer.awt.ServerTreeView;
import weldalio.tk.awt.MessageDialog;
import weldalio.tk.net.URLDecoder;
import weldalio.tk.net.URLParser;

/**
 * The main window of the GUI client: the configuration tree of the
 * application that a "metaconf:" URL names, and the bookmarks menu.
 */
final class MainFrame extends Frame implements ActionListener, WorkListener {

    private static final String TITLE = "Metaconf GUI Client";
    /**
     * Passed to URLParser.getPort as the default port.
     */
    private static final int DEFPORT = 1377;
    private static final String M_CLOSE = "Close",
				M_QUIT = "Quit",
				M_EDITBOOKMARKS = "Edit bookmarks",
				M_APPINFO = "Application Info",
				M_SERVERINFO = "Server Info";

    private GUIClient client;
    private URLParser url;
    private ProxyConfigurationManager confman;
    private ServerTreeView tree;
    private ScrollPane sp;
    private Menu bookmarkMenu;
    /**
     * Number of workStarted calls not yet matched by workStopped; the wait cursor shows while it
     * is above zero.
     */
    private int working;

    /** Opens the URL of a bookmark menu item */
    private ActionListener bookmarkOpener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    // Menu items use the bookmark name as their action command, which is mapped back to its
	    // URL here.
	    String s = client.bookmarks.urlForName(e.getActionCommand());
	    try {
		open(new URLParser(s));
	    } catch(MalformedURLException ex) {
		MessageDialog.show(MainFrame.this, "Error", "\"" + s + "\" is not a valid URL", "OK");
	    }
	}
    };

    MainFrame(GUIClient client, URLParser url) {
	super(TITLE);
	this.client = client;
	this.url = url;
	MenuBar bar = new MenuBar();
	Menu m;
	m = new Menu("Window", true);
	  makeMenuItem(m, M_CLOSE, KeyEvent.VK_W);
	  makeMenuItem(m, M_QUIT, KeyEvent.VK_Q);
	bar.add(m);
	bookmarkMenu = new Menu("Bookmarks", true);
	bar.add(bookmarkMenu);
	m = new Menu("View", true);
	  makeMenuItem(m, M_APPINFO, KeyEvent.VK_I);
	  makeMenuItem(m, M_SERVERINFO, KeyEvent.VK_S);
	bar.add(m);
	setMenuBar(bar);
	makeBookmarkMenu();
	// Bookmarks tells its listeners when its configuration has been set.
	client.bookmarks.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) { makeBookmarkMenu(); }
	});
	sp = new ScrollPane();
	// Scrolling moves 8 pixels per unit step in both directions.
	sp.getVAdjustable().setUnitIncrement(8);
	sp.getHAdjustable().setUnitIncrement(8);
	add(sp, "Center");
	// Needed so that processWindowEvent receives window events even though no window listener is
	// registered.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	setSize(500, 580);
    }

    private void makeMenuItem(Menu m, String s, int key) {
	MenuItem i = new MenuItem(s, new MenuShortcut(key));
	i.setActionCommand(s);
	i.addActionListener(this);
	m.add(i);
    }

    private void makeBookmarkMenu() {
	// Everything is removed first, so a rebuild does not duplicate items; the edit item is always
	// the first entry.
	bookmarkMenu.removeAll();
	makeMenuItem(bookmarkMenu, M_EDITBOOKMARKS, KeyEvent.VK_B);
	Vector names = new Vector();
	for(Enumeration e = client.bookmarks.getNames(); e.hasMoreElements();) {
	    String s = (String)e.nextElement();
	    int i = 0;
	    while(i < names.size() && ((String)names.elementAt(i)).compareTo(s) < 0) i++;
	    names.insertElementAt(s, i);
	}
	// The separator appears only when there is at least one bookmark.
	if(names.size() > 0) bookmarkMenu.addSeparator();
	for(int i=0; i<names.size(); i++) {
	    MenuItem mi = new MenuItem((String)names.elementAt(i));
	    mi.setActionCommand((String)names.elementAt(i));
	    mi.addActionListener(bookmarkOpener);
	    bookmarkMenu.add(mi);
	}
    }

    /**
     * Connects to the server of the URL, selects its application (asking
     * for a login when the server wants one) and shows its tree.
     */
    private void open(URLParser u) {
	// Only one connection is held at a time; close does nothing when none is open.
	close();
	String host = u.getHost();
	int port = u.getPort(DEFPORT);
	ProxyConfigurationManager cm = new ProxyConfigurationManager();
	cm.addWorkListener(this);
	String err = null;
	// Brackets the connect so the wait cursor shows while connecting; the manager also reports its
	// own work to this frame, registered as its listener just above.
	workStarted();
	try {
	    cm.connect(host, port);
	} catch(IOException e) {
	    err = "Couldn't connect to " + host + ':' + port + ": " + e;
	}
	workStopped();
	if(err != null) {
	    MessageDialog.show(this, "Error", err, "OK");
	    return;
	}
	String app = u.getFile();
	if(app != null) app = URLDecoder.decode(app);
	else {
	    // No application in the URL: take the first one that the server offers.
	    String[] apps = cm.listApps();
	    if(apps != null && apps.length > 0) app = apps[0];
	}
	String user = null, pass = null;
	String auth = u.getAuthInfo();
	// Auth info is split at the first colon, so "bob:a:b" gives user "bob" and password "a:b".
	// Without a colon both stay null.
	if(auth != null && auth.indexOf(':') != -1) {
	    user = auth.substring(0, auth.indexOf(':'));
	    pass = auth.substring(auth.indexOf(':') + 1);
	}
	// With no application from the URL or the server, the server is not asked and the not-found
	// message follows.
	int res = (app == null) ? ProxyProtocolConstants.RET_SELECTAPP_NOTFOUND : cm.selectApp(app, user, pass);
	// Repeats until the login succeeds, another code comes back, or the dialog is cancelled. After
	// a cancel, res is still the auth code, so the connection is closed below without a message.
	while(res == ProxyProtocolConstants.RET_SELECTAPP_AUTH) {
	    AuthDialog d = new AuthDialog(this, app);
	    d.setVisible(true);
	    if(!d.isOK()) break;
	    res = cm.selectApp(app, d.getLogin(), d.getPassword());
	    if(res == ProxyProtocolConstants.RET_SELECTAPP_AUTH) MessageDialog.show(this, "Error", "Authorization failed.", "OK");
	}
	if(res != ProxyProtocolConstants.RET_SELECTAPP_OK) {
	    if(res == ProxyProtocolConstants.RET_SELECTAPP_NOTFOUND) MessageDialog.show(this, "Error", "Application " + app + " not found.", "OK");
	    else if(res == ProxyProtocolConstants.RET_SELECTAPP_IOERR) MessageDialog.show(this, "Error", "The connection to " + host + ':' + port + " failed.", "OK");
	    cm.disconnect();
	    return;
	}
	// confman is set only after a successful selection, so after any failure close and the info
	// menu items see no connection.
	confman = cm;
	tree = new ServerTreeView(cm);
	sp.add(tree);
	validate();
	setTitle(app + " at " + host + ':' + port + " - " + TITLE);
    }

    /**
     * Closes the connection and removes its tree.
     */
    private void close() {
	if(confman == null) return;
	sp.remove(tree);
	tree.dispose();
	tree = null;
	confman.disconnect();
	confman = null;
	setTitle(TITLE);
	sp.repaint();
    }

    public void actionPerformed(ActionEvent e) {
	String ac = e.getActionCommand();
	// Commands are compared by reference, so they must be the same String constants that
	// makeMenuItem set as action commands.
	if(ac == M_CLOSE) close();
	else if(ac == M_QUIT) System.exit(0);
	else if(ac == M_EDITBOOKMARKS) new ItemFrame(client.confman, "bookmarks").setVisible(true);
	else if(confman == null) return;
	else if(ac == M_APPINFO) new AppInfoDialog(this, confman).setVisible(true);
	else if(ac == M_SERVERINFO) MessageDialog.show(this, "Server Info", confman.getServerInfo(), "OK");
    }

    protected void processWindowEvent(WindowEvent e) {
	super.processWindowEvent(e);
	// The URL is opened once the window is up, so that messages have it as their owner.
	if(e.getID() == WindowEvent.WINDOW_OPENED && url != null) {
	    open(url);
	} else if(e.getID() == WindowEvent.WINDOW_CLOSING) {
	    // Closing the window disconnects and disposes only this frame; the program exits only
	    // through Quit.
	    close();
	    dispose();
	}
    }

    public void workStarted() {
	// Post-increment: only the step from 0 to 1 sets the wait cursor, and nested calls just count.
	if(working++ == 0) setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void workStopped() {
	// The default cursor returns only when the last pending work has stopped.
	if(--working == 0) setCursor(Cursor.getDefaultCursor());
    }
}
