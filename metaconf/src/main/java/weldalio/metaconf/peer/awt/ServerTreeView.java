/*
 * Draws every configuration the ConfigurationManager knows as a row of trees on an AWT canvas,
 * with one right-click menu per node. Top-level keys (no dot) become roots; each Node then builds
 * its children from its Config, taking container cartridges or linked keys. Menu commands come
 * back to actionPerformed as one mode letter plus a key, or go straight to a CIActions listener. A
 * configuration change only sets treeDirty and calls repaint; update then discards and rebuilds
 * the tree. All access to the node array goes through nodesLock.
 */
package weldalio.metaconf.peer.awt;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import weldalio.metaconf.CIActions;
import weldalio.metaconf.CIContainer;
import weldalio.metaconf.CILinks;
import weldalio.metaconf.Config;
import weldalio.metaconf.ConfigItem;
import weldalio.metaconf.ConfigurationChangedEvent;
import weldalio.metaconf.ConfigurationChangedListener;
import weldalio.metaconf.ConfigurationManager;
import weldalio.metaconf.WorkListener;
import weldalio.tk.awt.ActionConfirmer;
import weldalio.tk.awt.MessageDialog;
import weldalio.tk.awt.TreeModel;

/**
 * Popups are shown by processMouseEvent and handled by actionPerformed, which opens AddFrame or
 * ItemFrame, or deletes an item after confirmation.
 */
public class ServerTreeView extends Canvas implements ActionListener {
	private static final int XSPACE = 10;
	private static final int YSPACE = 10;
	private static final int LRINSET = 4;
	private static final int TBINSET = 4;

	private ConfigurationManager confMan;
	private String[] keys;
	private String[] names;

	private int boxWidth, boxHeight;

	/**
	 * Top-level roots, replaced on each rebuild; read or swapped only while holding nodesLock.
	 */
	private Node[] nodes;
	/**
	 * One box in the tree; x and y are offsets from its root's drawing origin, which paint and the
	 * view's nodeAt supply.
	 */
	private class Node implements TreeModel.Node {
		public String getName() {return name;}
		public TreeModel.Node  getParent() {return parent;}
		public TreeModel.Node[]   getChildren() {return sub;}
		public void setExpanded(boolean b) {expanded = b;}
		public boolean isExpanded() {return expanded;}
		/**
		 * Selection is not tracked: the argument is ignored and isSelected always returns false.
		 */
		public void setSelected(boolean b) {}
		public boolean isSelected() {return false;}

		/**
		 * width and height are the node's own box; totalwidth and totalheight bound its whole
		 * subtree; xoff is the horizontal gap to its children.
		 */
		int x, y, width, height, offset;
		int totalwidth, totalheight;
		int xoff;
		Node[] sub;
		String name;
		String key;
		private boolean expanded = true;
		boolean isConfigurable;
		CIContainer cont;
		Color fillColor, textColor;
		PopupMenu popup;
		Node parent;

		Node(Node parent) {
			this.parent = parent;
		}

		/**
		 * Depth-first hit test with inclusive edges, in root-relative coordinates; a parent wins
		 * over any child it overlaps.
		 */
		Node nodeAt(int x, int y) {
			if(x >= this.x && x <= (this.x + width) &&
					y >= this.y && y <= (this.y + height))
				return this;
			if(sub != null)
				for(int x2=0; x2<sub.length; x2++) {
					Node n = sub[x2].nodeAt(x, y);
					if(n != null) return n;
				}
			else return null;
			return null;
		}

		/**
		 * Depth-first search by exact key; this node's key must be non-null or equals throws.
		 */
		Node nodeFor(String key) {
			if(this.key.equals(key))
				return this;
			if(sub != null)
				for(int x2=0; x2<sub.length; x2++) {
					Node n = sub[x2].nodeFor(key);
					if(n != null) return n;
				}
			else return null;
			return null;
		}

		/**
		 * Fetches this node's Config and recurses into each child, so the whole subtree is built
		 * before the menu is attached.
		 */
		void buildTree() {
			Thread.yield();
			String lowerThingName = null;
			Config conf = confMan.getConfig(key);
			for(int i=0; i<conf.itemNum(); i++) {
				ConfigItem ci = conf.itemAt(i);
				// A container's children are keyed through keyForName; a link's children use the
				// linked keys directly, with confMan supplying display names.
				if(ci instanceof CIContainer) {
					cont = (CIContainer)ci;
					lowerThingName = ((CIContainer)ci).getLowerThing();
					String[] cartridgeNames = ((CIContainer)ci).getCartridgeNames();
					sub = new Node[cartridgeNames.length];
					for(int j=0; j<sub.length; j++) {
						sub[j] = new Node(this);
						sub[j].name = cartridgeNames[j];
						sub[j].key = ((CIContainer)ci).keyForName(sub[j].name);
						sub[j].buildTree();
					}
				} else if(ci instanceof CILinks) {
					String[] keys = ((CILinks)ci).getKeys();
					sub = new Node[keys.length];
					for(int j=0; j<sub.length; j++) {
						sub[j] = new Node(this);
						sub[j].name = confMan.getName(keys[j]);
						sub[j].key = keys[j];
						sub[j].buildTree();
					}
				} else if(!(ci instanceof CIActions))
					isConfigurable = true;
			}
			// Delete is offered only when the parent holds a container, which actionPerformed
			// relies on when it reads n.parent.cont.
			popup = makePopupMenu(key, conf, isConfigurable, lowerThingName,
				parent != null && parent.cont != null);
			// The popup must belong to the canvas before processMouseEvent can show it; dispose
			// removes it again.
			ServerTreeView.this.add(popup);
		}

