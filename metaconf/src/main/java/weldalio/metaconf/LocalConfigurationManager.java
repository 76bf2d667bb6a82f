package weldalio.metaconf;

import java.io.IOException;

/**
 * The interface to a local ConfigurationManager.<p>
 *
 * The object database functions have been extracted to this
 * subinterface, so the user can address non-local tuple managers,
 * too.<p>
 */
public interface LocalConfigurationManager extends ConfigurationManager {

  /**
   * Register a new Configurable instance with a key, a name
   * and a description.<p>
   *
   * Also call the <i>resetConfig</i> method of the Configurable object
   * to make sure its internal state is always reset to
   * its defaults if the user has no special configuration.<p>
   *
   * This method should fail and return false if the key is already registered.
   *
   * @see Configurable#resetConfig
   */
  public boolean add(String key, String cn, Configurable obj, String descr) throws IOException;

  /**
   * Get the key of the given object.
   */
  public String getKey(Configurable obj);

  /**
   * Get the configurable object associated with the key. null is returned
   * if the object does not exist.
   */
  public Configurable getObject(String key);
}
