/*
 * Lazily creates one shared NativeKeyProvider with double-checked locking on the volatile field.
 * An Exception during construction becomes a BlablablaException and leaves the field null, so a
 * later call tries again.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

public class Blablabla {

    private static volatile KeyProvider instance;

    public static KeyProvider getKeyProvider(Context context) throws BlablablaException {
        if (instance == null) {
            synchronized (KeyProvider.class) {
                if (instance == null) {
                    try {
                        instance = new NativeKeyProvider();
                    } catch (Exception e) {
                        throw new BlablablaException("Error to get encryptor");
                    }
                }
            }
        }
        return instance;
    }

    public static class BlablablaException extends Exception {

        public BlablablaException(String message) {
            super(message);
        }
    }
}
