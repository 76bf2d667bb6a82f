package weldalio.metaconf;

import java.io.Serializable;
import java.util.Vector;

/**
* A Config consists of a number of ordered ConfigItems.
* If ConfigItem#needsDefaultActions returns true on any added
* item, the needsDefaultActions method of this object
* will also return true.
* Config is useless until it is installed in one of the
* available ways (see Configurable).
*/

public final class Config implements Serializable {

	private Vector civ;
	private String desc;
	private boolean defaultActions;

	private transient Configurable ci;
	/**
	 * The index of the item that next() returns; 0, the first item, also in a deserialized Config.
	 */
	private transient int ep;
	/**
	 * Transient owner state, set by setOwner and lost when the object is serialized.
	 */
	transient String key;
	transient ConfigurationManager confman;

	/**
	* Creates a new Configuration with a certain capacity.
	*/
	public Config(int capacity) {
		civ = new Vector(capacity);
	}
	
	/**
	* Creates a new Configuration with the capacity for
	* 5 ConfigItems.
	*/
	public Config() {
		civ = new Vector(5);
	}

	/**
	* Appends a ConfigItem to the end of this Config.
	*/
	public void add(ConfigItem item) {
		civ.addElement(item);
		// Records the back reference, so an item belongs to the last Config it was added to.
		item.config = this;
		// Only ever set to true, never cleared, because items cannot be removed.
		if(item.needsDefaultActions()) defaultActions = true;
	}

	/**
	* Returns the number of ConfigItems in this Config.
	*/
	public int itemNum() {
		return civ.size();
	}

	/**
	* Returns the ConfigItem at the specified index.
	*/
	public ConfigItem itemAt(int i) {
		return (ConfigItem)civ.elementAt(i);
	}

	/**
	* Sequentially enumerates all items. Do not mix this
	* with other enumeration methods (like itemAt)!
	* Calling reset() will restart the sequential enumeration.
	*/
	public ConfigItem next() {
		// Calling it past the last item throws from elementAt, and the pointer is still advanced.
		return itemAt(ep++);
	}

	/**
	* Resets the enumeration pointer. Reverses one or more 
	* calls to next().
	*/
	public void reset() {
		ep = 0;
	}

	/**
	* Sets the description of this config.
	*/
	public void setDescription(String desc) {
		this.desc = desc;
	}

	/**
	* Returns the description of this config.
	*/
	public String getDescription() {
		return desc;
	}

	/**
	* Returns true if one of the items of this config needs
	* to create a default action implementation.
	*/
	public boolean needsDefaultActions() {
		return defaultActions;
	}

	Configurable getConfigurable() {
		return ci;
	}

	String getKey() {
		return key;
	}

	void setOwner(Configurable c, String key, ConfigurationManager confman) {
		this.ci = c;
		this.key = key;
		this.confman = confman;
	}
}
