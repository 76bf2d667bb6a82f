package weldalio.netforge.http.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import weldalio.tk.io.NFile;
import weldalio.tk.io.StreamConnector;

/**
 * Loads one servlet class file of a ServletFrontend's directory, and the
 * other classes the servlet needs from the same directory. A changed class
 * file needs a new loader; the classes it defines belong to the frontend's
 * Sandbox.
 */
final class NFServletLoader extends ClassLoader {

	/** The frontend whose security settings apply to the classes loaded here */
	final ServletFrontend frontend;
	private NFile classFile;
	private long loadedModified;
	private Class mainClass;

	NFServletLoader(ServletFrontend frontend, NFile classFile) {
		// Classes that this class's own loader can find, such as the servlet API, come from there;
		// findClass only sees the rest.
		super(NFServletLoader.class.getClassLoader());
		this.frontend = frontend;
		this.classFile = classFile;
	}

	/** A fresh loader for the class file of a previous one */
	NFServletLoader(NFServletLoader previous) {
		this(previous.frontend, previous.classFile);
	}

	/**
	 * Defines the main class from the class file; the class takes its name
	 * from the file's contents.
	 */
	synchronized Class loadClass() throws IOException {
		if(mainClass == null) {
			// The time is taken before reading, so a write during the read leaves a newer time and
			// hasChanged reports it.
			long m = classFile.lastModified();
			byte[] b = read(classFile);
			mainClass = defineClass(null, b, 0, b.length);
			loadedModified = m;
		}
		return mainClass;
	}

	boolean mainClassExists() throws IOException {
		return classFile.exists();
	}

	boolean hasChanged() throws IOException {
		// Before loadClass, loadedModified is 0, so an existing file with a nonzero time counts as
		// changed.
		return classFile.lastModified() != loadedModified;
	}

	/** Other classes come from the directory of the main class file. */
	protected Class findClass(String name) throws ClassNotFoundException {
		try {
			// For example "a.b.C" is read from a/b/C.class below the main file's directory.
			NFile f = classFile.getParent().getSub(name.replace('.', '/')+".class");
			if(f.exists()) {
				byte[] b = read(f);
				return defineClass(name, b, 0, b.length);
			}
		} catch(IOException e) {}
		throw new ClassNotFoundException(name);
	}

	private static byte[] read(NFile f) throws IOException {
		InputStream in = f.getInputStream();
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			new StreamConnector(in, b).copy();
			return b.toByteArray();
		} finally {
			in.close();
		}
	}
}
