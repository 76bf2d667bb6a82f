/*
 * Shows an Application Info message dialog whose text is built from the configuration manager's
 * application name and the optional properties app.version, app.desc, app.email and app.url.
 */
package weldalio.metaconf.peer.awt;

import java.awt.Frame;

import weldalio.metaconf.ConfigurationManager;
import weldalio.tk.awt.MessageDialog;

public class AppInfoDialog extends MessageDialog {

    public AppInfoDialog(Frame owner, ConfigurationManager cm) {
	super(owner, "Application Info", makeText(cm), "OK");
    }

    private static String makeText(ConfigurationManager cm) {
	StringBuffer appinfo = new StringBuffer();
	String appname = cm.getAppName();
	String appversion = cm.getProperty("app.version");
	String appurl = cm.getProperty("app.url");
	String appdesc = cm.getProperty("app.desc");
	String appmail = cm.getProperty("app.email");
	// Each optional part appears only when its property is non-null, and each is followed by a
	// line holding one space; for name Foo and version 1.0 alone the text is This is Foo version
	// 1.0. and then that line.
	appinfo.append("This is ").append(appname);
	if(appversion != null) appinfo.append(" version ").append(appversion);
	appinfo.append(".\n \n");
	if(appdesc != null) appinfo.append(appdesc).append("\n \n");
	if(appmail != null) appinfo.append("Please send feedback to ").append(appmail).append(".\n \n");
	if(appurl != null) appinfo.append("See ").append(appurl).append(" for more information.");
	return appinfo.toString();
    }
}
