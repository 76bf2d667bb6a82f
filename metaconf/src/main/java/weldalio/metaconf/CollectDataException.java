package weldalio.metaconf;

/**
* CollectDataException is thrown by ConfigWindow if there are any
* problems retrieving the data from different CIs.
*/
public final class CollectDataException extends Exception {

	private ConfigItem ci;
	/**
	 * Kept separately so that getMessage returns exactly the constructor argument, null included.
	 */
	private String msg;

	/**
	* Constructs a new CollectDataException which indicates that
	* there was a problem storing data from the specified ConfigItem.
	* The msg string contains a message describing the problem and
	* may be null.
	*/
	public CollectDataException(ConfigItem ci, String msg) {
		super(msg);
		this.ci = ci;
		this.msg = msg;
	}
	
	/**
	* Gets the ConfigItem that caused this problem.
	*/
	public ConfigItem getItem() {
		return ci;
	}
	
	/**
	* Returns the message string supplied to the constructor.
	*/
	public String getMessage() {
		return msg;
	}
}
