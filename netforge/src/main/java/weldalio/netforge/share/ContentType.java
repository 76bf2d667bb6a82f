package weldalio.netforge.share;

/**
 * Describes the Content-Type of a file or message.
 */
public class ContentType {
	/**
	 * All fields start as null and nothing here fills or checks them.
	 */
	public String type;
	public String coding;
	public String suffix;
}
