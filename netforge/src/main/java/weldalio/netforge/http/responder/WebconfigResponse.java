/*
 * Serves the HTML administration pages for the configurations of the ConfigurationManager held by
 * the owning WebconfigResponder. GET picks a page from the request's local name: an empty name
 * redirects to the same path with a trailing slash, "/" lists the top-level configurations,
 * "/info" describes the application, and any other name is a configuration key shown as a form.
 * POST reads the request body as form data and applies the pressed button, but only when the
 * hidden __context field names the same existing configuration; otherwise it answers as GET would.
 * A form action may store a target in the redirection field, which is acted on at the end of
 * handleConfigurablePage, and every page starts with the status and headers written by
 * sendConfigHeader.
 */
package weldalio.netforge.http.responder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import weldalio.metaconf.CollectDataException;
import weldalio.metaconf.Config;
import weldalio.metaconf.ConfigItem;
import weldalio.metaconf.ConfigurationManager;
import weldalio.metaconf.Toolkit;
import weldalio.metaconf.peer.htmlform.ConfActionEvent;
import weldalio.metaconf.peer.htmlform.ConfigItemPeerImpl;
import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.ResponseException;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.net.FormData;
import weldalio.tk.util.SGMLLiteral;

final class WebconfigResponse extends BasicResponse {

	/**
	 * The redirection field is set by redirectToConfig or after saving a form. confKey stays null
	 * for the local names "" and "/".
	 */
	private String redirection, confKey;
	private ConfigurationManager confman;
	private HTMLStyleWriter writer;
	private String appName, appVersion, appURL, appDesc, appEmail;

	public WebconfigResponse( Responder responder, Request req, int style) {
		super(responder, req);
		writer = new HTMLStyleWriter(prOut, style);
		// Drops the leading slash, so "/net.proxy" becomes the key "net.proxy".
		if(req.localName.length() > 1) confKey = req.localName.substring(1);
		confman = ((WebconfigResponder)this.responder).confman;
		appName = confman.getAppName();
		appVersion = confman.getProperty("app.version");
		appURL = confman.getProperty("app.url");
		appDesc = confman.getProperty("app.desc");
		appEmail = confman.getProperty("app.email");
	}

	public void post() throws ResponseException {
		FormData form;
		try {
			int len = req.getInt(Request.ENT_CLEN);
			// A missing or non-positive content length means there is no form to read, so it is a
			// bad request.
			if(len <= 0) throw new MessageException(CLE_BADREQ, this.getClass());
			form = new FormData(in, len);
		} catch(Exception e) {
			// A bad request raised just above is passed on unchanged. Any other exception while
			// reading the length or the form also becomes a bad request.
			if(e instanceof MessageException) throw (MessageException)e;
			throw new MessageException(CLE_BADREQ, this.getClass());
		}
		String c = form.get("__context");
		// Otherwise get() answers. It reports a key that does not exist as forbidden, and it shows
		// the form again for a key that does exist.
		if(c == null || !c.equals(confKey) || confman.getName(confKey) == null) {
			get();
			return;
		} else {
			handleConfigurablePage(form, confKey);
		}
		writer.flush();
	}

	public void get() throws ResponseException {
		// The special names are tested before the key lookup, so "/" and "/info" never reach
		// confman.getName.
		if(req.localName.length() == 0)
			redirect(req.name+'/');
		else if(req.localName.equals("/"))
			sendWelcomePage();
		else if(req.localName.equals("/info"))
			sendInfoPage();
		else if(confman.getName(confKey) == null)
			throw new MessageException(CLE_FORBIDDEN, getClass(), "The requested configuration <I>"
					+ SGMLLiteral.encode(confKey) + "</I> does not exist.");
		else
			sendConfigForm(confman.getConfig(confKey), null);
		writer.flush();
	}

