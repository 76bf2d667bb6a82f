/*
 * Builds the editor for a string item: a text field sized from the item's maximum length, masked
 * when the item is invisible, and, for local-file items, a Browse button whose file dialog puts
 * the chosen absolute path into the field. The text is read from and written to the target only
 * through getString and setString, so a subclass can change where the string lives. Nothing
 * reaches the target until collectData copies the field text.
 */
package weldalio.metaconf.peer.awt;

import java.awt.Button;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import weldalio.metaconf.CIString;

public class CIStringPeerImpl extends ConfigItemPeerImpl implements ActionListener {

  private TextField tf;
  private Button bb;

  protected void addItems() {
    String s = getString();
    if(s == null) s = "";
    // Width is capped: a maximum length above 80 gives 80 columns, and 0 gives 30; for example 200
    // becomes 80, while 12 stays 12.
    int mLen = ((CIString)target).getMaxLength();
    if(mLen > 80) mLen = 80;
    else if(mLen == 0) mLen = 30;
    tf = new TextField(s, mLen);
    // An invisible item shows each typed character as '*', while getText still returns the real
    // text.
    if(((CIString)target).isInvisible()) tf.setEchoChar('*');
    GridBagConstraints c = new GridBagConstraints();
    // The field stretches and takes all spare width, so the Browse button, added with no fill and
    // zero weight, keeps its own size at the right.
    c.fill = c.HORIZONTAL;
    c.weightx = 1;
    gridbag.setConstraints(tf, c);
    add(tf);
    if(((CIString)target).isLocalFile()) {
      bb = new Button("Browse...");
      c.fill = c.NONE;
      c.weightx = 0;
      gridbag.setConstraints(bb, c);
      add(bb);
      // The peer listens to nothing else, so actionPerformed runs only for this button.
      bb.addActionListener(this);
    }
  }

  /**
   * Write current settings to the target.
   */
  public void collectData() {
    setString(tf.getText());
  }

  /**
   * Set internal string to target. Overridden by subclasses
   * like CIVarStringPeerImpl.
   */
  protected void setString(String s) {
    ((CIString)target).setString(s);
  }

  /**
   * Get internal string from target. Overridden by subclasses
   * like CIVarStringPeerImpl.
   */
  protected String getString() {
    return((CIString)target).getString();
  }

  /**
   * Open file dialog.
   */
  public void actionPerformed(ActionEvent e) {
    // Walks up the parent chain to the enclosing Frame that owns the dialog; if there is none, c
    // ends as null and the dialog gets a null owner.
    Component c = this;
    while(!(c instanceof Frame) && c != null) c = c.getParent();
    FileDialog fd = new FileDialog((Frame)c, target.getName(), FileDialog.LOAD);
    String dir = tf.getText();
    String file;
    // Splits the current text into directory and file for the dialog: a trailing separator makes
    // it all directory, "/etc/app/conf.ini" gives "/etc/app" and "conf.ini", and text without a
    // separator is taken as a bare file name.
    if(dir.length() > 0 && dir.charAt(dir.length()-1) == File.separatorChar) {
      file = "";
    } else {
      int lsp = dir.lastIndexOf(File.separatorChar);
      if(lsp == -1) {
        file = dir;
        dir = "";
      } else {
        file = dir.substring(lsp+1);
        dir = dir.substring(0, lsp);
      }
    }
    fd.setDirectory(dir);
    fd.setFile(file);
    // The load dialog is modal, so show blocks until the user closes it.
    fd.show();
    String dir2 = fd.getDirectory(), file2 = fd.getFile();
    fd.dispose();
    // A cancelled dialog leaves directory or file null, and the field is left unchanged.
    if(dir2 != null && file2 != null) {
      String sep = "";
      // A separator is inserted only when the directory lacks a trailing one, so "/etc/app" plus
      // "x" gives "/etc/app/x".
      if(dir2.charAt(dir2.length()-1) != File.separatorChar) sep = File.separator;
      String res = dir2+sep+file2;
      File r = new File(res);
      // Only an absolute path replaces the field text.
      if(r.isAbsolute()) tf.setText(res);
    }
  }
}
