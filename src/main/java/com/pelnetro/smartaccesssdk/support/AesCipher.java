/*
 * Wraps AES in CBC mode through the javax.crypto API. Each call builds a key spec and an IV spec
 * from the given bytes, creates a fresh Cipher, initialises it and processes the whole input in a
 * single doFinal, and nothing is kept between calls.
 */
package com.pelnetro.smartaccesssdk.support;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Does encrypting/decrypting.
 */
public class AesCipher {

    /**
     * Decrypts the given input with the provided key.
     *
     * @param ivBytes        the Initialisation Vector
     * @param encryptionKey  the key to decrypt with
     * @param input the data to decrypt
     * @return the decrypted data
     */
    public static byte[] decrypt( byte[] ivBytes, byte[] encryptionKey, byte[] input)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The IV must be 16 bytes, the AES block size, or init throws
        // InvalidAlgorithmParameterException.
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        // The key length selects the AES variant and must be 16, 24 or 32 bytes; any other length
        // makes init throw InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(encryptionKey, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

        return cipher.doFinal(input);
    }
    public static byte[] encrypt( byte[] ivBytes, byte[] encryptionKey, byte[] input)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(encryptionKey, "AES");

        // PKCS5 padding fills the input up to whole 16-byte blocks, so a 20-byte input yields 32
        // bytes of ciphertext.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

        return cipher.doFinal(input);
    }
}
