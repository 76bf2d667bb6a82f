package weldalio.netforge.share;

import java.util.Hashtable;

/**
 * Maps file name suffixes to MIME types and content codings, and MIME
 * types to the icons of directory indexes (URLs under /icons/).
 */
public class MimeTypes {

	private static final String ICONS = "/icons/";

	/**
	 * Suffix and type pairs. Suffixes must be lower case, since suffix() lower-cases before the
	 * lookup.
	 */
	private static final String[] TYPES = {
		"html", "text/html",
		"htm", "text/html",
		"txt", "text/plain",
		"css", "text/css",
		"xml", "text/xml",
		"rtf", "text/rtf",
		"gif", "image/gif",
		"jpg", "image/jpeg",
		"jpeg", "image/jpeg",
		"jpe", "image/jpeg",
		"png", "image/png",
		"xbm", "image/x-xbitmap",
		"tif", "image/tiff",
		"tiff", "image/tiff",
		"au", "audio/basic",
		"snd", "audio/basic",
		"wav", "audio/x-wav",
		"aif", "audio/x-aiff",
		"aiff", "audio/x-aiff",
		"mid", "audio/midi",
		"mpg", "video/mpeg",
		"mpeg", "video/mpeg",
		"mov", "video/quicktime",
		"qt", "video/quicktime",
		"avi", "video/x-msvideo",
		"ps", "application/postscript",
		"eps", "application/postscript",
		"pdf", "application/pdf",
		"zip", "application/zip",
		"tar", "application/x-tar",
		"jar", "application/java-archive",
		"class", "application/octet-stream",
		"bin", "application/octet-stream",
		"exe", "application/octet-stream",
		"js", "application/x-javascript",
		"doc", "application/msword",
	};

	private static final String[] CODINGS = {
		"gz", "x-gzip",
		"z", "x-compress",
	};

	private Hashtable types = new Hashtable();
	private Hashtable codings = new Hashtable();

	public MimeTypes() {
		// Steps two at a time, so each table must have an even length.
		for (int i = 0; i < TYPES.length; i += 2) types.put(TYPES[i], TYPES[i+1]);
		for (int i = 0; i < CODINGS.length; i += 2) codings.put(CODINGS[i], CODINGS[i+1]);
	}

	/**
	 * Returns the type of a file name. A compressed suffix gives the coding,
	 * and the suffix before it the type, e.g. "a.ps.gz" is
	 * application/postscript with coding x-gzip. Unknown names are text/plain.
	 */
	public ContentType getType(String name) {
		ContentType ct = new ContentType();
		String suffix = suffix(name);
		if (suffix != null) {
			// A coding is recognized only as the last suffix.
			ct.coding = (String)codings.get(suffix);
			if (ct.coding != null) {
				// Removes the suffix and its dot: "a.ps.gz" (7 chars) minus 3 gives "a.ps". "a.gz"
				// leaves "a", with no suffix, so it is text/plain with coding x-gzip.
				name = name.substring(0, name.length() - suffix.length() - 1);
				suffix = suffix(name);
			}
		}
		if (suffix != null) ct.type = (String)types.get(suffix);
		// ct.suffix is set only when the type is known.
		if (ct.type == null) ct.type = "text/plain";
		else ct.suffix = suffix;
		return ct;
	}

	/** The lower-case suffix after the last '.' of the last path part, or null. */
	private static String suffix(String name) {
		int dot = name.lastIndexOf('.');
		// A dot before the last '/' belongs to a directory name, as in "x.d/file", so such a name
		// has no suffix.
		if (dot < 0 || name.indexOf('/', dot) >= 0) return null;
		return name.substring(dot + 1).toLowerCase();
	}

	/** Returns the URL of the icon for a MIME type. */
	public String getIcon(String type) {
		if (type.startsWith("text/")) return ICONS + "text.gif";
		if (type.startsWith("image/")) return ICONS + "image.gif";
		if (type.startsWith("audio/")) return ICONS + "sound.gif";
		if (type.startsWith("video/")) return ICONS + "movie.gif";
		if (type.equals("application/zip") || type.equals("application/x-tar")
			|| type.equals("application/java-archive")) return ICONS + "compressed.gif";
		return ICONS + "binary.gif";
	}

	public String getDirectoryIcon() {
		return ICONS + "folder.gif";
	}

	public String getBackIcon() {
		return ICONS + "back.gif";
	}

	public String getBlankIcon() {
		return ICONS + "blank.gif";
	}
}
