/*
 * Tests both signature paths with TestKeys material. CryptSupport.signAuditRecordAsIDS must
 * produce an enveloped XML signature that the standard DOM validator accepts with CERT's public
 * key. PKCS7Signature must verify detached CMS signatures over single messages and over whole
 * audit files, filling a table with one result per record. The pkcs7 helper builds those
 * signatures with BouncyCastle. auditEntry writes a signature element followed by its record, so a
 * record's written text can differ from the text that was signed.
 */
package com.siemens.dirxcommon.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Hashtable;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.siemens.dirxcommon.crypto.CryptSupport;
import com.siemens.dirxcommon.crypto.CryptoException;
import com.siemens.dirxcommon.crypto.TestKeys;

class SignatureTest {

    /** A certificate owner check, called by PKCS7Signature through reflection. */
    public static class OwnerCheck {
        private final boolean answer;

        OwnerCheck(boolean answer) {
            this.answer = answer;
        }

        public boolean verify(X509Certificate certificate) {
            return answer && certificate.equals(TestKeys.CERT);
        }
    }

    private static boolean validXmlSignature(String xml) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        final Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // Validates the first Signature element in the XML signature namespace with CERT's public
        // key, passed in directly instead of read from KeyInfo.
        final DOMValidateContext context = new DOMValidateContext(TestKeys.CERT.getPublicKey(),
                doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        // validate also recomputes the reference digest, so a changed record makes it return
        // false.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    private static String pkcs7(String message) throws Exception {
        final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(TestKeys.KEYS.getPrivate()), TestKeys.CERT));
        generator.addCertificate(new JcaX509CertificateHolder(TestKeys.CERT));
        // Passing false makes the signature detached: the CMS data carries the signature and
        // certificate but not the message, which the verifier must supply.
        final byte[] signed = generator.generate(new CMSProcessableByteArray(message.getBytes(StandardCharsets.UTF_8)), false)
                .getEncoded();
        return Base64.getEncoder().encodeToString(signed);
    }

    /** A signature over the record as signed, followed by the record as written. */
    private static String auditEntry(String number, String signed, String written) throws Exception {
        // The signed form has no number attribute but the written record does. Entry 1 still
        // passing shows that the attribute is not part of what is checked.
        return "<audit:pkcs7Signature>" + pkcs7("<audit:auditRecord>" + signed + "</audit:auditRecord>")
                + "</audit:pkcs7Signature><audit:auditRecord number=\"" + number + "\">" + written + "</audit:auditRecord>";
    }

    @Test
    void signsAnAuditRecordAsXml() throws Exception {
        final CryptSupport crypt = new CryptSupport();
        // With no certificate and private key loaded, signing is expected to throw a
        // CryptoException.
        assertThrows(CryptoException.class, () -> crypt.signAuditRecordAsIDS("<audit/>"));
        crypt.importCertificate(TestKeys.CERT);
        crypt.addPse(TestKeys.pse(TestKeys.KEYS, "1f", "1234"), "1234");
        final String signed = crypt.signAuditRecordAsIDS("<audit><record>login admin</record></audit>");
        assertTrue(validXmlSignature(signed));
        // Changing the record text after signing breaks the reference digest, so validation fails.
        assertFalse(validXmlSignature(signed.replace("login admin", "login guest")));
    }

    @Test
    void verifiesPkcs7SignaturesOverAuditRecords() throws Exception {
        final PKCS7Signature verifier = new PKCS7Signature();
        final String message = "<audit:auditRecord>login admin</audit:auditRecord>";
        final String signature = pkcs7(message);
        // With a null owner check any signer is accepted. When a check object is given, its answer
        // decides the result.
        assertTrue(verifier.verify(message, signature, null));
        assertFalse(verifier.verify(message.replace("admin", "guest"), signature, null));
        assertTrue(verifier.verify(message, signature, new OwnerCheck(true)));
        assertFalse(verifier.verify(message, signature, new OwnerCheck(false)));
    }

    @Test
    void verifiesAWholeAuditFile(@TempDir Path dir) throws Exception {
        // Entry 2 was signed over "login admin" but its record says "login guest", so its check
        // fails while entry 1 passes.
        final String changed = auditEntry("2", "login admin", "login guest");
        final Path audit = Files.writeString(dir.resolve("audit.xml"),
                "<audit>" + auditEntry("1", "login admin", "login admin") + changed + "</audit>");
        final Hashtable<String, Info> infoTable = new Hashtable<>();
        // One failing entry makes the whole result false, but the table, keyed by the number
        // attribute, still holds each record's own result.
        assertFalse(new PKCS7Signature().verify(audit.toString(), infoTable));
        assertTrue(infoTable.get("1").clientSignatureValid);
        assertFalse(infoTable.get("2").clientSignatureValid);

        final Path startsWithSignature = Files.writeString(dir.resolve("changed.xml"), changed);
        // This file holds only entry 2, starting directly with its signature element and with no
        // enclosing element, and verify is expected to return false.
        assertFalse(new PKCS7Signature().verify(startsWithSignature.toString(), new Hashtable<>()));

        // An XML writer breaks the signature into lines of 76 characters, escaping each carriage return.
        final Path wrapped = Files.writeString(dir.resolve("wrapped.xml"),
                auditEntry("3", "login admin", "login admin").replaceAll("([A-Za-z0-9+/=]{76})", "$1&#xd;\n"));
        // The "&#xd;" and newline inserted after every 76 base64 characters must not disturb
        // decoding, so entry 3 is expected to verify.
        assertTrue(new PKCS7Signature().verify(wrapped.toString(), new Hashtable<>()));
    }
}
