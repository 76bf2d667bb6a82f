package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
* CIContainer wraps a Container and provides live editing facilities
* for it. 
*/
public final class CIContainer extends ConfigItem {

	/**
	 * thing and things are the singular and plural labels used to describe the panel.
	 */
	private String desc1, desc2, thing, things;
	/**
	 * Transient, so it is null on the receiving side; put and remove then go through remote calls,
	 * and readFrom skips the entries.
	 */
	private transient Container container;
	
	CIContainer() {}

	/**
	* Constructs a CIContainer that wraps the specified container.
	* desc1 is a tooltip for the "class" label of that container,
	* desc2 is the tooltop for the identifier label.
	*/
	public CIContainer(String name, String desc1, String desc2, Container container, String thing, String things) {
		super(name, null);
		this.desc1 = desc1; this.desc2 = desc2;
		this.container = container;
		this.thing = thing; this.things = things;
		// The description is shown and the name is hidden, and the name-only super call passes a
		// null description.
		showName = false; showDesc = true;
	}

	//// Serialization /////////////////////////////////////////////
	
	/**
	* The client side only wants to know the cartridge names and their
	* classes, nothing more.
	*/
	public void writeTo(DataOutputStream out) throws IOException {
		// A leading flag tells readFrom and skip whether any count or entries follow.
		out.writeBoolean(container != null);
		if(container != null) synchronized(container) {
			int num = 0;
			Enumeration e = container.cartridges();
			// First pass only counts, because the count has to be written before the entries.
			// Holding the lock keeps both passes over the same cartridges.
			for(; e.hasMoreElements(); ++num, e.nextElement());
			out.writeInt(num);
			e = container.cartridges();
			while(e.hasMoreElements()) {
				String name = (String)e.nextElement();
				out.writeUTF(name);
				// Each entry is a pair: the cartridge name, then its class name. skip reads num*2
				// strings to match.
				out.writeUTF(container.cartridgeForName(name).getClass().getName());
			}
		}
	}

	public void readFrom(DataInputStream in) throws IOException {
		if(container == null) { skip(in); return; } // nothing to fill on the receiving side
		if(in.readBoolean()) synchronized(container) {
			// Clears the container first, so the stream replaces the contents rather than merging
			// with them.
			container.removeAll();
			int num = in.readInt();
			for(int i=0; i<num; i++) {
				String name = in.readUTF();
				String cier = in.readUTF();
				container.put(name, cier);
			}
		}
	}

	public void skip(DataInputStream in) throws IOException {
		if(in.readBoolean()) {
			int num = in.readInt();
			for(int i=0; i<num*2; i++) in.readUTF();
		}
	}

	//// Accessors /////////////////////////////////////////////////
	
	/**
	* Gets a lower case thing (i.e. cartridge) name that can be used 
	* to describe this kind of panel.
	*/
	public String getLowerThing() {
		return thing;
	}

	/**
	* Gets a lower case pluralized thing name that can be used 
	* to describe this kind of panel.
	*/
	public String getLowerThings() {
		return things;
	}
	
	/**
	* Describes the "class name" control.
	*/
	public String getDesc1() {
		return desc1;
	}

	/**
	* Describes the "identifier" control.
	*/
	public String getDesc2() {
		return desc2;
	}
	
	//// Default remote access methods /////////////////////////////

	public Object funcCall(int code, Object arg) {
		switch(code) {
			case 0: {
				Vector v = new Vector();
				container.addDefaultClassNames(v);
				Enumeration e = container.cartridges();
				while(e.hasMoreElements()) {
					String name = (String)e.nextElement();
					String classn = container.cartridgeForName(name).getClass().getName();
					// Class names already in the default list are not repeated. For example,
					// default [A] plus cartridges of class A and B gives [A, B].
					if(!v.contains(classn)) v.addElement(classn);
				}
				int l = v.size();
				String r[] = new String[l];
				for(int i=0; i<l; i++) r[i] = (String)v.elementAt(i);
				return r;
			}
			case 1: {
				String[] p = (String[])arg;
				return new Boolean(container.put(p[0], p[1]));
			}
			case 2: {
				Vector v = new Vector();
				Enumeration e = container.cartridges();
				while(e.hasMoreElements()) v.addElement(e.nextElement());
				int l = v.size();
				String r[] = new String[l];
				for(int i=0; i<l; i++) r[i] = (String)v.elementAt(i);
				return r;
			}
			case 3: return container.keyForName((String)arg);
			case 4: return new Boolean(container.remove((String)arg));
		}
		return null;
	}
	
	//// Convenience methods ///////////////////////////////////////

	public String[] getClassNames() {
		return (String[])remoteFuncCall(0, null);
	}
	
	public boolean put(String cartName, String cierName) {
		if(container != null) return container.put(cartName, cierName);
		else return ((Boolean)remoteFuncCall(1, new String[] {cartName, cierName})).booleanValue();
	}
	
	public String[] getCartridgeNames() {
		return (String[])remoteFuncCall(2, null);
	}
	
	public String keyForName(String cartName) {
		return (String)remoteFuncCall(3, cartName);
	}
	
	public boolean remove(String cartName) {
		if(container != null) return container.remove(cartName);
		else return ((Boolean)remoteFuncCall(4, cartName)).booleanValue();
	}
}
