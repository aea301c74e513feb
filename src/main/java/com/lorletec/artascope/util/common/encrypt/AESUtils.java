/*
 * Encrypts and decrypts strings with AES in CBC and ECB modes, always with PKCS5 padding. Each
 * mode has an encrypt method that returns Base64 text and a decrypt method that turns that text
 * back into a UTF-8 string. Key bytes come straight from the secret key string, so its encoded
 * length must be a valid AES key size (16, 24 or 32 bytes). A missing cipher or a null result from
 * EncryptUtils is logged under TAG and returned as null rather than thrown.
 */
package com.lorletec.artascope.util.common.encrypt;

import android.util.Base64;

import com.blankj.utilcode.util.EncryptUtils;
import com.elvishew.xlog.XLog;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class AESUtils {
    public static final String TAG= "AESUtils";

    private static final String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";
    private static final String AES_ECB_PKCS5_PADDING = "AES/ECB/PKCS5Padding";

    // 加密 CBC（IV 为全零）
    public static String encryptByCBC(String data, String secretKey) {
        Cipher cipher;
        try {
            // The Cipher is built only to read its block size; EncryptUtils does the actual
            // encryption with its own cipher.
            cipher  = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            XLog.tag(TAG).e(e);
            return null;
        }

        // A new byte array is zero-filled and sized by getBlockSize(), so for AES the IV is 16
        // bytes.
        byte[] iv = new byte[cipher.getBlockSize()];
        byte[] result = EncryptUtils.encryptAES(data.getBytes(), secretKey.getBytes(), AES_CBC_PKCS5_PADDING, iv);
        if (result == null) {
            XLog.tag(TAG).e("encrypt aes by CBC error, data = " + data);
            return null;
        }
        // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline; the decode
        // calls in this class accept that form.
        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    // 解密 CBC（IV 为全零）
    public static String decryptByCBC(String encData, String secretKey) {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            XLog.tag(TAG).e(e);
            return null;
        }

        // Decryption has to use the same block-sized IV as encryptByCBC, or the first block will
        // not match the original.
        byte[] iv = new byte[cipher.getBlockSize()];
        // Base64.decode throws IllegalArgumentException on malformed input, and unlike a null
        // decryption result that exception is not caught here.
        byte[] result = EncryptUtils.decryptAES(Base64.decode(encData, Base64.DEFAULT), secretKey.getBytes(), AES_CBC_PKCS5_PADDING, iv);
        if (result == null) {
            XLog.tag(TAG).e("decrypt aes by CBC error, data = " + encData);
            return null;
        }
        return new String(result, StandardCharsets.UTF_8);
    }

    // 加密 ECB
    public static String encryptByECB(String data, String secretKey) {
        // ECB mode takes no IV, hence the null argument; the secret key string must match the one
        // used by decryptByECB.
        byte[] result = EncryptUtils.encryptAES(data.getBytes(), secretKey.getBytes(), AES_ECB_PKCS5_PADDING, null);
        if (result == null) {
            XLog.tag(TAG).e("encrypt aes by ECB error, data = " + data);
            return null;
        }
        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    // 解密 ECB
    public static String decryptByECB(String encData, String secretKey) {
        // Expects the Base64 text produced by encryptByECB and converts the decrypted bytes with
        // UTF-8, the default charset that getBytes() uses on Android.
        byte[] result = EncryptUtils.decryptAES(Base64.decode(encData, Base64.DEFAULT), secretKey.getBytes(), AES_ECB_PKCS5_PADDING, null);
        if (result == null) {
            XLog.tag(TAG).e("decrypt aes by ECB error, data = " + encData);
            return null;
        }
        return new String(result, StandardCharsets.UTF_8);
    }
}
