/*
 * Keeps one RSA key pair in the Android KeyStore under a fixed alias, exports its public key as
 * PEM, and decrypts server messages that use a hybrid format. In that format an RSA-encrypted hex
 * string carries an AES key and IV, followed by an AES-CBC ciphertext. The key pair id is a random
 * UUID kept in private SharedPreferences. getPublicKeyPem creates the pair lazily, using a
 * double-checked lock so that concurrent first calls generate it once. Generation uses
 * KeyGenParameterSpec on API 23 and above and KeyPairGeneratorSpec below that.
 */
package com.pelnetro.smartaccesssdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.pelnetro.smartaccesssdk.support.HexUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Helper class for Android KeyStore operations.
 */
final class KeyStoreHelper {
    /**
     * Every lookup, generation and decryption uses this single alias, so there is at most one key
     * pair per app.
     */
    private static final String KEY_ALIAS = "com.pelnetro.smartaccesssdk.SmartAccessAlias";
    private static final String KEYSTORE_PROVIDER_ANDROID = "AndroidKeyStore";
    /**
     * The provider tried first for the RSA cipher; getRsaCipher falls back to the default provider
     * when it is not installed.
     */
    private static final String KEYSTORE_PROVIDER_BOUNCY_CASTLE_WORKAROUND = "AndroidKeyStoreBCWorkaround";
    private static final String SENSITIVE_STORAGE_KEY = "com.pelnetro.smartaccesssdk.sensitiveStorage";
    private static final String KEY_PAIR_ID_KEY = "keyPairId";
    /**
     * Serialises key generation, for example between the constructor's background thread and a
     * payload build on another thread.
     */
    private static final Object LOCK = new Object();

    /**
     * Resolves to RSA/ECB/PKCS1Padding. It matches the block mode and a padding allowed at
     * generation, and it is also sent to the server inside the key payload.
     */
    private static final String TRANSFORMATION_ASYMMETRIC =
            String.format("%s/%s/%s", KeyProperties.KEY_ALGORITHM_RSA,
                    KeyProperties.BLOCK_MODE_ECB,
                    KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);

    static String decryptMessage(String message) {
        // The first three hex digits give the length of the RSA-encrypted symmetric key
        final int keySizeStringLength = 3;
        final String keySizeString = message.substring(0, keySizeStringLength);
        final Integer keySize = Integer.valueOf(keySizeString, 16);
        message = message.substring(keySizeStringLength);
        // Layout: 3 hex digits giving a length L, then L characters of Base64 RSA ciphertext, then
        // Base64 AES ciphertext. For example, "158" gives 344 characters, which is the Base64
        // length of the 256-byte block that a 2048-bit key produces. Input shorter than the stated
        // lengths throws StringIndexOutOfBoundsException.
        final String keyEncoded = message.substring(0, keySize);

        final String cipherText = message.substring(keySize);
        final byte[] symmetricKeyIv =
                HexUtils.fromHex(new String(decryptWithPrivateKey(keyEncoded), StandardCharsets.UTF_8));
        // The RSA plaintext is itself hex. Once decoded, its first 32 bytes are an AES-256 key and
        // the rest is the IV, for example 48 bytes in total giving a 16-byte IV.
        final byte[] symmetricKey = Arrays.copyOf(symmetricKeyIv, 32);
        final byte[] symmetricIv = Arrays.copyOfRange(symmetricKeyIv, 32, symmetricKeyIv.length);
        return new String(decryptAes(cipherText, symmetricKey, symmetricIv), StandardCharsets.UTF_8);
    }

