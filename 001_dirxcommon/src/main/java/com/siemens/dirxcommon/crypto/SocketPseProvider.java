/*
 * Fetches private keys over a TCP socket to the local host and hands them to a KeyManager.
 * importPrivateKeys sends a PSE request line with the working directory and reads one reply line,
 * then sends a CLO line. For a reply of "MSP1.0 P", a four-digit length and a payload, it passes
 * the payload to the KeyManager. Failures are logged and raised as CryptoException with codes such
 * as NO_PORT, PARAMETER_ERROR, HEADER_FORMAT_ERROR and MSS_MSG_RECEIVED. The hexdump helpers log
 * text as debug rows of 16 columns.
 */
package com.siemens.dirxcommon.crypto;

import com.siemens.dirxcommon.logging.LogSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SocketPseProvider {

	static final String MSP_VERSION_PSE = "MSP1.0 PSE "; 
	static final String MSP_VERSION_CLO = "MSP1.0 CLO "; 

	static final String SOCKET_SCRAMBLE_KEY = "wrmf9!&epo!a";
	static final boolean DEBUG 		= true;

	public static final LogSupport logger = LogSupport.forName(SocketPseProvider.class);

	public void importPrivateKeys(int port, int timeout, int auditLevel, KeyManager kmgr) throws CryptoException {

		// Port 0 is refused before any socket is opened.
		if (port == 0) {
			logger.log("ERR_NO_PSE_PORT");
			throw new CryptoException(logger.getMessage("ERR_NO_PSE_PORT"), CryptoException.NO_PORT);

		}

		Socket sock = null;
		PrintWriter out = null;
		BufferedReader in = null;
		InetAddress addr = null;
		try {
			addr = Inet4Address.getLocalHost();
			sock = new Socket(addr, port);
			// Sets the read timeout in milliseconds for readLine below. A value of 0 waits without
			// limit; when a timeout expires, SocketTimeoutException is raised.
			sock.setSoTimeout(timeout);

			// Autoflush sends each println at once, so the request is on the wire before readLine
			// blocks waiting for the reply.
			out = new PrintWriter(sock.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(sock.getInputStream()));

		} catch (UnknownHostException e) {
			logger.log("ERR_UNKNOWN_PSE_HOST", (addr!=null ? addr.getHostAddress() : "<no address>"), e.getLocalizedMessage());
			String errmsg = logger.getMessage("ERR_UNKNOWN_PSE_HOST", (addr!=null ? addr.getHostAddress() : "<no address>"), e.getLocalizedMessage());
			throw new CryptoException(errmsg, e);
		} catch (Throwable e) {
			logger.log("ERR_IO_PSE_CONNECT", addr + ":" + port, e.getMessage());
		    throw new CryptoException(logger.getMessage("ERR_IO_PSE_CONNECT", addr + ":" + port, e.getMessage()), e);
		}

		String cwd = System.getProperty("user.dir");
		int len = cwd.length();

		out.println(MSP_VERSION_PSE+cwd);
		if (auditLevel == CryptSupport.AUD_HIGH && logger.isDebugEnabled()) {
			logger.log("DBG_SEND_TO_MSS", MSP_VERSION_PSE+cwd, ""+len, cwd);
		}
		if (logger.isDebugEnabled()) {
			logger.log("DBG_SEND_TO_MSS", MSP_VERSION_PSE+cwd, ""+len, cwd);
		}

		try {
			String pse = null;
			try {
				// The whole reply must be one line; null means the peer closed the connection
				// without sending one.
				pse = in.readLine();
				if (auditLevel == CryptSupport.AUD_HIGH) {
					if (pse != null)
					{
						if (logger.isDebugEnabled()) {
							// the message carries the exported private keys, so its content is not logged
							logger.log("DBG_READ_FROM_MSS", ""+ pse.length(), "***");
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.log("DBG_PSE_FROM_MSS_NULL");
						}
					}
				}
				if (pse == null) {
					throw new CryptoException(logger.getMessage("ERR_EMPTY_MSG_FORMAT"), CryptoException.PARAMETER_ERROR);
				}
				logger.log("DBG_READ_FROM_MSS", "" + pse.length(), "***");
				// The closing line goes out as soon as any reply has arrived and before it is
				// checked, so the peer receives it even when the reply is rejected below.
				out.println(MSP_VERSION_CLO);

				// Twelve characters are the prefix plus the length digits, so even "MSP1.0 P0000"
				// is rejected here. Short MSS replies get MSS_MSG_RECEIVED; other short replies
				// get HEADER_FORMAT_ERROR.
				if (pse.length()<=12) 
				{
					if (pse.startsWith("MSS")) 
					{
						logger.log("ERR_UNEXPECTED_MSG_FORMAT", pse);
						throw new CryptoException(logger.getMessage("ERR_UNEXPECTED_MSG_FORMAT", pse), CryptoException.MSS_MSG_RECEIVED);
					} else {
						logger.log("ERR_UNEXPECTED_MSG_FORMAT", "" + pse.length(), pse);
						throw new CryptoException(logger.getMessage("ERR_UNEXPECTED_MSG_FORMAT", "" + pse.length(), pse), CryptoException.HEADER_FORMAT_ERROR);
					}
				}

				if (pse.startsWith("MSP1.0 P")) {

					// message layout: 8 chars protocol prefix, 4 chars payload length, payload
					try {
						// For "MSP1.0 P0005abcdeXY", len is 5 and the payload is "abcde", and
						// characters after the payload are ignored. "MSP1.0 P0010abc" fails
						// because its length 15 is less than 22. A length field that is not a
						// number raises NumberFormatException.
						len = Integer.parseInt(pse.substring(8,12));
						if (len < 0 || pse.length() < len+12) {
							throw new CryptoException(logger.getMessage("ERR_PSE_MSG_FORMAT", pse.substring(0, 12)), CryptoException.PARAMETER_ERROR);
						}

						String exportKeys = pse.substring(12,12+len); 
						kmgr.importPrivateKeys(exportKeys, 0L);
					} catch (NumberFormatException e) {
						if (auditLevel != CryptSupport.AUD_NONE){ 
							logger.log("ERR_PSE_MSG_FORMAT", pse.substring(0, 12)); 
						}
						throw new CryptoException(logger.getMessage("ERR_PSE_MSG_FORMAT", pse.substring(0, 12)), CryptoException.PARAMETER_ERROR); 
					}

				} else if (pse.startsWith("MSS")) {

					logger.log("ERR_UNEXPECTED_MSG_FORMAT", pse);
					String userMessage = logger.getMessage("ERR_UNEXPECTED_MSG_FORMAT", pse);
					throw new CryptoException(userMessage, CryptoException.MSS_MSG_RECEIVED);

				} else {
					
					logger.log("ERR_UNEXPECTED_MSG_FORMAT", "" + pse.length(), pse);
					String userMessage = logger.getMessage("ERR_UNEXPECTED_MSG_FORMAT", "" + pse.length(), pse);
					throw new CryptoException(userMessage, CryptoException.HEADER_FORMAT_ERROR);
				}

			} catch (SocketTimeoutException e) {
				// This catch comes before the IOException one because SocketTimeoutException is
				// its subclass. The timeout is logged in whole seconds, so 30000 shows as 30 and
				// anything under 1000 as 0.
				if (auditLevel != CryptSupport.AUD_NONE) { logger.log("ERR_TIMEOUT", Integer.valueOf(timeout / 1000)); }
				throw new CryptoException(logger.getMessage("ERR_TIMEOUT", Integer.valueOf(timeout / 1000)), CryptoException.MSS_MSG_RECEIVED); 
			} catch (IOException e) {
				if ( auditLevel != CryptSupport.AUD_NONE){ logger.log("ERR_IO_INIT", e.getMessage()); }
				e.printStackTrace();
				throw new CryptoException(logger.getMessage("ERR_IO_INIT", e.getMessage()), e);
			} 

		} finally {
			// Runs on every exit from the try. An IOException while closing is rethrown as
			// CryptoException and replaces any exception already leaving the try.
			if (out != null) {
				out.close();
			}		    
			try {
				if (in != null) {
					in.close();
				}
				if (sock != null) {
					sock.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				throw new CryptoException(e1.getMessage(), e1);
			}
		}
	}

	/**
	 * Repeats the key derivation and XOR of the package-level Scrambler. As a non-static inner
	 * class, each instance needs an enclosing SocketPseProvider.
	 */
	class Scrambler {
		private String INTERNALKEY = "-PA5/ FSq1y<uFdq32)~?|'ZaR%~HAz8&/8..421ds ?\u00ef\u00bf\u00bd4_:mh26#vsasdf sdfok90sd9ijas73h\u00ef\u00bf\u00bd!X";
		private byte[] m_key;	

		public Scrambler(String key) {
			byte[] internalKeyBytes = INTERNALKEY.getBytes();
			byte[] externalKeyBytes = key.getBytes();

			m_key = new byte[INTERNALKEY.length()];
			int externalOfs = 0;
			for (int i=0; i<INTERNALKEY.length(); i++) {
				m_key[i] = (byte) (externalKeyBytes[externalOfs] ^ internalKeyBytes[i]);

				externalOfs++;					
				if (externalOfs >= externalKeyBytes.length) {
					externalOfs = 0;
				}				
			}
		}

		public byte[] scramble(byte[] buf) {
			byte[] result = new byte[buf.length];
			int keyOfs = 0;
			for (int i=0; i<buf.length; i++) {
				result[i] = (byte) (buf[i] ^ m_key[keyOfs]);
				keyOfs++;
				if (keyOfs >= m_key.length) {
					keyOfs = 0;
				}
			}
			return result;
		}
	}

	/**
	 * Uses Character's Unicode classification, so cased letters and digits from any script pass,
	 * not only ASCII ones.
	 */
	private static boolean isalphanum(char c){
		//  (0-9, a-z, A-Z)
		if (Character.isLowerCase(c) || Character.isUpperCase(c) || Character.isDigit(c)) {
			return true;
		}
		return false;
	}

	private void hexdumpString(String cipher) {

		String hexTableReturn = "";
		String charLine = "";
		int i = 0; // array position

		for (i=0; i<cipher.length(); i++)
		{
			// (c & 0xff) + 0x100 always has three hex digits, so 0x0A gives "10a", which
			// substring(1) turns into "0a". A char above 0xFF shows only its low byte.
			char getAsciiChar = cipher.charAt(i); 
			//	convert the byte to hexa(16) and substring the right of the (byte + 256) so that the hexa-decimal system works correct
			hexTableReturn += Integer.toString((getAsciiChar & 0xff) + 0x100, 16).substring(1);
			hexTableReturn += " "; // add a space
			if (isalphanum(getAsciiChar))
			{
				charLine += getAsciiChar; // add he iteration ASCII to the <charLine>
			} else {
				charLine += "."; // set for none ASCII a "."
			}
			// this is for the new line
			if (i!=0)
			{
				if ((i+1)%16==0) {
					if (logger.isDebugEnabled())	{ logger.log("DBG_PSE",hexTableReturn ,charLine, Integer.valueOf(i)); }
					hexTableReturn = "";
					charLine = "";
				}
			}

		}
		// Logs the remaining partial row with the total length as its index. When the length is a
		// multiple of 16, this row is empty.
		if (logger.isDebugEnabled())	{ logger.log("DBG_PSE",hexTableReturn ,charLine, Integer.valueOf(i)); }
	};

	private void hexdumpByte(byte[] cipher) {

		String hexTableReturn = "";
		String charLine = "";
		int i = 0; // array position

		for (i=0; i<cipher.length; i++)
		{
			// The cast sign-extends negative bytes, and the 0xff mask below restores their value,
			// so byte -1 prints as ff.
			char getAsciiChar = (char) cipher[i]; 
			//	convert the byte to hexa(16) and substring the right of the (byte + 256) so that the hexa-decimal system works correct
			hexTableReturn += Integer.toString((getAsciiChar & 0xff) + 0x100, 16).substring(1);
			hexTableReturn += " "; // add a space
			if (isalphanum(getAsciiChar))
			{
				charLine += getAsciiChar; // add he iteration ASCII to the <charLine>
			} else {
				charLine += "."; // set for none ASCII a "."
			}
			// this is for the new line
			if (i!=0)
			{
				if ((i+1)%16==0) {
					if (logger.isDebugEnabled()) { logger.log("DBG_PSE", hexTableReturn ,charLine, Integer.valueOf(i)); }
					hexTableReturn = "";
					charLine = "";
				}
			}

		}
		if (logger.isDebugEnabled()) { logger.log("DBG_PSE",hexTableReturn ,charLine, Integer.valueOf(i)); }
	};

}
