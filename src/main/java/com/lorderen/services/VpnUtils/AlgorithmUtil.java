package com.lorderen.services.VpnUtils;

import android.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC decryption with the IV of the current message. The messages carry their own padding, so
 * the cipher adds and removes none.
 */
public class AlgorithmUtil {

    private static final String TAG = AlgorithmUtil.class.getSimpleName();
    private static final AlgorithmUtil instance = new AlgorithmUtil();

    private byte[] iv;

    public static AlgorithmUtil getInstance() {
        return instance;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Null when the key, the IV or the data's length does not fit the cipher.
     */
    public byte[] aesDecryptData(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.w(TAG, "Unable to decrypt: " + e);
            return null;
        }
    }
}
