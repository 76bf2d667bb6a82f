/*
 * Registers itself as mouse listener on a component and on every component inside it at
 * construction. When the pointer enters one, a thread waits DELAY milliseconds and then, on the
 * event thread, shows the tip in a small window near the pointer. It does this only if no enter,
 * exit or press has happened since, which the serial counter tracks. An exit or a press hides the
 * window.
 */
package weldalio.tk.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows a FlowText in a small window when the mouse rests over a component
 * (or one of its children) for a moment.
 */
public class Tooltip extends MouseAdapter {

    private static final int DELAY = 800;

    private FlowText tip;
    private Frame frame;
    private Window win;
    private int serial;	// counts mouse moves in and out; a pending tip shows only if unchanged

    public Tooltip(Component owner, FlowText tip, Frame frame) {
	this.tip = tip;
	this.frame = frame;
	listen(owner);
    }

    /**
     * Only components present when the Tooltip is made are registered.
     */
    private void listen(Component c) {
	c.addMouseListener(this);
	if(c instanceof Container) {
	    Component[] cs = ((Container)c).getComponents();
	    for(int i=0; i<cs.length; i++) listen(cs[i]);
	}
    }

    public synchronized void mouseEntered(MouseEvent e) {
	final int s = ++serial;
	final Component c = e.getComponent();
	final Point p = e.getPoint();
	new Thread() {
	    public void run() {
		try { sleep(DELAY); } catch(InterruptedException ex) {}
		EventQueue.invokeLater(new Runnable() {
		    // The tip shows only if serial is unchanged and the component is still on screen.
		    public void run() { if(s == serial && c.isShowing()) showTip(c, p); }
		});
	    }
	}.start();
    }

    public void mouseExited(MouseEvent e) { hideTip(); }

    public void mousePressed(MouseEvent e) { hideTip(); }

    private synchronized void hideTip() {
	serial++;
	if(win != null) win.setVisible(false);
    }

    private void showTip(Component c, Point p) {
	if(win == null) {
	    win = new Window(frame) {
		public Insets getInsets() { return new Insets(1, 1, 1, 1); }
		public void paint(Graphics g) {
		    Dimension d = getSize();
		    g.setColor(Color.black);
		    g.drawRect(0, 0, d.width-1, d.height-1);
		}
	    };
	    win.setBackground(new Color(255, 255, 225));
	    win.setForeground(Color.black);
	    // The window is built once, with the tip inside, and then reused.
	    win.add(tip, "Center");
	}
	win.pack();
	// Below the mouse pointer, but inside the screen.
	Point loc = c.getLocationOnScreen();
	Dimension screen = win.getToolkit().getScreenSize();
	Dimension d = win.getSize();
	// x is clamped to the screen. For example, with a 1024-pixel screen, a 200-pixel window and
	// the pointer at 950, x becomes 824.
	int x = Math.max(0, Math.min(loc.x + p.x, screen.width - d.width));
	int y = loc.y + p.y + 20;
	// Flips above the pointer when showing below it would run past the bottom of the screen.
	if(y + d.height > screen.height) y = loc.y + p.y - d.height - 4;
	win.setLocation(x, y);
	win.setVisible(true);
    }
}
