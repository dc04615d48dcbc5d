package game2;

/**
 * Single-method callback that receives the ConnectionThread to act on.
 */
public interface TaskListener {

	void handle(ConnectionThread link);
}
