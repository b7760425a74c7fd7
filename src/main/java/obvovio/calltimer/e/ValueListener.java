/*
 * Single-method callback that receives one int value from its caller.
 */
package obvovio.calltimer.e;

public interface ValueListener {
    public void onValue(int value);
}
