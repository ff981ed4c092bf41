/*
 * Makes two RSA key pairs and their self-signed certificates when the class loads. From them it
 * builds each input format the library reads by encrypting with JDK ciphers: {c..} cipher data,
 * PIN-protected {P..} PSE strings, RSA-wrapped {F..}{S..} file data and RC4 {e..} key exports.
 * passwordKey turns passwords into cipher keys, and pad fills DESede input to whole 8-byte blocks
 * and reports the fill count for the headers. The static fields initialise in order, so KEYS and
 * SECOND_KEYS exist before the certificates that use them.
 */
package com.siemens.dirxcommon.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Builds the encrypted inputs that the library reads (certificates, PSE strings, {F..}, {c..} and
 * key exports) with the JDK and BouncyCastle.
 */
public final class TestKeys {

    /**
     * Used as both subject and issuer, so the certificates are self-signed, and as the owner in
     * the PSE, file and export headers.
     */
    public static final String OWNER = "CN=Admin, OU=Security";
    public static final KeyPair KEYS = newKeyPair();
    public static final KeyPair SECOND_KEYS = newKeyPair();
    /**
     * Serials 0x1F and 0x20 match the hex serials 1f and 20 that pse callers, fileData and export
     * write.
     */
    public static final X509Certificate CERT = certificate(KEYS, 0x1F, "SHA256withRSA");
    public static final X509Certificate SECOND_CERT = certificate(SECOND_KEYS, 0x20, "SHA256withRSA");

    static final String DESEDE = "1";
    static final String RC4 = "5";
    /**
     * Every DESede encryption in this class uses this one CBC IV.
     */
    private static final byte[] IV = {(byte) 0x9A, (byte) 0xA0, 0x03, 0x3F, (byte) 0xFB, (byte) 0xB1, 0x13, 0x35};
    /**
     * Its DESede encryption under the PIN key is hashed to give the magic value in the PSE header.
     */
    private static final byte[] MAGIC = {0x3e, (byte) 0xea, (byte) 0xa2, 0x2f, (byte) 0xf0, 0x0b, (byte) 0xb5, 0x54};
    private static final String EXPORT_PASSWORD = "73265438";

