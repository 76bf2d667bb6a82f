package weldalio.metaconf;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The interface to a global or local ConfigurationManager. A ConfigurationManager
 * has a database of (key, name, className, description, Configurable)
 * tuples and a set of methods to
 * get a string property (like an INI file) and to
 * retrieve the tuples based on their keys.<p>
 *
 * All functions involving the handling of new Configurable objects are
 * part of the LocalConfigurationManager interface.
 *
 * @see LocalConfigurationManager
 */
public interface ConfigurationManager {

  /**
   * Remove the class name, description and the Configurable object
   * associated with the key.
   */
  public void remove(String key);

  /**
   * Get the name of the Configurable object stored with the specified key.
   */
  public String getName(String key);

  /**
   * Get the class name of the Configurable of the specified key.
   */
  public String getClassName(String key);

  /**
   * Get the description of the Configurable of the specified key.
   */
  public String getDescription(String key);

  /**
   * Get an Enumeration of all currently registered keys.
   */
  public Enumeration keys();

  /**
   * Get access to the configuration of a Configurable object.
   */
  public Config getConfig(String key);

  /**
   * Set the configuration of a Configurable object.
   */
  public String setConfig(Config cfg);

  /**
   * Save the configuration of a Configurable object.
   *
   * @param config Config instance with current configuration
   */
  public void write(Config config) throws IOException;

  /**
   * Reset the configuration of an object to its defaults.
   */
  public boolean resetToDefaults(String key);

  /**
   * Remove the configuration of an object and all configurations whose
   * keys start with <i>key</i> followed by a dot.
   *
   * @return false if the configuration of the object could not be deleted
   */
  public boolean destroy(String key);

  /**
   * Add a listener of ConfigurationChangedEvent events. They will be sent if
   * the configuration of an object changes.
   */
  public void addConfigurationChangedListener(ConfigurationChangedListener l);

  /**
   * Remove a listener of ConfigurationChangedEvent events.
   */
  public void removeConfigurationChangedListener(ConfigurationChangedListener l);

  /**
   * Get the name of the application.
   */
  public String getAppName();

  /**
   * Get the value of the specified property. If the property doesn't exist,
   * NULL will be returned.
   */
  public String getProperty(String key);
}
