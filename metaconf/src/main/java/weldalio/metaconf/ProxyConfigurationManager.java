package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A ConfigurationManager which connects to a ConfigurationServer via a TCP/IP network.
 */

public class ProxyConfigurationManager implements ConfigurationManager, ProxyProtocolConstants, PacketCommunicator {
    
    /**
     * Sent to the server as the client's info, after the server's own info has been read.
     */
    private final static String CLIENTINFO = "ProxyConfigurationManager 0.9.3\nWritten and copyrighted \u00A9 by Alex Brandt";
    
    /**
     * Two connections to the same host and port. The main one carries requests and replies, and
     * the back one carries only the server's change events.
     */
    private DataOutputStream out, backout;
    private DataInputStream in, backin;
    private Socket sock, backsock;
    private String serverInfo;
    private Vector configurationChangedListeners = new Vector();
    private Vector workListeners = new Vector();
    
    
    /**
     *  Handles incoming notifyConfigurationChangedListeners() requests from the ConfigurationServer. 
     */
     
    private static final class BackChannelHandler extends Thread {
        private ProxyConfigurationManager man;
        
        public BackChannelHandler(ProxyConfigurationManager man) {
            this.man = man;
        }
        
        /**
         * Each event is read with a new ObjectInputStream, so the server must write each event
         * with a fresh stream header. The loop ends when the back socket is closed or its
         * reference is cleared.
         */
        public void run() {
            try {
                while(man.backsock != null)
                    man.notifyConfigurationChangedListeners( (ConfigurationChangedEvent)(new ObjectInputStream(man.backin).readObject()) );
            } catch(Exception e) {
                // Errors are reported only while sock is set. disconnect clears sock before
                // closing, so a normal shutdown stays silent.
                if(man.isConnected()) man.handleException(e);
            }
        }
    }

    
    /**
     * Check whether this ConfigurationManager is already connected to a ConfigurationServer.
     * 
     * @return true if this ConfigurationManager is already connected, false otherwise.
     */
    
    public boolean isConnected() {
        // Only the main socket counts. The back channel is not checked.
        if(sock == null) return false; else return true;
    }
    
    
    /**
     *  Connect to a ConfigurationServer and perform the protocol handshake to ensure the server is supported. 
     */
     
    public void connect(String host, int port) throws IOException {
        // Any earlier session is closed first, so calling connect again replaces it.
        disconnect();
        // Created outside the try, so a failed connect leaves nothing to close.
        sock = new Socket(host, port);
        try {
            in = new DataInputStream(sock.getInputStream());
            out = new DataOutputStream(sock.getOutputStream());
            // Handshake order on the main channel: client greeting, server greeting, version, an
            // int that is read and ignored, a 0 from the client, session id, server info, client
            // info.
            out.writeUTF(CGREETING);
            if(!(in.readUTF().equals(SGREETING))) throw new IOException("Remote server is not a Metaconf server");
            int version = in.readInt();
            in.readInt();
            // The main channel sends 0 in the slot where the back channel below sends the session
            // id received here.
            out.writeInt(0);
            int sessionId = in.readInt();
            serverInfo = in.readUTF();
            out.writeUTF(CLIENTINFO);
            // The version is checked only after the full exchange, so serverInfo is already set
            // even when this throws.
            if(version != 1) throw new IOException("Incompatible protocol version");
        
            backsock = new Socket(host, port); //Connect back channel
            backin = new DataInputStream(backsock.getInputStream());
            backout = new DataOutputStream(backsock.getOutputStream());
            // On the back channel, the server's greeting and first two ints are read but not
            // checked. Only the session id ties it to the main channel.
            backout.writeUTF(CGREETING);
            backin.readUTF();
            backin.readInt();
            backin.readInt();
            backout.writeInt(sessionId);
        
            // The handler starts only after both handshakes, so it never reads from a
            // half-finished back channel.
            new BackChannelHandler(this).start();
        } catch(IOException e) { // a failed handshake leaves no socket open
            sock.close();
            sock = null;
            if(backsock != null) backsock.close();
            backsock = null;
            throw e;
        }
    }
    
    
    /**
     *  Close the connection to the ConfigurationServer. 
     */
     
