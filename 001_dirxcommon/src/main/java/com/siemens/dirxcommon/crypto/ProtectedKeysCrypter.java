/*
 * Unpacks a time-limited export of private keys that share one owner. decrypt checks the header,
 * decrypts the expiry time and rejects the export once it has passed. It then decrypts the key
 * list with a password salted by that expiry and returns the first key. nextDecrypt returns each
 * further key, then null, wiping the buffer at that point. cursor and serialNumber are shared
 * between these calls, so they must run in that order on one instance.
 */
package com.siemens.dirxcommon.crypto;

import java.util.Base64;

public class ProtectedKeysCrypter extends BaseCrypter {

    private String keyOwner;
    private String serialNumber;
    private String validTo;
    private String numberOfKeys;
    private byte[] privateKeys = null;
    private int cursor = 0;
    private long scew = 0;

    static String getTag() {
        return "e";
    }

    void processHeader(String data) throws CryptoException {
        String[] header = super.parseHeader(data);
        // Four tokens are required: tag "e", number of keys, Base64 expiry and owner.
        if (header.length != getNumberOfTokens())
            throw new CryptoException("Wrong header format, invalid number of tokens '" + header.length
                    + "', should be '" + getNumberOfTokens() + "'", CryptoException.HEADER_FORMAT_ERROR);
        if (!header[0].equals(getTag()))
            throw new CryptoException("Wrong header format, invalid type '" + header[0] + "', should be '" + getTag()
                    + "'", CryptoException.TYPE_ERROR);
        numberOfKeys = header[1];
        validTo = header[2];
        keyOwner = header[3];
    } // processHeader()

    byte[] decrypt(String data) throws CryptoException {
        processHeader(data);
        cursor = 0;
        // check timeout
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] decoded = decoder.decode(validTo);
        // Type c with algorithm 5 and padding 0 is the form RC4Cipher.decrypt accepts. The same
        // prefix is reused for the key list below.
        String h = "{c:0:5:0:-}";
        byte hb[] = h.getBytes();
        byte keyBytes[] = new byte[decoded.length + hb.length];
        System.arraycopy(hb, 0, keyBytes, 0, hb.length);
        System.arraycopy(decoded, 0, keyBytes, hb.length, decoded.length);
        CryptoManager mgr = CryptoManager.getDefault();
        byte endtimeb[] = mgr.decrypt(keyBytes, "73265438");
        // The clear text must be decimal seconds since the epoch. The export stays valid until
        // that moment plus scew, e.g. endtime 1000 and scew 60 accept current times up to 1060.
        long endtime = Long.parseLong(new String(endtimeb));
        long currentTime = System.currentTimeMillis() / 1000;
        if (currentTime > (endtime + scew)) {
            throw new CryptoException(
                    "Export keys expired! Increase the key timeout of the IdS-C server. Restart server and client.",
                    CryptoException.EXPORTKEYS_EXPIRED);
        }

        // generate salt for decryption of private keys
        endtimeb[0] = ':';
        // The first expiry byte was overwritten with ':' only after parsing. The salt is therefore
        // ':' plus the remaining digits, e.g. 1234 appends :234 to the password.
        String salted_pw = "73265438" + new String(endtimeb);
        int pos = data.indexOf("}");

        // decrypt private keys
        String encodedKeys = data;
        if (pos > 0) {
            encodedKeys = data.substring(pos + 1);
        }
        decoded = decoder.decode(encodedKeys);
        keyBytes = new byte[decoded.length + hb.length];
        System.arraycopy(hb, 0, keyBytes, 0, hb.length);
        System.arraycopy(decoded, 0, keyBytes, hb.length, decoded.length);
        privateKeys = mgr.decrypt(keyBytes, salted_pw);

        // return first private key
        return nextDecrypt();
    } // decrypt()

    byte[] nextDecrypt() throws CryptoException {
        // A negative cursor means the last key was already returned. The decrypted buffer is then
        // zeroed and dropped, and null ends the caller's loop.
        if (cursor < 0) {
            if (privateKeys != null) {
                for (int i = 0; i < privateKeys.length; i++) {
                    privateKeys[i] = 0;
                }
                privateKeys = null;
            }
            return null;
        }
        int dataOfs = -1;
        for (int i = cursor; i < privateKeys.length; i++) {
            if (privateKeys[i] == '}') {
                dataOfs = i + 1;
                break;
            }
        }
        if (dataOfs < 0)
            throw new CryptoException("no header found!", CryptoException.NO_HEADER);
        // parse header
        String[] args = super.parseHeader(new String(privateKeys, cursor, dataOfs - cursor));
        if (!args[0].equals("p"))
            throw new CryptoException("Wrong header format in private key, invalid type '" + args[0]
                    + "', should be 'p'", CryptoException.TYPE_ERROR);
        serialNumber = args[1];

        // search next '{'
        cursor = -1;
        // For example, with {p:1a}AAA{p:2b}BBB the first call decodes AAA and sets cursor to 9.
        // The second decodes BBB and sets cursor to -1, and the third wipes the buffer and returns
        // null.
        for (int i = dataOfs; i < privateKeys.length; i++) {
            if (privateKeys[i] == '{') {
                cursor = i;
                break;
            }
        }
        Base64.Decoder decoder = Base64.getDecoder();
        if (cursor == -1) {
            return decoder.decode(new String(privateKeys, dataOfs, privateKeys.length - dataOfs));
        }
        return decoder.decode(new String(privateKeys, dataOfs, cursor - dataOfs));
    } // nextDecrypt()

    int getNumberOfTokens() {
        return 4;
    }

    void setScew(long scew) {
        this.scew = scew;
    }

    String getKeyOwner() {
        return keyOwner;
    }

    String getSerialNumber() {
        return serialNumber;
    }

}
