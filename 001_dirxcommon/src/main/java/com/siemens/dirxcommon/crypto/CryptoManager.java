package com.siemens.dirxcommon.crypto;

import com.siemens.dirxcommon.ldap.LdapDN;
import com.siemens.dirxcommon.logging.LogSupport;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class CryptoManager
{

    public static final LogSupport logger = LogSupport.forName (CryptoManager.class);

    private static volatile CryptoManager m_default;

    private Provider m_bcProvider;

    /**
     * Initializes the crypto manager and the Bouncy Castle Crypto Provider, if available.
     */
    private CryptoManager()
    {
        try
        {
            Class c = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
            m_bcProvider = (Provider) c.newInstance();
            Security.addProvider(m_bcProvider);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Do nothing
        }
        catch (Exception ex)
        {
            logger.log(ex);
            throw new SecurityException(ex.getMessage());
        }
    }

    private static synchronized void createCryptoManager ()
    {
        if (m_default==null)
        {
            m_default = new CryptoManager();
        }
    }

    /**
     * Returns the default cryptoManager singleton.
     */
    public static CryptoManager getDefault ()
    {
        if (m_default==null) createCryptoManager ();
        return m_default;
    }

    public void validateCertificate(X509Certificate cert) throws Exception
    {
        // Dummy
    }

    /**
     * Description of decryptPassword.
     * This method only does Scrambling, RSA encrypted passwords are rejected.
     * @param cipherText Base 64 encoded, encrypted text
     * @return the decrypted readable clear text
     */
    public String decryptPassword(
            String cipherText
    ) throws IOException
    {
        if (cipherText == null)
        {
            return null;
        }

        if (cipherText.length() == 0)
        {
            return cipherText;
        }

        String clearText = cipherText;

        if (cipherText.startsWith (Scrambler.PREFIX))
        {
            Scrambler scrambler = Scrambler.getInstance ();
            clearText = scrambler.decrypt(cipherText);
        }
        else if (cipherText.charAt(0) == '{' && cipherText.indexOf('}') > 0)
        {
            // RSA
            throw new SecurityException ("Decryption not possible, password is RSA encrypted.");
        }
        return clearText;
    }

    /**
     * Checks a the X.509 certificate with the default algorithms. If those algorithm parameters are not
     * appropriate this method can be overridden.
     */
    public void verify(X509Certificate cert) throws CertificateException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            NoSuchProviderException,
            SignatureException
    {
        cert.checkValidity();
        PublicKey key = cert.getPublicKey();
        cert.verify(key);	
        //Algorithm is RSA
        String algo = key.getAlgorithm();
        if (!"RSA".equalsIgnoreCase(algo)) throw new CertificateException
                ("Invalid algorithm " + algo + ", should be RSA");
        //Signature algorithm is: md5WithRSAEncryption (1.2.840.113549.1.1.4)
        String md5RSA = "1.2.840.113549.1.1.4";
        String oid = cert.getSigAlgOID();
        if (!md5RSA.equalsIgnoreCase(oid)) throw new CertificateException
                ("Invalid signature algorithm " + oid + ", should be " + md5RSA);
    }

    /**
     * Very simple digest. 
     * @param digestAlgo digest algorithm, e.g. "SHA".
     */
    static byte[] digest(String digestAlgo, String clearText) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance(digestAlgo);
        return md.digest(clearText.getBytes());
    }

    static byte[] digest(String digestAlgo, byte [] clearText) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance(digestAlgo);
        return md.digest(clearText);
    }


    /**
     * parses the data header. It returns the header parts in a String [].
     * The first part of the Array is the <b>type</b> of the Data.
     * The header parts are taken from behind the '{' and before the '}'.
     * @param data data to parse.
     */  
    static String [] parseHeader (String data) throws Exception
    {
        if (data.length() == 0)
            throw new Exception ("Wrong header format, header is empty!");

        if (data.charAt(0) != '{')
            throw new Exception ("Wrong header format, expected '{'");

        int startPayload = data.indexOf ('}');
        if (startPayload < 0)
            throw new Exception ("Wrong header format, expected '}'");

        String header = data.substring(1,startPayload);

        ArrayList array = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(header,":");
        while (tokens.hasMoreTokens())
            array.add (tokens.nextToken());
        if (array.isEmpty())
            throw new Exception ("Wrong header format, header is empty!");
        return (String[])array.toArray(new String [array.size()]);
    } 


    static void 
    dump (String title, byte [] a)
    {
        dump (title, a, 0, a==null ? 0 : a.length);
    }   

    static void 
    dump (String title, byte [] a, int ofs, int len)
    {
        System.out.print (title); dump (a, ofs, len); System.out.println ();
    }


    static void 
    dump (byte [] a, int ofs, int len)
    {
        if (a != null)
        {
            System.out.print (len+"[");
            for (int i=ofs; i<ofs+len; i++)
            {
                System.out.print ((i==ofs ? "" : ",") +"0x"+Integer.toHexString (a[i]&0xFF));
                if ((i+1-ofs)%16 == 0) System.out.println ("    ");
            }
            System.out.print ("]");
        }
    }


    // -------------------------------------------------------------------------

    /**
     * Decrypts the byte input array <code>cipherBuffer</code> using the known key <code>pin</code>.
     * The algorithm (DESede or RC4) is taken from the header. 
     */
    byte [] decrypt (byte [] cipherBuffer, String pin)
            throws CryptoException
    {
        CipherCrypter crypter = new CipherCrypter();
        crypter.setPin(pin);
        return crypter.decrypt(cipherBuffer);
    }


    public byte[] decrypt (byte[] cipherBuffer, byte[] key)
            throws CryptoException
    {
        CipherCrypter crypter = new CipherCrypter();
        crypter.setKey(key);
        return crypter.decrypt(cipherBuffer);
    }


    //-------------------------------------------------------------------

    /**
     * Decrypts the string input <code>cipherText</code> using the passed KeyManager 
     * <code>keyManager</code>. 
     * The crypter used for the decryption is choosen dynamically from the header type
     * ({@link DataCrypter} or {@link FileDataCrypter}).
     */
    public byte [] decrypt (String cipherText, KeyManager keyManager)
            throws CryptoException
    {
        byte [] clearText = null;
        String [] header = null;

        try
        {
            header = parseHeader (cipherText);
        }
        catch (Exception e)
        {
            throw new CryptoException (e.getMessage(),CryptoException.HEADER_FORMAT_ERROR);
        }

        if (header[0].equals (DataCrypter.getTag()))
        {
            DataCrypter crypter = new DataCrypter();
            clearText = crypter.decrypt (cipherText, keyManager);
        }
        else if (header[0].equals (FileDataCrypter.getTag()))
        {
            FileDataCrypter crypter = new FileDataCrypter();
            clearText = crypter.decrypt (cipherText, keyManager);
        }
        else
            throw new CryptoException("Wrong header format, invalid type '"+header[0]+"', should be '"+DataCrypter.getTag()+"' or '"+FileDataCrypter.getTag()+"'",  CryptoException.TYPE_ERROR);

        return clearText;
    }

    /**
     * Normalizes a distinguished name.
	 * Converts components 'oid=<name> to simplified <name>=
     * Example: cn=Admin,OID.1.3.12.2.1107.1.3.102.4.13.17="1.3.12.2.1107.1.3.102.4.13.17=DirXMetahub"
     * is converted to cn=Admin,1.3.12.2.1107.1.3.102.4.13.17=DirXMetahub
     *
     */
    public static String normaliseDN(String dn)
    {

        String[] parts = LdapDN.getRDNs (dn);
        if (parts == null || parts.length == 0)
        {
            return null;
        }

        for (int i=0; i<parts.length; i++)
        {
            String rdn = parts[i];
            if (rdn.toLowerCase().startsWith("oid."))
            {
                rdn = rdn.substring(4);
            }

            int e1 = rdn.indexOf('=');
            int e2 = rdn.lastIndexOf('=');
            if (e1 != e2)
            {
                String name = rdn.substring(0,e1);
                String value = "";
                if (rdn.charAt(rdn.length()-1)=='"')
                    value = rdn.substring(e2, rdn.length()-1);
                else
                    value = rdn.substring(e2);
                rdn = name+value;
            }

            parts[i] = rdn;
        }

        return LdapDN.makeDN (parts);
    }

    // ---------------------------------------------------------------------------------------------


    public static void main(String [] args)
    {
        try
        {
            // test normalise DN
            String issuerDn ;

            // Fall 1: both dns are with quotes
            issuerDn = "cn=Admin, OID.1.3.12.2.1107.1.3.102.4.13.17=\"1.3.12.2.1107.1.3.102.4.13.17=DirXMetahub\" ";
            System.out.println (issuerDn+": "+normaliseDN(issuerDn));

            // Fall 1: first dn without quotes
            issuerDn = "cn=Admin, OID.1.3.12.2.1107.1.3.102.4.13.17=1.3.12.2.1107.1.3.102.4.13.17=DirXMetahub ";
            System.out.println (issuerDn+": "+normaliseDN(issuerDn));

            // Fall 2: first dn without OID.
            issuerDn = "cn=Admin, 1.3.12.2.1107.1.3.102.4.13.17=1.3.12.2.1107.1.3.102.4.13.17=DirXMetahub ";
            System.out.println (issuerDn+": "+normaliseDN(issuerDn));

            // Fall 3: second dn without OID.
            issuerDn = "cn=admin, 1.3.12.2.1107.1.3.102.4.13.17=\"1.3.12.2.1107.1.3.102.4.13.17=DirXMetahub\"  ";
            System.out.println (issuerDn+": "+normaliseDN(issuerDn));

            // Fall 4: no 1.3.*dn
            issuerDn = "cn=admin, cn=My-Company ";
            System.out.println (issuerDn+": "+normaliseDN(issuerDn));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