	private void sendInfoPage() throws ResponseException {
		sendConfigHeader("Information", null, "<A HREF=\"./\">Welcome</A>");
		writer.startTextPage();
		writer.print("This is "+appName);
		if(appVersion != null) {
			writer.print(" version ");
			writer.print(appVersion);
		}
		writer.print(".\r\n<P>");
		if(appDesc != null) writer.print(appDesc);
		if(appEmail != null) {
			writer.print("<P>Please send feedback to <a href=\"mailto:");
			writer.print(appEmail);
			writer.print("\">");
			writer.print(appEmail);
			writer.print("</a>.");
		}
		if(appURL != null) {
			writer.print("<P>See the <A HREF=\"");
			writer.print(appURL);
			writer.print("\" TARGET=__new>");
			writer.print(appName);
			writer.print(" home page</A> for more information.");
		}
		writer.endTextPage();
		writer.sendPageFooter("0.40", getClass(), cx.localHost, cx.localPort);
	}

	private void sendWelcomePage() throws ResponseException {
		sendConfigHeader("Welcome", null, null);
		writer.startTextPage();
		writer.print("<B>Welcome to "+appName);
		if(appVersion != null) {
			writer.print(' ');
			writer.print(appVersion);
		}
		if(req.authUser != null) {
			writer.print(", ");
			writer.print(req.authUser);
		}
		writer.print(
				  "!</B><P>You can configure all parts of "+appName+" through the "
				+ "following links. "
				+ "Successfully performed changes are "
				+ "automatically saved and used immediately, if not noted otherwise, "
				+ "without needing to restart "+appName+".\r\n<UL>\r\n");

		Enumeration en = confman.keys();
		while(en.hasMoreElements()) {
			String k = (String)en.nextElement(),
				   n = confman.getName(k);
			// Keys containing a dot are skipped, so only top-level configurations are listed.
			if(k.indexOf('.') != -1) continue;
			String d = confman.getDescription(k);
			// A description that starts with the name is cut so that it follows the bold name. For
			// example, name "Proxy" and description "Proxy server settings" give " server
			// settings". Any other description is prefixed with ": ".
			if(d != null)
				if(d.startsWith(n))
					d = d.substring(n.length());
				else d = ": "+d;
			writer.print("<LI><A HREF=\"");
			writer.print(k);
			writer.print("\"><B>");
			writer.print(SGMLLiteral.encode(n));
			writer.print("</B></A>\r\n");
			if(d != null) writer.print(d);
			writer.print("<P>");
		}
		writer.print(
			"</UL><P>\r\nSee <A HREF=\"info\">here</A> for more information about "
			+ appName + '.');
		writer.endTextPage();
		writer.sendPageFooter("0.40", getClass(), cx.localHost, cx.localPort);
	}

	private void handleConfigurablePage( FormData form, String key)
				throws ResponseException {
		// Each default-action button sends its label padded with two spaces on each side, which is
		// why the comparisons below include the spaces.
		String butt = form.get("__button");
		String msg = null;
		Config config;
		// With no default button pressed, the code looks for an item-level button field named
		// after the item plus "__button". Only the first match is handled, because of the break.
		if(butt == null) {
			config = confman.getConfig(key);
			for(int i=0; i<config.itemNum(); i++) {
				ConfigItem ci = config.itemAt(i);
				String result = form.get(ci.getName()+"__button");
				if(result != null) {
					// the button value is padded with two characters on each side
					ConfActionEvent cae = new ConfActionEvent(
						result.substring(2, result.length()-2),
						form );
					// The returned message, if any, is shown above the form that is sent again.
					msg = ((ConfigItemPeerImpl)Toolkit.HTMLFormToolkit.createConfigItem(ci, confman))
						.handleEvent(cae);
					config = confman.getConfig(key); // it has changed
					String r = cae.getRedirection();
					if(r != null) redirectToConfig(r);
					break;
				}
			}
		} else if(butt.equals("  Reload current  ")) {
			config = confman.getConfig(key);
		} else if(butt.equals("  Reset to defaults  ")) {
			// A false result means the stored configuration could not be removed. The
			// configuration is fetched again in either case.
			if(!confman.resetToDefaults(key)) {
				msg = "Couldn't delete configuration on disk";
			}
			config = confman.getConfig(key);
		} else {
			config = confman.getConfig(key);
			try{
				for(int i=0; i<config.itemNum(); i++)
					((ConfigItemPeerImpl)Toolkit.HTMLFormToolkit.createConfigItem(
						config.itemAt(i), confman )).fromFormData(form);
			} catch(CollectDataException ex) {
				msg = ex.getItem().getName()+": "+ex.getMessage();
			}
			if(msg == null) {
				msg = confman.setConfig(config);
				if(msg == null) {
					try {
						confman.write(config);
					} catch(IOException ex) {
						msg = "Couldn't save configuration to disk";
					}
				}
			}
			// After a save the target is the parent configuration. For example, "net.proxy" leads
			// to baseName + "/net", and a top-level key such as "net" leads to the welcome page
			// baseName + "/".
			int i = confKey.lastIndexOf('.');
			if(i==-1) redirection = req.baseName+'/';
			else redirectToConfig(confKey.substring(0, i));
		}
		// The redirect is used only when there is no message, so that an error is reported on the
		// form.
		if(redirection != null && msg == null) {
			redirect(redirection);
		}
		sendConfigForm(config, msg);
	}

