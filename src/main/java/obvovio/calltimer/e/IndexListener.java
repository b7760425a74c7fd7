/*
 * Single-method callback that receives an int position from its caller.
 */
package obvovio.calltimer.e;

public interface IndexListener {
    public void onIndex(int position);
}
