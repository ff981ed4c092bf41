package com.siemens.dirxcommon.crypto;

import com.siemens.dirxcommon.crypto.dsig.XmlSignature2;
import com.siemens.dirxcommon.logging.ResourceManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * This class supports RSA encryption using a public key certificate, scrambling,
 * and retrieval of keys from PKCS#12 keystores using PINs.
 * <p>
 * For encryption a {@link X509Certificate} must be added using {@link #importCertificate(X509Certificate)}. 
 * The class serializes usage of the certificate in a thread-safe manner.
 * <p>
 * Import of private keys can be done in two ways:
 * <ol>
 * <li>Importing a local or remote pkcs#12 keystore file using the {@link #addPse(String, String)} method. 
 * It may be called multiple times with different filenames and PINs.</li>
 * <li>By collecting private keys from MSS, see:
 * {@link #importPrivateKeys(String, long)}<br>
 * {@link #importPrivateKeys(int, int)}
 * </ol>
 * <p>
 * Class provides convenience wrappers for members of {@link CryptoManager }.
 * 
 */
public class CryptSupport
{

    /**
     * EncryptionDomain value for no encryption will be performed.
     */
    public final static int ENC_NONE = 0;

    /**
     * Encryption domain type of admin PIN encryption.
     */
    public final static int ENC_ADMIN = 1;

    /**
     * Encryption domain type of encrypting of entry attribute values marked 
     * for encryption but required by subschema when creating the entry.
     */
    public final static int ENC_ATTRIB_ADMIN = 2;

    /**
     * Audit level of no auditing will be performed.
     */
    public final static int AUD_NONE = 0;

    /**
     * Audit level of LOW, which will audit the use of the key.
     */
    public final static int AUD_LOW = 1;

    /**
     * Audit level of MEDIUM, which can be used to issue a signed response.
     */
    public final static int AUD_MEDIUM = 2;

    /**
     * Audit level of HIGH, which can be used to audit Encryption Audit for Sensitive data case.
     */
    public final static int AUD_HIGH = 3;


    private KeyManager keyManager = new KeyManager();

    // need crypto manager to do something useful
    private CryptoManager m_cryptoManager = CryptoManager.getDefault();

    // use an audit level ( AUD_NONE, AUD_LOW, AUD_MEDIUM, AUD_HIGH).
    private int auditLevel = AUD_NONE;

    // certificate used for public-key encryption.
    // the RSACipher is initialized with it during the first call of encrypt (String).
    private X509Certificate certificate;

    // a cipher for encryption
    private RSACipher cipher = null;


    /**
     * No known header is recognized, the data is clear text.
     */
    public final static int CLEARTEXT = 0;

    /**
     * Scrambling header is recognized, the data is scrambled.
     */
    public final static int SCRAMBLED = 1;

    /**
     * Encryption header ('E' or 'F') is recognized, the data is encrypted.
     */
    public final static int ENCRYPTED = 2;


    /**
     * signature used for signing audit records in XML format
     */
    private XmlSignature2 signature;

    /**
     * object used for synchronizing calls to signature
     */
    private Object signatureLock = new Object();






    /**
     ** Creates an instance of this crypt support class.
     **/
    public 	CryptSupport ()
    {
        ResourceManager resource = ResourceManager.getDefault();
        resource.addResource ("com.siemens.dirxcommon.crypto");  // Load the crypto resources
    }

    /**
     * adds the PSE to the keymanager, the path can be given as an URL or a simple file name
     * @param pse PKCS12 file name
     * @param pin PIN for pkcs12 file
     */
    public void addPse (String pse, String pin)
            throws CryptoException
    {
        keyManager.addPse(pse, pin);
        signature=null;
    }



    /**
     *  imports private Keys which are stored on an ID Server
     */
    public 	void 	importPrivateKeys (String urlList, long scew)
            throws CryptoException
    {
        keyManager.importPrivateKeys(urlList, scew);
    }


    /** 
     *  imports private keys from a socket PSE listening on the given port,
     *  using the current audit level.
     */
    public 	void 	importPrivateKeys (int socketPort, int timeoutInMillis)
            throws CryptoException
    {
        SocketPseProvider provider = new SocketPseProvider();
        provider.importPrivateKeys(socketPort, timeoutInMillis, auditLevel, keyManager);
    }


    /**
     * Decrypts the given string. Scrambled values are de-scrambled, values with a
     * header are decrypted using the keys of the key manager, other values are returned unchanged.
     */
    public String decrypt (String cipherText)
            throws CryptoException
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
            try
            {
                Scrambler scrambler = Scrambler.getInstance ();
                clearText = scrambler.decrypt(cipherText);
            }
            catch(Exception ex)
            {
                throw new CryptoException (ex.getMessage());
            }
        else if (cipherText.charAt(0) == '{' && cipherText.indexOf('}') > 0)
        {
            byte [] decrypted = m_cryptoManager.decrypt (cipherText, keyManager);
            try
            {
                clearText = new String(decrypted,"utf-8");
            }
            catch (Exception ex)
            {
                throw new CryptoException(ex.toString());
            }
        }
        return clearText;
    }


    /**
     * set an audit level, used when importing private keys from a socket PSE.
     * AUD_NONE is the default value.
     */
    public void setAuditLevel (int level)
    {
        this.auditLevel = level;
    }

    /**
     * Returns the mode (cleartext, scrambled, encrypted) by getting the header tag.
     * This method must be fast and does not parse a value at all
     * @param v the value =null or len = 0 returns CLEARTEXT
     * @return The mode of the value:CLEARTEXT,SCRAMBLED or ENCRYPTED
     */
    public int getCryptMode (String v)
    {
        int mode = CLEARTEXT;

        if (v==null || v.length()<=0)
            return mode;
        if (v.charAt(0) != '{')
            return mode;

        if (v.startsWith(Scrambler.PREFIX))
            mode = SCRAMBLED;
        else
        {
            try
            {
                String[] h = CryptoManager.parseHeader(v);
                if (h.length > 1)
                    if (h[0].equals("E") || h[0].equals("F"))
                        mode = ENCRYPTED;
            }
            catch(Exception e)
            {

            }
        }
        return mode;
    }


    /** import a new certificat to be used to encrypt data for this instance of the DirXEngine.
     * setting a non-null certificate re-initializes a new RSACipher.
     * If the parameter is null, the existing cphers is de-activated and RSA will not be available until the next non-null parameter is set.
     */
    public synchronized void importCertificate(X509Certificate cert) 
    {
        this.certificate = cert;
        this.cipher = null;
    }

    public void importCertificate (String certificate)
            throws com.siemens.dirxcommon.crypto.CryptoException
    {

        InputStream inStream = null;

        try
        {

            try
            {
                URL certificateURL = new URL(certificate);
                inStream = certificateURL.openStream();
            }

            catch (MalformedURLException ex)
            {
                inStream = new FileInputStream (certificate);
            }


            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert  = (X509Certificate) cf.generateCertificate (inStream);

            inStream.close();
            this.importCertificate (cert);
        }

        catch (IOException ex)  
        {
            throw new CryptoException (ex.getLocalizedMessage());
        }

        catch (CertificateException ex) 
        {
            throw new CryptoException (ex.getLocalizedMessage());
        }

        finally
        {
            if (inStream != null)
                try { inStream.close(); } catch (IOException ex) { }
        }
    }

    /** answere true, if this instance has been initilized with certificate
     * using importCertificate.
     */
    public boolean hasCertificate()
    {
        return this.certificate != null;
    }


    /**
     * Encrypts the given string with the RSA cipher initialized from the imported certificate.
     * @param	clearText	the string, which has to be encrypted
     * @return 			the encrypted string
     * @throws			CryptoException	if no certificate is set at the instance or encryption fails
     */
    public String encrypt (String clearText) throws com.siemens.dirxcommon.crypto.CryptoException
    {
        if (clearText == null)
        {
            return null;
        }

        if (clearText.length() == 0)
        {
            return clearText;
        }

        RSACipher aCipher = null;

        synchronized (this)
        {
            if (this.cipher == null)	// init cipher because certificate has changed
            {
                cipher = new RSACipher();
                if (this.certificate == null)
                {
                    cipher = null;
                    throw new CryptoException("init of RSA cipher failed, no certificate supplied", CryptoException.NO_CERTIFICATE);
                }
                try
                {
                    cipher.init (certificate);
                }
                catch (Exception e)
                {
                    cipher = null;
                    throw new CryptoException(e.getLocalizedMessage());
                }
            }

            aCipher = cipher;
        }

        try
        {
            return aCipher.encrypt(clearText);
        }
        catch (Exception ex)    // do not throw the cipher exception!
        {
            throw new CryptoException (ex.getLocalizedMessage());
        }
    }


    /**
     * signes an XML String with key material that is appropriate for signing audit records
     * returns the signed string
     */
    public String signAuditRecordAsIDS (String auditXml) 
            throws com.siemens.dirxcommon.crypto.CryptoException
    {
        synchronized (signatureLock)
        {

            boolean test = true;

            if ((signature == null)||test)
            {

                if (certificate == null)
                    throw new CryptoException ("certificate is null");
                if (keyManager == null)
                    throw new CryptoException ("key manager is null");

                // get the private key matching the certificate from the key manager
                PrivateKey prKey = null;
                try
                {
                    String keyOwner = certificate.getSubjectDN().toString();
                    String serialNumber = certificate.getSerialNumber().toString(16);

                    prKey = keyManager.getPrivateKey(keyOwner,serialNumber);
                }
                catch (Exception e)
                {
                    throw new CryptoException ("could not get private key for XMLSignature");
                }
                if (prKey == null)
                {
                    throw new CryptoException ("could not get private key for XMLSignature");
                }
                signature = new XmlSignature2 (prKey, certificate, true);
            }

            String signed = null;
            try
            {
                signed = signature.sign (auditXml);
            }
            catch (Exception e)
            {
                throw new CryptoException("could not add XML signature: " + e.toString());
            }

            return	signed;
        }
    }


    /** 
     * scramble the string clearText
     */
    public String scramble(String clearText)
    {
        Scrambler scrambler = Scrambler.getInstance ();
        return scrambler.encrypt (clearText);
    }


    /**
     * return the number of private keys managed by the KeyManager
     */
    public int size()
    {
        if (keyManager != null)
        {
            return keyManager.size();
        }
        else
            return 0;
    }

}
