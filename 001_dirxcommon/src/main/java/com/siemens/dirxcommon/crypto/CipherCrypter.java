package com.siemens.dirxcommon.crypto;

import java.util.Base64;

import javax.crypto.Cipher;

/** 
 *  Class, which can handle encrypted data. The header format of the this data is
 *  <br>
 *  { Type : Key Algorithm : Cipher Algorithm : Padding : Magic Number }
 *  <ul>
 *  <li><i>Type </i> is a <b> 'c' </b> for cipher crypter, compare with {@link DataCrypter} documentation.
 *  <li><i>Cipher Algorithm </i> is a <b> 1 </b>, which shows the use of the TripleDES or <b> 5 </b> which shows the use of RC4 algorithm.
 *  <li><i>Padding </i> is an integer value.
 *  <li><i>Magic Number </i> is a <b> - </b>, which shows there is no magic number.
 *  </ul>
 *
 */
public class CipherCrypter extends BaseCrypter 
{

    private String pin = null;
    private byte [] keyBytes = null;


    // cipher algo
    private String algoS;
    private int padding;
    private String magic;


    static String getTag()
    {
        return "c";
    }

    void setPin (String pin)
    {
        this.pin = pin;
    }

    void setKey (byte [] keyBytes)
    {
        this.keyBytes = keyBytes;
    }

    void processHeader (String data)
            throws CryptoException
    {
        String [] header = super.parseHeader (data);
        if (header.length != getNumberOfTokens())
            throw new CryptoException("Wrong header format, invalid number of tokens '"+header.length+"', should be '"+getNumberOfTokens()+"'",  CryptoException.HEADER_FORMAT_ERROR);

        if (!header[0].equals(getTag()))
            throw new CryptoException("Wrong header format, invalid type '"+header[0]+"', should be '"+getTag()+"'",  CryptoException.TYPE_ERROR);

        // algo
        algoS = header[2];
        if (algoS.equals(TRIPLE_DES))
        {}                        //c1
        else if (algoS.equals (RC2))
        {
            throw new CryptoException ("Wrong header format, algorithm '"+header[1]+"' not supported.", CryptoException.WRONG_ALGO_ERROR);	
        }
        else if (algoS.equals (RC4))	//c5
        {}
        else
            throw new CryptoException ("Wrong header format, algorithm '"+header[1]+"' not supported.", CryptoException.WRONG_ALGO_ERROR);

        // padding
        try
        {
            padding = Integer.parseInt (header[3]);
        }
        catch (NumberFormatException nfe)
        {
            throw new CryptoException("Wrong header format, padding has to be integer.", CryptoException.PARAMETER_ERROR);
        }

        // MagicNumber
        magic = header[4];


    }

    int getNumberOfTokens()
    {
        return 5;
    }



    /**
     * Creates the magic key by encrypting the magic number with the PIN and hashing the result
     */
    private byte [] createMagicKey (int length) throws CryptoException
    {
        byte [] encoded = null;
        byte [] theMagic = getMagic (length);

        try
        {


            if (algoS.equals(TRIPLE_DES))
            {
                DESedeCipher des = new DESedeCipher ();
                des.init (Cipher.ENCRYPT_MODE, pin);
                byte [] des_encoded = des.encode(theMagic);
                encoded = CryptoManager.digest ("SHA", des_encoded);
            }
            else if (algoS.equals (RC2))
            {
                throw new CryptoException ("Algorithm '"+algoS+"' not supported.", CryptoException.WRONG_ALGO_ERROR);

            }
            else if (algoS.equals(RC4))			// c5
            {
                RC4Cipher rc4 = new RC4Cipher();
                rc4.init (Cipher.ENCRYPT_MODE, pin);
                byte [] rc4_encoded = rc4.encode(theMagic);
                encoded = CryptoManager.digest ("SHA", rc4_encoded);
            }
            else
                throw new CryptoException ("Algorithm '"+algoS+"' not supported.", CryptoException.WRONG_ALGO_ERROR);
        }
        catch (Exception ex)
        {
            throw new CryptoException (ex.toString(), ex);
        }
        return encoded;
    }

    /**
     * Checks the provided Magic Number
     */
    private void checkMagic () throws CryptoException
    {

        if (magic.equals("-"))
        {
            return;
        }

        Base64.Decoder decoder = Base64.getDecoder();
        byte [] protectedMagic = decoder.decode(magic);


        // encrypt the magic number with the given pin and hash it
        byte [] compareMagic = createMagicKey (8);
        boolean success = false;

        if (protectedMagic.length == compareMagic.length)
        {
            success = true;
            for (int i=0; i<protectedMagic.length; i++)
                if (protectedMagic[i] != compareMagic[i])
                    success=false;
        }

        if (!success)
            throw new CryptoException ("Wrong magic number: The provided PSE/PIN pair is inconsistent. ", CryptoException.WRONG_MAGIC_NUMBER);
    }

    /**
     * Creates the magic Number
     */
    private byte [] getMagic (int len) throws CryptoException
    {
        if (len % 8 != 0)
            throw new CryptoException ("Wrong header format, wrong length of magic number.", CryptoException.HEADER_FORMAT_ERROR);

        byte [] magic = new byte [len];
        int i = 0;
        while (i < len)
        {
            magic[i++]=0x3e;
            magic[i++]=-22;//0xea;
            magic[i++]=-94;//0xa2;
            magic[i++]=0x2f;
            magic[i++]=-16;//0xf0;
            magic[i++]=0x0b;
            magic[i++]=-75;//0xb5;
            magic[i++]=0x54;
        }
        return magic;
    }


    /**
     * Method, which decrypts the data.
     */
    final byte [] decrypt (byte [] cipherBuffer)
            throws CryptoException
    {
        byte [] clearText = null;

        int dataOfs = -1;
        for (int i=0; i<cipherBuffer.length; i++)
            if (cipherBuffer[i]=='}')
            {
                dataOfs = i+1;
                break;
            }
        if (dataOfs < 0)
            throw new CryptoException("no header found!", CryptoException.NO_HEADER);

        processHeader (new String (cipherBuffer, 0, dataOfs));
        checkMagic();

        if (algoS.equals(TRIPLE_DES))
            try
            {
                DESedeCipher cipher = new DESedeCipher();
                if (pin != null)
                    cipher.init (Cipher.DECRYPT_MODE, pin);
                else
                    cipher.init (Cipher.DECRYPT_MODE, keyBytes);
                return cipher.decrypt (cipherBuffer);
            }
            catch (Exception ex)
            {
                throw new CryptoException (ex.getMessage(), ex);
            }
        else if (algoS.equals(RC4))
            try
            {
                RC4Cipher cipher = new RC4Cipher();
                if (pin != null)
                    cipher.init (Cipher.DECRYPT_MODE, pin);
                else
                    cipher.init (Cipher.DECRYPT_MODE, keyBytes);

                return cipher.decrypt (cipherBuffer);
            }
            catch (Exception ex)
            {
                throw new CryptoException (ex.getMessage(), ex);
            }
        else
            throw new CryptoException ("Algorithm '"+algoS+"' not supported.", CryptoException.WRONG_ALGO_ERROR);
    }

}
