/*
 * Carries a command name and the submitted form data to a peer's handleEvent. The handler can set
 * a redirection key, which stays null until setRedirection is called.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.tk.net.FormData;

public class ConfActionEvent {
	private String command;
	private FormData form;
	private String redkey;
	
	public ConfActionEvent(String command, FormData form) {
		this.command = command;
		this.form = form;
	}

	public String getCommand() {
		return command;
	}
	
	public FormData getFormData() {
		return form;
	}
	
	public void setRedirection(String redKey) {
		redkey = redKey;
	}
	
	public String getRedirection() {
		return redkey;
	}
}
