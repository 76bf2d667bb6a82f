package weldalio.metaconf;

/**
* CILinks contains a number of hyperlinks. It is purely remote,
* i.e. there is no local version, therefore default remote
* access methods can't be provided. If a renderer doesn't implement
* any rendering methods for CIHyperlink, those remote names
* will be useless.
*/

public final class CILinks extends ConfigItem {
	
	/**
	 * Parallel arrays: names[i] goes with keys[i], so the two should have the same length.
	 */
	private String names[], keys[];
	
	CILinks() {}

	/**
	* Creates a new CILinks containing names for remote access.
	*/
	public CILinks(String name, String description, String names[], String keys[]) {
		super(name, description);
		this.names = names;
		this.keys = keys;
	}
	
	/**
	* These methods only provide remote access. There is no
	* local rendering!
	*/
	
	public String[] getNames() {
		// Returns the stored array itself, not a copy.
		return names;
	}
	
	public String[] getKeys() {
		return keys;
	}
}
