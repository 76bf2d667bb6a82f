/*
 * Edits a text-area item in a multi-line TextArea sized by the item's rows and columns, shown in a
 * monospaced font and marked resizable so ItemFrame gives it spare height. The text goes back to
 * the target only when collectData runs.
 */
package weldalio.metaconf.peer.awt;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.TextArea;

import weldalio.metaconf.CITextArea;

public class CITextAreaPeerImpl extends ConfigItemPeerImpl {

  private TextArea ta;

  protected void addItems() {
    String s = ((CITextArea)target).getString();
    if(s == null) s = "";
    ta = new TextArea(s, ((CITextArea)target).getRows(), ((CITextArea)target).getCols());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = c.BOTH;
    c.weightx = c.weighty = 1;
    gridbag.setConstraints(ta, c);
    add(ta);
    resizable = true;
  }

  public void addNotify() {
    super.addNotify();
    Font f = getFont();
    // getFont falls back to the container's font, which exists once the peer has a parent; the
    // style and size are kept and only the family becomes monospaced.
    ta.setFont(new Font("monospaced", f.getStyle(), f.getSize()));
  }

  /**
   * Write current status back to target.
   */
  public void collectData() {
    ((CITextArea)target).setString(ta.getText());
  }
}