    public synchronized void disconnect() {
        // Synchronized like the request methods, so it waits for a running call to finish before
        // closing.
        try {
            workStarted();
            if(sock != null) {
                Socket s = sock;
                sock = null; // before the server closes the back channel, so that its handler ends quietly
                try { out.writeInt(CMD_BYE); } catch(IOException e) {} // the sockets are closed all the same
                s.close();
            }
            if(backsock != null) {
                // The back socket is closed second. Its handler then fails its read and ends
                // quietly, because sock is already null.
                backsock.close();
                backsock = null;
            }
        } catch(IOException ioe) {
        } finally { workStopped(); }
    }
    
    
    /**
     * Delete the configuration with the specified key from the server.
     * 
     * @param key key of the configuration to be deleted.
     */
    
    public synchronized void remove(String key) {
        try {
            workStarted();
            // No reply is read for remove.
            out.writeInt(CMD_REMOVE);
            writeString(key);
        } catch(IOException e) { handleException(e); } finally { workStopped(); }
    }
    
    
    /**
     * Get the human-readable name of the configuration with the specified key from the ConfigurationServer.
	 * 
     * @param key key of the configuration.
     * 
     * @return the human-readable name of the configuration.
     */
    
    public synchronized String getName(String key) {
        // Requires a prior connect. Before it, out is null, so these calls throw
        // NullPointerException, which bypasses handleException; workStopped still runs.
        String ret = null;
        try {
            workStarted();
            out.writeInt(CMD_GETNAME);
            writeString(key);
            ret = readString();
        } catch(IOException e) { handleException(e); } finally { workStopped(); }
        return ret;
    }
    
    
    /**
     * Get the class name of the configuration with the specified key from the ConfigurationServer.
 	 * 
     * @param key key of the configuration.
     * 
     * @return the class name of the configuration.
     */
    
    public synchronized String getClassName(String key) {
        String ret = null;
        try {
            workStarted();
            out.writeInt(CMD_GETCLASSNAME);
            writeString(key);
            ret = readString();
        } catch(IOException e) { handleException(e); } finally { workStopped(); }
        return ret;
    }
    
    
    /**
     * Get the description of the configuration with the specified key from the ConfigurationServer.
 	 * 
     * @param key the key of the configuration.
     * 
     * @return the description of the configuration.
     */
    
    public synchronized String getDescription(String key) {
        String ret = null;
        try {
            workStarted();
            out.writeInt(CMD_GETDESCRIPTION);
            writeString(key);
            ret = readString();
        } catch(IOException e) { handleException(e); } finally { workStopped(); }
        return ret;
    }
    
    
    /**
     * Get the keys of all configurations stored in the ConfigurationServer.
	 * 
	 * @return an Enumeration of all configuration keys, or null if there was an error.
     */
    
    public synchronized Enumeration keys() {
        Vector ret = new Vector();
        try {
            workStarted();
            out.writeInt(CMD_KEYS);
            // Keys are read with readUTF, without the null flag that readString expects. On error
            // this returns null, whereas no keys gives an empty Enumeration.
            int num = in.readInt();
            for(int i=0; i<num; i++)
                ret.addElement(in.readUTF());
        } catch(IOException ioe) {
            handleException(ioe);
            return null;
        } finally { workStopped(); }
        return ret.elements();
    }
    
    
    /**
     * Reset a configuration to the defaults.
 	 * 
     * @param key the key of the configuration.
     * 
     * @return true if reset to default was successful, false otherwise.
     */
    
