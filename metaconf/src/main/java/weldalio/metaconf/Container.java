package weldalio.metaconf;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Configurable Containers should implement this interface. A container
 * is a Configurable holding a list of other Configurable objects
 * (usually instances of other classes, but this is not required).
 */
public interface Container extends Configurable {

  /**
   * Get an Enumeration containing all cartridges of this Container instance.
   */
  public Enumeration cartridges();

  /**
   * Create a cartridge of the specified class and name and add it to this container.
   *
   * @return true if the container has accepted the name, false if the name
   * has been refused. The cartridge should not be added in this case.
   */
  public boolean put(String className, String name);

  /**
   * Remove the specified key from the container.
   *
   * @return true if key was found.
   */
  public boolean remove(String key);

  /**
   * Remove all cartridges from the container.
   */
  public void removeAll();

  /**
   * Get the cartridge associated with the name (not the superclass or classname!)
   */
  public Configurable cartridgeForName(String sc);

  /**
   * Get the key for the given cartridgeName.
   */
  public String keyForName(String cn);

  /**
   * Get the class name of the superclass of incorporated cartridges.
   */
  public String cartridgeBaseClassName();

  /**
   * Add the names of the preconfigured cartridge classes to the given Vector.
   */
  public void addDefaultClassNames(Vector v);
}
