package weldalio.metaconf;

import java.io.Serializable;
import java.util.EventObject;

/**
 * An instance of ConfigurationChangedEvent is sent to ConfigurationChangedListener
 * instances whenever the configuration of an object has changed.
 *
 * @see ConfigurationChangedListener
 * @see ConfigurationManager
 */
public class ConfigurationChangedEvent extends EventObject implements Serializable {

  /**
   * The key of the Configurable whose configuration changed, as registered with the manager.
   */
  private String key;
  private Config conf;

  /**
   * conf may be null. DirConfigurationManager passes null after a reset to defaults or a destroy,
   * and listeners must handle that case.
   */
  ConfigurationChangedEvent(Object source, String key, Config conf) {
    super(source);
    this.key = key;
    this.conf = conf;
  }

  /**
   * Get the key of the Configurable object whose configuration has changed.
   */
  public String getKey() {
    return key;
  }

  /**
   * Get the new configuration. A NULL value means that
   * the configuration has been reset to the defaults or destroyed.
   */
  public Config getNewConfig() {
    return conf;
  }
}
