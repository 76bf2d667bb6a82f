/*
 * Shows an HTML text item as formatted text spanning the whole row: the item writes its text into
 * a StringWriter, and the resulting string feeds an HTMLFlowText component.
 */
package weldalio.metaconf.peer.awt;

import java.awt.GridBagConstraints;
import java.io.StringWriter;

import weldalio.metaconf.CIHTMLCanvas;
import weldalio.tk.awt.FlowText;
import weldalio.tk.awt.HTMLFlowText;

public class CIHTMLCanvasPeerImpl extends ConfigItemPeerImpl
{
    protected void addItems()
    {
	StringWriter sr = new StringWriter();
	((CIHTMLCanvas)target).writeText(sr);
	sr.flush();
	GridBagConstraints cs = new GridBagConstraints();
	FlowText htmlcanvas = new HTMLFlowText(sr.toString());
	htmlcanvas.setForceSize(true);
	cs.fill = GridBagConstraints.HORIZONTAL;
	cs.gridwidth = GridBagConstraints.REMAINDER;
	cs.weightx = 1;
	gridbag.setConstraints(htmlcanvas, cs);
	add(htmlcanvas);
    }
}
