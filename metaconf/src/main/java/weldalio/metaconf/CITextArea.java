package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* CITextArea contains a string that spans more than one line
* of text. Renderers should make sure that it can be displayed and 
* edited in full size.
* CITextArea doesn't have an internal maxLength value.
*/

public final class CITextArea extends ConfigItem {
	
	private int cols, rows;
	private String data;
	
	CITextArea() {}

	/**
	* Creates a new CITextArea containing given data and the
	* preferred size.
	*/
	public CITextArea(String name, String description, String data, int cols, int rows) {
		super(name, description);
		// Null becomes "" so that writeUTF always has a value to write. setString does not do the
		// same.
		if(data == null) data = "";
		this.data = data;
		// A value of 0 comes from the three-argument constructor.
		this.cols = cols;
		this.rows = rows;
	}
	
	/**
	* Constructs a CITextArea with <I>cols</I> and <I>rows</I> set to 0.
	*/
	public CITextArea(String name, String description, String data) {
		this(name, description, data, 0, 0);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		// Limited by writeUTF to 65535 encoded bytes.
		out.writeUTF(data);
	}

	public void readFrom(DataInputStream in) throws IOException {
		data = in.readUTF();
	}

	public void skip(DataInputStream in) throws IOException {
		in.readUTF();
	}
	
	/**
	* Returns true because there is a default implementation
	* for remote updates.
	*/
	public boolean needsDefaultActions() {
		return true;
	}
	
	/**
	* Returns the preferred columns for this CITextArea.
	*/
	public int getCols() {
		return cols;
	}
	
	/**
	* Returns the preferred rows for this CITextArea.
	*/
	public int getRows() {
		return rows;
	}
	
	/**
	* Returns the data.
	*/
	public String getString() {
		return data;
	}
	
	/**
	* Sets the text data.
	*/
	public void setString(String data) {
		this.data = data;
	}
}
