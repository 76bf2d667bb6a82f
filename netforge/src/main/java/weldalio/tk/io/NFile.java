package weldalio.tk.io;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file of a Backend. An NFile may be a local file or a file kept in some
 * other storage. Paths below an NFile are separated by '/'.
 */
public abstract class NFile {

	/** Returns the NFile at the given path relative to this one; "" gives this NFile, and ".." never leads above it. */
	public abstract NFile getSub(String path) throws NFileException;

	/** Returns the NFile that contains this one, or null for the root. */
	public abstract NFile getParent() throws NFileException;

	/** Returns the last component of the path. */
	public abstract String getName();

	/** Returns the path from the root of the Backend, starting with '/' ("" for the root). */
	public abstract String getCanonicalPath() throws NFileException;

	/** Returns the names of the files contained in this one, or null. */
	public abstract String[] list() throws NFileException;

	/**
	 * An NFile may stand for a path with nothing at it yet, as createListable and getOutputStream
	 * create one; this tells whether something is there.
	 */
	public abstract boolean exists() throws NFileException;

	/** Is this a container (directory)? */
	public abstract boolean isListable() throws NFileException;

	/** Is this a file with content? */
	public abstract boolean hasContent() throws NFileException;

	/** Returns the length in bytes; negative if it is not known. */
	public abstract long length() throws NFileException;

	/** Returns the time of the last change in milliseconds. */
	public abstract long lastModified() throws NFileException;

	/** Opens the file for reading; NFileNotFoundException if it does not exist. */
	public abstract InputStream getInputStream() throws NFileException;

	/** Creates or overwrites the file. */
	public abstract OutputStream getOutputStream() throws NFileException;

	/** Creates this NFile as a container, with all missing containers above it. */
	public abstract void createListable() throws NFileException;

	/**
	 * Returns whether this NFile was removed.
	 */
	public abstract boolean delete() throws NFileException;

	/** Can getMeta and setMeta be used? */
	public abstract boolean hasMetaStore();

	/** Returns the meta value stored under the key, or null. */
	public abstract String getMeta(String key) throws NFileException;

	/** Stores a meta value; null removes it. */
	public abstract void setMeta(String key, String value) throws NFileException;

	/** Is the File of obtainFile the real file (no copy)? */
	public abstract boolean isLocalFile();

	/** Returns a local file with the content of this NFile until releaseFile is called. */
	public abstract File obtainFile() throws NFileException;

	/** Ends the use of the File given by obtainFile. */
	public abstract void releaseFile() throws NFileException;
}
