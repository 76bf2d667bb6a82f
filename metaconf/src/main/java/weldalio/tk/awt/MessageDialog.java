package weldalio.tk.awt;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
 * A modal message box with a text and one button that closes it.
 */
public class MessageDialog extends Dialog implements ActionListener {

    /** Label of the button that closed the dialog, null if none did */
    String answer;

    public MessageDialog(Frame owner, String title, String text, String buttonLabel) {
	this(owner, title, text, new String[] {buttonLabel});
    }

    /**
     * Package-private so that ActionConfirmer can pass several buttons and read answer.
     */
    MessageDialog(Frame owner, String title, String text, String[] buttonLabels) {
	// The dialog is modal, so setVisible(true) returns only after dispose.
	super(owner, title, true);
	FlowText ft = new PlainFlowText(text, 350);
	ft.setOptimizeWidth(true);
	add(ft, "Center");
	// The cast relies on FlowLayout being the default layout of a Panel.
	Container buttonPanel = new Panel();
	((FlowLayout)buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
	add(buttonPanel, "South");
	for(int i=0; i<buttonLabels.length; i++) {
	    Button b = new Button(buttonLabels[i]);
	    b.addActionListener(this);
	    buttonPanel.add(b);
	}
	pack();
	// Centred over the owner, as AuthDialog does it.
	Dimension pdim = owner.getSize();
	Dimension ddim = getSize();
	Point ploc = owner.getLocation();
	// With an owner 600 wide and a dialog 400 wide, x is the owner's x + 100. A dialog larger than
	// its owner starts left of or above it.
	setLocation(ploc.x + (pdim.width-ddim.width)/2,
		    ploc.y + (pdim.height-ddim.height)/2);
	// Needed so that processWindowEvent receives window events without a listener.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * Shows a message box and returns when it has been closed.
     */
    public static void show(Frame owner, String title, String text, String buttonLabel) {
	new MessageDialog(owner, title, text, buttonLabel).setVisible(true);
    }

    public Insets getInsets() {
	Insets i = super.getInsets();
	// Adds 8 pixels of padding at the top, left and right; the bottom keeps the frame inset.
	return new Insets(i.top+8, i.left+8, i.bottom, i.right+8);
    }

    public void actionPerformed(ActionEvent e) {
	// A Button's action command defaults to its label.
	answer = e.getActionCommand();
	dispose();
    }

    protected void processWindowEvent(WindowEvent e) {
	// Closing the window this way leaves answer null.
	if(e.getID() == WindowEvent.WINDOW_CLOSING) dispose();
	super.processWindowEvent(e);
    }
}
