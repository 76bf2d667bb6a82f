package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This a simple LocalConfigurationManager which uses a Hashtable to store the
 * (key, name, Configurable) tuples and which reads and
 * writes the configuration of Configurable object to files
 * in the specified configuration directory.
 */
public class DirConfigurationManager implements LocalConfigurationManager {

  // Keyed by identity: a Configurable that is a Hashtable (a Container) changes its hashCode.
  private java.util.Map keys = new java.util.IdentityHashMap();
  private Hashtable objects = new Hashtable();
  private Hashtable descriptions = new Hashtable();
  private Hashtable names = new Hashtable();

  private Properties props = new Properties();

  private File dir;
  private Vector configurationChangedListeners = new Vector();

  private String appname;

  /**
   * Initialize a DirConfigurationManager with the specified configuration
   * directory and the specified appname.
   */
  public DirConfigurationManager(File configlocation, String appname) {
    super();
    this.dir = configlocation;
    this.appname = appname;
  }

  /**
   * Register a Configurable object. Returns false if the key is already
   * registered.
   */
  public boolean add(String key, String name, Configurable obj, String descr) throws IOException {
    // The object is reset before the duplicate-key check, so a rejected add still resets obj. The
    // reset must come before read, which only overwrites the items found in the file.
    obj.resetConfig(); // make sure we have initialized the object before
                       // loading the configuration
    if (objects.get(key) != null) return false;
    objects.put(key, obj);
    keys.put(obj, key);
    if (descr != null) descriptions.put(key, descr);
    names.put(key, name);

    // Try to read the initial configuration. Do not fail if
    // the configuration file does not exist.
    read(key);
    return true;
  }

  /**
   * Remove the class name, description and Configurable object
   * associated with the key. If this key corresponds to a directory node,
   * all subnodes will be removed too.
   */
  public void remove(String key) {
    Object o = objects.get(key);
    if (o != null) {
      keys.remove(o);
      objects.remove(key);
      descriptions.remove(key);
      names.remove(key);
    }
    Enumeration e = objects.keys();
    // The dot makes sure that removing "a" also drops "a.b" but not "ab".
    key += '.';
    while (e.hasMoreElements()) {
      String s = (String) e.nextElement();
      if (s.startsWith(key)) {
        // Entries are removed from objects while objects.keys() is being enumerated; Hashtable
        // enumerations do not fail fast, which is what this loop relies on.
        o = objects.get(s);
        if (o != null) keys.remove(o);
        objects.remove(s);
        descriptions.remove(s);
        names.remove(s);
      }
    }
  }

  /**
   * Get the key of the given object.
   */
  public String getKey(Configurable obj) {
    return (String) keys.get(obj);
  }

  /**
   * Get the configurable object associated with the key. null is returned
   * if the object does not exist.
   */
  public Configurable getObject(String key) {
    return (Configurable) objects.get(key);
  }

  /**
   * Get the name of the Configurable object stored with the specified key.
   * null is returned if the object does not exist.
   */
  public String getName(String key) {
    return (String) names.get(key);
  }

  /**
   * Get the class name of the Configurable of the specified key.
   * null is returned if the object does not exist.
   */
  public String getClassName(String key) {
    Configurable o = (Configurable) objects.get(key);
    return (o == null) ? null : o.getClass().getName();
  }

  /**
   * Get the description of the Configurable of the specified key.
   * null is returned if the description does not exist or if the object does
   * not exist.
   */
  public String getDescription(String key) {
    return (String) descriptions.get(key);
  }

  /**
   * Get an Enumeration of all currently registered keys.
   */
  public Enumeration keys() {
    return names.keys();
  }

  /**
   * Save the configuration of a Configurable object in a file. The key
   * of the Configurable the Config belongs to determines the file name.
   *
   * @param config Config instance with current configuration
   */
  public void write(Config config) throws IOException {
    FileOutputStream fos = null;
    Configurable compo = config.getConfigurable();
    // If compo is not registered, key is null and fileForKey throws a NullPointerException before
    // any file is opened. Because of the finally block, listeners are still notified with that
    // null key.
    String key = (String) keys.get(compo);
    try {
      /* The file header consists of:
       *
       * utf: class name of Configurable instance
       * int: number of following items
       *
       * for each item:
       *   utf: name of the item
       *   utf: class name of item
       *   <item-specific data>
       */
      fos = new FileOutputStream(fileForKey(key));
      DataOutputStream dos = new DataOutputStream(fos);
      dos.writeUTF(compo.getClass().getName());
      dos.writeInt(config.itemNum());

      // Items are written in itemAt order, but read matches them by name and class, so reordering
      // items in a Config does not break existing files.
      for (int i=0; i<config.itemNum(); i++) {
        ConfigItem item = config.itemAt(i);
        dos.writeUTF(item.getName());
        dos.writeUTF(item.getClass().getName());
        item.writeTo(dos);
      }
    } finally {
      if (fos != null) try { fos.close(); } catch (IOException e) {}
      // Listeners are notified from finally, so they hear about the new config even when writing
      // failed partway and left a truncated file.
      notifyConfigurationChangedListeners(this, key, config);
    }
  }

