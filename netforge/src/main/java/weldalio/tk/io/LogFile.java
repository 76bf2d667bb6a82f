package weldalio.tk.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A log file to which lines are appended. The file is opened (and created)
 * when the first line is written; a new name takes effect with the next line.
 */
public class LogFile {

	/**
	 * Lines end with the platform's separator, not a fixed LF.
	 */
	private static final String EOL = System.getProperty("line.separator");

	private String name;
	private OutputStream out;

	public synchronized String getName() {
		return name;
	}

	public synchronized void setName(String name) {
		// The same name keeps the open stream; any other name, null included, closes it so the
		// next println opens that file.
		if (name != null && name.equals(this.name)) return;
		close();
		this.name = name;
	}

	public synchronized void println(String line) throws IOException {
		try {
			if (out == null) out = new FileOutputStream(name, true);
			out.write((line + EOL).getBytes());
		} catch (IOException e) {
			// The stream is dropped so the next println reopens the file in append mode.
			close();
			throw e;
		}
	}

	private void close() {
		if (out != null) {
			try { out.close(); } catch (IOException e) {}
			out = null;
		}
	}
}
