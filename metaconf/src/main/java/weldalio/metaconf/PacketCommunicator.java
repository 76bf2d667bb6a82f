package weldalio.metaconf;

/**
 * A configuration manager implementing this interface forwards procCall and
 * funcCall invocations of ConfigItem objects to their remote counterparts.
 */
public interface PacketCommunicator {

  /**
   * Call procCall on a remote object.
   */
  public void procCall(ConfigItem obj, int rpccode, Object arg);

  /**
   * Call funcCall on a remote object.
   */
  public Object funcCall(ConfigItem obj, int rpccode, Object arg);
}
