/*
 * Lets the user add a named entry to the CIContainer item of a configuration. The constructor
 * finds that item in the configuration for key, fills a choice with the container's class names,
 * and lays out three label and field rows above Add and Cancel buttons. Add, or Enter in either
 * text field, checks the input, asks the container to put the entry and writes the container's
 * configuration through the manager before the frame closes. Any error shows a message and keeps
 * the frame open for another try.
 */
package weldalio.metaconf.peer.awt;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;

import weldalio.metaconf.CIContainer;
import weldalio.metaconf.Config;
import weldalio.metaconf.ConfigurationManager;
import weldalio.tk.awt.MessageDialog;

/**
 * A frame for adding a new cartridge to the container of a configuration:
 * the user enters its name and picks or types its class.
 */
class AddFrame extends Frame implements ActionListener {

    private ConfigurationManager confMan;
    private CIContainer cont;
    private String thing;
    private TextField nameField, classField;
    private Choice classChoice;
    private Button addButton;

    AddFrame(Frame owner, ConfigurationManager confMan, String key) {
	this.confMan = confMan;
	Config conf = confMan.getConfig(key);
	// Precondition: the configuration holds a CIContainer item. If there are several, the last one
	// wins; with none, cont stays null and the next line fails.
	for(int i=0; i<conf.itemNum(); i++)
	    if(conf.itemAt(i) instanceof CIContainer) cont = (CIContainer)conf.itemAt(i);
	thing = cont.getLowerThing();
	setTitle("Add a new " + thing + " to " + confMan.getName(key));

	Container p = new Panel();
	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints cs = new GridBagConstraints();
	p.setLayout(gridbag);
	add(p, "Center");
	nameField = new TextField(30);
	classChoice = new Choice();
	String[] classNames = cont.getClassNames();
	for(int i=0; i<classNames.length; i++) classChoice.add(classNames[i]);
	classField = new TextField(30);
	cs.insets = new Insets(2,2,2,2);
	addRow(p, gridbag, cs, "Name: ", nameField);
	addRow(p, gridbag, cs, "Class: ", classChoice);
	addRow(p, gridbag, cs, "Other class: ", classField);

	Container buttonPanel = new Panel();
	add(buttonPanel, "South");
	((FlowLayout)buttonPanel.getLayout()).setAlignment(FlowLayout.RIGHT);
	addButton = new Button("Add");
	Button cancelButton = new Button("Cancel");
	buttonPanel.add(addButton);
	buttonPanel.add(cancelButton);
	addButton.addActionListener(this);
	cancelButton.addActionListener(this);
	nameField.addActionListener(this);
	classField.addActionListener(this);
	pack();
	// Placed 40 pixels right of and below the owner's top-left corner.
	setLocation(owner.getLocation().x + 40, owner.getLocation().y + 40);
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * The label takes RELATIVE width and the component REMAINDER, which ends the row. Only the
     * component has weightx 1, so it takes all extra width. cs is shared between calls, so each
     * field used here is set again every time.
     */
    private void addRow(Container p, GridBagLayout gridbag, GridBagConstraints cs,
			String label, Component c) {
	Label l = new Label(label, Label.RIGHT);
	cs.anchor = GridBagConstraints.EAST;
	cs.weightx = 0;
	cs.fill = GridBagConstraints.NONE;
	cs.gridwidth = GridBagConstraints.RELATIVE;
	gridbag.setConstraints(l, cs);
	p.add(l);
	cs.anchor = GridBagConstraints.WEST;
	cs.weightx = 1;
	cs.fill = GridBagConstraints.HORIZONTAL;
	cs.gridwidth = GridBagConstraints.REMAINDER;
	gridbag.setConstraints(c, cs);
	p.add(c);
    }

    public void actionPerformed(ActionEvent e) {
	Object s = e.getSource();
	// Any other source, that is the Cancel button, closes the frame without changes.
	if(s != addButton && s != nameField && s != classField) {
	    dispose();
	    return;
	}
	String name = nameField.getText().trim();
	// A typed class name wins over the chosen one.
	String className = classField.getText().trim();
	// getSelectedItem gives null only when the choice has no items, so the class check below fails
	// only if no class is typed and the container offers none.
	if(className.length() == 0) className = classChoice.getSelectedItem();
	if(name.length() == 0) {
	    MessageDialog.show(this, "Error", "You have to enter a name for the new " + thing, "OK");
	} else if(className == null) {
	    MessageDialog.show(this, "Error", "You have to enter a class for the new " + thing, "OK");
	} else if(!cont.put(name, className)) {
	    MessageDialog.show(this, "Error", "Failed to create " + thing + " " + name, "OK");
	} else {
	    try {
		// The frame closes only after the write succeeds; if it throws IOException, the frame
		// stays open after the message.
		confMan.write(cont.getConfig());
		dispose();
	    } catch(IOException ex) {
		MessageDialog.show(this, "Error", "Couldn't save configuration to disk", "OK");
	    }
	}
    }

    protected void processWindowEvent(WindowEvent e) {
	// Disposing on WINDOW_CLOSING lets the window close without any listener.
	if(e.getID() == WindowEvent.WINDOW_CLOSING) dispose();
	super.processWindowEvent(e);
    }
}
