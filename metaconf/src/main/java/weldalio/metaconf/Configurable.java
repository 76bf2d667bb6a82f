package weldalio.metaconf;

/**
 * The interface to be implemented by a (main) class that can be
 * configured at runtime.
 */
public interface Configurable {

  /**
   * Get the current configuration of this object. Multiple calls to
   * this method are allowed before any corresponding calls to
   * setConfig or before the corresponding object is destroyed.
   */
  public Config getConfig();

  /**
   * Set a new configuration for this object. This method may be called
   * synchronously by the user interface after it calls getConfig, or
   * asynchronously without any previous getConfig call, for example
   * whenever the configuration files are read from disk.
   */
  public String setConfig(Config cfg);

  /**
   * Reset the internal state of this object to its defaults.
   */
  public void resetConfig();
}
