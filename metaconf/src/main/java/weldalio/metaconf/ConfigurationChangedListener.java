package weldalio.metaconf;

import java.util.EventListener;

/**
 * An interface to the receiver of ConfigurationChangedEvent instances
 * created by a ConfigurationManager if the configuration of an object
 * has been changed.
 *
 * @see ConfigurationChangedEvent
 * @see ConfigurationManager
 */
public interface ConfigurationChangedListener extends EventListener {

  /**
   * The configuration of an object has changed.
   *
   * @see ConfigurationManager#addConfigurationChangedListener
   * @see ConfigurationManager#removeConfigurationChangedListener
   */
  public void configurationChanged(ConfigurationChangedEvent e);
}
