/*
 * Drives a manual sequence of CryptSupport and Scrambler round trips, printing each result, then
 * dumps X.509 certificate fields. The constructor runs every crypto step in order on one
 * CryptSupport instance, so the certificate and PSE are imported before any of the later encrypt
 * and decrypt calls. main builds the object, which runs that whole sequence, and only then calls
 * showCertData on each certificate path.
 */
package com.siemens.dirxcommon.crypto;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Test {
	
	public Test() {
	try {
	
		CryptSupport cspt = new CryptSupport();
		
		String teststring = cspt.decrypt("{SCRAMBLED}QW5QNDQnXX9WPCl7bjImIQ==");
		System.out.println("string cur pwd: "+teststring);
		
		teststring = cspt.decrypt("{SCRAMBLED}QW5QNDQnXX9WPCp4bTImIQ==");
		System.out.println("string new pwd: "+teststring);
		
		teststring = cspt.decrypt("{SCRAMBLED}QW5QNDQnXX9WPCl7bjImIQ==");
		System.out.println("string 2nd new pwd: "+teststring);

			String certificate = "D:/subversion/atrunk/metahub/server/conf/svr.crt";
	        System.out.println("Importing certificate from "+certificate);
	        cspt.importCertificate(certificate);
	        
			String pseFile = "D:/subversion/atrunk/metahub/server/conf/svr.pse";
	        System.out.println("Importing pse from "+pseFile);
	        // The buffer is sized by available() and readFully then fills exactly that many bytes;
	        // the bytes become a String in the platform default charset before they reach addPse.
	        DataInputStream dis = new DataInputStream(new FileInputStream(pseFile));
	        int size = dis.available();
	        byte[] encodedKey = new byte[size];
	        dis.readFully(encodedKey, 0, dis.available());
	        dis.close();
	        String pse = new String(encodedKey);
	        cspt.addPse(pse,"PSE_PASSWORD_PLACEHOLDER");
	        
	        String teststr2 = "{F:1:2:00000001:cn=server-admin,1.3.12.2.1107.1.3.102.4.13.17=dirxmetahub}{S:176:1:ag4KWm7JZZ0Gm/2BN0xS5elOt6sxlYdWCqSMTvWznTJPXqn+R+Ke43kjeetOCLHi/q/BeENyRqPQoRbvvaIruFDpWYcXHl01sAYvJC/5/YkSN2+ZuzERnxXvVMxZncTPfvqb3UDGu/mCM9PaSRgq1S010urzZraoGAaQBQofGyc=}T+5hEXT1fZLUMaXnTVTIsIdCAQSLdu53QL9lNLq2OdGEvyjUHpIx66lBgmf6HBfcOx2XtLiwxrURuQ0/jgP011HOP194nI5+rjCs4lYE5ynY1HLYJoqnZqgb0j9h8FCrgDKbAhXq9wM+nguYVSYAna0z2W43gZ1p";
	        String text = "";
	        // This decrypt has its own try block: if it throws, the trace is printed, text stays
	        // empty and the remaining steps still run.
	        try {
	            text = cspt.decrypt(teststr2);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        System.out.println("Decrypting to '"+text+"'");

	        
	        String pwd1 = cspt.encrypt("dirx");
	        System.out.println("Encrypting 'dirx' to " + pwd1);
	        String pwd2 = cspt.decrypt(pwd1);
	        System.out.println("Decrypting to '" + pwd2+"'");

	        pwd1 = cspt.encrypt("dirx");
	        System.out.println("Encrypting 'dirx' to " + pwd1);
	        String pwd2a = cspt.decrypt(pwd1);
	        System.out.println("Decrypting to '" + pwd2a+"'");

	        String str = "\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdt\u00ef\u00bf\u00bd3X?!";
	        // Round trip with a non-ASCII string; the printed pair shows whether decrypt returns
	        // the same characters that encrypt was given.
	        pwd1 = cspt.encrypt(str);
	        System.out.println("Encrypting '" + str+"' to " + pwd1);
	        pwd2 = cspt.decrypt(pwd1);
	        System.out.println("Decrypting to '" + pwd2+"'");

	        Scrambler scrambler = new Scrambler("SCRAMBLER_KEY_PLACEHOLDER");
	        System.out.println("Scrambling:  "+str);
	        String scrambled = scrambler.encrypt(str);
	        // Scrambler output is decoded by CryptSupport.decrypt, not by the Scrambler, so this
	        // pairs one class's writer with the other's reader.
	        String descrambled = cspt.decrypt(scrambled);
	        System.out.println("Descrambled: "+descrambled);

	        Scrambler scrambler2 = Scrambler.getInstance();
	        System.out.println("Scrambling:  "+str);
	        String scrambled2 = scrambler2.encrypt(str);
	        String descrambled2 = cspt.decrypt(scrambled2);
	        System.out.println("Descrambled: "+descrambled2);

	        String utf8File = "./common/crypto/sampleData/utf-8.txt";
	        System.out.println("Reading passwords from "+utf8File);
			// Explicit UTF-8 reader; only the first line of the file is read, so any further lines
			// are ignored.
			BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream(utf8File), "UTF-8" ));
			String passwords = reader.readLine();
			reader.close();
	        System.out.println("Encrypting: "+passwords);
	        String encrypted = cspt.encrypt(passwords);
	        System.out.println("Encrypted: "+encrypted);
	        String decrypted = cspt.decrypt(encrypted);
	        System.out.println("Decrypted: "+decrypted);

	        String fileName = "./common/crypto/sampleData/utf-8.cvt.txt";
	        PrintWriter writer = new PrintWriter( new OutputStreamWriter(new FileOutputStream(fileName ), "UTF-8"));
	        writer.println(encrypted);
	        writer.println(decrypted);
	        writer.close();

	        scrambler = new Scrambler("SCRAMBLER_KEY_PLACEHOLDER");
	        System.out.println("Scrambling: "+passwords);
	        scrambled = scrambler.encrypt(passwords);
	        descrambled = cspt.decrypt(scrambled);
	        System.out.println("Descrambled: "+descrambled);

	        
		} catch (Exception e) {
			// Any exception aborts the remaining steps but is not rethrown, so the constructor
			// returns and main goes on to the certificate dumps.
			e.printStackTrace();
		}
	}

    public static void main(String[] args) {
    	Test t = new Test();
        t.showCertData("C:/md/security/jmsign.cer");
        t.showCertData("C:/md/security/mcrsign.cer");
        t.showCertData("C:/md/security/sample.user@mail.example.cer");
    }

   	/**
   	 * Opens the location as a URL first and as a file path otherwise, parses one X.509 certificate
   	 * and prints its fields; every exception is caught and printed.
   	 */
   	public void showCertData(String certificate) {
		InputStream inStream = null;
		try {

			// A path such as C:/md/security/jmsign.cer parses with scheme C, which has no URL
			// handler, so the URL constructor throws MalformedURLException and the catch opens it
			// as a file.
			try {
				// Check for internet location
				java.net.URL certificateURL = new java.net.URL(certificate);
				inStream = certificateURL.openStream();

			} catch (MalformedURLException urlerr) {
				// If not an internet location, try as local file
				inStream = new FileInputStream(certificate);
			}
			// If successfully got certificate, parse it
			java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
			java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate)cf.generateCertificate(inStream);
			inStream.close();
			
			try {
			    System.out.println(cert.getVersion());
			    System.out.println(cert.getSerialNumber().toString(16));
			    System.out.println(cert.getSubjectDN());
			    System.out.println(cert.getIssuerDN());
			    System.out.println(cert.getNotBefore());
			    System.out.println(cert.getNotAfter());
			    System.out.println(cert.getSigAlgName());
			    byte[] sig = cert.getSignature();
			    // BigInteger reads the signature bytes as signed two's complement, so a first byte
			    // of 0x80 or more prints as a negative hex value with a leading minus.
			    System.out.println(new BigInteger(sig).toString(16));
			    PublicKey pk = cert.getPublicKey();
			    byte[] pkenc = pk.getEncoded();
			    
			    // Encoded key bytes print as signed decimals from -128 to 127, comma-separated on
			    // one line; the leading newline in the next println ends that line.
			    for (int i=0; i<pkenc.length; i ++){
			    	System.out.print(pkenc[i]+",");
			    }
 
			    System.out.println("\n#### Type: "+cert.getType());
			    System.out.println("#### SigAlgName: "+cert.getSigAlgName());
			    System.out.println("#### IssuerDN: "+cert.getIssuerDN());

			    Collection altnames = cert.getIssuerAlternativeNames();
			    // Null means the certificate has no such extension, so nothing is printed.
			    if (altnames != null) {
					Iterator nameIt = altnames.iterator();
					while(nameIt.hasNext()) {
						Object aName = nameIt.next();
					    System.out.println("#### IssuerAltNames: aName="+aName);
					}
			    }

			    System.out.println("#### SubjectDN: "+cert.getSubjectX500Principal().getName());

			    altnames = cert.getSubjectAlternativeNames();
			    if (altnames != null) {
					Iterator nameIt = altnames.iterator();
					while(nameIt.hasNext()) {
						Object aName = nameIt.next();
					    System.out.println("#### SubjectAltNames: altNames="+aName);
					    // Each entry is a List of the name type as an Integer and the name itself
					    // as a String or byte array; byte arrays are turned into text with the
					    // platform default charset.
					    if(aName instanceof java.util.List){
					    	List names = (List) aName;
							Iterator i = names.iterator();
							while(i.hasNext()) {
								Object o = i.next();
								if(o instanceof byte[]){
									o = new String((byte[])o);
								}
							    System.out.println("#### Subject: aName="+o);
							}
					    }
					}
			    }
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing errors are swallowed so cleanup never replaces the exception already
			// handled.
			try { if (inStream != null) inStream.close(); } catch (Exception e) { }
		}
    }

}