		private PopupMenu makePopupMenu(String key, Config conf,
				boolean configurable, String lowerThingName, boolean deletable) {
			String name = confMan.getName(key);
			PopupMenu pop = new PopupMenu(name);
			if(configurable) {
				MenuItem i = new MenuItem("Configure");
				// Configure and Describe share the "c" prefix, so both open an ItemFrame.
				i.setActionCommand("c"+key);
				i.addActionListener(ServerTreeView.this);
				pop.add(i);
			} else if(conf.getDescription() != null) {
				MenuItem i = new MenuItem("Describe");
				i.setActionCommand("c"+key);
				i.addActionListener(ServerTreeView.this);
				pop.add(i);
			}
			if(lowerThingName != null) {
				MenuItem i = new MenuItem("Add a new " + lowerThingName);
				i.setActionCommand("a" + key);
				i.addActionListener(ServerTreeView.this);
				pop.add(i);
			}
			if(deletable) {
				MenuItem i = new MenuItem("Delete");
				i.setActionCommand("d" + key);
				// The confirmer forwards the "d" command to this view only after the user accepts;
				// parFrame must already be set, which addNotify ensures.
				i.addActionListener(new ActionConfirmer(ServerTreeView.this, parFrame,
					"Really delete?",
					"Are you sure you want to delete \"" + name + "\"?",
					"Delete", "Cancel"));
				pop.add(i);
			}
			for(int i=0; i<conf.itemNum(); i++) {
				ConfigItem ci = conf.itemAt(i);
				if(ci instanceof CIActions) {
					Menu m = new Menu(ci.getName(), true);
					for (Enumeration e=((CIActions)ci).names();e.hasMoreElements();){
						String an = (String)e.nextElement();
						MenuItem j = new MenuItem(an);
						j.setActionCommand(((CIActions)ci).commandForName(an));
						// Action items bypass the view: the CIActions item receives its own
						// command string.
						j.addActionListener((CIActions)ci);
						m.add(j);
					}
					pop.add(m);
				}
			}
			return pop;
		}

		/**
		 * Removes every popup in the subtree from the canvas so that a rebuild does not leave
		 * stale menus attached.
		 */
		void dispose() {
			if(sub != null) {
				for(int i=0; i<sub.length; i++) sub[i].dispose();
			}
			if(popup != null) {
				ServerTreeView.this.remove(popup);
				popup = null;
			}
		}

		/**
		 * Sizes must be known before positions, because setPos reads totalheight and xoff.
		 */
		void layout() {
			calculateSize();
			setPos(0,0);
		}

		/**
		 * Example: a 60×20 box with two 20-high leaves and xoff 20 puts the children at x 80 and y
		 * 0 and 30. The span ends at 50 after the trailing YSPACE is removed, so the parent moves
		 * down (50−20)/2 = 15 to sit centred.
		 */
		private void setPos(int x, int y) {
			this.x = x;
			this.y = y;
			if(sub != null) {
				x += width + xoff;
				for(int i=0; i<sub.length; i++) {
					sub[i].setPos(x, y);
					y += sub[i].totalheight + YSPACE;
				}
				y -= YSPACE;
				if(y > this.y + height)
					this.y += (y - this.y - height) / 2;
			}
		}

