/*
 * Recovers a private key from a PIN-protected key file. The file is a header naming symmetric and
 * asymmetric algorithms, padding, magic, serial number and owner, followed by the Base64 key.
 * decrypt validates the header, rewraps the decoded key under a cipher-type header, and hands it
 * to CryptoManager with the PIN, so setPin must come first. KeyManager reads the owner and serial
 * number afterwards through the getters.
 */
package com.siemens.dirxcommon.crypto;

import java.util.Base64;

public class PSECrypter extends BaseCrypter {

    private String keyOwner;
    private String serialNumber;
    private String pin;
    private String magic;
    private String algoS;
    private int padding;

    static String getTag() {
        return "P";
    }

    void processHeader(String data) throws CryptoException {
        String[] header = super.parseHeader(data);
        // Seven tokens are required: tag "P", symmetric algorithm, padding count, asymmetric
        // algorithm, magic, serial number and owner.
        if (header.length != getNumberOfTokens())
            throw new CryptoException("Wrong header format, invalid number of tokens '" + header.length
                    + "', should be '" + getNumberOfTokens() + "'", CryptoException.HEADER_FORMAT_ERROR);
        if (!header[0].equals(getTag()))
            throw new CryptoException("Wrong header format, invalid type '" + header[0] + "', should be '" + getTag()
                    + "'", CryptoException.TYPE_ERROR);
        algoS = header[1];
        // Any value other than TRIPLE_DES fails with WRONG_ALGO_ERROR. The RC2 and RC4 branches
        // raise the same error as the fall-through.
        if (!algoS.equals(TRIPLE_DES)) {
            if (algoS.equals(RC2))
                throw new CryptoException("Wrong header format, algorithm '" + header[1] + "' not supported.",
                        CryptoException.WRONG_ALGO_ERROR);
            if (algoS.equals(RC4))
                throw new CryptoException("Wrong header format, algorithm '" + header[1] + "' not supported.",
                        CryptoException.WRONG_ALGO_ERROR);
            throw new CryptoException("Wrong header format, algorithm '" + header[1] + "' not supported.",
                    CryptoException.WRONG_ALGO_ERROR);
        }

        try {
            // A non-numeric padding becomes a PARAMETER_ERROR rather than a NumberFormatException.
            padding = Integer.parseInt(header[2]);
        } catch (NumberFormatException e) {
            throw new CryptoException("Wrong header format, padding has to be integer.",
                    CryptoException.PARAMETER_ERROR);
        }
        if (!header[3].equals(RSA))
            throw new CryptoException("Wrong header format, asymmectric algorithm '" + header[3] + "' not supported.",
                    CryptoException.WRONG_ALGO_ERROR);
        keyOwner = header[6];
        serialNumber = header[5];
        magic = header[4];
    } // processHeader()

    byte[] decrypt(String data) throws CryptoException {
        processHeader(data);
        try {

            // decode protected(sic!) key
            int pos = data.indexOf("}");
            String base64Key = data.substring(pos + 1);
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] protectedKey = decoder.decode(base64Key);

            // build key data for CryptoManager
            byte[] hinfo = ("{c:0:" + algoS + ":" + padding + ":" + magic + "}").getBytes();
            byte[] keyBytes = new byte[hinfo.length + protectedKey.length];
            System.arraycopy(hinfo, 0, keyBytes, 0, hinfo.length);
            System.arraycopy(protectedKey, 0, keyBytes, hinfo.length, protectedKey.length);

            // decrypt key (requires PIN sic!)
            CryptoManager mgr = CryptoManager.getDefault();
            return mgr.decrypt(keyBytes, pin);
        } catch (CryptoException e) {
            /*
             * enrich exception with data useful in the calling scope which is not known within this module.
             */
            if (serialNumber != null) {
                // Only CryptoExceptions get owner and serial attached. A malformed Base64 body
                // raises IllegalArgumentException, which passes through as it is.
                e.setSerialNumber(serialNumber);
            }
            if (keyOwner != null) {
                e.setKeyOwner(keyOwner);
            }
            throw e;
        }
    } // decrypt()

    int getNumberOfTokens() {
        return 7;
    }

    String getKeyOwner() {
        return keyOwner;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    void setPin(String pin) {
        this.pin = pin;
    }
}
