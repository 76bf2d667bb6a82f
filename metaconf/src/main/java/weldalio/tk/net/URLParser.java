package weldalio.tk.net;

import java.net.MalformedURLException;

/**
 * Splits a URL of the form scheme://[user:password@]host[:port][/file], such as
 * "metaconf://admin:secret@localhost:1377/NetForge", into its parts. The parts stay encoded.
 */
public class URLParser {

	private String authInfo, host, file;
	private int port = -1;

	public URLParser(String url) throws MalformedURLException {
		int i = url.indexOf("://");
		if(i <= 0) throw new MalformedURLException("No scheme in "+url);
		String rest = url.substring(i+3);
		i = rest.indexOf('/');
		if(i != -1) {
			if(i+1 < rest.length()) file = rest.substring(i+1);
			rest = rest.substring(0, i);
		}
		i = rest.lastIndexOf('@');
		if(i != -1) {
			authInfo = rest.substring(0, i);
			rest = rest.substring(i+1);
		}
		i = rest.lastIndexOf(':');
		if(i != -1) {
			String p = rest.substring(i+1);
			rest = rest.substring(0, i);
			if(p.length() > 0) try {
				port = Integer.parseInt(p);
			} catch(NumberFormatException e) {
				throw new MalformedURLException("Bad port in "+url);
			}
		}
		if(rest.length() == 0) throw new MalformedURLException("No host in "+url);
		host = rest;
	}

	/**
	 * Returns "user:password" from before the '@', or null.
	 */
	public String getAuthInfo() {
		return authInfo;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Returns the URL's port, or defaultPort when it names none.
	 */
	public int getPort(int defaultPort) {
		return port == -1 ? defaultPort : port;
	}

	/**
	 * Returns the path after the host's '/', or null when there is none.
	 */
	public String getFile() {
		return file;
	}
}