	private void sendConfigForm( Config config, String message)
			throws ResponseException {
		String name = confman.getName(confKey);
		StringBuffer links = new StringBuffer();
		String key = confKey;
		// Builds the navigation links from the key's prefixes. For "a.b.c" it visits "a.b" and
		// then "a", inserting each at the front, so the links read Welcome <- a <- a.b. Prefixes
		// that have no name are left out.
		for(int i; (i=key.lastIndexOf('.'))!=-1; ) {
			key = key.substring(0, i);
			String n = confman.getName(key);
			if(n != null) {
				links.insert(0, "</A>");
				links.insert(0, n);
				links.insert(0, "\">");
				links.insert(0, key);
				links.insert(0, " <FONT SIZE=-1>&lt;-</FONT> <A HREF=\"");
			}
		}
		sendConfigHeader(name, message,
			"<A HREF=\"./\">Welcome</A>" + links.toString() );
		writer.sendFormHeader(confKey);
		writer.sendPageDescription("This is a configuration form for <I>"+name+
			"</I> of class <I>"+confman.getClassName(confKey)+"</I>.");
		writer.sendPageDescription(config.getDescription());
		for(int i=0; i<config.itemNum(); i++) {
			((ConfigItemPeerImpl)Toolkit.HTMLFormToolkit.createConfigItem(config.itemAt(i), confman))
				.writeHTMLWithHeader(writer);
		}
		// The standard buttons are shown only when the configuration asks for them. Style 2 puts a
		// horizontal rule before them.
		if(config.needsDefaultActions()) {
			if(writer.style == 2)
				writer.print("<P><HR NOSHADE>");
			else
				writer.print("<P>");
			writer.startButtonArea();
			writer.sendPageButton("Perform changes");
			writer.sendPageButton("Reset to defaults");
			writer.separateButtonArea();
			writer.sendPageButton("Reload current");
			writer.sendResetButton();
			writer.endButtonArea();
		}
		writer.sendFormFooter();
		writer.sendPageFooter("0.40", getClass(), cx.localHost, cx.localPort);
	}

	public void redirectToConfig( String confKey) {
		// Only records the target; handleConfigurablePage decides whether to redirect.
		redirection = req.baseName+'/'+confKey;
	}

	private void sendConfigHeader( String title, String message, String nav)
			throws ResponseException {
		// The status and headers have to be written before the page header starts the body.
		try {
			sendStatus();
			sendHeader(Response.HD_CTYPE, "text/html");
			sendHeader(Response.HD_PRAGMA, "no-cache");
			endHeader();
			writer.sendPageHeader( title, message, nav,
				confman.getAppName()+" Administration: ",
				confman.getAppName()+" Administration", true );
		} catch(IOException ex) {}
	}
}
