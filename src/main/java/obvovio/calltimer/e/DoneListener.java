/*
 * Single-method callback that signals completion without passing any value.
 */
package obvovio.calltimer.e;

public interface DoneListener {
    public void onDone();
}
