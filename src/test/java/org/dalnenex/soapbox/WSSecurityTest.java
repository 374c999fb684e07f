/*
 * Tests the WS-Security helpers on envelopes built by the static helpers of WSSecurityExample. A
 * self-signed certificate, made once, travels as a Base64 binary security token.
 * MessageSecurityContext is checked for reading tokens by id, refusing bad headers, writing
 * properties through to the message and handing out an encryption request whose ephemeral key is
 * made once. CryptoSupport is a shared instance that initializeInstance resets; it is checked for
 * pooling ciphers, XML ciphers and key generators up to the limits it is given.
 */
package org.dalnenex.soapbox;

import static org.dalnenex.soapbox.example.WSSecurityExample.*;
import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.xml.security.encryption.XMLCipher;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class WSSecurityTest {

    private static final String AES128 = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";

    private static X509Certificate cert;
    private static String certToken;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        cert = selfSignedCertificate("CN=Test Client, O=Test");
        // The MIME Base64 encoder breaks long output into lines, so the token text spans several
        // lines.
        certToken = binarySecurityToken("cert-1", BASE64_BINARY, X509_V3,
                Base64.getMimeEncoder().encodeToString(cert.getEncoded()));
    }

    @Test
    public void readsTokenKeepsPropertyAndMakesEphemeralKey() throws Exception {
        MessageImpl msg = new MessageImpl();
        // The context is built with the message, so setProperty below lands on that message as a
        // message property.
        MessageSecurityContext msgsc = new MessageSecurityContext(envelope(securityHeader(certToken)), msg);
        X509Certificate[] certs = msgsc.getCertificatesFromBST("cert-1");
        assertArrayEquals(new X509Certificate[] {cert}, certs);
        // The lookup also works the other way, from the certificates back to the id of the token
        // that holds them.
        assertEquals("cert-1", msgsc.getBinarySecurityTokenID(certs));

        msgsc.setProperty("signer", certs[0].getSubjectX500Principal().getName());
        // getName returns the RFC 2253 form, with no space after the comma, so the stored value
        // differs from the name the certificate was made with.
        assertEquals("CN=Test Client,O=Test", msg.getMessageProperty("signer"));

        // CryptoSupport is shared, so each test sets its own limits before using it.
        CryptoSupport.initializeInstance(10, 10, 10);
        EncryptionRequest request = msgsc.getEncryptionRequest();
        request.setSymmetricKeyAlgoURI("aes256-cbc");
        request.setKeySize(256);
        // A 256-bit AES key encodes to 32 bytes. The second getEphemeralKey returns the same
        // object, so the key is made once for each request.
        SecretKey key = request.getEphemeralKey();
        assertEquals("AES", key.getAlgorithm());
        assertEquals(32, key.getEncoded().length);
        assertSame(key, msgsc.getEncryptionRequest().getEphemeralKey());

        // the default key transport (rsa-oaep-mgf1p) wraps and unwraps the ephemeral key with nothing else set up,
        // and any RSA-OAEP (SHA-1, MGF1) receiver unwraps it too
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Cipher wrap = CryptoSupport.getInstance().getCipherInstance(request.getEncryptionAlgoURI());
        wrap.init(Cipher.WRAP_MODE, keyPair.getPublic());
        byte[] wrapped = wrap.wrap(key);
        Cipher unwrap = CryptoSupport.getInstance().getCipherInstance(request.getEncryptionAlgoURI());
        unwrap.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
        assertArrayEquals(key.getEncoded(), unwrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
        // A plain JCE RSA-OAEP cipher with SHA-1 and MGF1 plays a receiver that shares nothing
        // with CryptoSupport.
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        oaep.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
        assertArrayEquals(key.getEncoded(), oaep.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
    }

    @Test
    public void refusesBadSecurityHeaders() throws Exception {
        // Two security headers in one envelope are refused as soon as the context is built.
        Document twoHeaders = envelope(securityHeader(certToken) + securityHeader(""));
        assertThrows(InvalidMessageDataException.class, () -> new MessageSecurityContext(twoHeaders));

        MessageSecurityContext msgsc = new MessageSecurityContext(envelope(securityHeader(certToken)));
        // An id that matches no token is invalid message data.
        assertThrows(InvalidMessageDataException.class, () -> msgsc.getCertificatesFromBST("cert-2"));

        // A token with the PKI path value type sits beside the X.509 v3 token. With it present,
        // asking even for cert-1 fails with InvalidOptionException.
        String pkiPath = binarySecurityToken("cert-2", BASE64_BINARY,
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1", "AAAA");
        MessageSecurityContext otherType = new MessageSecurityContext(envelope(securityHeader(certToken + pkiPath)));
        assertThrows(InvalidOptionException.class, () -> otherType.getCertificatesFromBST("cert-1"));

        // The value type is valid, but the four Base64 characters decode to no certificate.
        String notACert = binarySecurityToken("cert-2", BASE64_BINARY, X509_V3, "AAAA");
        MessageSecurityContext badData = new MessageSecurityContext(envelope(securityHeader(notACert)));
        assertThrows(InvalidMessageDataException.class, () -> badData.getCertificatesFromBST("cert-2"));
    }

    @Test
    public void cryptoSupportPoolsUpToItsLimit() throws Exception {
        // With a limit of 1, only c1 of the two returned ciphers is kept. The next get therefore
        // returns c1, and the one after it makes a new cipher.
        CryptoSupport.initializeInstance(1, 1, 1);
        CryptoSupport support = CryptoSupport.getInstance();
        Cipher c1 = support.getCipherInstance(AES128);
        Cipher c2 = support.getCipherInstance(AES128);
        support.returnCipherInstance(c1);
        support.returnCipherInstance(c2);
        assertSame(c1, support.getCipherInstance(AES128));
        Cipher c3 = support.getCipherInstance(AES128);
        assertNotSame(c2, c3);
        assertNotSame(c1, c3);

        XMLCipher x1 = support.getXMLCipher(AES128);
        XMLCipher x2 = support.getXMLCipher(AES128);
        support.returnXMLCipherInstance(AES128, x1);
        support.returnXMLCipherInstance(AES128, x2);
        // XML ciphers are pooled per algorithm URI under the same limit of one.
        assertSame(x1, support.getXMLCipher(AES128));
        assertNotSame(x2, support.getXMLCipher(AES128));

        // each call gets the key size it asks for, whatever generator was pooled before; with a limit of 0 none is kept
        assertEquals(16, support.generateKey(AES128, 0).getEncoded().length);
        assertEquals(32, support.generateKey(AES128, 256).getEncoded().length);
        assertEquals(16, support.generateKey(AES128, 0).getEncoded().length);
        // With limits of 0, nothing is pooled, so a returned cipher is never handed out again.
        CryptoSupport.initializeInstance(0, 0, 0);
        support = CryptoSupport.getInstance();
        assertEquals(16, support.generateKey(AES128, 0).getEncoded().length);
        assertEquals(32, support.generateKey(AES128, 256).getEncoded().length);
        Cipher c4 = support.getCipherInstance(AES128);
        support.returnCipherInstance(c4);
        assertNotSame(c4, support.getCipherInstance(AES128));

        CryptoSupport unknown = support;
        // An unknown algorithm URI throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> unknown.getCipherInstance("urn:example:no-such-cipher"));
    }
}
