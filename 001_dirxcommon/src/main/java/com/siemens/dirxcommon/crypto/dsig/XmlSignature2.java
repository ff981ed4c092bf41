/*
 * Parses the XML text into a namespace-aware DOM, adds one enveloped RSA-SHA256 signature over the
 * whole document and writes the result back to a string. The key, the certificate and the
 * includeCertificate flag are set once in the constructor, and sign keeps no other state, so one
 * instance can sign any number of documents in turn. The certificate is read only when
 * includeCertificate is true.
 */
package com.siemens.dirxcommon.crypto.dsig;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Signs an XML document, such as an audit record, with an enveloped XML signature (RSA-SHA256).
 */
public class XmlSignature2 {

    private final PrivateKey privateKey;
    private final X509Certificate certificate;
    private final boolean includeCertificate;

    /**
     * @param includeCertificate true if the signature's KeyInfo carries the certificate
     */
    public XmlSignature2(PrivateKey privateKey, X509Certificate certificate, boolean includeCertificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.includeCertificate = includeCertificate;
    }

    /**
     * Adds the signature as the last child of the root element.
     * @return the signed document
     */
    public String sign(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The javax.xml.crypto signature API works on namespace-aware DOM trees, so the document
        // must be parsed this way for signing to work.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The enveloped transform leaves the Signature element itself out of the digest, so the
        // digest covers the document as it was before signing. Inclusive canonicalisation then
        // normalises the rest, so some formatting differences do not change the digest.
        List<Transform> transforms = List.of(
                fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        // An empty URI points at the whole document that holds the signature, and SHA-256 computes
        // its digest.
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
        // When the certificate is not included, KeyInfo stays null and the signature has no
        // KeyInfo element, so a verifier must get the public key some other way.
        KeyInfo ki = null;
        if (includeCertificate) {
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));
        }
        // With the root element as the parent, the Signature element is appended as the root's
        // last child. The digest and signature value are computed during this sign call, so the
        // steps above only describe the signature.
        fac.newXMLSignature(si, ki).sign(new DOMSignContext(privateKey, doc.getDocumentElement()));

        StringWriter out = new StringWriter();
        // A default Transformer copies the DOM, including the new Signature, to text using its own
        // output defaults.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}
