/*
 * Holds RSA private keys in memory, indexed by key owner and serial number, for the crypters that
 * decrypt data. Keys arrive through addPse from a PIN-protected key file, or through
 * importPrivateKeys from a time-limited export. Both decrypt the key material with a crypter, then
 * pass owner, serial number and PKCS#8 bytes to addKey. Lookups build the index string the same
 * way as stores, so an owner that differs only in case, or in what CryptoManager.normaliseDN evens
 * out, still finds its key.
 */
package com.siemens.dirxcommon.crypto;

import com.siemens.dirxcommon.logging.LogSupport;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;

public class KeyManager {

    public static final LogSupport logger = LogSupport.forName(KeyManager.class);

    private Hashtable keyTable = new Hashtable();

    public KeyManager() {
    }

    final void addKey(String keyOwner, String serialNumber, byte[] decodedKey) throws CryptoException {
        try {
            CryptoManager.getDefault();
            // The bytes must be a PKCS#8 RSA private key readable through the "BC" provider. Any
            // failure, including a missing provider, is rethrown as a CryptoException.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodedKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
            String hashKey = buildHashKey(keyOwner, serialNumber);
            if (logger.isDebugEnabled())
                logger.log("DBG_KEYSTORE", this, serialNumber);
            // A second key with the same owner and serial replaces the first.
            keyTable.put(hashKey, privateKey);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }

    final PrivateKey getPrivateKey(String keyOwner, String serialNumber) throws CryptoException {
        String hashKey = buildHashKey(keyOwner, serialNumber);
        PrivateKey pk = (PrivateKey) keyTable.get(hashKey);
        if (pk == null) {
            // An empty table and a missing entry give different messages. The latter lists every
            // stored index with "@@" shown as "/", e.g. cn=x/26, so owner and decimal serial can
            // be compared.
            if (keyTable.size() == 0) {
                throw new CryptoException("KeyManager cannot provide a private key for keyOwner=" + keyOwner
                        + ", serialNumber=" + serialNumber + ": Keystore is empty (KeyManager=" + this + ")");
            } else {
                Enumeration keys = keyTable.keys();
                String k = "";
                while (keys.hasMoreElements()) {
                    String t = keys.nextElement().toString();
                    if (k.equals("")) {
                        k = t;
                    } else {
                        k += ", " + t;
                    }
                    k = k.replaceAll("@@", "/");
                }
                throw new CryptoException("KeyManager cannot provide a private key for keyOwner=" + keyOwner
                        + ", serialNumber=" + serialNumber + ": Valid owner/numbers are: " + k);
            }
        }
        return pk;
    }

    private String normaliseDN(String dn) throws CryptoException {
        String normalised = CryptoManager.normaliseDN(dn);
        if (normalised == null)
            throw new CryptoException("Wrong header format: Illegal dn syntax in keyOwner '" + dn + "'",
                    CryptoException.HEADER_FORMAT_ERROR);
        // Lowercasing makes owner lookups case-insensitive. A DN that normaliseDN returns as null
        // is reported as a header format error.
        return normalised.toLowerCase();
    }

    private String buildHashKey(String keyOwner, String serialNumber) throws CryptoException {
        return normaliseDN(keyOwner) + "@@" + convertSerialNumber(serialNumber);
    }

    // this is the long format, no sign
    private long convertSerialNumber(String number) throws CryptoException {
        // Parses the serial as hexadecimal regardless of case: "1A" gives 1*16+10 = 26, and an
        // empty string gives 0. Beyond 16 digits, high bits shift out of the long, and 16 digits
        // starting with 8 or higher give a negative value.
        long serial = 0;
        String lnumber = number.toLowerCase();
        for (int i = 0; i < lnumber.length(); i++) {
            char c = lnumber.charAt(i);
            serial *= 16;
            switch (c) {
                case '0' :
                    break;
                case '1' :
                    serial += 1;
                    break;
                case '2' :
                    serial += 2;
                    break;
                case '3' :
                    serial += 3;
                    break;
                case '4' :
                    serial += 4;
                    break;
                case '5' :
                    serial += 5;
                    break;
                case '6' :
                    serial += 6;
                    break;
                case '7' :
                    serial += 7;
                    break;
                case '8' :
                    serial += 8;
                    break;
                case '9' :
                    serial += 9;
                    break;
                case 'a' :
                    serial += 10;
                    break;
                case 'b' :
                    serial += 11;
                    break;
                case 'c' :
                    serial += 12;
                    break;
                case 'd' :
                    serial += 13;
                    break;
                case 'e' :
                    serial += 14;
                    break;
                case 'f' :
                    serial += 15;
                    break;
                default :
                    throw new CryptoException("Wrong number format, serial number '" + number
                            + "' has to be hexadecimal", CryptoException.PARAMETER_ERROR);
            }
        }
        return serial;
    }

    public void destroy() {
        keyTable.clear();
    }

    public void addPse(String pse, String pin) throws CryptoException {
        // PSECrypter learns owner and serial from its header inside decrypt, so the getters are
        // read only after it.
        PSECrypter crypter = new PSECrypter();
        crypter.setPin(pin);
        byte[] key = crypter.decrypt(pse);
        addKey(crypter.getKeyOwner(), crypter.getSerialNumber(), key);
    }

    // scew in seconds
    public void importPrivateKeys(String keys, long scew) throws CryptoException {
        // decrypt returns the first key and nextDecrypt each following one. getSerialNumber
        // reflects the key just returned, and the final null-returning call also wipes the
        // crypter's buffer.
        ProtectedKeysCrypter crypter = new ProtectedKeysCrypter();
        crypter.setScew(scew);
        byte[] keyBytes = crypter.decrypt(keys);
        while (keyBytes != null) {
            addKey(crypter.getKeyOwner(), crypter.getSerialNumber(), keyBytes);
            keyBytes = crypter.nextDecrypt();
        }
    }

    public int size() {
        return keyTable.size();
    }
}
