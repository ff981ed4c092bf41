/*
 * Reversibly scrambles strings and byte arrays by XOR with key bytes derived from a fixed internal
 * key and a key the caller supplies. The constructor computes those bytes once. encrypt and
 * decrypt both call the same scramble routine, because applying the same XOR twice gives back the
 * input. The string forms add UTF-8 encoding, Base64 and the PREFIX marker, and decrypt requires
 * that marker.
 */
package com.siemens.dirxcommon.crypto;

import java.io.IOException;
import java.util.Base64;

public class Scrambler {

	public static String PREFIX = "{SCRAMBLED}";

	private static String INTERNALKEY = "-PA5/ FSq1y<uFdq32)~?|'ZaR%~HAz8&/8..421ds ?\u00ef\u00bf\u00bd4_:mh26#vsasdf sdfok90sd9ijas73h\u00ef\u00bf\u00bd!X";
	/**
	 * Holds one byte per character of INTERNALKEY, and every call to scramble walks through it
	 * starting at index 0.
	 */
	private byte[] m_key;	

	public Scrambler(String key) {
		byte[] internalKeyBytes = INTERNALKEY.getBytes();
		byte[] externalKeyBytes = key.getBytes();

		// The loop counts the characters of the internal key but indexes its encoded bytes, and it
		// cycles the external key: a 3-byte key k0 k1 k2 is applied as k0 k1 k2 k0 k1 and so on.
		// An empty key has no byte at index 0, so the first iteration throws
		// ArrayIndexOutOfBoundsException.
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

	/**
	 * create an instance of Scrambler using the default key-string
	 * @return instance of "Scrambler"
	 */
	public static Scrambler getInstance() {
		// Builds an instance from a Base64-encoded default key. Text scrambled with it decrypts
		// only with an instance built from the same key.
		return new Scrambler(new String(Base64.getDecoder().decode("IVdlcm5lcl9PZGVyLldhcw==")));
	}
	
	/**
	 * encrypt a string
	 * 
	 * @param clearText
	 * @return encrypted string (with prefix "{SCRAMBLED}")
	 */
	public String encrypt(String clearText) {

		byte[] buf = null;
		try { 
			buf = clearText.getBytes("utf-8"); 
		} catch (Exception e) {
			buf = clearText.getBytes();
		}

		byte[] cipher = this.encrypt(buf);
		Base64.Encoder enc = Base64.getEncoder();
		return PREFIX + enc.encodeToString(cipher);
	}
	
	
	/**
	 * encrypt a buffer
	 * 
	 * @param clearBuf
	 * @return
	 */
	public byte[] encrypt(byte[] clearBuf) {

		return this.scramble(clearBuf);
	}

	
	/**
	 * decrypt a string using base64Encoding
	 * 
	 * @param base64CipherText
	 * @return cleartext
	 * @throws IOException 
	 */
	public String decrypt(String base64CipherText) throws IOException {

		if (!base64CipherText.startsWith(PREFIX)) {
			throw new IOException("Wrong header, " + PREFIX + " expected!");
		}

		Base64.Decoder dec = Base64.getDecoder();
		// Text after the prefix that is not valid Base64 makes the decoder throw
		// IllegalArgumentException. The unscrambled bytes are read as UTF-8, matching
		// encrypt(String).
		byte[] cipherBuf = dec.decode(base64CipherText.substring(PREFIX.length()));
		byte[] clearBuf = this.decrypt(cipherBuf);
		return new String(clearBuf, "utf-8");
	}

	
	/**
	 * decrypt a buffer
	 * 
	 * @param cipherBuf
	 * @return clearBuf
	 */
	public byte[] decrypt(byte[] cipherBuf) {

		return this.scramble(cipherBuf);
	}

	
	/**
	 * internal method to scramble the buffer using the key 
	 * @param buf
	 * @return
	 */
	private byte[] scramble(byte[] buf) {
		byte[] result = new byte[buf.length];
		int keyOfs = 0;
		// The key restarts at index 0 for each buffer, so equal inputs always give equal outputs,
		// and each result has the same length as its input.
		for (int i=0; i<buf.length; i++) {
			result[i] = (byte) (buf[i] ^ m_key[keyOfs]);
			keyOfs++;
			if (keyOfs >= m_key.length) {
				keyOfs = 0;
			}
		}		
		return result;
	}

	/**
	 * Self-test that compares the scrambled form of a fixed text with a stored expected value,
	 * checks that decrypt returns each test text unchanged, and prints each outcome.
	 */
	public static void main(String[] argv) throws Exception {

		String key = new String(Base64.getDecoder().decode("IVdlcm5lcl9PZGVyLldhcw=="));
		Scrambler scrambler = new Scrambler(key);

		String expected = "{SCRAMBLED}PDYWdHVwAjsGbCx/aSIxNyRSdDVhKGc2GgN2O14vK3o1S2lpdmZ4Vxsmd36uVgh+dAZndX8gNQsKNztrbQI1L35bYzYyZSsEHCRmdHDHeBI=";
		String clearText = "01234567890123456789012345678901234567890123456789012345678901234567890123456789"; 
		String cipherText = scrambler.encrypt(clearText);
		System.out.println(clearText + " -> " + cipherText);
		if (expected.equals(cipherText)) {
			System.out.println("Expected result returned!");
		} else {
			System.out.println("Expected result NOT returned!");
		}

		String clear = scrambler.decrypt(cipherText);
		System.out.println(cipherText + " -> " + clear);
		if (clear.equals(clearText)) {
			System.out.println("Expected result returned!");
		} else {
			System.out.println("Expected result NOT returned!");
		}

		String clearText2 = "01234567890abcdefghijklmnopqrstuvwxyz\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdABCDEFGHIJKLMNOPQRSTUVWXYZ\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00dc\u00b0!\u00ef\u00bf\u00bd$%&/()=?`\u00ef\u00bf\u00bd*'_:;'{[]}+#-.~@\u00ef\u00bf\u00bd\\\"";
		String cipherText2 = scrambler.encrypt(clearText2);
		System.out.println(clearText + " -> " + cipherText2);

		String clear2 = scrambler.decrypt(cipherText2);
		if (clear2.equals(clearText2)) {
			System.out.println("Expected result returned!");
		} else {
			System.out.println("Expected result NOT returned!");
		}
	}
}
