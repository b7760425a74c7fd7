package obvovio.calltimer.Numbering;

/**
 * Notified when the numbering check ends, with whether the country is supported and its data
 * imported.
 */
public interface NumberingListener {
    void onChanged(boolean supported);
}
