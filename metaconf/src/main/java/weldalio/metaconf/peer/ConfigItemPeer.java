package weldalio.metaconf.peer;

import weldalio.metaconf.ConfigItem;
import weldalio.metaconf.ConfigurationManager;

/**
 * The abstract interface to peers.
 */

public interface ConfigItemPeer {

    /**
     * Set the configuration item for which this peer manages the data
     * visualization in the GUI.
     */

    public void setTarget(ConfigItem target);

    /**
     * Gives the peer access to the ConfigurationManager currently used
     * by the client.
     */

    public void setConfigurationManager(ConfigurationManager cm);
}
