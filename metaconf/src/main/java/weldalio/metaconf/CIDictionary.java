package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* CIDictionary wraps a Dictionary and provides live editing facilities
* for it. If the sep value is specified, the values may contain that
* character (names will be truncated at the first occurence). Otherwise,
* the values may contain arbitrary characters, but are limited to
* one line.<BR>
* CIDictionary works with any Dictionary and also supports entry insertion 
* and deletion if the Dictionary is a Hashtable.
* Otherwise, it will only allow editing of the values.
*/
public final class CIDictionary extends ConfigItem {

	private Dictionary dict;
	private String leftName, rightName;
	private char sep;
	
	CIDictionary() {}

	/**
	* Constructs a CIDictionary around the specified Dictionary
	* which contains (name,value) string pairs.
	*/
	public CIDictionary(String name, String decription, Dictionary dict, String leftName, String rightName, char sep) {
		super(name, decription);
		this.dict = dict;
		this.leftName = leftName;
		this.rightName = rightName;
		this.sep = sep;
	}

	/**
	* Equivalent to the above constructor with leftName = "key" and
	* rightName = "value".
	*/
	public CIDictionary(String name, String decription, Dictionary dict, char sep) {
		this(name, decription, dict, "key", "value", sep);
	}

	/**
	* Equivalent to the above constructor, without sep argument.
	*/
	public CIDictionary(String name, String decription, Dictionary dict, String leftName, String rightName) {
		this(name, decription, dict, leftName, rightName, '\u0000');
	}

	/**
	* Equivalent to the above constructor with leftName = "Key" and
	* rightName = "Value" and without sep argument.
	*/
	public CIDictionary(String name, String description, Dictionary dict) {
		this(name, description, dict, "Key", "Value", (char)0);
	}

	//// Serialization /////////////////////////////////////////////
	
	public void writeTo(DataOutputStream out) throws IOException {
		synchronized(dict) {
			Enumeration k = dict.keys();
			Enumeration v = dict.elements();
			out.writeInt(dict.size());
			while(k.hasMoreElements()) {
				out.writeUTF((String)k.nextElement());
				out.writeUTF((String)v.nextElement());
			}
		}
	}

	public void readFrom(DataInputStream in) throws IOException {
		synchronized(dict) {
			int num = in.readInt();
			clear();
			for(int i=0; i<num; i++) {
				String key = in.readUTF();
				String value = in.readUTF();
				dict.put(key, value);
			}
		}
	}

	public void skip(DataInputStream in) throws IOException {
		int num = in.readInt();
		for(int i=0; i<num*2; i++) in.readUTF();
	}

	//// Special methods ///////////////////////////////////////////
	
	/**
	* Returns true only if a separator character is set.
	*/
	public boolean needsDefaultActions() {
		return (sep == '\u0000') ? false : true;
	}

	//// Accessors /////////////////////////////////////////////////
	
	/**
	* Gets the description for the "key" values of this Dictionary.
	*/
	public String getLeftName() {
		return leftName;
	}

	/**
	* Gets the description for the values of this Dictionary.
	*/
	public String getRightName() {
		return rightName;
	}

	/**
	* The separator character (if sensible, otherwise 0x0).
	*/
	public char getSeparatorChar() {
		return sep;
	}
	
	//// Remote access methods /////////////////////////////////////
	
	public Enumeration keys() {
		if(dict != null) return dict.keys();
		else return ((Vector)remoteFuncCall(0, null)).elements();
	}

	public Enumeration elements() {
		if(dict != null) return dict.elements();
		else return ((Vector)remoteFuncCall(1, null)).elements();
	}

	public boolean isEmpty() {
		if(dict != null) return dict.isEmpty();
		else return ((Boolean)remoteFuncCall(2, null)).booleanValue();
	}

	public Object get(Object key) {
		if(dict != null) return dict.get(key);
		else return remoteFuncCall(3, key);
	}

	public Object put(Object key, Object value) {
		if(dict != null) return dict.put(key, value);
		else return remoteFuncCall(4, new Object[] {key, value});
	}

	public Object remove(Object key) {
		if(dict != null) return dict.remove(key);
		else return remoteFuncCall(5, key);
	}

	public int size() {
		if(dict != null) return dict.size();
		else return ((Integer)remoteFuncCall(6, null)).intValue();
	}

	/**
	* The Dictionary class doesn't define clear, so only a
	* Hashtable is cleared natively; anything else is handled
	* by the remote access method.
	*/
	public void clear() {
		if(dict instanceof Hashtable) ((Hashtable)dict).clear();
		else remoteFuncCall(7, null);
	}
	
	//// Default remote access methods /////////////////////////////

	public Object remoteFuncCall(int code, Object arg) {
		switch(code) {
			case 0: {
				Enumeration e = dict.keys();
				Vector v = new Vector();
				while(e.hasMoreElements()) v.addElement(e.nextElement());
				return v;
			}
			case 1: {
				Enumeration e = dict.elements();
				Vector v = new Vector();
				while(e.hasMoreElements()) v.addElement(e.nextElement());
				return v;
			}
			case 2: return new Boolean(dict.isEmpty());
			case 3: return dict.get(arg);
			case 4: return dict.put(((Object[])arg)[0], ((Object[])arg)[1]);
			case 5: return dict.remove(arg);
			case 6: return new Integer(dict.size());
			case 7: {
				if(dict instanceof Hashtable) ((Hashtable)dict).clear(); 
				else {
					Enumeration k = dict.keys();
					Vector v = new Vector();
					while(k.hasMoreElements()) v.addElement(k.nextElement());
					for(int i=0; i<v.size(); i++) dict.remove(v.elementAt(i));
				}
				return null;
			}
		}
		return null;
	}
}