    public synchronized boolean resetToDefaults(String key) {
        boolean ret = false;
        try {
            workStarted();
            out.writeInt(CMD_RESETTODEFAULTS);
            writeString(key);
            ret = in.readBoolean();
        } catch(IOException e) { handleException(e); } finally { workStopped(); }
        return ret;
    }
    
    
    /**
     * Delete a configuration.
 	 * 
     * @param key the key of the configuration.
     * 
     * @return true if delete was successful, false otherwise.
     */
    
    public synchronized boolean destroy(String key) {
        boolean ret = false;
        try {
            workStarted();
            out.writeInt(CMD_DESTROY);
            writeString(key);
            ret = in.readBoolean();
        } catch(IOException e) { handleException(e); } finally { workStopped(); }
        return ret;
    }
    
    
    /**
     * Write a Config or an updated Config to the ConfigurationServer.
 	 * 
     * @param config the Config to be written or updated.
     */
    
    public synchronized void write(Config config) throws IOException {
        // The declared IOException is never thrown. Failures go only to handleException, so the
        // caller cannot tell that the write failed.
        try {
            workStarted();
            out.writeInt(CMD_WRITE);
            writeConfig(config);
        } catch(IOException e) { handleException(e); } finally { workStopped(); }
    }
    
    
    /**
     * Retrieve a Config from the ConfigurationServer.
 	 * 
     * @param key the key of the requested configuration.
     * 
     * @return the Config requested, or null if there was an error.
     */
    
    public synchronized Config getConfig(String key) {
        try {
            workStarted();
            out.writeInt(CMD_GETCONFIG);
            // Uses writeUTF, not writeString, so a null key throws NullPointerException.
            out.writeUTF(key);
            // A new ObjectInputStream reads a fresh stream header for every reply.
            ObjectInputStream oin = new ObjectInputStream(in);
            Config c = null;
            try { c = (Config)oin.readObject(); } 
            catch(ClassNotFoundException cnfe) { throw new IOException("Class not found: "+cnfe); }
            if(c != null) {
                // There is no local Configurable here. The key and this manager are set so that
                // item calls can be routed through sendCallData.
                c.setOwner(null, key, this);
            }
            return c;
        } catch(IOException ioe) { handleException(ioe); return null; } finally { workStopped(); }
    }
    
    
    /**
     * Set a modified configuration. The caller is responsible for the consistency of the configuration. 
     * 
     * @param c a changed configuration.
     * 
     * @return the String returned by the server, or a description of the IOException if there was an error.
     */
    
    public synchronized String setConfig(Config c) {
        try {
            workStarted();
            out.writeInt(CMD_SETCONFIG);
            writeConfig(c);
            // Errors come back as ioe.toString(), so callers cannot tell them apart from a server
            // message by type.
            return readString();
        } catch(IOException ioe) { handleException(ioe); return ioe.toString(); } finally { workStopped(); }
    }
    
    
    /**
     * Retrieve the name of the application which is controlled by this ConfigurationServer
 	 * 
     * @return the name of the application or null if there was an error.
     */
    
    public synchronized String getAppName() {
        try {
            workStarted();
            out.writeInt(CMD_GETAPPNAME);
            return readString();
        } catch(IOException ioe) { handleException(ioe); return null; } finally { workStopped(); }
    }
    
    
    /**
     * Get a list of applications that are controllable through this ConfigurationManager.
	 * 
     * @return an String array with all controllable application names, or null if there was an error.
     */
    
    public synchronized String[] listApps() {
        try {
            workStarted();
            out.writeInt(CMD_LISTAPPS);
            ObjectInputStream oin = new ObjectInputStream(in);
            String[] ret;
            try {
                ret = (String[])oin.readObject();
            } catch(ClassNotFoundException cnfe) { throw new IOException("Class not found: "+cnfe); }
            return ret;
        } catch(IOException ioe) { handleException(ioe); return null; } finally { workStopped(); }
    }
    
    
    /**
     * Select the application which will be controlled by this ConfigurationManager. 
	 * 
     * @param appName the name of the application to be selected.
     * 
     * @return 0 if selecting was successful,
     *         1 if there was a IOException,
     *         2 if authentication failed,
     *         3 if the application name was not found.
     */
    
