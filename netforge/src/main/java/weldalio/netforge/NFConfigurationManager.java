package weldalio.netforge;

import java.io.File;
import java.io.IOException;

import weldalio.metaconf.Configurable;
import weldalio.metaconf.DirConfigurationManager;

/**
 * NetForge's configuration manager: keeps the configuration files in
 * one directory. Registering an object never fails with an exception;
 * a configuration that cannot be read leaves the object at its defaults.
 */

public class NFConfigurationManager extends DirConfigurationManager {

  public NFConfigurationManager(File configDir) {
    super(configDir, "NetForge");
    putProperty("app.version", "0.40");
  }

  /**
   * An IOException while reading the configuration becomes false, so callers check the result and
   * the object keeps its defaults.
   */
  public boolean add(String key, String name, Configurable obj, String descr) {
    try { return super.add(key, name, obj, descr); }
    catch(IOException e) { return false; }
  }
}
