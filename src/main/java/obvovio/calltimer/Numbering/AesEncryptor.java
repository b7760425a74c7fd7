/*
 * Encrypts strings with AES in CBC mode and returns Base64 text, and decrypt reverses that. The
 * cipher uses no padding, so encrypt pads the UTF-8 bytes with zero bytes up to a multiple of 16,
 * and decrypt trims them off again. Both directions use the key and IV fixed at construction, so
 * text can only be decrypted with a key and IV equal to the ones that encrypted it.
 */
package obvovio.calltimer.Numbering;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    SecretKeySpec keySpec;
    IvParameterSpec ivSpec;
    /**
     * Created lazily by the first encrypt call and reused after that; decrypt builds its own
     * cipher instead.
     */
    Cipher cipher;


    /**
     * Uses the built-in key and a fresh random IV, so two instances made this way get different
     * IVs and cannot read each other's output.
     */
    public AesEncryptor() {
        this(null,generateIv());
    }


    public AesEncryptor(byte[] key, byte[] iv) {
        // A null key falls back to the built-in 16-byte key, which gives AES-128.
        this.keySpec = new SecretKeySpec(key == null ? new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00} : key, "AES");
        this.ivSpec = new IvParameterSpec(iv);
    }

    public String encrypt(String text) {

        String encoded = null;

        try {

            //cipher is not thread safe
            byte[] textBytes = text.getBytes("UTF8");

            byte[] paddedBytes = padToBlock(textBytes);

            if (cipher == null) {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            }

            // doFinal leaves the cipher reset to its initialized state with the same key and IV,
            // which is what lets the next encrypt call reuse it.
            byte[] encrypted = cipher.doFinal(paddedBytes);

            encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException");
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }

        return encoded;

    }

    public String decrypt(String text) {

        // Base64.DEFAULT matches the flag used when encoding, including the line breaks it
        // inserts.
        byte encrypted[] = Base64.decode(text, Base64.DEFAULT);
        byte plainText[] = null;
        Cipher c = createCipher(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        try {
            plainText = c.doFinal(encrypted);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }

        // trim() drops the trailing zero bytes added by padToBlock, and also any leading or
        // trailing spaces or control characters of the original text.
        return new String(plainText).trim();
    }

    private Cipher createCipher(int cipherMode, SecretKeySpec key,
                                IvParameterSpec iv) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(cipherMode, key, iv);
            return c;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte [] generateIv() {
        byte [] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    private byte[] padToBlock(byte[] textBytes) {

        int paddedSize = 16;
        int textLen = textBytes.length;
        // 5 bytes gives missing = 16 - 5 = 11 and a 16-byte result, and 20 bytes gives 12 and 32
        // bytes. A length of 0 or 16 gives missing = 16, which the next check treats as already
        // aligned.
        int missing = paddedSize - textLen % paddedSize;
        if(missing == paddedSize) {
            return textBytes;
        }
        byte[] paddedBytes = new byte[textLen + missing];
        System.arraycopy(textBytes, 0, paddedBytes, 0, textLen);
        for (int i = 0; i < missing; i++) {
            paddedBytes[textLen + i] = 0x00;
        }
        return paddedBytes;
    }

}
