/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android Keystore under a
 * fixed alias. encrypt and decrypt both get the key through getPrivateKeyEntry, which reuses an
 * existing RSA entry, deletes an entry that is not RSA or cannot be read, and generates a new pair
 * when none is present. A fixed prefix is encrypted ahead of the payload, so decrypting with the
 * wrong key surfaces as InvalidChecksumException. isEncryptionSupported runs a round trip once per
 * Context and caches the answer; AccountType checks it before calling encrypt or decrypt.
 */
package com.selvara.accountmanagement;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class KeyChain {
    private static final String KEY_ALIAS = "ripple";
    private static final String CIPHER_SPEC = "RSA/ECB/PKCS1Padding";
    // big enough to check if the key has been correctly read
    private static final byte[] MAGIC_NUMBER = new byte[]{0x72, 0x69, 0x70, 0x6c};
    /**
     * Keys are weak references, so the cache does not keep a Context alive; an entry whose Context
     * was collected never matches again.
     */
    private static HashMap<WeakReference<Context>, Boolean> encryptionSupportedCache = new HashMap<>();
    private final WeakReference<Context> contextRef;
    /**
     * Loaded lazily by getKeyStore and reused for later calls on this instance.
     */
    private KeyStore keyStore;

    public KeyChain(@NonNull Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    private KeyStore getKeyStore() throws KeyStoreException {
        if (keyStore == null) {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            try {
                // The Android Keystore is loaded with a null parameter; load failures are wrapped
                // so callers handle one exception type.
                keyStore.load(null);
            } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                throw new KeyStoreException(e);
            }
        }
        return keyStore;
    }

    @NonNull
    public String encrypt(@NonNull String clearContent) throws KeyStoreException, EncryptionException {
        try {
            // Encryption needs only the public key taken from the entry's certificate.
            PublicKey publicKey = getPrivateKeyEntry().getCertificate().getPublicKey();
            Cipher cipher = Cipher.getInstance(CIPHER_SPEC);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(bos, cipher);
            // The prefix and payload go through one cipher stream, and close() produces the final
            // RSA block. Since RSA here encrypts a single block, the prefix plus the UTF-8 payload
            // must fit within it.
            cipherOutputStream.write(MAGIC_NUMBER);
            cipherOutputStream.write(clearContent.getBytes("UTF-8"));
            cipherOutputStream.close();
            // Output uses Base64.DEFAULT, and decrypt decodes with the same flag.
            return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | InvalidKeyException | IOException | NoSuchPaddingException e) {
            throw new EncryptionException(e);
        }
    }

    @NonNull
    public String decrypt(@NonNull String encryptedContent) throws KeyStoreException, EncryptionException {
        try {
            PrivateKey privateKey = getPrivateKeyEntry().getPrivateKey();
            Cipher cipher = Cipher.getInstance(CIPHER_SPEC);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedContent, Base64.DEFAULT)), cipher);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] magic = new byte[MAGIC_NUMBER.length];
            // Fewer decrypted bytes than the prefix length means the data cannot be valid; this
            // and a prefix mismatch both raise InvalidChecksumException, so callers treat the
            // secret as undecryptable.
            if(cipherInputStream.read(magic) < MAGIC_NUMBER.length) {
                throw new InvalidChecksumException("not enough bytes read");
            }
            for(int i = 0; i < magic.length; ++i) {
                if(magic[i] != MAGIC_NUMBER[i]) throw new InvalidChecksumException("invalid magic number");
            }
            // The rest of the stream after the prefix is the original UTF-8 text.
            IOUtils.copy(cipherInputStream, byteArrayOutputStream);
            return byteArrayOutputStream.toString("UTF-8");
        } catch (NoSuchAlgorithmException | InvalidKeyException | IOException | NoSuchPaddingException e) {
            throw new EncryptionException(e);
        }
    }

    private KeyStore.PrivateKeyEntry getPrivateKeyEntry() throws KeyStoreException {
        // An existing entry is reused only if it is a private-key entry with RSA keys on both
        // sides; otherwise it is deleted so a fresh pair is generated below.
        if (getKeyStore().containsAlias(KEY_ALIAS)) {
            try {
                KeyStore.Entry privateKey;
                try {
                    privateKey = getKeyStore().getEntry(KEY_ALIAS, null);
                } catch (NullPointerException e) {
                    throw new KeyStoreException("keystore broken?. Contains key_alias but can't retrieve it...", e);
                }
                if (privateKey instanceof KeyStore.PrivateKeyEntry
                        && ((KeyStore.PrivateKeyEntry) privateKey).getCertificate().getPublicKey() instanceof RSAPublicKey
                        && ((KeyStore.PrivateKeyEntry) privateKey).getPrivateKey() instanceof RSAPrivateKey) {
                    return (KeyStore.PrivateKeyEntry) privateKey;
                } else {
                    getKeyStore().deleteEntry(KEY_ALIAS);
                }
            } catch (UnrecoverableEntryException | NoSuchAlgorithmException e) {
                getKeyStore().deleteEntry(KEY_ALIAS);
            }
        }
        // Reached when the alias never existed or was just deleted above.
        if (!getKeyStore().containsAlias(KEY_ALIAS)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate is valid from now until one hundred years ahead.
            end.add(Calendar.YEAR, 100);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(contextRef.get())
                    .setAlias(KEY_ALIAS)
                    .setSubject(new X500Principal("CN=Example Company, O=Android Authority"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            try {
                // keyStore is already loaded here because getKeyStore ran above.
                KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA", keyStore.getProvider());
                kpGen.initialize(spec);
                kpGen.generateKeyPair();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                throw new KeyStoreException(e);
            }
        }
        KeyStore.Entry privateKey;
        try {
            // The entry is read again after any generation; the cast relies on the generator
            // having stored a private-key entry.
            privateKey = keyStore.getEntry(KEY_ALIAS, null);
        } catch (UnrecoverableEntryException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return (KeyStore.PrivateKeyEntry) privateKey;
    }

    public static boolean isEncryptionSupported(Context context) {
        // WeakReference has identity equality, so look up the cached entry by its referent
        for (Map.Entry<WeakReference<Context>, Boolean> entry : encryptionSupportedCache.entrySet()) {
            // A linear scan; a hit returns the cached answer without touching the keystore.
            if (entry.getKey().get() == context) {
                return entry.getValue();
            }
        }
        boolean supported = isEncryptionSupportedNoCache(context);
        // False results are cached too, so a Context that failed once is not probed again while
        // the process lives.
        encryptionSupportedCache.put(new WeakReference<>(context), supported);
        return supported;
    }

    private static boolean isEncryptionSupportedNoCache(Context context) {
        KeyChain keyChain = new KeyChain(context);
        try {
            String superMessage = "example is good to you";
            // A full encrypt-then-decrypt round trip shows the key can be created, read and used.
            // Any keystore or encryption failure, or an IllegalStateException, counts as
            // unsupported.
            return superMessage.equals(keyChain.decrypt(keyChain.encrypt(superMessage)));
        } catch (EncryptionException | KeyStoreException | IllegalStateException e) {
            return false;
        }
    }

    /**
     * A checked wrapper for cipher and I/O failures, caught by callers alongside
     * KeyStoreException.
     */
    static class EncryptionException extends Exception {
        public EncryptionException(Throwable throwable) {
            super(throwable);
        }

        public EncryptionException(String message, Throwable throwable) {
            super(message, throwable);
        }

        public EncryptionException(String message) {
            super(message);
        }
    }

    /**
     * Extends EncryptionException, so prefix-check failures reach the same handlers as other
     * decryption errors.
     */
    static class InvalidChecksumException extends EncryptionException {
        public InvalidChecksumException(String message) {
            super(message);
        }
    }
}
