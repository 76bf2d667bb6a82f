package weldalio.metaconf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* CIActions contains one or more buttons that can be pressed
* remotely as well as locally. In order to receive callbacks when
* a button is pressed locally, you have to add an ActionListener
* with addActionListener().<BR>
* Each button has a name and a command. All buttons share one
* ActionListener. The action command string is passed on to
* ActionListeners as well as to the method which handles
* remote procedure calls.<BR>
* <B>Warning:</b> There is no default implementation for the action
* handler in the remote viewer. Therefore, remote button presses
* won't have any effect, except if there is an ActionListener
* hooked up at the remote side.
*/

public final class CIActions extends ConfigItem implements ActionListener {

	/**
	 * Action names in insertion order; the order in which names() enumerates them.
	 */
	private Vector names = new Vector();
	/**
	 * Maps each action name to its command. A repeated name replaces the command but stays twice
	 * in names.
	 */
	private Hashtable commands = new Hashtable();
	/**
	 * Transient: a deserialized instance gets a new, empty list in readObject.
	 */
	private transient Vector listeners = new Vector();
	
	CIActions() {}

	/**
	* Creates a new CIActions with a name and a description,
	* but doesn't add any actions to it.
	*/
	public CIActions(String name, String description) {
		super(name, description);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		listeners = new Vector();
	}
	
	/**
	* Adds an action with the specified name and the specified
	* action command.
	*/
	public CIActions addAction(String name, String command) {
		names.addElement(name);
		commands.put(name, command);
		return this;
	}

	/**
	 * Receives a remote button press. arg must be the command String, and every registered
	 * listener gets the same event, in registration order.
	 */
	public void procCall(int code, Object arg) {
		String command = (String)arg;
		ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for(int i=0; i<listeners.size(); i++)
			((ActionListener)listeners.elementAt(i)).actionPerformed(evt);
	}
	
	/**
	 * A local press is forwarded as remote call code 0 carrying only the action command, so
	 * listeners on the far side can tell buttons apart only by command.
	 */
	public void actionPerformed(ActionEvent evt) {
		remoteProcCall(0, evt.getActionCommand());
	}

	public CIActions addActionListener(ActionListener l) {
		listeners.addElement(l);
		return this;
	}

	public CIActions removeActionListener(ActionListener l) {
		listeners.removeElement(l);
		return this;
	}
	
	public Enumeration names() {
		return names.elements();
	}
	
	public String commandForName(String name) {
		return (String)commands.get(name);
	}
}