    private static KeyPair newKeyPair() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA keys are also large enough for the PKCS#1 wrapping of a 24-byte key in
            // fileData.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static X509Certificate certificate(KeyPair keys, long serial, String signatureAlgorithm) {
        try {
            final X500Principal name = new X500Principal(OWNER);
            final long now = System.currentTimeMillis();
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(serial), new Date(now - 60000), new Date(now + 3600000), name, keys.getPublic())
                    .build(new JcaContentSignerBuilder(signatureAlgorithm).build(keys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key that DESedeCipher and RC4Cipher derive from a password. */
    static byte[] passwordKey(String algo, String password) throws Exception {
        // MessageDigest "SHA" is SHA-1, so the hash is 20 bytes. getBytes uses the platform
        // charset.
        final byte[] hash = MessageDigest.getInstance("SHA").digest(password.getBytes());
        if (!DESEDE.equals(algo)) {
            // RC4 uses the first 16 of the 20 hash bytes.
            return Arrays.copyOf(hash, 16);
        }
        // copyOf extends the 20 hash bytes to 24 with zeros, and the arraycopy then overwrites
        // positions 20 to 23 with hash bytes 0 to 3.
        final byte[] key = Arrays.copyOf(hash, 24);
        System.arraycopy(hash, 0, key, hash.length, 4);
        return key;
    }

    static byte[] encrypt(String algo, byte[] key, byte[] data) throws Exception {
        final Cipher cipher;
        if (DESEDE.equals(algo)) {
            // NoPadding is used because callers pad with pad first. Input that is not a multiple
            // of 8 bytes would make doFinal throw.
            cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(IV));
        } else {
            cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
        }
        return cipher.doFinal(data);
    }

    /** DESede needs whole blocks: zero bytes are added, and their count goes into the header. */
    private static byte[] pad(String algo, byte[] data) {
        // Rounds up to a multiple of 8. For example, 13 bytes become 16 with 3 zero bytes, and the
        // header records 3. RC4 data is left as it is.
        return DESEDE.equals(algo) ? Arrays.copyOf(data, (data.length + 7) / 8 * 8) : data;
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** {c:0:algo:padding:-} followed by the encrypted text. */
    static byte[] cipherData(String algo, byte[] key, String text) throws Exception {
        final byte[] clear = text.getBytes(StandardCharsets.UTF_8);
        final byte[] padded = pad(algo, clear);
        // For a 13-byte DESede text the header is {c:0:1:3:-}. For RC4 the padding field is always
        // 0.
        final byte[] header = ("{c:0:" + algo + ":" + (padded.length - clear.length) + ":-}").getBytes();
        final byte[] encrypted = encrypt(algo, key, padded);
        // copyOf copies the header and leaves room behind it, which the arraycopy fills with the
        // ciphertext.
        final byte[] data = Arrays.copyOf(header, header.length + encrypted.length);
        System.arraycopy(encrypted, 0, data, header.length, encrypted.length);
        return data;
    }

    /** {P:1:padding:2:magic:serial:owner} followed by the DESede-encrypted PKCS#8 key, in base64. */
    public static String pse(KeyPair keys, String serial, String pin) throws Exception {
        final byte[] key = passwordKey(DESEDE, pin);
        // The magic value depends only on the PIN, so a different PIN yields a different value.
        final String magic = base64(MessageDigest.getInstance("SHA").digest(encrypt(DESEDE, key, MAGIC)));
        final byte[] pkcs8 = keys.getPrivate().getEncoded();
        final byte[] padded = pad(DESEDE, pkcs8);
        // The serial is written as given, so callers pass it in hex to match a certificate serial.
        return "{P:1:" + (padded.length - pkcs8.length) + ":2:" + magic + ":" + serial + ":" + OWNER + "}"
                + base64(encrypt(DESEDE, key, padded));
    }

    /** {F:type:padding:serial:owner}{S:infolen:algo:RSA-wrapped key} followed by the encrypted text. */
    static String fileData(String algo, String text) throws Exception {
        // A random content key of 24 bytes for DESede or 16 for RC4 is wrapped with CERT's public
        // key, so only the private key of KEYS can unwrap it.
        final byte[] key = new byte[DESEDE.equals(algo) ? 24 : 16];
        new SecureRandom().nextBytes(key);
        final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, CERT.getPublicKey());
        final byte[] clear = text.getBytes(StandardCharsets.UTF_8);
        final byte[] padded = pad(algo, clear);
        // Serial 1f is fixed to match CERT, whose public key wrapped the content key.
        return "{F:1:" + (padded.length - clear.length) + ":1f:" + OWNER + "}{S:0:" + algo + ":"
                + base64(rsa.doFinal(key)) + "}" + base64(encrypt(algo, key, padded));
    }

    /** {e:count:encrypted end time:owner} followed by the keys as {p:serial}PKCS#8, RC4-encrypted. */
    public static String export(long endTime, KeyPair... keys) throws Exception {
        final StringBuilder plain = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            // Keys are numbered in hex from 1f upward, so the first is {p:1f} and the second
            // {p:20}.
            plain.append("{p:").append(Integer.toHexString(0x1F + i)).append("}")
                    .append(base64(keys[i].getPrivate().getEncoded()));
        }
        final String end = Long.toString(endTime);
        // The end time, as decimal seconds, is encrypted with RC4 under a key derived from
        // EXPORT_PASSWORD.
        final byte[] validTo = encrypt(RC4, passwordKey(RC4, EXPORT_PASSWORD), end.getBytes());
        // The payload key comes from the password, a colon and the end time without its first
        // digit. For example, an end time of 12345 appends ":2345".
        final String salted = EXPORT_PASSWORD + ":" + end.substring(1);
        return "{e:" + keys.length + ":" + base64(validTo) + ":" + OWNER + "}"
                + base64(encrypt(RC4, passwordKey(RC4, salted), plain.toString().getBytes()));
    }
}
