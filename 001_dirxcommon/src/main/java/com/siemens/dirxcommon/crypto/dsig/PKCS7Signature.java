package com.siemens.dirxcommon.crypto.dsig;

import com.siemens.dirxcommon.crypto.CryptoManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;

/**
 * Class to verify PKCS#7 signature over audit records with audit logs.
 */
public class PKCS7Signature {
    public PKCS7Signature()  {
        CryptoManager.getDefault();
    }

     /**
      * Verify a PKCS#7 signature over given XML message block.
      * First its tried with UTF-16LE then UTF-8 charset.
      * @param message xml message block to verify PKCS#7 signature
      * @param signature Base64 encoded PKCS#7 signature
      * @param verifier object to verify owner of signing certificate or null
      * @return true the signature verify the given message
      */
     public boolean verify(String message, String signature, Object verifier) {
         try {
             return verify(message,signature, verifier, "UTF-16LE");
         } catch (CMSException e1) {
             try {
                 return verify(message,signature, verifier, "UTF-8");
             } catch (CMSException e) {
                 return false;
             }
         }
     }

     /**
      * Verify a PKCS#7 signature over given XML message block encoded with the given charset.<br>
      * If verifier is not null, the owner of the signing certificate of the signature is checked by calling
      *        verifier.verify(X509Certificate) in the verifier object.
      * @param message xml message block to verify PKCS#7 signature
      * @param signature Base64 encoded PKCS#7 signature
      * @param verifier object to verify owner of signing certificate or null
      * @param charSet charset used to encode the message
      * @return true the signature verify the given message
      */
     private boolean verify(String message, String signature, Object verifier, String charSet) throws CMSException {
         boolean verified = false;

         try {
             byte[] encodedOriginalMessage = message.getBytes(charSet);
            CMSProcessableByteArray cmsProcessableMessage = new CMSProcessableByteArray(encodedOriginalMessage);

            Base64.Decoder decoder = Base64.getMimeDecoder();

            byte[] sigBytes = decoder.decode(signature);

            CMSSignedData signedData  = new CMSSignedData(cmsProcessableMessage, sigBytes);

            Store<X509CertificateHolder> store = signedData.getCertificates();
            SignerInformationStore signers = signedData.getSignerInfos();

            Collection<SignerInformation> c = signers.getSigners();
            Iterator<SignerInformation> it = c.iterator();

            while (it.hasNext()) {
                SignerInformation signer = it.next();
                Collection<X509CertificateHolder> certCollection = store.getMatches(signer.getSID());

                Iterator<X509CertificateHolder> certIt = certCollection.iterator();

                X509CertificateHolder certHolder = certIt.next();
                JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder().setProvider(
                        "BC");

                if (!signer.verify(builder.build(certHolder))) {
                    return false;
                }

                verified = true;

                byte[] certEncoded = certHolder.getEncoded();
                ByteArrayInputStream bis = new ByteArrayInputStream(certEncoded);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate cert = cf.generateCertificate(bis);

                if (verifier != null) {
                	if (! verifyOwner(verifier, (X509Certificate) cert)) {
                        throw new SecurityException("Verification of certificate owner failed.");
                	}
                }
            }

            return verified;
        } catch (UnsupportedEncodingException ignore) {
            return false;
        } catch (CMSException e) {
            throw e;
        } catch (Exception e) {
            System.out.println("ERR: "+e.toString());
            return false;
        }
     }

     /**
      * Verify the owner of the given signing certificate.<br>
      * This method invokes <code>verifier.verify(X509Certificate)</code> dynamically to be able to avoid a 
      * compile dependency to the class which verifies the owner of the certificate.
      * @param verifier object to verify owner of given <code>X509Certificate</code>
      * @param cert <code>X509Certificate</code> to verify owner
      * @return true if the owner of the certificate could be authenticated.
      */
     public boolean verifyOwner(Object verifier, X509Certificate cert) {
     	try {
			Method method = verifier.getClass().getMethod("verify", X509Certificate.class);
			Object result = method.invoke(verifier, cert);
			if (result == null)
				return false;
			return Boolean.parseBoolean(result.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
     }

    /**
     * Check the signatures over one or more audit records.
     * @param filename file to check signatures over audit records with
     * @param infoTable Hashtable to map signer info to after verifying the signature
     * @return true if all checked client signatures are valid
     */
    public boolean verify(String filename, Hashtable<String, Info> infoTable) {
        boolean valid = true;
        byte[] auditBytes = null;
        String audit = null;
        try (DataInputStream dis = new DataInputStream(new FileInputStream(filename))) {
            int size = dis.available();
            auditBytes = new byte[size];
            dis.readFully(auditBytes, 0, dis.available());
        } catch (IOException e) {
            System.out.println("ERR: Could not open input file. An IO exception has occured:'" + e.toString() + "'.");
            return false;
        }
        try {
            audit = new String(auditBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        String signature = null, message = null;
        int pos=audit.indexOf("<audit:pkcs7Signature>");
        while(pos>=0){
            int pos1=audit.indexOf("</audit:pkcs7Signature>",pos);
            if (pos1<pos){
                System.out.println("ERR: no closing tag found for tag <audit:pkcs7Signature> at pos="+pos);
                return false;
            }
            signature = audit.substring(pos + 22, pos1);
            signature = signature.replaceAll("&#xd;", "");
            int audPos=audit.indexOf("<audit:auditRecord ",pos1);
            if (audPos<pos1){
                System.out.println("ERR: no <audit> tag found for tag <audit:pkcs7Signature> at pos="+pos);
                return false;
            } 
            int audPos1=audit.indexOf("</audit:auditRecord>",audPos);
            if (audPos1<audPos){
                System.out.println("ERR: no closing tag found for tag <audit:auditRecord> at pos="+audPos);
                return false;
            } 
            int verifyPos=audit.indexOf("\"",audPos);
            if (verifyPos>audPos){
                audPos1+=20;    // include "</audit:auditRecord>"
                int verifyPos1 = audit.indexOf("\"",verifyPos+1);
                // Cut the audit:auditRecord from the xml message
                message="<audit:auditRecord"+audit.substring(verifyPos1+1,audPos1);
                String number=audit.substring(verifyPos+1,verifyPos1);
                Info info = infoTable.get(number);
                if (info==null){
                    info=new Info();
                    infoTable.put(number,info);
                }
                info.hasClientSignature = true;
                System.out.println("INF: Checking client signature for entry no. '"+number+"'.");
                if(verify(message, signature, null)) {
                    info.clientSignatureValid=true;
                    System.out.println("INF: The client signature is valid.");
                } else {
                    System.out.println("ERR: The client signature is invalid.");
                    valid = false;
                }
            }
            pos=audit.indexOf("<audit:pkcs7Signature>",pos+1);
        }
        return valid;
    }
}
