/*
 * Serves the files below a configurable directory of the local file system. getNFile resolves the
 * configured root through the NetForge's makeAbsName on every call, so a changed root takes effect
 * for the next lookup. The requested path is then resolved from the root by getSub, which drops
 * "." and empty parts and lets ".." go up no further than the root. Each LocalNFile is an
 * immutable pair of root and relative path, with its java.io.File derived once and every file
 * operation delegated to it.
 */
package weldalio.netforge.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import weldalio.metaconf.CIString;
import weldalio.metaconf.Config;
import weldalio.tk.io.NFile;
import weldalio.tk.io.NFileException;
import weldalio.tk.io.NFileNotFoundException;

/**
 * A Backend on a directory of the local file system. Its NFiles are the
 * local files below that directory; no path leads out of it.
 */
public class FilesysBackend extends Backend {

	private static final String desc = "A FilesysBackend serves the files below a directory "
		+ "of the local file system.";

	private String rootDir;

	public synchronized Config getConfig() {
		Config c = new Config();
		c.setDescription(desc);
		c.add(new CIString("Root directory", "The directory that holds the files of this "
			+ "Backend: an absolute name or a name relative to the server's home directory "
			+ "(which is currently set to <I>" + netForge.getAbsHome() + "</I>). Leave it "
			+ "empty for the home directory itself.", rootDir).setLocalFile(true));
		return c;
	}

	public synchronized String setConfig(Config c) {
		rootDir = ((CIString)c.next()).getString();
		return null;
	}

	public synchronized void resetConfig() {
		rootDir = "";
	}

	public NFile getNFile(String path) throws NFileException {
		File root;
		synchronized(this) {
			// rootDir is read under the lock because setConfig may change it concurrently.
			root = new File(netForge.makeAbsName(rootDir));
		}
		return new LocalNFile(root, "").getSub(path);
	}

	/**
	 * A file below the root directory; rel is its '/'-separated path from
	 * the root ("" for the root itself).
	 */
	private static final class LocalNFile extends NFile {

		private final File root;
		private final String rel;
		private final File file;

		LocalNFile(File root, String rel) {
			this.root = root;
			this.rel = rel;
			// The '/'-separated relative path is mapped to the platform separator only here.
			file = rel.length() == 0 ? root : new File(root, rel.replace('/', File.separatorChar));
		}

		/** Empty and "." parts are skipped; ".." goes up, but never above this NFile. */
		public NFile getSub(String path) {
			// top is the length of this NFile's own path, the floor that ".." cannot cut below.
			// Example with rel "x" and path "../y": ".." finds no '/' (index -1 < 1), so sb stays
			// "x"; then "y" gives "x/y".
			int top = rel.length();
			StringBuffer sb = new StringBuffer(rel);
			// Both '/' and the platform separator split parts, so a backslash cannot smuggle a
			// ".." through on Windows.
			StringTokenizer st = new StringTokenizer(path, "/" + File.separatorChar);
			while (st.hasMoreTokens()) {
				String part = st.nextToken();
				if (part.equals(".")) continue;
				if (part.equals("..")) {
					int i = sb.toString().lastIndexOf('/');
					// Cuts back to the last '/'. From the root (top 0), "a/../../b" gives "a",
					// then "" twice, then "b".
					sb.setLength(i < top ? top : i);
					continue;
				}
				if (sb.length() > 0) sb.append('/');
				sb.append(part);
			}
			return new LocalNFile(root, sb.toString());
		}

		public NFile getParent() {
			// The root has no parent inside this Backend.
			if (rel.length() == 0) return null;
			int i = rel.lastIndexOf('/');
			return new LocalNFile(root, i < 0 ? "" : rel.substring(0, i));
		}

		public String getName() {
			// The root is named after its directory; any other file after its last path part.
			return rel.length() == 0 ? root.getName() : rel.substring(rel.lastIndexOf('/') + 1);
		}

		public String getCanonicalPath() {
			// A path from the Backend's root, e.g. rel "a/b" gives "/a/b" and the root gives "".
			return rel.length() == 0 ? "" : "/" + rel;
		}

		public String[] list() { return file.list(); }
		public boolean exists() { return file.exists(); }
		public boolean isListable() { return file.isDirectory(); }
		public boolean hasContent() { return file.isFile(); }
		public long length() { return file.length(); }
		/** In whole seconds, as HTTP dates (If-Modified-Since) give it. */
		public long lastModified() { return file.lastModified() / 1000 * 1000; }
		public boolean delete() { return file.delete(); }

		public InputStream getInputStream() throws NFileException {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				// Reported with the Backend-relative path, not the local file name.
				throw new NFileNotFoundException(getCanonicalPath());
			}
		}

		public OutputStream getOutputStream() throws NFileException {
			try {
				return new FileOutputStream(file);
			} catch (IOException e) {
				throw new NFileException(e.getMessage());
			}
		}

		public void createListable() throws NFileException {
			// mkdirs returns false when the directory already exists, so the isDirectory test lets
			// that case pass.
			if (!file.mkdirs() && !file.isDirectory())
				throw new NFileException("Cannot create " + getCanonicalPath());
		}

		/**
		 * There is no metadata: getMeta always gives null and setMeta always throws.
		 */
		public boolean hasMetaStore() { return false; }

		public String getMeta(String key) { return null; }

		public void setMeta(String key, String value) throws NFileException {
			throw new NFileException("No meta store");
		}

		public boolean isLocalFile() { return true; }
		public File obtainFile() { return file; }
		public void releaseFile() {}

		public boolean equals(Object o) {
			// Equality rests on root and relative path only.
			return o instanceof LocalNFile && root.equals(((LocalNFile)o).root)
				&& rel.equals(((LocalNFile)o).rel);
		}

		public int hashCode() {
			return root.hashCode() ^ rel.hashCode();
		}
	}
}
