package org.dalnenex.as2.util;

import static org.dalnenex.as2.AS2Internal.BC_PROVIDER;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the keys of an AS2 station: the identity keystore, with the local private key and certificate
 * under an alias, and the trust keystore with the certificates of the partners. Keystores are read in
 * the JDK's default keystore type (PKCS12, and JKS files are read as well). Registers the Bouncy Castle
 * provider the S/MIME code uses.
 */
public class KeystoreManager {

    private static final Logger logger = LoggerFactory.getLogger(KeystoreManager.class);

    static {
        // Runs once, when the class loads and before any constructor. The CertStore below is
        // created with this provider by name.
        if (Security.getProvider(BC_PROVIDER) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final KeyPair identityKeyPair;
    private final X509Certificate identityCertificate;
    private final CertStore certsForSignature;
    private final KeyStore trustKeystore;

    /**
     * @param identityKeystorePath     the path of the identity keystore
     * @param identityKeystorePassword the password of the identity keystore
     * @param identityAlias            the alias of the local key and certificate
     * @param identityKeyPassword      the password of the local private key
     * @param trustKeystorePath        the path of the trust keystore
     * @param trustKeystorePassword    the password of the trust keystore
     * @throws IOException              if a keystore cannot be read
     * @throws GeneralSecurityException if a keystore, or the identity key, cannot be loaded
     */
    public KeystoreManager(String identityKeystorePath, String identityKeystorePassword, String identityAlias,
                           String identityKeyPassword, String trustKeystorePath, String trustKeystorePassword)
            throws IOException, GeneralSecurityException {

        KeyStore identityKeystore = load(identityKeystorePath, identityKeystorePassword);
        // identityAlias must name a key entry. Otherwise getCertificateChain returns null and
        // chain[0] throws a NullPointerException.
        PrivateKey privateKey = (PrivateKey) identityKeystore.getKey(identityAlias, identityKeyPassword.toCharArray());
        Certificate[] chain = identityKeystore.getCertificateChain(identityAlias);
        // Keystore chains hold the end-entity certificate first.
        identityCertificate = (X509Certificate) chain[0];
        // The public key is taken from the certificate so the pair matches what partners hold.
        identityKeyPair = new KeyPair(identityCertificate.getPublicKey(), privateKey);
        // The whole chain is included so a receiver can build the path to a root it trusts.
        certsForSignature = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(chain)), BC_PROVIDER);

        trustKeystore = load(trustKeystorePath, trustKeystorePassword);
        logger.debug("Loaded identity : {} and trust keystore : {}", identityCertificate.getSubjectDN(),
                trustKeystorePath);
    }

    private static KeyStore load(String path, String password) throws IOException, GeneralSecurityException {
        // The default type comes from the keystore.type security property.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(path);
        try {
            // A wrong password makes load throw an IOException. The stream is closed either way.
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return ks;
    }

    /**
     * @return the local identity's key pair: the public key of its certificate and its private key
     */
    public KeyPair getIdentityPrivateKey() {
        return identityKeyPair;
    }

    public X509Certificate getIdentityCertificate() {
        return identityCertificate;
    }

    /**
     * @return the signed attributes of a signature: the S/MIME capabilities of this station
     */
    public ASN1EncodableVector getSignedAttrs() {
        // A new vector is built on every call, so callers may change what they get. Capabilities
        // are listed in order of preference.
        SMIMECapabilityVector caps = new SMIMECapabilityVector();
        caps.addCapability(SMIMECapability.dES_EDE3_CBC);
        // RC2 is offered with a 128-bit key.
        caps.addCapability(SMIMECapability.rC2_CBC, 128);
        caps.addCapability(SMIMECapability.dES_CBC);

        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
        signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
        return signedAttrs;
    }

    /**
     * @return the certificates sent with a signature: the identity's certificate chain
     */
    public CertStore getCertsForSignature() {
        return certsForSignature;
    }

    /**
     * @param alias the alias of a partner's certificate in the trust keystore
     * @return the certificate, or null if the trust keystore holds none under the alias
     * @throws KeyStoreException if the trust keystore cannot be read
     */
    public X509Certificate getTrustedCertificate(String alias) throws KeyStoreException {
        return (X509Certificate) trustKeystore.getCertificate(alias);
    }

    public KeyStore getTrustKeystore() {
        return trustKeystore;
    }
}
