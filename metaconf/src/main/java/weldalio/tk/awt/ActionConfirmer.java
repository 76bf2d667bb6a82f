package weldalio.tk.awt;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Asks a question before it passes an ActionEvent on to its target. The event
 * is passed on only if the question is answered with the OK button.
 */
public class ActionConfirmer implements ActionListener {

    private ActionListener target;
    private Frame owner;
    private String title, question, okLabel, cancelLabel;

    public ActionConfirmer(ActionListener target, Frame owner, String title, String question,
			   String okLabel, String cancelLabel) {
	this.target = target;
	this.owner = owner;
	this.title = title;
	this.question = question;
	this.okLabel = okLabel;
	this.cancelLabel = cancelLabel;
    }

    public void actionPerformed(ActionEvent e) {
	MessageDialog d = new MessageDialog(owner, title, question, new String[] {okLabel, cancelLabel});
	// The dialog is modal, so this call blocks until the dialog is closed.
	d.setVisible(true);
	// Closing the window or pressing the other button leaves answer null or the cancel label, and
	// the event is dropped.
	if(okLabel.equals(d.answer)) target.actionPerformed(e);
    }
}