    public int selectApp(String appName) {
        // Null user and password are sent as null flags by writeString.
        return selectApp(appName, null, null);
    }
    
    
    /**
     * Select the application with authentication which will be controlled by this ConfigurationManager.
	 * 
     * @param appName the name of the application to be selected.
     * @param user the name of the user who wants to gain access to the application.
     * @param password the password of the user.
     * 
     * @return 0 if selecting was successful,
     *         1 if there was a IOException,
     *         2 if authentication failed,
     *         3 if the application name was not found.
     */
    
    public synchronized int selectApp(String appName, String user, String password) {
        try {
            workStarted();
            out.writeInt(CMD_SELECTAPP);
            out.writeUTF(appName);
            writeString(user);
            writeString(password);
            // The code comes from the server as is. Only RET_SELECTAPP_IOERR is produced locally.
            return in.readInt();
        } catch(IOException ioe) { handleException(ioe); return RET_SELECTAPP_IOERR; } finally { workStopped(); }
    }
    
    
    /**
     * Get a property of the ConfigurationServer.
	 * 
     * @param propertyName the name of the information property.
     * 
     * @return the property value, or null if there was an error or if the property is undefined.
     */
    
    public synchronized String getProperty(String propertyName) {
        try {
            workStarted();
            out.writeInt(CMD_GETPROPERTY);
            out.writeUTF(propertyName);
            return readString();
        } catch(IOException ioe) { handleException(ioe); return null; } finally { workStopped(); }
    }
    
    
    /**
     * Get more server information.
	 * 
     * @return the information String sent by the server when connecting, or null if not connected yet.
     */
    
    public String getServerInfo() {
        // Not cleared by disconnect, and set even by a connect that fails the version check.
        return serverInfo;
    }
    
    
    /**
     * Handle an exception which is thrown during the communication with the ConfigurationServer.
     * 
     * @param e an Exception which is thrown and therefore should be handled.
     */
    
    protected void handleException(Exception e) {
        // Request methods call this and then return a default such as null, false or an error
        // value. The back channel thread calls it too, so overriding it is the way to react to
        // failures.
        e.printStackTrace();
    }
    
    
    /**
     * Add a ConfigurationChangedListener to this ConfigurationManager's list of ConfigurationChangedListeners.
 	 * 
     * @param l the listener to be added.
     */
    
    public void addConfigurationChangedListener(ConfigurationChangedListener l) {
        configurationChangedListeners.addElement(l);
    }
    
    
    /**
     * Remove a ConfigurationChangedListener from this ConfigurationManager's list of ConfigurationChangedListeners.
	 * 
     * @param l the listener to be removed.
     */
    
    public void removeConfigurationChangedListener(ConfigurationChangedListener l) {
        configurationChangedListeners.removeElement(l);
    }
    
    
    /**
     * Notify all registered ConfigurationChangedListeners of a change to one of the ConfigurationServer's Configs.
  	 * 
     * @param sender the object that is responsible for the change. 
     * @param key the key of the Config that has changed.
     * @param config the Config that has changed.
     */
    
    public void notifyConfigurationChangedListeners(Object sender, String key, Config config) {
        // Also called from the back channel thread, in which case listeners run on that thread
        // rather than the caller's.
        notifyConfigurationChangedListeners(new ConfigurationChangedEvent(sender, key, config));
    }
    
    
    private void notifyConfigurationChangedListeners(ConfigurationChangedEvent evt) {
        for(int i=0; i<configurationChangedListeners.size(); i++)
            ((ConfigurationChangedListener)configurationChangedListeners.elementAt(i)).configurationChanged(evt);
    }
    
    
    private void writeString(String s) throws IOException {
        // true marks null, and readString reads the flag the same way. The string follows only
        // when the flag is false.
        out.writeBoolean((s == null ? true:false));
        if(s != null) out.writeUTF(s);
    }
    
