/*
 * Generates a 2048-bit RSA key pair and exports either half as Base64 text. genKeyPair stores both
 * keys in a map under PUBLIC_KEY and PRIVATE_KEY, and getPublicKey and getPrivateKey read the same
 * map back. They therefore need a map built by genKeyPair, or one that holds Key values under
 * those same names.
 */
package com.lorletec.artascope.util.common.encrypt;

import android.util.Base64;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * RSA非对称加密工具类
 */
public class RSAUtils {
    private static final String KEY_ALGORITHM = "RSA";
    /**
     * These map keys are shared by genKeyPair and the two getters, so a map built elsewhere must
     * use exactly these strings.
     */
    public static final String PUBLIC_KEY = "RSAPublicKey";
    public static final String PRIVATE_KEY = "RSAPrivateKey";

    /**
     * 生成2048位密钥对(公钥和私钥)
     *
     * @return 密钥对(公钥和私钥)
     */
    public static Map<String, Object> genKeyPair() {
        KeyPairGenerator keyPairGenerator;

        try {
            keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so genKeyPair declares no checked
            // exception to its callers.
            throw new RuntimeException(e.getCause());
        }

        // The modulus length in bits; it has to be set before generateKeyPair is called.
        keyPairGenerator.initialize(2048);

        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();

        Map<String, Object> keyMap = new HashMap<>(2);

        keyMap.put(PUBLIC_KEY, publicKey);
        keyMap.put(PRIVATE_KEY, privateKey);

        return keyMap;
    }

    /**
     * 获取私钥
     *
     * @param keyMap 密钥对
     * @return 私钥base64字符串
     */
    public static String getPrivateKey(Map<String, Object> keyMap) {
        Key key = (Key) keyMap.get(PRIVATE_KEY);
        try {
            // For an RSA private key, getEncoded gives the PKCS#8 encoding, and NO_WRAP keeps the
            // Base64 on a single line. A missing map entry makes requireNonNull throw, and that is
            // rethrown as a RuntimeException.
            return Base64.encodeToString(Objects.requireNonNull(key).getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * 获取公钥
     *
     * @param keyMap 密钥对
     * @return 公钥base64字符串
     */
    public static String getPublicKey(Map<String, Object> keyMap) {
        Key key = (Key) keyMap.get(PUBLIC_KEY);
        try {
            // For an RSA public key, getEncoded gives the X.509 SubjectPublicKeyInfo encoding,
            // which is sent as one unwrapped Base64 line.
            return Base64.encodeToString(Objects.requireNonNull(key).getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
