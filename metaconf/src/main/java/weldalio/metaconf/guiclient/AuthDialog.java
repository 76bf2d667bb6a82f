/*
 * Builds a modal dialog that asks for a login and password for a named application. It shows a
 * centered prompt on a custom canvas, two labeled text fields and OK/Cancel buttons. The
 * constructor lays everything out, packs the dialog and centers it over the parent frame; the
 * caller then shows it and, once it is disposed, reads isOK(), getLogin() and getPassword(). The
 * dialog is the one action listener for both buttons and both fields, so Enter in the login field
 * moves focus to the password field, while Enter in the password field counts as OK.
 */
package weldalio.metaconf.guiclient;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The modal authentication dialog
 */

public class AuthDialog extends Dialog implements ActionListener {

    private TextField loginField;
    private TextField passwordField;
    private Button okButton;
    /**
     * Written only in actionPerformed; true when the dialog closed through the OK button or Enter
     * in the password field, otherwise false.
     */
    private boolean isOK;

    public AuthDialog(Frame parent, String name) {
	super(parent, "Authentication required", true);
	// The anonymous canvas measures its text once, in its instance initializer, using the parent
	// frame's font, and reports that size plus 20 pixels of margin as both minimum and preferred
	// size.
	add(new Canvas() {
	    private Dimension dim;
	    private Vector lines = new Vector();
	    private int textHeight;
	    {
		FontMetrics fm = parent.getFontMetrics(parent.getFont());
		// The prompt is split on CR and LF, so the quoted name starts the second line, and a name
		// containing line breaks adds more lines; for name x the lines are Please authenticate for
		// application and "x":.
		StringTokenizer st = new StringTokenizer("Please authenticate for application\n\"" + name + "\":", "\r\n", false);
		String s;
		int w, textWidth = 0, textHeight = 0;
		int h = fm.getHeight();
		while(st.hasMoreTokens()) {
		    s = st.nextToken();
		    lines.addElement(s);
		    textHeight += h;
		    w = fm.stringWidth(s);
		    if(w > textWidth) textWidth = w;
		}
		dim = new Dimension(textWidth+20, textHeight+20);
		// The local textHeight hides the field, so the total is copied here for paint to centre
		// the block vertically.
		this.textHeight = textHeight;
	    }
	    public Dimension getMinimumSize() { return dim; }
	    public Dimension getPreferredSize() { return dim; }
	    public void paint(Graphics g) {
		Dimension d = getSize();
		FontMetrics fm = g.getFontMetrics();
		// The block starts half the spare height down, plus the max ascent because drawString
		// takes a baseline; for height 60 and two 15-pixel lines the first baseline is 15 plus
		// ascent.
		int ypos = (d.height-textHeight)/2+fm.getMaxAscent();
		for(int i=0; i<lines.size(); i++) {
		    String s = (String)lines.elementAt(i);
		    g.drawString(s, (d.width-fm.stringWidth(s))/2, ypos);
		    ypos += fm.getHeight();
		}
	    }
	}, "North");
	Container cfgPanel = new Panel();
	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints cs = new GridBagConstraints();
	cfgPanel.setLayout(gridbag);
	add(cfgPanel, "Center");
	loginField = new TextField(30);
	passwordField = new TextField(30);
	Label loginLabel = new Label("Login: ", Label.RIGHT);
	Label passwordLabel = new Label("Password: ", Label.RIGHT);
	cs.weighty = 0;
	cs.insets = new Insets(2,2,2,2);
	cs.anchor = GridBagConstraints.EAST;
	cs.weightx = 0;
	// RELATIVE for each label and REMAINDER for each field puts every label/field pair on its own
	// row; weightx 1 gives the fields all extra width.
	cs.gridwidth = GridBagConstraints.RELATIVE;
	gridbag.setConstraints(loginLabel, cs);
	cfgPanel.add(loginLabel);
	cs.anchor = GridBagConstraints.WEST;
	cs.weightx = 1;
	cs.gridwidth = GridBagConstraints.REMAINDER;
	gridbag.setConstraints(loginField, cs);
	cfgPanel.add(loginField);
	cs.anchor = GridBagConstraints.EAST;
	cs.weightx = 0;
	cs.gridwidth = GridBagConstraints.RELATIVE;
	gridbag.setConstraints(passwordLabel, cs);
	cfgPanel.add(passwordLabel);
	cs.anchor = GridBagConstraints.WEST;
	cs.weightx = 1;
	cs.gridwidth = GridBagConstraints.REMAINDER;
	gridbag.setConstraints(passwordField, cs);
	cfgPanel.add(passwordField);

	Container buttonPanel = new Panel();
	add(buttonPanel, "South");
	((FlowLayout)buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
	okButton = new Button("OK");
	Button cancelButton = new Button("Cancel");
	buttonPanel.add(okButton);
	buttonPanel.add(cancelButton);
	okButton.addActionListener(this);
	cancelButton.addActionListener(this);
	// Enter in either text field arrives as an action event handled by actionPerformed.
	loginField.addActionListener(this);
	passwordField.addActionListener(this);

	// pack must run before getSize so the real dialog size is known for centering over the parent.
	pack();
	Dimension pdim = parent.getSize();
	Dimension ddim = getSize();
	Point ploc = parent.getLocation();
	setLocation(ploc.x + (pdim.width-ddim.width)/2,
		    ploc.y + (pdim.height-ddim.height)/2);
	// Lets processWindowEvent see WINDOW_CLOSING although no WindowListener is registered.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    public String getLogin() { return loginField.getText(); }

    public String getPassword() { return passwordField.getText(); }

    public void actionPerformed(ActionEvent e) {
	Object s = e.getSource();
	if(s == loginField) {
	    passwordField.requestFocus();
	    return;
	}
	// Every source except the login field closes the dialog; only OK and the password field count
	// as acceptance, so Cancel gives false.
	isOK = (s == okButton || s == passwordField);
	dispose();
    }

    protected void processWindowEvent(WindowEvent e) {
	// The close box disposes the dialog without changing isOK.
	if(e.getID() == WindowEvent.WINDOW_CLOSING) dispose();
	super.processWindowEvent(e);
    }

    public boolean isOK() { return isOK; }
}