		/**
		 * Example: font height 12 gives height 20. With two leaves of totalheight 20, totalheight
		 * = −10 + 30 + 30 = 50, xoff = 50/8 = 6, raised to 20, and totalwidth = 50 + 60 + 20 = 130
		 * if the widest leaf is 50.
		 */
		private void calculateSize() {
			// If this throws NullPointerException, width keeps its previous value, 0 on a fresh
			// node.
			try {
				width = nodeFm.stringWidth(name) + LRINSET*2;
			} catch(NullPointerException ex) {}
			height = nodeFm.getHeight() + TBINSET*2;
			if(sub != null) {
				totalwidth = 0;
				// Starting at −YSPACE means n children add only n−1 gaps.
				totalheight = -YSPACE;
				for(int i=0; i<sub.length; i++) {
					sub[i].calculateSize();
					if(sub[i].totalwidth > totalwidth)
						totalwidth = sub[i].totalwidth;
					totalheight += YSPACE + sub[i].totalheight;
				}
				xoff = 0;
				if(sub.length > 1) xoff = totalheight / 8;
				if(xoff < XSPACE*2) xoff = XSPACE*2;
				// A parent taller than its children's stack still reserves its own height.
				if(height > totalheight) totalheight = height;
				totalwidth += width + xoff;
			} else {
				totalwidth = width;
				totalheight = height;
			}
		}

		/**
		 * Colours are chosen once and cached: containers use the active caption colours, other
		 * nodes the inactive ones.
		 */
		void paint(Graphics g, int x, int y) {
			if(fillColor == null) {
				if(cont != null) {
					fillColor = SystemColor.activeCaption;
					textColor = SystemColor.activeCaptionText;
				} else {
					fillColor = SystemColor.inactiveCaption;
					textColor = SystemColor.inactiveCaptionText;
				}
			}
			g.setColor(fillColor);
			g.fillRoundRect(this.x + x, this.y + y, width, height, LRINSET*2, TBINSET*2);
			g.setColor(textColor);
			g.setFont(nodeFont);
			g.drawString(name, this.x + x + LRINSET, this.y + y + TBINSET + nodeFm.getMaxAscent());
			g.setColor(getForeground());
			g.drawRoundRect(this.x + x, this.y + y, width, height, LRINSET*2, TBINSET*2);
			if(sub != null)
				for(int i=0; i<sub.length; i++) {
					sub[i].paint(g, x, y);
					// Connector runs from the middle of this box's right edge to the middle of the
					// child's left edge.
					g.drawLine(this.x + x + width, this.y + y + height/2,
							sub[i].x + x, sub[i].y + y + sub[i].height/2);
				}
		}
	}
	private Object nodesLock = new Object();
	/**
	 * Set by the configuration listener and consumed by update on the next repaint.
	 */
	private boolean treeDirty;

	private FontMetrics fm;
	private FontMetrics nodeFm;
	private Font nodeFont;
	private Frame parFrame;
		
	/**
	 * When the system property is true, a meta-modified press or release opens menus instead of
	 * the platform popup trigger.
	 */
	private boolean popupHack;

	public ServerTreeView(ConfigurationManager cm) {
		confMan = cm;
		setSize(50,50);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		confMan.addConfigurationChangedListener(ccListener);
		popupHack = Boolean.getBoolean("metaconf.awt.popuphack");
	}

	public void addNotify() {
		super.addNotify();
		// Climbs parents until it reaches a Frame, so the view must sit inside a Frame; the tree
		// is built only after parFrame is known, because delete confirmers need it.
		Component c = this;
		while(!(c instanceof Frame)) c = c.getParent();
		parFrame = (Frame)c;
		buildTree();
	}

	/**
	 * Must be called to detach from the manager; it does not dispose nodes or popups.
	 */
	public void dispose() {
		confMan.removeConfigurationChangedListener(ccListener);
	}

	public void update(Graphics g) {
		// Rebuilds on the AWT thread under nodesLock, disposing old popups before new ones are
		// added.
		if(treeDirty) { synchronized(nodesLock) {
			// Cleared first, so that a change reported during the rebuild is not lost
			treeDirty = false;
			for(int i=0; i<nodes.length; i++) nodes[i].dispose();
			buildTree();
		}}
		super.update(g);
	}

	/**
	 * Layout runs on every paint and resizes the canvas to fit. Example: roots with totalheight 50
	 * and 20 give height 10+60+30 = 100.
	 */
	public void paint(Graphics g) {
		// nodeFm must exist before layout, because calculateSize measures with it.
		if(fm == null) prepareFonts(g);
		synchronized(nodesLock) {
			if(nodes != null && nodes.length != 0) {
				int y=YSPACE;
				int mw = 0;
				for(int x=0; x<nodes.length; x++) {
					nodes[x].layout();
					y += nodes[x].totalheight + YSPACE;
					if(nodes[x].totalwidth > mw) mw = nodes[x].totalwidth;
				}
				setSize(mw + XSPACE*2, y);
				y = YSPACE;
				for(int x=0; x<nodes.length; x++) {
					nodes[x].paint(g, XSPACE, y);
					y += nodes[x].totalheight + YSPACE;
				}
			} else
				setSize(50,50);
		}
	}

	/**
	 * Node labels use a bold version of the component's own font and size.
	 */
	private void prepareFonts(Graphics g) {
		fm = g.getFontMetrics();
		Font f = getFont();
		nodeFont = new Font(f.getName(), Font.BOLD, f. getSize());
		nodeFm = getFontMetrics(nodeFont);
	}

