package weldalio.metaconf;

/**
* CIStringSelect is a CIString that will be rendered as a number of
* radio buttons (or a choice list) that represent any of numerous
* choices.
* In order for that to work, the rendering side has to provide
* an array of possible choices. Only the currently selected entry
* will be send when CIStringSelect is serialized (thus saving precious
* time and bandwidth).
*/
public class CIStringSelect extends CIString {
	
	/**
	 * Same values as in CISelect, and they are the expected values for size.
	 */
	public static final int RADIO = 0;
	public static final int POPUP = 1;
	/**
	 * Not serialized, so the rendering side must supply the same list.
	 */
	private String fieldNames[];
	private int size;

	CIStringSelect() {}

	/**
	* Creates a CIStringSelect with a name and a description. The constructor 
	* parameter data specifies the selected entry.
	* The fieldNames array specify names for the individual selections.
	* This array isn't send when CIStringSelect is serialized, it 
	* must be known on the rendering side. The size field specifies the 
	* visualization type (POPUP or RADIO). If using RADIO,
	* the individual selections look best if you don't use labels
	* longer than a few characters.<BR>
	* The static implementation relies on CIString for data access.
	*/
	public CIStringSelect(String name, String description, String data, String[] fieldNames, int size) {
		// The selected entry is stored as CIString data with no length limit, and no check is made
		// that it is one of fieldNames.
		super(name, description, data);
		this.fieldNames = fieldNames;
		this.size = size;
	}

	/**
	* Returns the requested visualization type for this
	* CIStringSelect (one of RADIO or POPUP).
	*/
	public int getSize() {
		return size;
	}
	
	/**
	* Gets the list of names for the selections represented by
	* this CIStringSelect (the array determines the number of selections).<BR>
	* This property isn't usually serialized. 
	*/
	public String[] getFieldNames() {
		return fieldNames;
	}
}
