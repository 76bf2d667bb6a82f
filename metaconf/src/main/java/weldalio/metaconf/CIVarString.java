package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.IOException;

import weldalio.tk.util.VarString;

/**
* CIVarString represents a string with variables. A variable
* can be part of expanded strings for tooltips, messages, etc.
* and therefore has to be included in the serialized data stream.
*/
public final class CIVarString extends CIString {

	private VarString vs;
	private boolean explDict;
	
	/**
	 * Leaves vs null. readFrom then needs the dictionary from vs, so it fails until a VarString
	 * has been set.
	 */
	CIVarString() {
		super();
	}

	/**
	* Creates a new CIVarString containing given data.
	* If explDict is set to true, the VarString dictionary
	* is simply a part of the containing Configurable's 
	* configuration state, otherwise, further magic is done
	* in renderer implementations.
	*/
	public CIVarString(String name, String desc, VarString vs, boolean explDict) {
		// The raw unexpanded string becomes the CIString data, which is what gets serialized.
		super(name, desc, vs.getString());
		this.vs = vs;
		this.explDict = explDict;
	}

	public void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
		// Rebuilds vs from the received raw text while keeping the old dictionary and its
		// mutability, so variables still resolve.
		vs = new VarString(super.getString(), vs.getDict(), vs.mutableDict());
	}

	/**
	* Returns the explDict flag.
	*/
	public boolean isExplDict() {
		return explDict;
	}
	
	/**
	* Returns the expanded string.
	*/
	public String getString() {
		// Returns the expanded text, while the serialized data stays the raw form.
		return vs.expand();
	}
	
	/**
	* Returns the VarString contained in this CIVarString.
	*/
	public VarString getVarString() {
		return vs;
	}
	
	/**
	* Sets the VarString contained in this CIVarString.
	*/
	public void setVarString(VarString vs) {
		// The CIString data is the raw string too, which is what writeTo sends.
		this.vs = vs;
		data = vs.getString();
	}
}
