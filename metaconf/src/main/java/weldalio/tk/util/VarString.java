package weldalio.tk.util;

import java.io.Serializable;
import java.util.Dictionary;

/**
 * A string with $VARIABLE directives. A variable name is a run of letters, digits and '_' after
 * the '$'; "$$" stands for a single '$'. The dictionary that comes with the string either
 * describes the variables or holds their current values.
 */
public class VarString implements Serializable {

	private String raw;
	private Dictionary dict;
	private boolean mutableDict;

	public VarString(String raw, Dictionary dict, boolean mutableDict) {
		this.raw = raw;
		this.dict = dict;
		this.mutableDict = mutableDict;
	}

	/**
	 * Returns the unexpanded text.
	 */
	public String getString() {
		return raw;
	}

	public Dictionary getDict() {
		return dict;
	}

	public boolean mutableDict() {
		return mutableDict;
	}

	/**
	 * Expands the text with the values of its own dictionary.
	 */
	public String expand() {
		return expand(dict);
	}

	/**
	 * Replaces each variable by its value in values. A variable that has no value there, and a
	 * '$' that no name follows, stay as they are.
	 */
	public String expand(Dictionary values) {
		StringBuffer sb = new StringBuffer(raw.length());
		int len = raw.length();
		for(int i=0; i<len; i++) {
			char c = raw.charAt(i);
			if(c != '$') {
				sb.append(c);
				continue;
			}
			if(i+1 < len && raw.charAt(i+1) == '$') {
				sb.append('$');
				i++;
				continue;
			}
			int j = i+1;
			while(j < len && (Character.isLetterOrDigit(raw.charAt(j)) || raw.charAt(j) == '_')) j++;
			String name = raw.substring(i+1, j);
			Object v = (values == null || name.length() == 0) ? null : values.get(name);
			if(v == null) sb.append('$').append(name);
			else sb.append(v);
			i = j-1;
		}
		return sb.toString();
	}
}
