package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* CIBitfield represents a set of boolean values. It may be
* rendered as a number of checkboxes.<BR>
* CIBitfield doesn't serialize the field names. It is assumed
* that the renderer already knows them.
*/
public final class CIBitfield extends ConfigItem {
	
	public static final int CHECKBOX = 0;
	/**
	 * The array passed in is kept, not copied, so caller and item share its values.
	 */
	private boolean bit[];
	private String fieldNames[];
	private int size;

	CIBitfield() {}

	/**
	* Creates a new CIBitfield with a name, a description, the bits,
	* the names of the fields and the visualization type.
	*/
	public CIBitfield(String name, String description, boolean bitfield[], String fieldNames[], int style) {
		super(name, description);
		this.bit = bitfield;
		this.fieldNames = fieldNames;
		// The style argument is stored as size; getSize returns it as the visualization type.
		this.size = style;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		// Written as a count followed by one boolean per bit, and skip reads the same layout back.
		out.writeInt(bit.length);
		for(int i=0; i<bit.length; i++)
			out.writeBoolean(bit[i]);
	}

	public void readFrom(DataInputStream in) throws IOException {
		int num = in.readInt();
		for(int i=0; i<num; i++) {
			boolean b = in.readBoolean();
			// Extra incoming bits are read and dropped, and missing ones leave the current values
			// unchanged. For example, 5 incoming bits into a 3-bit field read all 5 but keep only
			// the first 3.
			if(i < bit.length) bit[i] = b;
		}
	}
	
	public void skip(DataInputStream in) throws IOException {
		int num = in.readInt();
		for(int i=0; i<num; i++) in.readBoolean();
	}

	public boolean needsDefaultActions() {
		return true;
	}

	/**
	* Gets the internal bit field that stores the current
	* value of this CIBitfield.
	*/
	public boolean[] getBitfield() {
		return bit;
	}
	
	/**
	* Gets the list of names for the fields represented by
	* the bits in the bitfield. This property isn't serialized.
	*/
	public String[] getFieldNames() {
		return fieldNames;
	}
	
	/**
	* Returns the requested visualization type for this
	* CIBitfield (one of CHECKBOX).
	*/
	public int getSize() {
		return size;
	}
}