	/**
	 * Work listeners bracket the rebuild; workStopped runs in finally even if building throws.
	 */
	private void buildTree() {
		synchronized(nodesLock) {
			try {
				workStarted();
				Vector keys = new Vector();
				for(Enumeration e = confMan.keys(); e.hasMoreElements();)
					keys.addElement(e.nextElement());
				Vector topLevel = new Vector();
				for(int i=0; i<keys.size(); i++) {
					String key = (String)keys.elementAt(i);
					// Keys containing a dot are not roots; they are reached through containers or
					// links.
					if(key.indexOf('.') == -1) topLevel.addElement(key);
				}
				nodes = new Node[topLevel.size()];
				for(int j=0; j<nodes.length; j++) {
					String key = (String)topLevel.elementAt(j);
					nodes[j] = new Node(null);
					nodes[j].name = confMan.getName(key);
					nodes[j].key = key;
					nodes[j].buildTree();
				}
			} finally { workStopped(); }
		}
	}

	/**
	 * Undoes paint's offsets: x loses XSPACE, and y loses YSPACE plus each earlier root's
	 * totalheight and gap.
	 */
	private Node nodeAt(int x, int y) {
		x -= XSPACE;
		synchronized(nodesLock) {
			if(nodes != null)
				for(int i=0; i<nodes.length; i++) {
					y -= YSPACE;
					Node n = nodes[i].nodeAt(x, y);
					if(n != null) return n;
					y -= nodes[i].totalheight;
				}
			else return null;
			return null;
		}
	}

	private Node nodeFor(String key) {
		synchronized(nodesLock) {
			if(nodes != null)
				for(int i=0; i<nodes.length; i++) {
					Node n = nodes[i].nodeFor(key);
					if(n != null) return n;
				}
			else return null;
			return null;
		}
	}

	/**
	 * The wait cursor is reset in finally even if a dialog or the deletion throws.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// first character selects the action: a = add, d = delete, otherwise configure
			String cmd = e.getActionCommand();
			char mode = cmd.charAt(0);
			cmd = cmd.substring(1);
			if(mode == 'a')
				new AddFrame(parFrame, confMan, cmd).show();
			else if(mode == 'd') {
				Node n = nodeFor(cmd);
				// The parent container is removed from first; the stored config is destroyed and
				// the parent rewritten only if that succeeds.
				String lname = n.parent.cont.getLowerThing();
				if(!n.parent.cont.remove(n.name)) {
					MessageDialog.show(parFrame, "Error", "Can't delete "+lname+" "+n.name, "OK");
				} else {
					if(!confMan.destroy(cmd))
						MessageDialog.show(parFrame, "Error", "Couldn't delete "+lname+" configuration on disk", "OK");
					else {
						try {
							// Saves the parent, whose container no longer lists the deleted item.
							confMan.write(confMan.getConfig(n.parent.key));
						} catch(IOException ex) {
							MessageDialog.show(parFrame, "Error", "Couldn't save configuration to disk", "OK");
						}
					}
				}
			} else
				new ItemFrame(confMan, cmd).setVisible(true);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	protected void processMouseEvent(MouseEvent e) {
		int id = e.getID();
		// Both press and release are checked because platforms differ on which one is the popup
		// trigger.
		if(id == e.MOUSE_PRESSED || id == e.MOUSE_RELEASED) {
			boolean ok;
			if(popupHack)
				ok = (e.getModifiers() & e.META_MASK) != 0;
			else
				ok = e.isPopupTrigger();
			if(ok) {
				int x = e.getX();
				int y = e.getY();
				Node n = nodeAt(x,y);
				if(n != null)
					n.popup.show(this, x, y);
			}
		}
		// Always passed on, so registered mouse listeners still receive every event.
		super.processMouseEvent(e);
	}

	private Vector workListeners = new Vector();
	public void addWorkListener(WorkListener l) {workListeners.addElement(l);}
	public void removeWorkListener(WorkListener l) {workListeners.removeElement(l);}
	/**
	 * Listeners are called in the order they were added.
	 */
	private void workStarted() {
		for(int i=0; i<workListeners.size(); i++)
			((WorkListener)workListeners.elementAt(i)).workStarted();
	}
	private void workStopped() {
		for(int i=0; i<workListeners.size(); i++)
			((WorkListener)workListeners.elementAt(i)).workStopped();
	}

	private ConfigurationChangedListener ccListener =
	new ConfigurationChangedListener() {
		public void configurationChanged(ConfigurationChangedEvent e) {
			// Only marks the tree stale; the rebuild happens in update on the next repaint.
			treeDirty = true;
			repaint();
		}
	};
}
