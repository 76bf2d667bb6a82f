package weldalio.netforge;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

import weldalio.metaconf.CIBitfield;
import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.CIContainer;
import weldalio.metaconf.CIDictionary;
import weldalio.metaconf.CIInetAddressPattern;
import weldalio.metaconf.CIInt;
import weldalio.metaconf.CISelect;
import weldalio.metaconf.CIString;
import weldalio.metaconf.CITextArea;
import weldalio.metaconf.CIVarString;
import weldalio.metaconf.Config;
import weldalio.metaconf.ConfigItem;
import weldalio.metaconf.ConfigurationManager;
import weldalio.tk.net.InetAddressPattern;
import weldalio.tk.util.Base16;
import weldalio.tk.util.VarString;

/**
 * A NetForge on a temporary home for tests, as a rule: before each test its saved server list
 * holds "HTTP" and "Metaconf" on free ports and it is started; after it, it is stopped and the
 * home is deleted. Configure it as a user would (add, set), then talk to it with request().
 */
public final class LiveServer extends ExternalResource {

	public File home;
	public int httpPort, metaconfPort;
	public NetForge nf;

	protected void before() throws IOException {
		home = Files.createTempDirectory("netforge").toFile();
		httpPort = freePort();
		metaconfPort = freePort();
		File conf = new File(home, "config");
		conf.mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(conf, "Serv")));
		out.writeUTF("weldalio.netforge.ServerManager");
		out.writeInt(1);
		out.writeUTF("Servers");
		out.writeUTF("weldalio.metaconf.CIContainer");
		out.writeBoolean(true);
		out.writeInt(2);
		out.writeUTF("HTTP");
		out.writeUTF("weldalio.netforge.http.HTTPServer");
		out.writeUTF("Metaconf");
		out.writeUTF("weldalio.netforge.metaconf.NFConfigServer");
		out.close();
		writePort(conf, "HTTP", "weldalio.netforge.http.HTTPServer", httpPort);
		writePort(conf, "Metaconf", "weldalio.netforge.metaconf.NFConfigServer", metaconfPort);
		start();
	}

	protected void after() {
		stop();
		delete(home);
	}

	private static void delete(File f) {
		File[] fs = f.listFiles();
		if(fs != null) for(int i=0; i<fs.length; i++) delete(fs[i]);
		f.delete();
	}

	private static void writePort(File conf, String name, String cls, int port) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(conf, "Serv."+Base16.encode(name))));
		out.writeUTF(cls);
		out.writeInt(1);
		out.writeUTF("Port");
		out.writeUTF("weldalio.metaconf.CIInt");
		out.writeInt(port);
		out.close();
	}

	/** Starts NetForge on the home. */
	public void start() {
		nf = new NetForge(home);
	}

	/** Stops the servers; the saved configuration stays for the next start. */
	public void stop() {
		if(nf != null) nf.serverManager.removeAll();
		nf = null;
	}

	/** The key of the HTTP server's area list. */
	public String areas() {
		return nf.serverManager.keyForName("HTTP")+".Areas";
	}

	/** add and set on the server's own configuration manager. */
	public String add(String key, String name, String className) throws IOException {
		return add(nf.confman, key, name, className);
	}

	public void set(String key, Object... namesAndValues) throws IOException {
		set(nf.confman, key, namesAndValues);
	}

	/** Adds an area of that class to the HTTP server; returns its key. */
	public String area(String name, String className) throws IOException {
		return add(areas(), name, className);
	}

	/** Adds an area of that class over the FilesysBackend "files" on the home, adding that too. */
	public String filesArea(String name, String className) throws IOException {
		if(nf.backendManager.get("files") == null) add("Back", "files", "weldalio.netforge.backend.FilesysBackend");
		String k = area(name, className);
		set(k, "Backend", "files");
		return k;
	}

	/**
	 * Adds the protection space name with one user, and a basic realm name on it; returns the
	 * realm's key.
	 */
	public String realm(String name, String user, String password) throws IOException {
		set(add("Prot", name, "weldalio.netforge.security.SimpleUserProtectionSpace"), "Users", new String[] { user, password });
		String k = add("Auth", name, "weldalio.netforge.http.auth.BasicRealm");
		set(k, "Protection Space", name);
		return k;
	}

	/** Sends the raw request to the HTTP server and returns the whole answer. */
	public String request(String raw) throws IOException {
		return send(httpPort, raw);
	}

	/** Sends a GET request for path with the header lines (each ending in CRLF). */
	public String get(String path, String headers) throws IOException {
		return request("GET "+path+" HTTP/1.0\r\n"+headers+"\r\n");
	}

	/**
	 * The access log, once it holds text (or after five seconds): an answer that closes the
	 * connection itself reaches the client before it is logged.
	 */
	public String accessLog(String text) throws Exception {
		File f = new File(home, "logs/access_log");
		String log = "";
		for(int i=0; i<100 && !log.contains(text); i++) {
			if(f.exists()) log = new String(Files.readAllBytes(f.toPath()));
			if(!log.contains(text)) Thread.sleep(50);
		}
		return log;
	}

	public static String send(int port, String raw) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		try {
			s.setSoTimeout(20000);
			OutputStream out = s.getOutputStream();
			out.write(raw.getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while((n = in.read(buf)) != -1) b.write(buf, 0, n);
			return b.toString("ISO-8859-1");
		} finally { s.close(); }
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Adds a cartridge to the (first) container item of the configuration
	 * at key and saves that configuration, as the GUI client does; returns
	 * the new cartridge's key.
	 */
	public static String add(ConfigurationManager cm, String key, String name, String className) throws IOException {
		Config c = cm.getConfig(key);
		for(int i=0; i<c.itemNum(); i++) if(c.itemAt(i) instanceof CIContainer) {
			CIContainer ci = (CIContainer)c.itemAt(i);
			if(!ci.put(name, className)) throw new IllegalStateException("put "+name+" refused");
			cm.write(c);
			return ci.keyForName(name);
		}
		throw new IllegalStateException("no container at "+key);
	}

	/**
	 * Sets items of the configuration at key (item name, value, ...) and
	 * saves it. Values: String (strings, selections of a name, variable
	 * strings, host patterns), Boolean, Integer (numbers, choices),
	 * boolean[] (bit fields), String[] {key, value} (a dictionary entry).
	 */
	public static void set(ConfigurationManager cm, String key, Object... namesAndValues) throws IOException {
		Config c = cm.getConfig(key);
		for(int k=0; k<namesAndValues.length; k+=2) {
			ConfigItem item = null;
			for(int i=0; i<c.itemNum(); i++) if(c.itemAt(i).getName().equals(namesAndValues[k])) item = c.itemAt(i);
			if(item == null) throw new IllegalArgumentException("no item "+namesAndValues[k]+" at "+key);
			Object v = namesAndValues[k+1];
			if(item instanceof CIVarString) {
				VarString o = ((CIVarString)item).getVarString();
				((CIVarString)item).setString((String)v);
				((CIVarString)item).setVarString(new VarString((String)v, o.getDict(), o.mutableDict()));
			} else if(item instanceof CIString) ((CIString)item).setString((String)v);
			else if(item instanceof CITextArea) ((CITextArea)item).setString((String)v);
			else if(item instanceof CIBoolean) ((CIBoolean)item).setChecked(((Boolean)v).booleanValue());
			else if(item instanceof CIInt) ((CIInt)item).setInt(((Integer)v).intValue());
			else if(item instanceof CISelect) ((CISelect)item).setSelected(((Integer)v).intValue());
			else if(item instanceof CIBitfield) System.arraycopy(v, 0, ((CIBitfield)item).getBitfield(), 0, ((boolean[])v).length);
			else if(item instanceof CIInetAddressPattern) ((CIInetAddressPattern)item).setPattern(new InetAddressPattern((String)v));
			else if(item instanceof CIDictionary) ((CIDictionary)item).put(((String[])v)[0], ((String[])v)[1]);
			else throw new IllegalArgumentException("cannot set "+item.getClass().getName());
		}
		String err = cm.setConfig(c);
		if(err != null) throw new IllegalStateException(err);
		cm.write(c);
	}
}
