package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* CISelect represents a number of boolean values from which
* exactly one can be selected. It may be rendered as a number of 
* radio buttons or as a selection list.<BR>
* CISelect doesn't serialize the field names. It is assumed
* that the renderer already knows them.
*/
public final class CISelect extends ConfigItem {
	
	/**
	 * RADIO and POPUP are the values expected for size.
	 */
	public static final int RADIO = 0;
	public static final int POPUP = 1;
	private int selected;
	private String fieldNames[];
	private int size;

	CISelect() {}

	/**
	* Creates a CISelect with a name and a description. The constructor 
	* parameter selected specifies the index of the selected field.
	* The fieldNames array specify names for the individual selections
	* (and therefore defines the number of selections). This array isn't
	* send when CISelect is serialized, it must be known on the
	* rendering side. The size field specifies the visualization type 
	* (POPUP or RADIO). If using RADIO, the individual selections look 
	* best if you don't use labels longer than a few characters.
	*/
	public CISelect(String name, String description, int selected, String[] fieldNames, int size) {
		super(name, description);
		this.selected = selected;
		this.fieldNames = fieldNames;
		this.size = size;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		// Only the index is sent. Both sides must agree on fieldNames, or the index points to a
		// different choice.
		out.writeInt(selected);
	}

	public void readFrom(DataInputStream in) throws IOException {
		// No range check is made, so a received index may be negative or outside fieldNames.
		selected = in.readInt();
	}
	
	public void skip(DataInputStream in) throws IOException {
		in.readInt();
	}

	public boolean needsDefaultActions() {
		return true;
	}

	/**
	* Returns the index of the currently selected choice.
	*/
	public int getSelected() {
		return selected;
	}
	
	/**
	* Sets the index of the selected choice.
	*/
	public void setSelected(int sel) {
		// Not checked against the length of fieldNames.
		this.selected = sel;
	}
	
	/**
	* Returns the requested visualization type for this
	* CISelect (one of RADIO or POPUP).
	*/
	public int getSize() {
		return size;
	}
	
	/**
	* Gets the list of names for the selections represented by
	* this CISelect (the array determines the number of selections).
	* This property isn't serialized.
	*/
	public String[] getFieldNames() {
		return fieldNames;
	}

}
