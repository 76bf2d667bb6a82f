package weldalio.tk.io;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import weldalio.tk.util.SGMLLiteral;

/**
 * Writes the building blocks of generated HTML pages (page header and footer, forms, item
 * headings, button rows, lists) in one of three styles: 0 text only, 1 standard, 2 fancy.
 * Submit buttons carry their label padded with two blanks on each side, which the form handlers
 * strip again.
 */
public class HTMLStyleWriter extends PrintWriter {

	public int style;

	public HTMLStyleWriter(OutputStream out, int style) {
		super(out);
		this.style = style;
	}

	public HTMLStyleWriter(Writer out, int style) {
		super(out);
		this.style = style;
	}

	/**
	 * Starts the document. The window title is titlePrefix+title; the page shows heading (when
	 * given) as a banner, then title, the navigation links and the message. The last argument
	 * makes no difference to the page.
	 */
	public void sendPageHeader(String title, String message, String navigation,
							   String titlePrefix, String heading, boolean form) {
		print("<HTML><HEAD><TITLE>");
		if(titlePrefix != null) print(titlePrefix);
		print(title);
		print("</TITLE></HEAD>\r\n");
		print(style == 0 ? "<BODY>\r\n" : "<BODY BGCOLOR=\"#B2B2B2\">\r\n");
		if(heading != null) {
			if(style == 2) {
				print("<TABLE BORDER=0 CELLPADDING=4 WIDTH=\"100%\"><TR BGCOLOR=\"#000000\"><TD>"
					  + "<FONT FACE=HELVETICA SIZE=+2 COLOR=\"#FFFFFF\"><B>");
				print(heading);
				print("</B></FONT></TD></TR></TABLE>\r\n");
			} else {
				print("<B>"); print(heading); print("</B><HR>\r\n");
			}
		}
		print("<H1>"); print(title); print("</H1>\r\n");
		if(navigation != null) {
			print(navigation); print("<P>\r\n");
		}
		if(message != null) {
			if(style == 0) print("<P><B>");
			else print("<P><B><FONT COLOR=\"#C00000\">");
			print(message);
			if(style == 0) print("</B><P>\r\n");
			else print("</FONT></B><P>\r\n");
		}
	}

	/**
	 * Ends the document with the line that names the program, the class and the host.
	 */
	public void sendPageFooter(String version, Class origin, String host, int port) {
		print("<P><HR><ADDRESS>Created by NetForge/"); print(version);
		print(" ("); print(origin.getName()); print(") @ <A HREF=\"/\">");
		print(host);
		if(port != 80) { print(':'); print(port); }
		print("</A></ADDRESS></BODY></HTML>\r\n");
	}

	public void sendPageDescription(String html) {
		if(html == null) return;
		print("<P>"); print(html); print("\r\n");
	}

	/**
	 * Opens a POST form to the page's own URL; context (when not null) goes into the hidden
	 * field "__context".
	 */
	public void sendFormHeader(String context) {
		sendFormHeader(context, null);
	}

	public void sendFormHeader(String context, String encType) {
		print("<FORM METHOD=POST");
		if(encType != null) { print(" ENCTYPE=\""); print(encType); print('"'); }
		print(">\r\n");
		if(context != null) {
			print("<INPUT TYPE=HIDDEN NAME=\"__context\" VALUE=\"");
			print(SGMLLiteral.encode(context));
			print("\">\r\n");
		}
	}

	public void sendFormFooter() {
		print("</FORM>\r\n");
	}

	/**
	 * The heading of one item; html is already encoded.
	 */
	public void sendItemName(String html) {
		if(style == 2) {
			print("<P><TABLE BORDER=0 CELLPADDING=2 WIDTH=\"100%\"><TR BGCOLOR=\"#C3C3EC\"><TD>"
				  + "<FONT FACE=HELVETICA><B>");
			print(html);
			print("</B></FONT></TD></TR></TABLE>\r\n");
		} else {
			print("<H3>"); print(html); print("</H3>\r\n");
		}
	}

	public void sendItemDescription(String html) {
		if(html == null) return;
		print(html); print("<P>\r\n");
	}

	public void startButtonArea() {
		if(style == 2) print("<TABLE BORDER=0 WIDTH=\"100%\"><TR><TD>");
		else print("<P>");
	}

	public void separateButtonArea() {
		if(style == 2) print("</TD><TD ALIGN=RIGHT>");
		else print("&nbsp;&nbsp;&nbsp;&nbsp;");
	}

	public void endButtonArea() {
		if(style == 2) print("</TD></TR></TABLE>\r\n");
		else print("<P>\r\n");
	}

	/**
	 * A submit button named itemName+"__button" (itemName is already encoded).
	 */
	public void sendButton(String itemName, String label) {
		print("<INPUT TYPE=SUBMIT NAME=\""); print(itemName);
		print("__button\" VALUE=\"  "); print(label); print("  \"> ");
	}

	/**
	 * A submit button named "__button" for the whole page.
	 */
	public void sendPageButton(String label) {
		print("<INPUT TYPE=SUBMIT NAME=\"__button\" VALUE=\"  ");
		print(label); print("  \"> ");
	}

	public void sendResetButton() {
		print("<INPUT TYPE=RESET VALUE=\"  Undo form changes  \"> ");
	}

	public void startList() {
		print("<UL>\r\n");
	}

	public void sendListItem(String html) {
		print("<LI>"); print(html); print("\r\n");
	}

	public void sendListItem(String term, String html) {
		print("<LI>"); print(term); print(html); print("\r\n");
	}

	public void endList() {
		print("</UL>\r\n");
	}

	/**
	 * Frames free text, as on the welcome and info pages.
	 */
	public void startTextPage() {
		if(style == 2) print("<TABLE BORDER=0 CELLPADDING=8 WIDTH=\"100%\"><TR><TD BGCOLOR=\"#FFFFFF\">");
		else print("<P>");
	}

	public void endTextPage() {
		if(style == 2) print("</TD></TR></TABLE>\r\n");
		else print("<P>\r\n");
	}
}
