/*
 * Decrypts RSA-protected data whose header names the private key by serial number and owner,
 * taking that key from a KeyManager. processHeader fills the two fields that decrypt then reads,
 * so the calls share instance state.
 */
package com.siemens.dirxcommon.crypto;

import com.siemens.dirxcommon.logging.LogSupport;

public class DataCrypter extends BaseCrypter {

    private String keyOwner;
    private String serialNumber;

    public static final LogSupport logger = LogSupport.forName(DataCrypter.class);

    static String getTag() {
        return "E";
    }

    void processHeader(String data) throws CryptoException {
        String[] header = super.parseHeader(data);
        // Exactly three tokens are required: the tag "E", the serial number and the key owner.
        if (header.length != getNumberOfTokens())
            throw new CryptoException("Wrong header format, invalid number of tokens '" + header.length
                    + "', should be '" + getNumberOfTokens() + "'", CryptoException.HEADER_FORMAT_ERROR);
        if (!header[0].equals(getTag()))
            throw new CryptoException("Wrong header format, invalid type '" + header[0] + "', should be '" + getTag()
                    + "'", CryptoException.TYPE_ERROR);
        keyOwner = header[2];
        serialNumber = header[1];
    }

    int getNumberOfTokens() {
        return 3;
    }

    byte[] decrypt(String data, KeyManager keyManager) throws CryptoException {
        processHeader(data);
        // Header errors are thrown before the try and pass unchanged. Anything thrown inside,
        // including a CryptoException from the key lookup, is wrapped in a new CryptoException
        // with the same message.
        try {
            RSACipher cipher = new RSACipher();
            if (logger.isDebugEnabled()) {
                logger.log("DBG_DECRYPT_KEYSTORE", keyManager, serialNumber);
                logger.log("DBG_DECRYPT_DATA", Integer.valueOf(data.length()), data);
            }
            cipher.init(keyManager.getPrivateKey(keyOwner, serialNumber));
            return cipher.decrypt(data);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }

}
