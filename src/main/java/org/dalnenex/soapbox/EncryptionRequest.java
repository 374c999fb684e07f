package org.dalnenex.soapbox;

import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

import org.apache.xml.security.encryption.XMLCipher;

/**
 * Settings for encrypting a message: the data encryption algorithm, the algorithm used to wrap its
 * key, and the key size.
 */
public class EncryptionRequest extends SecurityRequest {
    // stores the (ephemeral) symmetric key used for encrypting the
    // data in the request
    private SecretKey ephemeralKey;
    // URI of the symmetric key algo we are supposed to use
    // (tripledes-cbc, aes128-cbc etc)
    private String symmetricKeyAlgoURI = null;
    // URI of the algorithm that we shall use for encrypting
    // the symmetric (ephemeral) key
    private String encryptionAlgoURI = null;
    // size of the key to be used in bits
    private int keySize = 128;

    public void setEphemeralKey(SecretKey ephemeralKey) {
        this.ephemeralKey = ephemeralKey;
    }

    /**
     * The key is generated once and then kept. Changes to the algorithm or key size after the
     * first call have no effect on it.
     */
    public SecretKey getEphemeralKey() throws NoSuchAlgorithmException {
        if (this.ephemeralKey == null) {
            this.ephemeralKey = CryptoUtil.generateDataEncryptionKey(getSymmetricKeyAlgoURI(), keySize);
        }
        return ephemeralKey;
    }

    /**
     * Short names expand to full XML Encryption URIs, null gives aes128-cbc, and any other value
     * is passed through unchanged.
     */
    public String getSymmetricKeyAlgoURI() {
        if (symmetricKeyAlgoURI == null) {
            // default
            return XMLCipher.AES_128;
        } else if (symmetricKeyAlgoURI.equals("tripledes-cbc")) {
            return XMLCipher.TRIPLEDES;
        } else if (symmetricKeyAlgoURI.equals("aes128-cbc")) {
            return XMLCipher.AES_128;
        } else if (symmetricKeyAlgoURI.equals("aes256-cbc")) {
            return XMLCipher.AES_256;
        } else if (symmetricKeyAlgoURI.equals("aes192-cbc")) {
            return XMLCipher.AES_192;
        } else {
            return symmetricKeyAlgoURI;
        }
    }

    public void setSymmetricKeyAlgoURI(String symmetricKeyAlgoURI) {
        this.symmetricKeyAlgoURI = symmetricKeyAlgoURI;
    }

    public int getKeySize() {
        return keySize;
    }

    /**
     * Takes effect only if set before the first getEphemeralKey call.
     */
    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public String getEncryptionAlgoURI() {
        if (encryptionAlgoURI == null) {
            // default = asymmetric wrapping with RSA-OAEP
            return XMLCipher.RSA_OAEP;
        }
        return encryptionAlgoURI;
    }

    public void setEncryptionAlgoURI(String encryptionAlgoURI) {
        this.encryptionAlgoURI = encryptionAlgoURI;
    }
}
