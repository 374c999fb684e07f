/*
 * Builds a SOAP 1.1 envelope whose wsse:Security header carries a self-signed certificate as a
 * Base64 BinarySecurityToken, then hands the parsed document and a new bus message to a
 * MessageSecurityContext. The context looks the token up by its wsu:Id, and the certificate
 * subject it yields is set through the context and read back from the message. CryptoSupport is
 * initialised before the encryption request is asked for its ephemeral key. The string builders
 * nest: the token goes into the security header, which goes into the envelope.
 */
package org.dalnenex.soapbox.example;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.dalnenex.soapbox.CryptoSupport;
import org.dalnenex.soapbox.EncryptionRequest;
import org.dalnenex.soapbox.MessageSecurityContext;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.w3c.dom.Document;

/**
 * Reads the certificate of a BinarySecurityToken in the wsse:Security header of a SOAP envelope,
 * keeps its subject as a property of the bus message, and makes the ephemeral key for encrypting
 * the message. The certificate is a self-signed one made at run time.
 */
public class WSSecurityExample {

    public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String BASE64_BINARY =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
    public static final String X509_V3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";

    public static void main(String[] args) throws Exception {
        X509Certificate cert = selfSignedCertificate("CN=Example Client, O=Example Org");
        // The MIME encoder wraps the Base64 text into lines of 76 characters, so the token content
        // spans several lines.
        Document doc = envelope(securityHeader(binarySecurityToken("client-cert", BASE64_BINARY, X509_V3,
                Base64.getMimeEncoder().encodeToString(cert.getEncoded()))));

        MessageImpl msg = new MessageImpl();
        MessageSecurityContext msgsc = new MessageSecurityContext(doc, msg);
        // The id passed here has to equal the wsu:Id given to the token above; the first
        // certificate found is used.
        X509Certificate signer = msgsc.getCertificatesFromBST("client-cert")[0];
        // getName gives the RFC 2253 form, so the subject reads "CN=Example Client,O=Example Org",
        // without the space after the comma.
        msgsc.setProperty("wsse.certificate.subject", signer.getSubjectX500Principal().getName());
        System.out.println("Certificate subject       : " + msg.getMessageProperty("wsse.certificate.subject"));

        // Called before the key is made, so that the key comes from CryptoSupport's pooled
        // generators rather than a new generator made per call.
        CryptoSupport.initializeInstance(10, 10, 10);
        EncryptionRequest encryptionRequest = msgsc.getEncryptionRequest();
        encryptionRequest.setSymmetricKeyAlgoURI("aes256-cbc");
        encryptionRequest.setKeySize(256);
        SecretKey key = encryptionRequest.getEphemeralKey();
        // The bit count is the encoded key length in bytes times eight, e.g. 32 bytes give 256
        // bits.
        System.out.println("Ephemeral key             : " + key.getAlgorithm() + ", " + key.getEncoded().length * 8 + " bits");
        System.out.println("Key algorithm URI         : " + encryptionRequest.getSymmetricKeyAlgoURI());
    }

    /**
     * A self-signed X.509 v3 certificate with a new 2048-bit RSA key, valid for a day.
     */
    public static X509Certificate selfSignedCertificate(String dn) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keyPair = kpg.generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // The serial is the current time in milliseconds, so two certificates made in the same
        // millisecond share a serial.
        gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        gen.setIssuerDN(new X500Principal(dn));
        gen.setSubjectDN(new X500Principal(dn));
        // Validity runs from one minute (60000 ms) before now to one day (86400000 ms) after.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000));
        gen.setPublicKey(keyPair.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen.generate(keyPair.getPrivate());
    }

    /**
     * The values are placed between single quotes without escaping, so none of them may contain a
     * single quote, and content must be plain Base64 text.
     */
    public static String binarySecurityToken(String id, String encodingType, String valueType, String content) {
        return "<wsse:BinarySecurityToken wsu:Id='" + id + "' EncodingType='" + encodingType +
                "' ValueType='" + valueType + "'>" + content + "</wsse:BinarySecurityToken>";
    }

    /**
     * Declares the wsse and wsu prefixes that the token's elements and wsu:Id attribute use;
     * without them the namespace-aware parse fails on an unbound prefix.
     */
    public static String securityHeader(String tokens) {
        return "<wsse:Security xmlns:wsse='" + WSSE_NS + "' xmlns:wsu='" + WSU_NS + "'>" + tokens + "</wsse:Security>";
    }

    /**
     * Parses (namespace aware) a SOAP 1.1 envelope with the given header content and a small body.
     */
    public static Document envelope(String headers) throws Exception {
        String xml = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'>" +
                "<soapenv:Header>" + headers + "</soapenv:Header>" +
                "<soapenv:Body><order id='1'/></soapenv:Body></soapenv:Envelope>";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes the prefixed elements resolve to their namespace URIs, which
        // namespace-based lookups need.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
