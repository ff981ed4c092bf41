/*
 * Decrypts file data protected in two layers: an outer header naming an RSA key by serial number
 * and owner, and an inner symmetric header carrying an encrypted session key. decrypt parses both
 * headers into fields. It then rebuilds an "E"-type string so CryptoManager can recover the
 * session key through the KeyManager. Next it builds a cipher-type header over the Base64-decoded
 * body and decrypts that with the session key. The fields hold per-call state and are reset to
 * null after a successful decryption.
 */
package com.siemens.dirxcommon.crypto;

import java.util.Base64;

public class FileDataCrypter extends BaseCrypter {

    private String keyOwner;
    private String serialNumber;
    private String padding;
    private String filetype;
    private String encryptedKey;
    private String algoS;
    private String infolen;

    static String getTag() {
        return "F";
    }

    void processHeader(String data) throws CryptoException {
        String[] header = super.parseHeader(data);
        // Outer tokens are the tag "F", file type, padding, serial number and key owner.
        if (header.length != getNumberOfTokens())
            throw new CryptoException("Wrong header format, invalid number of tokens '" + header.length
                    + "', should be '" + getNumberOfTokens() + "'", CryptoException.HEADER_FORMAT_ERROR);
        if (!header[0].equals(getTag()))
            throw new CryptoException("Wrong header format, invalid type '" + header[0] + "', should be '" + getTag()
                    + "'", CryptoException.TYPE_ERROR);
        keyOwner = header[4];
        serialNumber = header[3];
        padding = header[2];
        filetype = header[1];
    }

    private void processSymmetricHeader(String data) throws CryptoException {
        // Searching from index 1 skips the brace that opens the outer header, so this finds the
        // inner header's '{' and the first '}' after it.
        int pos1 = data.indexOf("{", 1);
        if (pos1 < 0)
            throw new CryptoException("Wrong header format, symmetric header is missing.",
                    CryptoException.NO_HEADER);
        int pos2 = data.indexOf("}", pos1);
        if (pos2 < 0)
            throw new CryptoException("Wrong header format, symmetric header is missing.",
                    CryptoException.NO_HEADER);
        String header2 = data.substring(pos1, pos2 + 1);
        String[] header = super.parseHeader(header2);
        // Inner tokens are the tag "S", info length, symmetric algorithm and encrypted session
        // key.
        if (header.length != 4)
            throw new CryptoException("Wrong symmetric header format, invalid number of tokens '" + header.length
                    + "', should be '4'", CryptoException.HEADER_FORMAT_ERROR);
        if (!header[0].equals("S"))
            throw new CryptoException("Wrong header format, invalid type '" + header[0] + "', should be 'S'",
                    CryptoException.TYPE_ERROR);
        encryptedKey = header[3];
        algoS = header[2];
        infolen = header[1];
    }

    int getNumberOfTokens() {
        return 5;
    }

    private String makeKeyData() {
        // Produces the layout DataCrypter parses. For example, serial 1a and owner cn=x give
        // {E:1a:cn=x} followed by the encrypted key.
        return "{" + DataCrypter.getTag() + ":" + serialNumber + ":" + keyOwner + "}" + encryptedKey;
    }

    private byte[] makeData(String data) throws CryptoException {
        String header = "{" + CipherCrypter.getTag() + ":" + filetype + ":" + algoS + ":" + padding + ":-}";
        byte hb[] = header.getBytes();
        // The body begins after the second '}', which closes the inner header. With fewer than two
        // braces, the whole string is Base64-decoded.
        int pos = data.indexOf("}");
        if (pos > 0) {
            pos = data.indexOf("}", pos + 1);
        }
        if (pos > 0) {
            data = data.substring(pos + 1);
        }
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] decoded = decoder.decode(data);
        byte keyBytes[] = new byte[decoded.length + hb.length];
        System.arraycopy(hb, 0, keyBytes, 0, hb.length);
        System.arraycopy(decoded, 0, keyBytes, hb.length, decoded.length);
        return keyBytes;
    } // makeData()

    byte[] decrypt(String data, KeyManager keyManager) throws CryptoException {
        processHeader(data);
        processSymmetricHeader(data);
        CryptoManager mgr = CryptoManager.getDefault();
        byte[] symmetricKey = mgr.decrypt(makeKeyData(), keyManager);
        byte[] decrypted = mgr.decrypt(makeData(data), symmetricKey);
        keyOwner = null;
        serialNumber = null;
        padding = null;
        filetype = null;
        encryptedKey = null;
        algoS = null;
        infolen = null;
        return decrypted;

    }

}
