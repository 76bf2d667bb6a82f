package weldalio.metaconf.peer.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

import weldalio.metaconf.CollectDataException;
import weldalio.metaconf.ConfigItem;
import weldalio.metaconf.ConfigurationManager;
import weldalio.metaconf.peer.ConfigItemPeer;
import weldalio.tk.awt.FlowText;
import weldalio.tk.awt.PlainFlowText;

/**
 * Default AWT peer. Draws a "no peer available" message when
 * used directly instead of a subclass.
 * ConfigItemPeerImpl also handles tooltip texts.
 * AWT ConfigItemPeer implementations must either extend this
 * class or provide their own functionality for tooltips and
 * the getTip() method.
 */

public class ConfigItemPeerImpl extends Panel implements ConfigItemPeer {

    /** Reference to target */
    protected ConfigItem target;

    /** Reference to ConfigurationManager (private data) */
    protected ConfigurationManager confman;

    /** Name of target */
    protected String name;

    /** Panel layout manager. Modifying is ok, not replacing */
    protected GridBagLayout gridbag;

    /**
     * True if this peer uses the whole vertical space (like lists)
     */
    public boolean resizable;

    /**
     * Used in addNotify and paint (to highlight the default peer)
     */
    private boolean isBase;

    /**
     * Set target (ConfigItem) and load & create internal representation.
     */
    public void setTarget(ConfigItem target) {
        // target must be set before addItems, which every subclass uses.
        this.target = target;
        // isBase is true only for this exact class, not subclasses.
        isBase = getClass().equals(ConfigItemPeerImpl.class);
        this.name = target.getName();
        gridbag = new GridBagLayout();
        setLayout(gridbag);
        // The layout must be installed before addItems, since subclasses place components through
        // gridbag.
        addItems();
    }

    /**
     * Set reference to a ConfigurationManager
     */
    public void setConfigurationManager(ConfigurationManager confman) {
        this.confman=confman;
    }

    /**
     * Default: Display an "AWT peer not handled" message
     */
    protected void addItems() {
        // The text wraps at a width of 200.
        FlowText err = new PlainFlowText("Sorry, you can't edit this item. There is no AWT peer"+
                                         " available for class "+target.getClass().getName(), 200);
        err.setForceSize(true);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(8,8,8,8);
        c.fill = c.BOTH;
        c.weightx = c.weighty = 1;
        gridbag.setConstraints(err, c);
        add(err);
    }

    /**
     * Set colors of base peer (default setting): light red background,
     * black foreground.
     */
    public void addNotify() {
        super.addNotify();
        // Only the fallback peer is coloured, so unsupported items stand out.
        if(isBase) {
            setBackground(new Color(255, 160, 160));
            setForeground(Color.black);
        }
    }

    /**
     * Draws a border if this peer is the base peer.
     */
    public void paint(Graphics g) {
        if(isBase) {
            Dimension d = getSize();
            g.drawRect(0, 0, d.width-1, d.height-1);
        }
    }

    /**
     * Write current status back to target.
     * May not throw any exception in the default implementation.
     */
    public void collectData() throws CollectDataException {}

    /**
     * Get tip string.
     * Default: Return description if showDescription()
     * returns true.
     *
     * @return The tip that should be displayed for this ConfigItem
     * or null if there is no tip.
     */

    public String getTip() {
        // An empty description counts as no tip, so callers need only check for null.
        if(!target.showDescription()) return null;
        String s = target.getDescription();
        if(s == null || s.length() == 0) return null;
        return s;
    }
}
