package weldalio.netforge.http.responder;

/**
   Status report for a single uploaded file.
 */

final class UploadReport {
	/**
	   The controls name in the form.
	 */
	String name;

	/**
	   The reported content type.
	 */
	String type;

	/**
	   The number of bytes read.
	 */
	int size;

	/**
	   The failure message, or <code>null</code> if the upload
	   was successful.
	 */
	String failure;

	void appendTo(StringBuffer sb) {
		// A null name or type gives null from escape(), which StringBuffer appends as "null".
		sb.append("<TR><TD align=center>").append(escape(name)).
			append("</TD><TD align=center>").append(escape(type));

		sb.append("</TD><TD align=center>");
		
		if(failure == null)
			sb.append("OK");
		else sb.append("<B>").append(failure).append("</B>");
		
		sb.append("</TD></TR>\r\n");
	}

	/**
	   Escapes HTML special characters in a value taken from the
	   request.
	 */
	private static String escape(String s) {
		// Returns null on null input, unlike the escape() used in TestResponse.
		if(s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			// The single quote is escaped as well, so values stay safe inside single-quoted
			// attributes too.
			case '\'': sb.append("&#39;"); break;
			default:  sb.append(c);
			}
		}
		return sb.toString();
	}
}