    private String readString() throws IOException {
        if(in.readBoolean()) return null; else return in.readUTF();
    }
    
    
    private void writeConfig(Config c) throws IOException {
        // Items use the same layout as DirConfigurationManager files, but the header is the Config
        // key instead of the class name. A Config without a key throws NullPointerException here.
        out.writeUTF(c.getKey());
        int l = c.itemNum();
        out.writeInt(l);
        for(int i=0; i<l; i++) {
            ConfigItem item = c.itemAt(i);
            out.writeUTF(item.getName());
            out.writeUTF(item.getClass().getName());
            item.writeTo(out);
        }
    }
    
    
    /**
     * Send a procedure call for a ConfigItem to the server.
	 * 
     * @param item the ConfigItem from which the call has originated.
     * @param itemIndex the index of the ConfigItem.
     * @param arg the argument of the call, sent serialized.
     */
    
    public synchronized void procCall(ConfigItem item, int itemIndex, Object arg) {
        try {
            workStarted();
            sendCallData(CMD_PROCCALL, item, itemIndex, arg);
        } catch(IOException ioe) { handleException(ioe); } finally { workStopped(); }
    }
    
    
    /**
     * Send a function call for a ConfigItem to the server and read its result.
 	 * 
     * @param item the ConfigItem from which the call has originated.
     * @param itemIndex the index of the ConfigItem.
     * @param arg the argument of the call, sent serialized.
     * 
     * @return the result of the call, or the exception if there was an error.
     */
    
    public synchronized Object funcCall(ConfigItem item, int itemIndex, Object arg) {
        try {
            workStarted();
            Object res = null;
            try {
                sendCallData(CMD_FUNCCALL, item, itemIndex, arg);
                // true means a null result. Errors are returned as the result object instead of
                // thrown, so callers must check for an exception instance. ClassNotFoundException
                // is not passed to handleException.
                if(!in.readBoolean())
                    res = new ObjectInputStream(in).readObject();
                return res;
            } catch(IOException ioe) { handleException(ioe); return ioe; }
              catch(ClassNotFoundException cnfe) { return cnfe; } 
        } finally { workStopped(); }
    }
    
    
    private void sendCallData(int cmd, ConfigItem item, int itemIndex, Object arg) throws IOException {
        out.writeInt(cmd);
        // The item must belong to a Config that has a key, or this throws NullPointerException.
        out.writeUTF(item.config.key);
        out.writeUTF(item.getName());
        out.writeInt(itemIndex);
        out.writeBoolean(arg == null);
        if(arg != null) {
            // A fresh ObjectOutputStream writes its own header. flush pushes the buffered object
            // data out so the server can read it before replying.
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(arg);
            oos.flush();
        }
    }
    
    
    /**
     * Adds a WorkListener to this ConfigurationManager's list of WorkListeners. 
 	 * 
     * @param l the listener to be added.
     */
    
    public void addWorkListener(WorkListener l) {
        workListeners.addElement(l);
    }
    
    
    /**
     * Removes a WorkListener from this ConfigurationManager's list of WorkListeners.
	 * 
     * @param l the listener to be removed.
     */
    
    public void removeWorkListener(WorkListener l) {
        workListeners.removeElement(l);
    }
    
    
    /**
     * Called inside each try, so workStopped in finally pairs with it even when a call fails.
     * Listeners run while this object's lock is held.
     */
    private void workStarted() {
        for(int i=0; i<workListeners.size(); i++)
            ((WorkListener)workListeners.elementAt(i)).workStarted();
    }
    
    private void workStopped() {
        for(int i=0; i<workListeners.size(); i++)
            ((WorkListener)workListeners.elementAt(i)).workStopped();
    }
}
