/*
 * Configurable frontend that serves backend files over HTTP. createResponse gives each request its
 * own DirectFrontendResponse, along with the configured index style. The settings move through the
 * config framework in three methods: resetConfig sets the defaults, getConfig appends six items
 * after the superclass's items, and setConfig reads them back with next() in the same order after
 * the superclass has taken its own. The three must stay in step, because setConfig casts each item
 * by its position.
 */
package weldalio.netforge.http.responder;

import weldalio.metaconf.CIBitfield;
import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.CISelect;
import weldalio.metaconf.CIString;
import weldalio.metaconf.Config;
import weldalio.netforge.http.Request;

/**
 * <BIG><B>DirectFrontend</B></BIG><HR>
 *
 * A DirectFrontend can send files from a backend through http connections.
 * It also creates directory listings, accepts uploads, etc.<P>
 *
 * @see Frontend
 */

public final class DirectFrontend extends Frontend {
	
	// CONFIG FIELDS ---------------------------------------------------------------
	
	private static final String desc = "A DirectFrontend can send files from a backend through http connections. It also creates directory listings, accepts uploads, etc.";
	
	/** The name of the file to be loaded if a directory is accessed directly. */
	String indexFileName;
	private static final String indexFileName_desc = "The name of the file to be loaded if a directory is accessed directly. The name is relative to the accessed directory.";
	
	/** Create directory listings? */
	boolean listCont;
	private static final String listCont_desc = "If the index file does not exist in a requested directory, a list of the directory contents can be created on the fly. Check this option if you want this. Otherwise direct access to directories without an index file is forbidden.";
	
	/** File that will be appended to the index. */
	String readmeFileName;
	private static final String readmeFileName_desc = "The name of a file of type \"text/plain\" which is appended to the automatically created index.";
	
	/** Index style (0=text only 1=standard 2=fancy) */
	int indexStyle;
	/**
	 * The label order matches the indexStyle values 0 to 2.
	 */
	private static final String[] indexStyle_labels = {"Text only", "Standard", "Fancy"};
	private static final String indexStyle_desc = "Index files can be created in different styles to accomodotate browsers with different capabilities.";
	
	/** Upload options **/
	boolean[] upload;
	private static final String upload_desc = "Select the first option if you want to allow uploads via the HTTP method \"PUT\" in this area. For form-based uploads according to <a href=\"ftp://db.internic.net/pub/rfc/rfc1867.txt.gz\" target=__new>RFC 1867</a> you have to install a \"FormUploadResponder\".";
	private static final String[] upload_fields = {"Allow uploads", "Automatically create directories"};
	/**
	 * Positions in the upload array, which follow the order of upload_fields.
	 */
	public static final int UPLOAD_ALLOW = 0;
	public static final int UPLOAD_MKDIR = 1;
	
	/** On the fly compression via gzip */
	boolean autoCompress;
	private static final String autoCompress_desc = "If you select this option, all files sent as responses that do not already have a MIME content-encoding are compressed with gzip on the fly. This may decrease download times for clients on slow connections but creates a lot of load on the server machine.";
	
	// HTTP HANDLING METHODS -------------------------------------------------------
	
	public Response createResponse(Request req) {
		// indexStyle is passed by value, so a later setConfig does not change a response that has
		// already been created.
		return new DirectFrontendResponse(this,req,indexStyle);
	}
	
	// OTHER METHODS ---------------------------------------------------------------
	
	/**
	 * @see Frontend#getConfig()
	 */
	
	public synchronized Config getConfig() {
		
		// The superclass items come first; setConfig depends on this order.
		Config octxt = super.getConfig();
		
		octxt.setDescription(desc);

		octxt.add(new CIString("Index file name", indexFileName_desc, indexFileName));
		
		octxt.add(new CIBoolean("List directory contents", listCont_desc,
							listCont));
		
		octxt.add(new CIString("ReadMe file name", readmeFileName_desc, readmeFileName));
		
		octxt.add(new CISelect("Index style",indexStyle_desc,indexStyle,indexStyle_labels,
						   CISelect.POPUP));
		
		octxt.add(new CIBitfield("Upload", upload_desc, upload, upload_fields, CIBitfield.CHECKBOX));
		
		octxt.add(new CIBoolean("Compress files on the fly", autoCompress_desc,
							autoCompress));
		return octxt;
	}
	
	/**
	 * @see Frontend#setConfig(Config)
	 */
	
	public synchronized String setConfig(Config ctxt) {
		// A non-null result is the superclass's error message, and this frontend's own fields are
		// then left unchanged.
		String err = super.setConfig(ctxt);
		if(err!=null) return err;
		
		// Items are taken in exactly the order getConfig added them, so reordering either method
		// breaks these casts.
		indexFileName = ((CIString)ctxt.next()).getString();
		listCont = ((CIBoolean)ctxt.next()).isChecked();
		readmeFileName = ((CIString)ctxt.next()).getString();
		indexStyle = ((CISelect)ctxt.next()).getSelected();
		upload = ((CIBitfield)ctxt.next()).getBitfield();
		autoCompress = ((CIBoolean)ctxt.next()).isChecked();

		return null;
	}
	
	/**
	 * @see Frontend#resetConfig
	 */
	
	public synchronized void resetConfig() {
		super.resetConfig();
		// This is set after super.resetConfig, so it overrides whatever the superclass reset
		// leaves in rootOffset.
		super.rootOffset = "htdocs";
		indexFileName = "index.html";
		listCont = true;
		readmeFileName = "README";
		indexStyle = 1;
		// Both upload options start off: uploads are refused and no directories are created.
		upload = new boolean[2];
		autoCompress = false;
	}
}
