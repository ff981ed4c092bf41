/*
 * Encrypts short values with the RSA public key of an X.509 certificate and decrypts them with a
 * private key, using RSA with PKCS#1 v1.5 padding. Each instance works in one direction only,
 * fixed by whichever init method runs; that method sets the mode and the Cipher, and for
 * encryption also the certificate. Encryption puts a {E:serial:issuer} header in front of the
 * Base64 ciphertext. Decryption cuts the header at the first '}', checks its type and decodes the
 * rest.
 */
package com.siemens.dirxcommon.crypto;

import com.siemens.dirxcommon.logging.Level;
import com.siemens.dirxcommon.logging.LogSupport;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSACipher {

	public static final LogSupport logger = LogSupport.forName(RSACipher.class);

	private static final String ALGO      = "RSA/ECB/PKCS1Padding";

	/**
	 * This stays 0 until an init method runs, and 0 is neither ENCRYPT_MODE nor DECRYPT_MODE, so
	 * an instance that was never initialised rejects both encrypt and decrypt.
	 */
	private int m_mode;
	private Cipher m_cipher;
	private X509Certificate m_cert;	// entity cert, used for encryption only
	Base64.Decoder m_base64Decoder = Base64.getDecoder();
	Base64.Encoder m_base64Encoder = Base64.getEncoder();
	private CryptoManager m_cryptoManager = CryptoManager.getDefault();	

	
	/**
	 * If the CryptoManager check throws, no field has been changed yet, so the instance keeps its
	 * earlier state.
	 */
	public void init(X509Certificate cert) throws Exception{

		m_cryptoManager.validateCertificate(cert);

		m_mode = Cipher.ENCRYPT_MODE;
		m_cert = cert;
	    PublicKey key = cert.getPublicKey();
		m_cipher = Cipher.getInstance(ALGO);
		m_cipher.init(m_mode, key);
	}

	
	public void init(PrivateKey key) throws Exception {
		m_mode = Cipher.DECRYPT_MODE;
		m_cipher = Cipher.getInstance(ALGO);
		m_cipher.init(m_mode, key);
    }

	
	/**
	 * decrypt from a cypher buffer to a clear text buffer
	 * 
	 * @param cipherBuf
	 * @return
	 * @throws Exception
	 */
	public byte[] decrypt(byte[] cipherBuf) throws Exception {
		// The bytes become a String in the platform charset, which reverses the platform-charset
		// bytes that encrypt(byte[]) returns.
		return this.decrypt(new String(cipherBuf));
	}

	
	/**
	 * decrypt from a cypher text string to a clear text buffer
	 * 
	 * @param cipherText
	 * @return
	 * @throws Exception
	 */
	public byte[] decrypt(String cipherText) throws Exception {

		if (m_mode != Cipher.DECRYPT_MODE) {
			throw new Exception("Mode should be Cipher.DECRYPT_MODE!");
		}

		// create a substring including the header
		int dataOfs = cipherText.indexOf('}') + 1;	// 1 behind '}'

		// Without a '}', indexOf gives -1, dataOfs is 0 and the text is rejected. For
		// "{E:1f:CN=x}QUJD" the '}' is at index 10, dataOfs is 11, the header is "{E:1f:CN=x}" and
		// "QUJD" is decoded.
		if (dataOfs < 1) {
			throw new Exception("no header found!");
		}
		String header = cipherText.substring(0, dataOfs);
		String[] args = CryptoManager.parseHeader(header);
		
		// check the header, for now only type has to match
		char type = args[0].charAt(0); 
		if (!(type == 'E')) {
			throw new Exception("Wrong header format, invalid type '" + type + "', should be 'E'");
		}
		
		// The text after the header must be valid Base64, or the decoder throws
		// IllegalArgumentException.
		byte[] buf = m_base64Decoder.decode(cipherText.substring(dataOfs));
		byte[] clearText = m_cipher.doFinal(buf);
		return clearText;
	}

	
	/**
	 * encrypt a string, returning the header followed by the base64 encoded cipher 
	 * 
	 * @param clearText
	 * @return string
	 * @throws Exception
	 */
	public String encrypt(String clearText) throws Exception {
		byte[] buf = clearText.getBytes("utf-8");
		byte[] cipher = this.encrypt(buf);
		return new String(cipher);
	}

	
	/**
	 * encrypt a buffer, returning the cipher also as buffer 
	 * 
	 * @param clearText
	 * @return
	 * @throws Exception
	 */
	public byte[] encrypt(byte[] clearText) throws Exception {
		
		if (m_mode != Cipher.ENCRYPT_MODE) {
			throw new Exception("Mode should be Cipher.ENCRYPT_MODE!");
		}

		PublicKey publicKey = m_cert.getPublicKey();
		// Input longer than four fifths of the encoded public key is treated as bulk. For a
		// 294-byte encoding the limit is 4 * (294 / 5) = 4 * 58 = 232 bytes, so 233 bytes of input
		// counts as bulk.
		boolean isBulk = (clearText.length > (4 * (publicKey.getEncoded().length / 5) ));
		logger.log(Level.MESSAGE, 	(isBulk ? "performing bulk operation (symmetric)" : "performing asymmetric encryption using the cert's public key"));
		
		if (isBulk) {
			throw new Exception("Bulk operation not supported yet!");
		}

		// create the header: type, cert serial number (hex) and issuer DN
		String edh = "{E" 
				+ ":" + Integer.toHexString(m_cert.getSerialNumber().intValue())
				+ ":" + this.getCertificateIssuerDN()
				+ "}";

		// The header holds only the low 32 bits of the serial (intValue): serial 255 appears as
		// ff, and a value with bit 31 set appears as eight hex digits.
		byte[] cipher = m_cipher.doFinal(clearText); 
		String cipherText = edh + m_base64Encoder.encodeToString(cipher);
		return cipherText.getBytes();
	}


	/**
	 * Uses the DN as normalised by CryptoManager, and the raw Principal text when normalisation
	 * returns null. A null issuer gives null, which the string concatenation in encrypt writes as
	 * the text null.
	 */
	private String getCertificateIssuerDN() {
		Principal issuer = m_cert.getIssuerDN();
		if (issuer == null) return null;
		String dn = CryptoManager.normaliseDN(issuer.toString());
		if (dn == null) dn = issuer.toString();
		return dn;
	}

	
	public void print() {
		if (m_cipher != null) {
			System.out.println("Blocksize: " + m_cipher.getBlockSize());
			System.out.println("Provider:  " + m_cipher.getProvider());
			System.out.println("Alg.:      " + m_cipher.getAlgorithm());
		}
	}
	
	
	/**
	 * Manual check that loads a certificate from a fixed path, prints it and the cipher settings,
	 * encrypts a short string and then decrypts it with a new instance. An exception in the first
	 * block ends main; one in the decryption block is only printed.
	 */
	public static void main(String[] argv) throws Exception {

		RSACipher cipher = null;
		
		try {
			InputStream inStream = new FileInputStream("C:\\certs\\svr.cert.crt");
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);
			inStream.close();
			System.out.println(cert);
			System.out.println();
			System.out.println("#### IssuerDN:  " + cert.getIssuerDN());
			System.out.println("#### SubjectDN: " + cert.getSubjectDN());
			System.out.println("#### end date:  " + cert.getNotAfter());
	
			cipher = new RSACipher();
			cipher.init(cert);
			System.out.println("#### CertificateIssuerDN: " + cipher.getCertificateIssuerDN());
			cipher.print();
		} catch(Exception e) {
			System.err.println("Exception occurrred: " + e.toString());
			e.printStackTrace();
			return;
		}

		PrivateKey privateKey = null;
		String clearString = "dirx";
		byte[] cipherText = cipher.encrypt(clearString.getBytes());
		String s = new String(cipherText);		
		System.out.println(s);

		try {
			cipher = new RSACipher();
			cipher.init(privateKey);
			byte[] buf = cipher.decrypt(cipherText);
			s = new String(buf);
			System.out.println(s);
		} catch(Exception e) {
			System.err.println("Exception occurrred: " + e.toString());
			e.printStackTrace();
		}
	}	

}
