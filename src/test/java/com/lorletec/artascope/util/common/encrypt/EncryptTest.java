/*
 * Checks the AES helpers in CBC and ECB modes, and the RSA helpers, whose key strings must decode
 * with the standard Java key specs. XLog is initialised before each test because the helpers
 * report failures through it.
 */
package com.lorletec.artascope.util.common.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.elvishew.xlog.XLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EncryptTest {

    /** Error paths log through XLog, which the app's start (AtlasApplicationProxy) sets up. */
    @Before
    public void initXLog() {
        XLog.init();
    }

    @Test
    public void aesRoundTripsByCbcAndEcbAndAWrongKeyGivesNull() {
        // the Storage plugin's secret: a given one, or the Android ID (16 hex characters)
        String secret = "979b70e444b86aa5";
        String value = "{\"token\":\"abc-123\",\"n\":42}";
        String cbc = AESUtils.encryptByCBC(value, secret);
        assertEquals(value, AESUtils.decryptByCBC(cbc, secret));
        // the IV is all zeros: the same value always gives the same text
        assertEquals(cbc, AESUtils.encryptByCBC(value, secret));
        String ecb = AESUtils.encryptByECB(value, secret);
        assertEquals(value, AESUtils.decryptByECB(ecb, secret));
        // The same key and value give different ciphertext in the two modes.
        assertNotEquals(cbc, ecb);
        // A different 16-character key makes decryption fail, and the helper reports this as null
        // instead of throwing.
        assertNull(AESUtils.decryptByCBC(cbc, "0000000000000000"));
        // A five-character key is not a valid AES key length, so encryption also gives null.
        assertNull(AESUtils.encryptByECB(value, "short"));
    }

    @Test
    public void rsaKeyPairGivesKeyStringsThatDecodeToTheSame2048BitPair() throws Exception {
        Map<String, Object> keyMap = RSAUtils.genKeyPair();
        String publicKey = RSAUtils.getPublicKey(keyMap);
        String privateKey = RSAUtils.getPrivateKey(keyMap);
        // The basic java.util.Base64 decoder rejects line breaks, so the key strings must be
        // single-line for the decoding below.
        assertFalse(publicKey.contains("\n"));

        KeyFactory factory = KeyFactory.getInstance("RSA");
        // The public key string is a Base64 X.509 encoding; the private one is a Base64 PKCS#8
        // encoding.
        RSAPublicKey pub = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        RSAPrivateKey pri = (RSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        assertEquals(2048, pub.getModulus().bitLength());
        // Equal moduli show that both strings come from the same pair.
        assertEquals(pub.getModulus(), pri.getModulus());
        // Each genKeyPair call makes a fresh pair.
        assertNotEquals(publicKey, RSAUtils.getPublicKey(RSAUtils.genKeyPair()));
    }
}
