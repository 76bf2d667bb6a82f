package weldalio.tk.net;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An ordered list of host entries, one per line: "+" includes, "-" excludes (an entry without a
 * sign includes). An entry made of digits, '.' and '*' is matched against the IP address, where
 * each '*' stands for any run of characters; any other entry is a host name, which may start
 * with a '*' that stands for any beginning. The entries are applied in their order, so the last
 * one that matches decides; a host that none matches is included.
 */
public class InetAddressPattern implements Serializable {

	private Vector entries = new Vector();

	/**
	 * The empty pattern, which includes every host.
	 */
	public InetAddressPattern() {}

	/**
	 * Parses the entries of the text, as written by toString.
	 */
	public InetAddressPattern(String text) {
		StringTokenizer st = new StringTokenizer(text, "\r\n");
		while(st.hasMoreTokens()) {
			String e = st.nextToken().trim();
			if(e.length() == 0) continue;
			if(e.charAt(0) != '+' && e.charAt(0) != '-') e = '+' + e;
			String host = e.substring(1).trim();
			if(host.length() > 0) entries.addElement(e.charAt(0) + host.toLowerCase());
		}
	}

	public boolean match(InetAddress address) {
		boolean included = true;
		String ip = address.getHostAddress(), name = null;
		for(int i=0; i<entries.size(); i++) {
			String e = (String)entries.elementAt(i), p = e.substring(1);
			boolean hit;
			if(isAddress(p)) hit = glob(p, 0, ip, 0);
			else {
				if(name == null) name = address.getHostName().toLowerCase();
				if(p.charAt(0) == '*') hit = name.endsWith(p.substring(1));
				else hit = name.equals(p);
			}
			if(hit) included = e.charAt(0) == '+';
		}
		return included;
	}

	/**
	 * Returns the number of entries.
	 */
	public int size() {
		return entries.size();
	}

	/**
	 * Returns the entries with their signs, one per line.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<entries.size(); i++) {
			if(i > 0) sb.append('\n');
			sb.append(entries.elementAt(i));
		}
		return sb.toString();
	}

	private static boolean isAddress(String p) {
		for(int i=0; i<p.length(); i++)
			if("0123456789.*".indexOf(p.charAt(i)) == -1) return false;
		return true;
	}

	private static boolean glob(String p, int pi, String s, int si) {
		for(; pi<p.length(); pi++, si++) {
			if(p.charAt(pi) == '*') {
				for(int k=si; k<=s.length(); k++)
					if(glob(p, pi+1, s, k)) return true;
				return false;
			}
			if(si >= s.length() || p.charAt(pi) != s.charAt(si)) return false;
		}
		return si == s.length();
	}
}
