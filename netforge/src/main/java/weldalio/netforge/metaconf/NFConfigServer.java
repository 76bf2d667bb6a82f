package weldalio.netforge.metaconf;

/**
 * This server publishes NetForge's global configuration.
 */
public final class NFConfigServer extends MetaconfServer {
	
	public void init() {
		// Hands this server the configuration manager of the owning NetForge instance.
		super.confman = super.netForge.confman;
	}
}
