/*
 * Interface with a single byte-array method, implemented natively by NativeKeyProvider.
 */
package obvovio.calltimer.Numbering;

public interface KeyProvider {
    byte[] a();
}
