/*
 * Holds the configuration of a responder that handles form-based file uploads, and creates one
 * FormUploadResponse per request. Two flags, the 200-instead-of-201 status and old-browser
 * support, are exposed through Config together with their help texts. setConfig must read the
 * items in the same order that getConfig adds them after the superclass's items. The get, set and
 * reset methods are synchronized on the responder.
 */
package weldalio.netforge.http.responder;

import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.Config;
import weldalio.netforge.http.Request;

/**
* A responder which handles RFC 1867-style file
* uploads, forwarding the files to the
* appropriate areas via internal PUT
* operations.
*
*/
public final class FormUploadResponder extends Responder {

	private final static String desc =
		"A FormUploadResponder is a gateway which enables " +
		"you to use <a href=\"ftp://ftp.internic.net/rfc/rfc1867.txt.gz\" " +
		"target=__new>RFC 1867</a>-style form-based file upload with NetForge. " +
		"All files which are received by this responder are sent to the " +
		"appropriate areas through internal <i>PUT</i> method calls. The " +
		"usual security restrictions of the respective areas' responders " +
		"apply so you need (and should) not protect this area by an " +
		"authentication realm.";

	boolean ok200;
	private final static String ok200_desc =
		"Check this option if you want successful uploads to be confirmed with a " +
		"return code of 200 (OK) instead of 201 (Created). Some browsers do not " +
		"display the status page that is returned for a succesful upload if the " +
		"return code is 201.";

	boolean pleaseSendFiles;
	private final static String pleaseSendFiles_desc =
		"If a file upload form is accessed with a browser which does not " +
		"understand the protocols defined in RFC 1867, it will most probably " +
		"display file input fields as text input fields and send the data back " +
		"in application/x-www-urlencoded format. Select this option if you want " +
		"NetForge to send the data back in application/x-please-send-files " +
		"format which can be interpreted by a helper application that is " +
		"launched by the browser. That way old browsers can use form-based " +
		"file upload. If you do not select this option, an error message is " +
		"generated if the browser doesn't support form-based file upload.";

	/**
	*	Create a response for the given request
	*/
	public Response createResponse (Request req) {

		// Each request gets a new response object that holds a reference back to this responder,
		// so it reads the current flag values.
		return new FormUploadResponse (this, req);
	}

	public synchronized Config getConfig() {

		Config config = super.getConfig();
		config.setDescription(desc);

		config.add(new CIBoolean(
			"Return code 200 for successful uploads", ok200_desc, ok200));
		config.add(new CIBoolean(
			"Support old browsers", pleaseSendFiles_desc, pleaseSendFiles));

		return config;
	}


	public synchronized String setConfig (Config config) {

		String err;
		if ((err = super.setConfig (config)) != null)
			return err;

		// Reads the two booleans positionally, in the order getConfig added them; reordering
		// either method breaks the mapping.
		ok200		= ((CIBoolean) config.next()).isChecked();
		pleaseSendFiles	= ((CIBoolean) config.next()).isChecked();

		return null;
	}

	public synchronized void resetConfig() {

		super.resetConfig ();

		// Defaults are 201 for successful uploads and old-browser support switched on.
		ok200			= false;
		pleaseSendFiles		= true;
	}
}
