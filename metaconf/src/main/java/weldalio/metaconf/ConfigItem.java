package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The interface and abstract base class for items of a Config.<p>
 *
 * @see Config
 */
public abstract class ConfigItem implements Serializable {

  /**
   * name and the class name together identify an item in a saved configuration, so renaming an
   * item means its stored data is no longer matched on reading.
   */
  protected String name;
  protected String desc;

  /**
   * Both display flags default to true; the setters return this so calls can be chained.
   */
  protected boolean showName = true;
  protected boolean showDesc = true;

  /** The Config object to which this item belongs */
  Config config;

  /** Create an item with no name and no description */
  protected ConfigItem() {}

  /** Create an item */
  public ConfigItem(String name, String description) {
    this.name = name;
    this.desc = description;
  }

  /**
   * Write the internal state of this object to the specified DataOutputStream.
   */
  protected void writeTo(DataOutputStream out) throws IOException {}

  /**
   * Read the internal state of this object from the specified DataInputStream.
   */
  protected void readFrom(DataInputStream in) throws IOException {}

  /**
   * Skip the internal state of this object in the specified DataInputStream.
   * This method is used when reading a configuration file where data
   * for non-existant objects is encountered.
   */
  protected void skip(DataInputStream in) throws IOException {
    // Skipping is opt-in. A subclass that can appear in files read by a newer or older Config must
    // override this and consume exactly the bytes its writeTo produces, or the rest of the stream
    // will be misread.
    throw new IOException("Class " + getClass().getName() +
                          " does not support skipping of unknown ConfigItem chunks.");
  }

  /**
   * Whether this item needs default actions. The default implementation
   * returns false.
   */
  public boolean needsDefaultActions() { return false; }

  /**
   * Show a label for this item if true is passed in.
   */
  public ConfigItem showName (boolean flag) { showName = flag; return this; }

  /**
   * Whether a label is shown for this item.
   */
  public boolean showName () { return showName; }

  /**
   * Get the label text of this item.
   */
  public String getName () { return name; }

  /**
   * Set the label text of this item.
   */
  void setName (String name) { this.name = name; }

  /**
   * Show the description of this item if true is passed in.
   */
  public ConfigItem showDescription (boolean flag) { showDesc = flag; return this; }

  /**
   * Whether the description of this item is shown.
   */
  public boolean showDescription () { return showDesc; }

  /**
   * Get the help text of this item.
   */
  public String getDescription () { return desc; }

  /**
   * Set the help text of this item.
   */
  void setDescription (String desc) { this.desc = desc; }

  /**
   * This method implements a simple remote procedure call mechanism. It is
   * invoked by remoteProcCall, either directly or through the
   * PacketCommunicator of the owning configuration manager.
   */
  public void procCall(int rpccode, Object arg) {}

  /**
   * Analogous to the procCall method for function calls.
   */
  public Object funcCall(int rpccode, Object arg) { return null; }

  /**
   * Used for automatic remote procCall calls. This method must be used
   * if the calling object should not have to know if it is running on
   * the client or on the server.
   */
  protected void remoteProcCall(int rpccode, Object arg) {
    // Dispatch depends on config.confman, so this item must already belong to a Config whose
    // manager is set; otherwise this line throws a NullPointerException.
    if (config.confman instanceof PacketCommunicator)
      ((PacketCommunicator) config.confman).procCall(this, rpccode, arg);
    else
      procCall(rpccode, arg);
  }

  /**
   * Used for automatic remote funcCall calls. This method must be used
   * if the calling object should not have to know if it is running on
   * the client or on the server.
   */
  protected Object remoteFuncCall(int rpccode, Object arg) {
    // Same dispatch as remoteProcCall. In the local case the return value comes straight from this
    // item's own funcCall, which returns null unless a subclass overrides it.
    if (config.confman instanceof PacketCommunicator)
      return ((PacketCommunicator) config.confman).funcCall(this, rpccode, arg);
    else
      return funcCall(rpccode, arg);
  }

  /**
   * Get the Config instance to which this object belongs.
   */
  public Config getConfig() { return config; }
}
