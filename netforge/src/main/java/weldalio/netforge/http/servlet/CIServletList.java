/*
 * Renders, as an HTML string for a configuration display, the servlets held in the frontend's
 * servlet table. getString writes one list item for each handle, with the name in bold and a
 * definition list of the servlet info, the class with its superclass, and the init string. Info
 * and init are left out when they are null, and an empty table gives a single "none" item.
 */
package weldalio.netforge.http.servlet;

import java.io.StringWriter;
import java.util.Enumeration;

import weldalio.metaconf.CIHTMLDisplay;
import weldalio.tk.io.HTMLStyleWriter;

public final class CIServletList extends CIHTMLDisplay {

	private transient ServletFrontend res;

	public CIServletList(ServletFrontend res) {
		super("Servlet list", "This is a list of all servlets which are currently loaded.");
		this.res = res;
	}

	public String getString() {
		StringWriter s = new StringWriter();
		HTMLStyleWriter w = new HTMLStyleWriter(s, 2);
		Enumeration en = res.getServletTable().handles();
		w.startList();
		if(!en.hasMoreElements()) {
			w.sendListItem("<I>none</I>");
		} else {
			while(en.hasMoreElements()) {
				NFServletHandle h = (NFServletHandle)en.nextElement();
				StringBuffer buf = new StringBuffer();
				String is = h.getInitString(), i = h.getServletInfo();
				buf.append("<DL COMPACT>");
				if(i!=null)
					buf.append("<DT>Info<DD>").append(i);
				buf.append("<DT>Class<DD>").append(h.getServletClass().getName())
					.append(" extends ").append(h.getServletClass().getSuperclass().getName());
				if(is!=null)
					buf.append("<DT>Init<DD>").append(is);
				buf.append("</DL>");
				w.sendListItem("<B>"+h.getName()+"</B>", buf.toString());
			}
		}
		w.endList();
		return s.toString();
	}
}
