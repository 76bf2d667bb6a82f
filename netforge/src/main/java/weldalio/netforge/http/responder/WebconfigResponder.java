package weldalio.netforge.http.responder;

import weldalio.metaconf.CISelect;
import weldalio.metaconf.Config;
import weldalio.metaconf.ConfigurationManager;
import weldalio.netforge.http.Request;

/**
   This responder creates configuration pages for the server and
   updates the server configuration from user input.
 */

public final class WebconfigResponder extends Responder {
	/**
	   Creates a new WebconfigResponder.
	 */
	public WebconfigResponder() {
	}

	/**
	   Creates a Response for processing the given Request.
	*/
	public Response createResponse(Request req) {
		// The style is read at creation time, so a change in configuration only affects responses
		// created afterwards.
		return new WebconfigResponse(this, req, style);
	}

	/*
	  Configurability
	*/

	/**
	   Configuration description
	   */
	private static final String desc =
		"A WebconfigResponder is used to install, configure and manage a server.";

	/**
	   The current style setting.
	   */
	int style;
	private static final String[] style_labels =
		{"Text only", "Standard", "Fancy"};
	private static final String style_desc =
		"The configuration pages can be displayed in different "+
		"styles to accomodotate browsers with different capabilities.";

	/**
	   The configuration manager.
	 */
	ConfigurationManager confman;

	public synchronized Config getConfig() {
		Config cfg = super.getConfig();
		cfg.setDescription(desc);

		cfg.add(new CISelect("Style", style_desc,
							 style, style_labels, CISelect.POPUP));
		return cfg;
	}

	public synchronized String setConfig(Config cfg) {
		String err = super.setConfig(cfg);
		if(err != null) return err;

		// Read after the superclass has consumed the realm item, matching the order built in
		// getConfig().
		style = ((CISelect)cfg.next()).getSelected();
		return null;
	}

	public synchronized void resetConfig() {
		super.resetConfig();
		// Depends on netForge already being set when the configuration is reset.
		confman = super.netForge.confman;
		style = 1;
	}
}
