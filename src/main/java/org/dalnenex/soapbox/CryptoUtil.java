package org.dalnenex.soapbox;

import java.io.ByteArrayInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Element;

/**
 * Key generation, certificate and Base64 helpers for security processing.
 */
public class CryptoUtil {

    static {
        // loads the algorithm table that JCEMapper translates URIs with
        Init.init();
    }

    /**
     * Once CryptoSupport is initialised, the key comes from its pooled KeyGenerators. Otherwise a new
     * generator is made for the URI, with keySize if positive, else the URI's own key length.
     */
    public static SecretKey generateDataEncryptionKey(String algorithmURI, int keySize) throws NoSuchAlgorithmException {
        // Once CryptoSupport is initialised, every key comes from it, and the JCEMapper path below
        // is not used.
        CryptoSupport cryptoSupport = CryptoSupport.getInstance();
        if (cryptoSupport != null) {
            return cryptoSupport.generateKey(algorithmURI, keySize);
        }
        // Filled by Init.init in the static block. An unknown URI yields null.
        String keyAlgorithm = JCEMapper.getJCEKeyAlgorithmFromURI(algorithmURI);
        if (keyAlgorithm == null) {
            throw new NoSuchAlgorithmException("Unknown key algorithm : " + algorithmURI);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(keyAlgorithm);
        // A keySize of zero or less falls back to the URI's own length.
        int size = keySize > 0 ? keySize : JCEMapper.getKeyLengthFromURI(algorithmURI);
        // When neither gives a positive size, init is skipped and the provider's default size
        // applies.
        if (size > 0) {
            keyGenerator.init(size);
        }
        return keyGenerator.generateKey();
    }

    /**
     * Reads the DER or PEM encoded X.509 certificate(s) in data.
     */
    public static X509Certificate[] getCertificate(byte[] data) {
        try {
            Collection<? extends Certificate> certs =
                    CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
            return certs.toArray(new X509Certificate[certs.size()]);
        } catch (CertificateException e) {
            // The checked exception is turned into the runtime type used for bad message data.
            throw new InvalidMessageDataException("Invalid X.509 certificate data", e);
        }
    }

    /**
     * Decodes the Base64 text content of elem; line breaks and other whitespace are ignored.
     */
    public static byte[] decodeBase64EncodedText(Element elem) {
        try {
            return XMLUtils.decode(elem.getTextContent());
        } catch (IllegalArgumentException e) {
            // The tag name is kept so the failing element can be found.
            throw new InvalidMessageDataException("Invalid Base64 content in element : " + elem.getTagName(), e);
        }
    }
}
