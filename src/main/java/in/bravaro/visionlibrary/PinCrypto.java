package in.bravaro.visionlibrary;

import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Slow salted derivation of the app-lock PIN; only the salt and the derived hash are stored.
 */
final class PinCrypto {
    static byte[] derive(String pin, byte[] salt) throws Exception { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)).getEncoded(); }
    /**
     * Derives again and compares in constant time.
     */
    static boolean matches(String pin, byte[] salt, byte[] hash) throws Exception { return MessageDigest.isEqual(derive(pin, salt), hash); }
}
