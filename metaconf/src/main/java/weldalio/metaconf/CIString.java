package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* CIString contains a string that may span more than one line
* of text. If that happens, renderers have to make sure that
* it can be displayed and edited in full size.<BR>
* CIString has an internal maxLength value, but that is NOT USED
* unless explicitly checked for by the renderer. There is no
* validation or truncation done in the basic set of methods
* (such as setString). However, there IS validation in
* CIStringRange and CIStringMatch with a meaningful value of 
* maxLength (which requires super.CIString to be called with
* the maxLength parameter from those constructors).
* Due to the possible long size of CIString objects, an
* intermediate flush operation is advised when sending the
* initial information to a client (because otherwise the size of
* the internal transfer buffer might become too big).
*/

public class CIString extends ConfigItem {

	/**
	 * Zero means no limit. This class stores the limit but never enforces it.
	 */
	private int maxLength;
	protected String data;
	private boolean invisible, localFile;
	
	CIString() {}

	/**
	* Creates a new CIString containing given data. If maxLength
	* is set to 0, there is no limit for the length of the string.
	* Otherwise, maxLength is the maximum allowed length of the
	* contained string.
	*/
	public CIString(String name, String description, String data, int maxLength) {
		super(name, description);
		// A null argument becomes "" so that writeTo never has to write a null, which writeUTF
		// cannot encode.
		if(data == null) data = "";
		this.data = data;
		this.maxLength = maxLength;
	}
	
	/**
	* Constructs a CIString with no restrictions on data length.
	* The same as calling this(name, description, data, 0).
	*/
	public CIString(String name, String description, String data) {
		this(name, description, data, 0);
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		// Final, so subclasses can only change what getString returns, never what is sent. Encoded
		// text longer than 65535 bytes makes writeUTF throw.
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
	* If set to true, the exact location of a local file can be chosen 
	* in a file browser. The locateFile feature must of course also be
	* activated in the ConfigurationManager.
	* The semantics of setting this property are not part of the
	* metalogue.metaconf specification, but all locateFile capable
	* clients should obey this flag.
	*/
	public CIString setLocalFile(boolean localFile) {
		this.localFile = localFile;
		return this;
	}
	
	/**
	* Returns the localFile flag.
	*/
	public boolean isLocalFile() {
		return localFile;
	}
	
	/**
	* If set to true, the characters that are typed into this
	* CIString should not be displayed in clear text.
	* The semantics of setting this property are not part of the
	* metalogue.metaconf specification, but implementors of clients
	* that provide modifiable text fields should also provide
	* a sensible way to force display of invisible text, because
	* typing blindly without seeing feedback is no fun at all.
	*/
	public CIString setInvisible(boolean invisible) {
		this.invisible = invisible;
		return this;
	}
	
	/**
	* Returns the invisible flag.
	*/
	public boolean isInvisible() {
		return invisible;
	}
	
	/**
	* Returns the data (may be overridden to do something at remote side,
	* or to get more data).
	*/
	public String getString() {
		// Subclasses may override this; getInternalString still returns the raw field.
		return data;
	}

	/**
	* Returns the internal data. Used to override getString while
	* still having access to the original data (e.g. like in 
	* CIPassword, where it is important not to publish the password).
	* This method should be used in order to note when getString() is
	* overridden. If another method is used, that's a good sign that
	* someting isn't right.
	*/
	public final String getInternalString() {
		return data;
	}
	
	/**
	* Sets the string data.
	*/
	public void setString(String data) {
		// Unlike the constructor, a null is accepted here, and a later writeTo would then fail.
		this.data = data;
	}
	
	/**
	* Gets the maximum allowed string length.
	*/
	public int getMaxLength() {
		return maxLength;
	}
}
