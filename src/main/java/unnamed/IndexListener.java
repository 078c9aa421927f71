/*
 * Listener with callbacks for an index change and for finishing.
 */
package unnamed;

public interface IndexListener {
    void onFinished();

    void onIndexChanged(int index);
}
