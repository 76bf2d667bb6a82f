package weldalio.netforge.http.servlet;

import java.util.Hashtable;

/**
 * Parses "a=1,b=2" into {a="1", b="2"}. Null or empty input gives an empty table.
 */
public final class InitParameterHashtable extends Hashtable {

	public InitParameterHashtable(String inits) {
		super(10);
		if(inits == null || inits.length() == 0) return;
		int i;
		while(true) {
			if((i=inits.indexOf(',')) == -1) {
				addPart(inits.substring(0));
				break;
			}
			addPart(inits.substring(0, i));
			inits = inits.substring(i+1);
		}
	}

	private void addPart(String part) {
		int i;
		// The split is at the first '=', so a value may itself contain '='. A part without '='
		// (as an empty one between two commas) is left out.
		if((i=part.indexOf('=')) != -1) put(part.substring(0, i), part.substring(i+1));
	}
}
