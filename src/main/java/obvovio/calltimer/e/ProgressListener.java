/*
 * Single-method callback that receives an int progress value from its caller.
 */
package obvovio.calltimer.e;

public interface ProgressListener {
    public void onProgress(int progress);
}
