/*
 * Loads the native library a on class initialization; a() is native.
 */
package obvovio.calltimer.Numbering;

public class NativeKeyProvider implements KeyProvider {

    static {
        System.loadLibrary("a");
    }

    @Override
    public native byte[] a();
}
