package obvovio.calltimer.Numbering;

/**
 * Notified of changes, with whether the caller may close.
 */
public interface NumberingListener {
    void onChanged(boolean okToClose);
}
