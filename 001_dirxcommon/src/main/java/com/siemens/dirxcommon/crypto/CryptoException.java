package com.siemens.dirxcommon.crypto;

/**
 ** This is exception raised if the crypto manager fails
 */
public
class CryptoException extends	Exception
{
    /**
     * Result code, which indicates a failed Cryption.
     */        
    public static final int CRYPT_FAILED = 100;
    /**
     * Result code, which indicates a failed check of the parameters.
     */        
    public static final int PARAMETER_ERROR = 101;
    /**
     * Result code, which indicates a not implemented method.
     */        
    public static final int NOT_IMPLEMENTED = 102;       
    /**
     * Return code, which is used by the error codes from the IS.
     */
    public static final int EXPORTKEYS_EXPIRED = 103;
 
    /**
     * Result code, which indicates a wrond header type.
     */        
    public static final int TYPE_ERROR = 104;
    /**
     * Result code, which indicates NO header
     */        
	public static final int NO_HEADER = 105;
    /**
     * Result code, which indicates a failed header format (Wrong number of separators)
     */        
	public static final int HEADER_FORMAT_ERROR = 106;
    /**
     * Result code, which indicates a failed header format (Wrong algorithm parameter)
     */        
	public static final int WRONG_ALGO_ERROR = 107;
    /**
     * Result code, which indicates a failed header format (Wrong magic number)
     */        
	public static final int WRONG_MAGIC_NUMBER = 108;
    /**
     * Result code, which indicates a failure that indicates that a port number is not specified
     */        
	public static final int NO_PORT = 109;
    /**
     * Result code, which indicates a failure that a message was received via socket for a CSP error code was issued
     * by a communication error during data decryption
     */        
	public static final int MSS_MSG_RECEIVED = 110;

    /**
     * Result code, which indicates a failure that a certificate was not offered to the CryptSupport object
     */        
	public static final int NO_CERTIFICATE = 111;


    /**
     * Result code, which indicates a failure in base64.
     */
    public static final int BASE64_ERROR = 200;

    private Throwable embeddedException = null;

    public CryptoException ()
    {}

    public CryptoException (String msg, Throwable cause)
    {
        super(msg);
        this.embeddedException = cause;
        if (cause instanceof CryptoException)
            m_resultCode = ((CryptoException) cause).getResultCode();
    }

    public 
    CryptoException (String msg) 
    {
        super (msg);
    }


    public CryptoException (String msg, int resultCode)
    {
        super(msg);
        m_resultCode = resultCode;
    }

    @Override	
    public Throwable getCause () 
    {
        return this.embeddedException;
    }

    public String toString()
    {
        if (embeddedException != null)
        {
            return embeddedException.toString();
        }
        else 
            return super.toString();
    }

    public String getMessage()
    {
        if (embeddedException != null)
            return embeddedException.getMessage();
        else 
            return super.getMessage();
    }

    private int m_resultCode = CRYPT_FAILED;
    private String m_keyOwner = null;
    private String m_serialNumber = null;

    /**
     * Returns a result code (if available) transported through this exception.
     */
    public int getResultCode () 
    {
        return m_resultCode; 
    }

    /**
     * Returns the key owner of the failed crypto attempt.
     */
    public String 
    getKeyOwner ()
    {
        return m_keyOwner;
    }

    /**
     * Returns the serial number of the failed crypto attempt.
     */
    public String 
    getSerialNumber ()
    {
        return m_serialNumber;
    }

    /**
     * Sets the serial number as a String.
     */
    public void 
    setSerialNumber (String no)
    {
        m_serialNumber = no;
    }
    
    /**
     * Sets the key owner as a String.
     */
    public void 
    setKeyOwner (String ko)
    {
        m_keyOwner = ko;
    }

}
