package game2;

/**
 * Single-method callback that receives an Effects instance to act on.
 */
public interface TaskListener {

	void handle(ConnectionThread effects);
}