  /*
   * Read the configuration for the specified Configurable object
   * @param key key under which this Configurable is registered
   * @see Config
   */
  private boolean read(String key) throws IOException {
    Configurable obj = (Configurable) objects.get(key);
    // Items are read into the Config that the object currently returns. Items that are missing
    // from the file keep their present values.
    Config config = obj.getConfig();
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(fileForKey(key));
      DataInputStream dis = new DataInputStream(fis);

      // The file must start with the exact class name of the registered object. A file saved by a
      // different class is rejected, and read returns false through the IOException handler below.
      if (!dis.readUTF().equals(obj.getClass().getName()))
        throw new IOException("Couldn't read configuration file "+fileForKey(key)+" (wrong class)");

      int n = dis.readInt();
      for (int i=0; i<n; i++) {
        String itemName = dis.readUTF();
        String itemClassName = dis.readUTF();

        int j = 0;
        while (j < config.itemNum()) {
          ConfigItem item = config.itemAt(j);
          // A match needs both the same name and the same class name. Only the first matching item
          // receives the data.
          if (item.getName().equals(itemName) && item.getClass().getName().equals(itemClassName)) {
            config.itemAt(j).readFrom(dis);
            break;
          }
          j++;
        }
        if (j < config.itemNum()) continue;
        // Unknown item: let a fresh instance of its class skip the data
        try {
          // Unknown items are skipped by a fresh instance, so the class must exist and have a
          // public no-argument constructor. Any failure, including the default skip that throws,
          // aborts the read with false, and setConfig is never called. Items already read stay
          // changed in the Config.
          Class itemClass = Class.forName(itemClassName);
          if (itemClass == null) return false;
          ((ConfigItem) itemClass.newInstance()).skip(dis);
        } catch (NoSuchMethodError nsme) {
          return false;
        } catch (Exception e) {
          return false;
        }
      }
      // This runs only once every item has been consumed.
      obj.setConfig(config);
      notifyConfigurationChangedListeners(this, key, config);
    } catch (IOException e) {
      return false;
    } finally {
      if (fis != null) try { fis.close(); } catch (IOException e) {}
    }
    return true;
  }

  /**
   * Reset the configuration of an object to its defaults.
   */
  public boolean resetToDefaults(String key) {
    Configurable obj = (Configurable) objects.get(key);
    if (obj == null) return false;
    // The object is reset even when there is no file. Listeners are notified only if a file
    // existed, and they are notified before the deletion is attempted.
    obj.resetConfig();
    File f = fileForKey(key);
    if (!f.exists()) return true;
    notifyConfigurationChangedListeners(this, key, null);
    return f.delete();
  }

  /**
   * Remove the configuration file of an object and all files starting with
   * <i>key</i> followed by a dot from this ConfigurationManager's
   * configuration directory.
   *
   * @return false if the configuration file (the file named exactly after
   * <i>key</i>) existed and could not be deleted
   */
  public boolean destroy(String key) {
    boolean result = true;
    File f = fileForKey(key);
    if (f.exists()) result = f.delete();
    // dir.list() returns null if the directory is missing or unreadable: there are no files then.
    String[] s = dir.list();
    if (s == null) s = new String[0];
    String prefix = key + '.';
    // Deletion failures for dotted sub-keys are ignored. Only the file for key itself affects the
    // result.
    for (int i=0; i<s.length; i++) if (s[i].startsWith(prefix))
      new File(dir, s[i]).delete();
    remove(key);
    notifyConfigurationChangedListeners(this, key, null);
    return result;
  }

  /*
   * Get the file that is used to store the configuration for the
   * specified key. The empty key is stored as "-Root-".
   */
  private File fileForKey(String key) {
    // An empty name cannot be a file name. The empty key therefore maps to "-Root-", so a real key
    // spelled "-Root-" would share that file.
    if (key.length() == 0) key = "-Root-";
    return new File(dir, key);
  }

  /**
   * Add a listener of ConfigurationChangedEvent events. They will be sent if
   * the configuration of an object changes.
   */
  public void addConfigurationChangedListener(ConfigurationChangedListener l) {
    configurationChangedListeners.addElement(l);
  }

  /**
   * Remove a listener of ConfigurationChangedEvent events.
   */
  public void removeConfigurationChangedListener(ConfigurationChangedListener l) {
    configurationChangedListeners.removeElement(l);
  }

  /*
   * Notify all ConfigurationChangedListeners of changes in the configuration of
   * an object
   */
  private void notifyConfigurationChangedListeners(Object source, String key, Config config) {
    ConfigurationChangedEvent cce = new ConfigurationChangedEvent(source, key, config);
    // Listeners run synchronously in the order they were added. A listener that throws stops the
    // rest, and the exception propagates out of write, read, resetToDefaults or destroy.
    for (int i=0; i<configurationChangedListeners.size(); i++)
      ((ConfigurationChangedListener) configurationChangedListeners.elementAt(i)).configurationChanged(cce);
  }

  /**
   * Get access to the configuration of an active object.
   * The getConfig method of the Configurable object is called and the
   * owner of the returned Config instance is set.
   */
  public Config getConfig(String key) {
    Configurable obj = getObject(key);
    if (obj == null) return null;
    Config config = obj.getConfig();
    if (config == null) return null;
    // The owner is set on every call so that the Config can later be written back and can reach
    // this manager for remote calls.
    config.setOwner(obj, key, this);
    return config;
  }

  /**
   * Set the configuration of an active object.
   * The setConfig method of the corresponding object will be called.
   */
  public String setConfig(Config conf) {
    Configurable obj = conf.getConfigurable();
    if (obj == null) return "Object not found";
    return obj.setConfig(conf);
  }

  public String getAppName() {
    return appname;
  }

  public String getProperty(String key) {
    return (String) props.get(key);
  }

  /**
   * Set the value of the specified property.
   */
  public void putProperty(String key, String value) {
    props.put(key, value);
  }
}
