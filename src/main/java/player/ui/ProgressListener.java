package player.ui;

/** Told which option of a menu of type {@code action} was picked. */
public interface ProgressListener {
    /**
     * action is an Integer, so it may arrive as null.
     */
    void onItemUpdate(Object item, int index, Integer action);
}
