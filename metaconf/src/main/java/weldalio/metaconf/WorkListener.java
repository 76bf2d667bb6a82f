package weldalio.metaconf;

/**
 * A WorkListener is notified when a background task starts and stops.
 *
 */
public interface WorkListener {

	/**
	 * Paired with workStopped for the same background task.
	 */
	public void workStarted();

	public void workStopped();
}
