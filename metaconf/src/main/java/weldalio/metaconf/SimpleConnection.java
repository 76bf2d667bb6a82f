/*
 * Serves a ConfigurationManager to one socket client per instance over a binary protocol built on
 * Data streams. run exchanges greetings and version numbers, then reads a session key. A zero key
 * starts a main session: the connection registers itself in a shared static table under a fresh
 * random key and runs the command loop in handleConnection. A nonzero key hands the new socket to
 * the registered connection as its back channel. Commands act on confman, which stays null until
 * CMD_SELECTAPP succeeds, and configuration change events are pushed over the back channel while
 * the loop runs.
 */
package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SimpleConnection implements Runnable, ProxyProtocolConstants, ConfigurationChangedListener {

	public static interface AuthHandler {
		boolean checkAccess(String app, String login, String password, InetAddress host);
	}

	public static interface ExceptionHandler {
		void handleException(Exception ex);
	}

	private final static int PROTOCOL_MAJOR = 1;
	private final static int PROTOCOL_MINOR = 0;

	private final static SecureRandom random = new SecureRandom();
	/**
	 * Maps Integer session keys to main connections whose back channel has not attached yet; every
	 * access is synchronized on the table itself.
	 */
	private final static Hashtable sessionHash = new Hashtable();

	private DataOutputStream out, backout;
	private DataInputStream in;
	private Socket sock, backsock;
	private SimpleServer sserv;
	/**
	 * Commands use confman, which stays null until a successful CMD_SELECTAPP copies realconfman
	 * into it; realconfman is used for listener registration from the start.
	 */
	private ConfigurationManager confman, realconfman;
	/**
	 * Holds the single application name this connection serves, returned by CMD_LISTAPPS and
	 * compared in CMD_SELECTAPP.
	 */
	private String[] apps = new String[1];
	private ExceptionHandler exhand;
	private AuthHandler authhand;
	private String appname, login, password, serverInfo;

	private SimpleConnection(ConfigurationManager confman, Socket s, ExceptionHandler exhand, String serverInfo) throws IOException {
		this.realconfman = confman;
		this.sock = s;
		this.exhand = exhand;
		this.serverInfo = serverInfo;
		this.in = new DataInputStream(s.getInputStream());
		this.out = new DataOutputStream(s.getOutputStream());
		this.apps[0] = confman.getAppName();
	}

	/**
	 * With a fixed login and password, CMD_SELECTAPP admits a client only if it sends both values
	 * equal; if either stored value is null, any client is admitted.
	 */
	public SimpleConnection(ConfigurationManager confman, Socket s, ExceptionHandler exhand, String login, String password, String serverInfo) throws IOException {
		this(confman, s, exhand, serverInfo);
		this.login = login;
		this.password = password;
	}

	/**
	 * With an AuthHandler, checkAccess decides each CMD_SELECTAPP from the client's credentials
	 * and address.
	 */
	public SimpleConnection(ConfigurationManager confman, Socket s, ExceptionHandler exhand, AuthHandler authhand, String serverInfo) throws IOException {
		this(confman, s, exhand, serverInfo);
		this.authhand = authhand;
	}

	/**
	 * Encodes a nullable string as a null flag followed, only when non-null, by modified UTF-8.
	 * readString mirrors this, so both ends must use the pair together; writeUTF fails for strings
	 * over 65535 encoded bytes.
	 */
	private void writeString(String s) throws IOException {
		out.writeBoolean(s == null);
		if(s != null) out.writeUTF(s);
	}

	private String readString() throws IOException {
		boolean isnull = in.readBoolean();
		if(isnull) return null;
		else return in.readUTF();
	}

	public void run() {
		boolean attachedChannel = false;
		try {
			String pstart = in.readUTF();
			// A client with the wrong greeting is dropped without reply, and the finally block
			// still closes the socket.
			if(!pstart.equals(CGREETING)) return;
			out.writeUTF(SGREETING);
			out.writeInt(PROTOCOL_MAJOR);
			out.writeInt(PROTOCOL_MINOR);
			int sessionKey = in.readInt();
			// Zero asks for a new main session; any other value claims the back channel of the
			// session that was given that key.
			if(sessionKey == 0) {
				int key;
				synchronized(sessionHash) {
					// A random key, so that no other client can attach to this session's back channel
					do key = random.nextInt(); while(key == 0 || sessionHash.containsKey(new Integer(key)));
					sessionHash.put(new Integer(key), this);
					// The key is sent only after it is registered and while the lock is held, so a
					// back-channel connection using it can't arrive before the entry exists.
					out.writeInt(key);
				}
				// The two-argument remove drops the entry only if it still maps to this
				// connection, since an attached back channel has usually removed it already.
				try { handleConnection(); } finally { sessionHash.remove(new Integer(key), this); }
			} else synchronized(sessionHash) { // Attach back-channel
				// An unknown key is ignored and this socket is closed in the finally block. A
				// known key hands the socket over and removes its entry, so each key can attach
				// only once.
				SimpleConnection snc = (SimpleConnection)sessionHash.get(new Integer(sessionKey));
				if(snc != null) {
					attachedChannel = true;
					snc.setBackChannel(sock);
					sessionHash.remove(new Integer(sessionKey));
				}
			}
		} catch(Exception e) {
			exhand.handleException(e);
		} finally {
			// An attached back-channel socket stays open because it now belongs to the main
			// connection, which closes it here together with its own socket when its session ends.
			if(sock != null && !attachedChannel) {
				try {
					sock.close();
					if(backsock != null) backsock.close();
				} catch(IOException e) {}
			}
		}
	}

	/**
	 * Runs commands until the client sends CMD_BYE. Each command reads its arguments and writes
	 * its reply in a fixed order that the client must match exactly, and any exception ends the
	 * session and reaches run.
	 */
	private void handleConnection() throws Exception {
	  try {
		int cmd;
		// Registered for the whole loop and removed in the finally block, so events go out over
		// the back channel only while the session runs.
		realconfman.addConfigurationChangedListener(this);
		out.writeUTF(serverInfo);
		in.readUTF(); // Read and ignore client info
		while((cmd = in.readInt()) != CMD_BYE) {
			Enumeration e;
			switch(cmd) {
				case CMD_REMOVE: // remove config
					confman.remove(readString());
					break;
				case CMD_GETNAME: // get name
					writeString(confman.getName(readString()));
					break;
				case CMD_GETCLASSNAME: // get class name
					writeString(confman.getClassName(readString()));
					break;
				case CMD_GETDESCRIPTION: // get description
					writeString(confman.getDescription(readString()));
					break;
				// Keys are collected first because their count has to be written before the
				// strings.
				case CMD_KEYS: { // get keys
					Vector vec = new Vector();
					e = confman.keys();
					while(e.hasMoreElements())
						vec.addElement(e.nextElement());
					out.writeInt(vec.size());
					for(int i=0; i<vec.size(); i++)
						out.writeUTF((String)vec.elementAt(i));
				} break;
				case CMD_RESETTODEFAULTS: // reset to defaults
					out.writeBoolean(confman.resetToDefaults(readString()));
					break;
				case CMD_DESTROY: // destroy
					out.writeBoolean(confman.destroy(readString()));
					break;
				case CMD_WRITE: { // write config
					Config c = readConfig();
					if(c != null) confman.write(c);
				} break;
				case CMD_SETCONFIG: { // set config
					Config c = readConfig();
					// When readConfig finds no such configuration, the client still gets a string
					// reply, which keeps the reply stream in step.
					writeString((c == null) ? "Server: Error receiving configuration" : confman.setConfig(c));
				} break;
				case CMD_GETCONFIG: { // get config
					Config c = null;
					// Before an app is selected, no name is read and a serialized null is sent.
					if(confman != null) {
						c = confman.getConfig(in.readUTF());
						if(c == null) throw new IOException("Object not found");
					}
					// Each reply gets a new ObjectOutputStream that writes its own stream header,
					// so the client needs a new ObjectInputStream for every serialized reply.
					ObjectOutputStream oos = new ObjectOutputStream(out);
					oos.writeObject(c);
					oos.flush();
				} break;
				case CMD_LISTAPPS: { // get apps
					ObjectOutputStream oos = new ObjectOutputStream(out);
					oos.writeObject(apps);
					oos.flush();
				} break;
				case CMD_SELECTAPP: { // select app and authenticate
					String app = in.readUTF();
					String l = readString(), p = readString();
					int res = RET_SELECTAPP_OK;
					// Example: with no AuthHandler and both login and password set, a client
					// sending the right app name and matching credentials gets RET_SELECTAPP_OK
					// and confman is set. A wrong app name gives RET_SELECTAPP_NOTFOUND before any
					// credential check.
					if(!app.equals(apps[0])) res = RET_SELECTAPP_NOTFOUND; // app not found
					else if(authhand == null && (this.login == null || this.password == null))
						confman = realconfman;
					else if(authhand != null) {
						if(authhand.checkAccess(app, l, p, sock.getInetAddress())) confman = realconfman;
						else res = RET_SELECTAPP_AUTH; // access denied
					} else {
						if(l == null || p == null || !this.login.equals(l) || !this.password.equals(p))
							res = RET_SELECTAPP_AUTH; // access denied
						else confman = realconfman;
					}
					out.writeInt(res);
				} break;
				case CMD_GETAPPNAME: // get selected app
					if(confman != null) writeString(apps[0]);
					else writeString(null);
					break;
				case CMD_PROCCALL: // procedure call
				case CMD_FUNCCALL: { // function call
					// A call addresses an item by configuration name and item name; number selects
					// the operation, and the argument follows after a null flag.
					Config c = confman.getConfig(in.readUTF());
					String itemname = in.readUTF();
					int number = in.readInt();
					boolean argnull = in.readBoolean();
					Object argument = null;
					// The argument is read through ArgumentInputStream, which limits the classes a
					// client can create.
					if(!argnull) argument = new ArgumentInputStream(in).readObject();
					ConfigItem ci = null;
					for(int i=0, n=c.itemNum(); i<n; i++) {
						ConfigItem citem = c.itemAt(i);
						if(citem.getName().equals(itemname)) {
							ci = citem;
							break;
						}
					}
					// A procedure call sends no reply; a function call replies with a null flag
					// and, for a non-null result, a serialized object.
					if(cmd == CMD_PROCCALL) ci.procCall(number, argument);
					else {
						Object retval = ci.funcCall(number, argument);
						out.writeBoolean(retval == null);
						if(retval != null) {
							ObjectOutputStream oos = new ObjectOutputStream(out);
							oos.writeObject(retval);
							oos.flush();
						}
					}
				} break;
				case CMD_GETPROPERTY: // get property
					if(confman != null) writeString(confman.getProperty(in.readUTF()));
					else writeString(null);
					break;
				default:
					throw new IOException("Unknown server command");
			}
		}
	  } finally {
		realconfman.removeConfigurationChangedListener(this);
	  }
	}

	/**
	 * Reads the items that the client sends; those of a configuration that is not there are
	 * skipped, and null is returned. An item that can't be skipped ends the connection, since
	 * the rest of the stream can't be found.
	 */
	private Config readConfig() throws IOException {
		// A name with no configuration gives null here, and the loop below then skips every item.
		Config c = confman.getConfig(in.readUTF());
		int itemnum = in.readInt();
outerLoop:
		for(int i=0; i<itemnum; i++) {
			String name = in.readUTF();
			String type = in.readUTF();
			// An item is read only when both its name and its exact class name match an item in
			// the local configuration.
			for(int j=0; c != null && j<c.itemNum(); j++) {
				ConfigItem ci = c.itemAt(j);
				if(!ci.getName().equals(name) || !ci.getClass().getName().equals(type)) continue;
				c.itemAt(j).readFrom(in);
				continue outerLoop;
			}
			// Unknown item: skip its data using a fresh instance of its type
			try {
				// The class is loaded without initialization and must be a ConfigItem subclass;
				// otherwise asSubclass throws ClassCastException, which becomes an IOException
				// below.
				Class itemClass = Class.forName(type, false, SimpleConnection.class.getClassLoader()).asSubclass(ConfigItem.class);
				// This needs a public no-argument constructor, and skip must consume exactly that
				// item's data, or every later read is out of step.
				ConfigItem ci = (ConfigItem)itemClass.newInstance();
				ci.skip(in);
			} catch(NoSuchMethodError ex) {
				throw new IOException("Can't skip configuration item of type "+type);
			} catch(Exception ex2) {
				throw new IOException("Can't skip configuration item of type "+type+": "+ex2);
			}
		}
		return c;
	}

	/**
	 * Reads a call's argument: the items' remote calls send strings and arrays of them, and no
	 * other class is made from what a client sends.
	 */
	private static final class ArgumentInputStream extends ObjectInputStream {
		ArgumentInputStream(InputStream in) throws IOException {
			super(in);
		}

		protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// Only String[] and Object[] class descriptors resolve; any other raises
			// InvalidClassException, which ends the session through run's handler.
			if(!desc.getName().equals("[Ljava.lang.String;") && !desc.getName().equals("[Ljava.lang.Object;"))
				throw new InvalidClassException(desc.getName(), "not a call argument");
			return super.resolveClass(desc);
		}
	}

	/**
	 * Called on another connection's thread while it holds the sessionHash lock; backout is set
	 * only if the stream can be opened.
	 */
	private void setBackChannel(Socket backsock) {
		this.backsock = backsock;
		try {
			backout = new DataOutputStream(backsock.getOutputStream());
		} catch(IOException e) {
			exhand.handleException(e);
		}
	}

	public void configurationChanged(ConfigurationChangedEvent ccevent) {
		// Events that arrive before a back channel attaches are dropped.
		if(backout == null) return;
		try {
			// Each event gets a fresh ObjectOutputStream, so the client reads every event with a
			// new ObjectInputStream.
			ObjectOutputStream oos = new ObjectOutputStream(backout);
			oos.writeObject(ccevent);
			oos.flush();
		} catch(IOException e) {
			exhand.handleException(e);
		}
	}
}
