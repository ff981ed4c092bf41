/*
 * Decrypts RC4 data, and with encode also encrypts it, with a key derived from a password or given
 * as raw bytes; an init method must run first. decrypt checks a header ending at the first '}'
 * byte, requires type c and algorithm 5, and decrypts everything after it.
 */
package com.siemens.dirxcommon.crypto;

import java.io.DataInputStream;
import java.io.FileInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RC4Cipher {

    private SecretKey m_key;
    private int       m_mode;
    private Cipher    m_cipher;

    private CryptoManager m_cryptoManager = CryptoManager.getDefault();

    public RC4Cipher() {
    }

    public void init(int mode, String password) throws Exception {
        m_key = deriveKeyFromPassword(password);
        m_mode = mode;
        m_cipher = Cipher.getInstance("RC4");
        // RC4 takes no IV. As a stream cipher it accepts input of any length, so decrypt reads no
        // padding count from the header.
        m_cipher.init(mode, m_key);
    }

    public void init(int mode, byte[] keyBytes) throws Exception {
        m_key = new SecretKeySpec(keyBytes, "RC4");
        m_mode = mode;
        m_cipher = Cipher.getInstance("RC4");
        m_cipher.init(mode, m_key);
    }

    public byte[] decrypt(byte[] cipherText) throws Exception {

        if (m_mode != Cipher.DECRYPT_MODE)
            throw new Exception("Mode should be Cipher.DECRYPT_MODE!");

        byte clearText[] = null;
        int dataOfs = -1;
        for (int i = 0; i < cipherText.length; i++) {
            if (cipherText[i] == '}') {
                dataOfs = i + 1;
                break;
            }
        }
        if (dataOfs < 0)
            throw new Exception("no header found!");

        // parse header
        String header = new String(cipherText, 0, dataOfs);
        String[] args = CryptoManager.parseHeader(header);
        char type = args[0].charAt(0);
        if (type != 'c')
            throw new Exception("Wrong header format, invalid type '" + type + "', should be 'c'");
        int algo = Integer.parseInt(args[2]);
        // -- end of parse
        if (algo != 5)
            throw new Exception("Wrong header format, invalid algorithm '" + algo + "', should be '5'");

        // doFinal resets the cipher to its initialised state, so each call decrypts from the start
        // of the key stream.
        clearText = m_cipher.doFinal(cipherText, dataOfs, cipherText.length - dataOfs);
        return clearText;
    } // decrypt()

    private SecretKey deriveKeyFromPassword(String password) throws Exception {
        // The key is the first 16 bytes of the digest. A digest shorter than 16 bytes makes the
        // arraycopy throw.
        byte[] hash = CryptoManager.digest("SHA", password);
        int keylen = 16;
        byte keyBytes[] = new byte[keylen];
        System.arraycopy(hash, 0, keyBytes, 0, keylen);
        SecretKey secretKey = new SecretKeySpec(keyBytes, "RC4");
        return secretKey;
    }// deriveKeyFromPassword

    /**
     * Works in whatever mode init set and adds no header.
     */
    public byte[] encode(byte[] clearText) throws Exception {
        return m_cipher.doFinal(clearText);
    }

    /**
     * Decrypts one file read whole and prints it with the platform default charset. Unlike
     * DESedeCipher.main, it does not call System.exit.
     */
    public static void main(String argv[]) throws Exception {
        RC4Cipher cipher = new RC4Cipher();
        cipher.init(Cipher.DECRYPT_MODE, "richtig123");
        String fileName = "c:/temp/cipher4.txt";
        DataInputStream dis = new DataInputStream(new FileInputStream(fileName));
        int size = dis.available();
        byte cipherText[] = new byte[size];
        dis.readFully(cipherText);
        dis.close();
        byte clearText[] = cipher.decrypt(cipherText);
        String s = new String(clearText);
        System.out.println(s);
    }

} // class RC4Cipher