    /**
     * Some devices lack the workaround provider; NoSuchProviderException then selects the platform
     * default for the same transformation.
     */
    static Cipher getRsaCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        try {
            return Cipher.getInstance(getTransformation(), KEYSTORE_PROVIDER_BOUNCY_CASTLE_WORKAROUND);
        }
        catch (NoSuchProviderException e) {
            return Cipher.getInstance(getTransformation());
        }
    }

    /**
     * Decodes the Base64 text without line wrapping and decrypts it with AES/CBC/PKCS5Padding. Any
     * failure, such as a bad IV length or bad padding, is rethrown as a RuntimeException.
     */
    static byte[] decryptAes(String encryptedData, byte[] symmetricKey, byte[] symmetricIv) {
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(symmetricIv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(symmetricKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] msg = Base64.decode(encryptedData, Base64.NO_WRAP);
            return cipher.doFinal(msg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the KeyStore private key under the fixed alias. If no key exists, the null entry causes
     * an exception that is wrapped in a RuntimeException like the other failures.
     */
    static byte[] decryptWithPrivateKey(String encryptedData) {
        try {
            final KeyStore.PrivateKeyEntry keyPairEntry = getPrivateKeyEntry(KEY_ALIAS);

            PrivateKey privateKey = keyPairEntry.getPrivateKey();
            Cipher cipher = getRsaCipher();
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(Base64.decode(encryptedData, Base64.NO_WRAP));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String getTransformation() {
        return TRANSFORMATION_ASYMMETRIC;
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory value is visible at once, so the
     * second getString returns the UUID just created.
     */
    static String getOrCreateKeyPairId(final Context context) {
        SharedPreferences sensitiveStorage =
                context.getSharedPreferences(SENSITIVE_STORAGE_KEY, Context.MODE_PRIVATE);
        if (sensitiveStorage.getString(KEY_PAIR_ID_KEY, null) == null) {
            sensitiveStorage.edit().putString(KEY_PAIR_ID_KEY, UUID.randomUUID().toString()).apply();
        }
        return sensitiveStorage.getString(KEY_PAIR_ID_KEY, null);
    }

    /**
     * getEncoded yields the X.509 SubjectPublicKeyInfo bytes. Base64.DEFAULT wraps lines and ends
     * with a newline, so the END marker starts on its own line.
     */
    static String toPublicKeyPem(Key publicKey) {
        return "-----BEGIN PUBLIC KEY-----\n"
                +
                Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT)
                +
                "-----END PUBLIC KEY-----\n";
    }

    /**
     * Checks without the lock first, then checks again inside it, so only one thread generates the
     * key. A new pair supplies its public key directly; an existing entry supplies it through its
     * certificate.
     */
    static String getPublicKeyPem(final Context context) {
        PublicKey publicKey;
        KeyStore.PrivateKeyEntry keyPairEntry = getPrivateKeyEntry(KEY_ALIAS);
        if (keyPairEntry == null) {
            synchronized (LOCK) {
                keyPairEntry = getPrivateKeyEntry(KEY_ALIAS);
                if (keyPairEntry == null) {
                    KeyPair keyPair = generateKeyPair(context, KEY_ALIAS);
                    publicKey = keyPair.getPublic();
                }
                else {
                    publicKey = keyPairEntry.getCertificate().getPublicKey();
                }
            }
        }
        else {
            publicKey = keyPairEntry.getCertificate().getPublicKey();
        }
        return toPublicKeyPem(publicKey);
    }

    static KeyPair generateKeyPair(final Context context, final String keyAlias) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return generateKeyPairApi23(context, keyAlias);
        } else {
            return generateKeyPairLegacy(context, keyAlias);
        }
    }

    /**
     * Generates a 2048-bit RSA key with exponent F4 (65537) for encryption and decryption, with
     * ECB, PKCS1 or OAEP padding, and SHA-1/SHA-2 digests. The listed exceptions return null.
     */
    @TargetApi(value = Build.VERSION_CODES.M)
    static KeyPair generateKeyPairApi23(final Context context, final String keyAlias) {
        try {
            String provider = KEYSTORE_PROVIDER_ANDROID;
            KeyPairGenerator keyPairGenerator =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, provider);
            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                            .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1, KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256,
                                    KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                            .build());

            return keyPairGenerator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            return null;
        }
    }

    /**
     * Builds a self-signed certificate, named CN plus the alias, valid for 20 years from now, with
     * a serial number taken from the absolute value of the alias hash.
     */
    static KeyPair generateKeyPairLegacy(final Context context, final String keyAlias) {
        try {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 20);
            String provider = KEYSTORE_PROVIDER_ANDROID;
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keyAlias)
                    .setSubject(new X500Principal("CN=" + keyAlias))
                    .setSerialNumber(BigInteger.valueOf(Math.abs(keyAlias.hashCode())))
                    .setStartDate(start.getTime()).setEndDate(end.getTime()).build();
            KeyPairGenerator keyPairGenerator =
                    KeyPairGenerator.getInstance("RSA", provider);
            keyPairGenerator.initialize(spec);
            return keyPairGenerator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            return null;
        }
    }

    /**
     * Loads the KeyStore on every call. Returns null when the alias is absent, when the entry is
     * not a private-key entry, or when any exception occurs; in that last case the stack trace is
     * printed.
     */
    static KeyStore.PrivateKeyEntry getPrivateKeyEntry(final String keyAlias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID);
            keyStore.load(null);
            final KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
            if (entry == null) {
                return null;
            }
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
            else {
                return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
