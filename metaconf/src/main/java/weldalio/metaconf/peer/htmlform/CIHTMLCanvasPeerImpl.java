/*
 * Lets the configuration item write its own HTML directly into the form output.
 */
package weldalio.metaconf.peer.htmlform;

import weldalio.metaconf.CIHTMLCanvas;
import weldalio.tk.io.HTMLStyleWriter;

public class CIHTMLCanvasPeerImpl extends ConfigItemPeerImpl {

    public void writeHTML(HTMLStyleWriter out) {
	((CIHTMLCanvas)target).writeText(out);
    }
}
