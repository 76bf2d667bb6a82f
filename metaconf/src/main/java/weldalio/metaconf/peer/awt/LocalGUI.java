/*
 * Main window of the local configuration GUI: a Window menu with Close, a View menu with
 * Application Info, and a scroll pane holding a ServerTreeView built from the manager. Closing the
 * window or choosing Close disposes the frame, and Application Info opens an AppInfoDialog.
 */
package weldalio.metaconf.peer.awt;

import java.awt.AWTEvent;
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

import weldalio.metaconf.ConfigurationManager;

/**
 * GUI for Configuration manager (window)
 */
public class LocalGUI extends Frame implements ActionListener {

  /**
   * The menu labels double as the action commands that actionPerformed tests.
   */
  private static final String M_CLOSE = "Close",
                              M_APPINFO = "Application Info";

  private ConfigurationManager confman;

  public LocalGUI(ConfigurationManager confman) {
    super(confman.getAppName()+": Local Configuration GUI");
    this.confman=confman;
    MenuBar bar = new MenuBar();
    Menu m;
    m = new Menu("Window", true);
      makeMenuItem(m, M_CLOSE, KeyEvent.VK_W);
    bar.add(m);
    m = new Menu("View", true);
      makeMenuItem(m, M_APPINFO, KeyEvent.VK_I);
    bar.add(m);
    setMenuBar(bar);
    ScrollPane sp = new ScrollPane();
    // Each arrow step scrolls 8 pixels in either direction.
    sp.getVAdjustable().setUnitIncrement(8);
    sp.getHAdjustable().setUnitIncrement(8);
    add(sp, "Center");
    sp.add(new ServerTreeView(confman));
    // Enabling window events lets processWindowEvent see the close request without a separate
    // listener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    setSize(500, 580);
  }

  protected void processWindowEvent(WindowEvent e) {
    if(e.getID() == WindowEvent.WINDOW_CLOSING) {
      // The frame is disposed before the event goes on to the inherited handling and any
      // registered listeners.
      dispose();
    }
    super.processWindowEvent(e);
  }

  private MenuItem makeMenuItem(Menu m, String s, int key) {
    // The shortcut uses the platform's menu modifier key together with the given key, such as W
    // for Close.
    MenuItem i = new MenuItem(s, new MenuShortcut(key));
    i.setActionCommand(s);
    i.addActionListener(this);
    m.add(i);
    return i;
  }

  public void actionPerformed(ActionEvent e) {
    String ac=e.getActionCommand();
    if(ac == M_CLOSE) {
      dispose();
      return;
    } else if(ac == M_APPINFO) {
      // Each choice opens a new dialog owned by this frame.
      new AppInfoDialog(this, confman).setVisible(true);
    }
  }
}
