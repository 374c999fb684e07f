/*
 * Holds per-request WS-Security state while a SOAP document is processed. That state covers the
 * single wsse:Security header, an optional bus Message that carries properties and supplies the ID
 * used in error text, and lazily created encryption, signature, timestamp and username-token
 * request objects. It also holds the IDs of encrypted data and the certificates taken from
 * BinarySecurityTokens. The constructor locates the header. getCertificatesFromBST parses and
 * caches every token on its first call, and getBinarySecurityTokenID searches only that cache.
 */
package org.dalnenex.soapbox;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalnenex.ultraesb.api.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessageSecurityContext {
    /**
     * May be null; then property calls do nothing and messageId stays null.
     */
    private Message msg;
    private Document document = null;

    // <wsse:Security> element from the request
    private Element securityElem = null;

    // ID of the bus message carrying the SOAP request (null without a Message)
    private String messageId = null;

    // holds the resolved certificates from the various BinarySecurityTokens
    // present in the wsse:Security element
    private Map<String, X509Certificate []> loadedBinarySecTokens = null;

    private EncryptionRequest encryptionRequest = null;
    private SignatureRequest signatureRequest = null;
    private TimestampRequest timestampRequest = null;
    private UTAuthenticationRequest utAuthRequest = null;

    // the list of Reference elements that refer to encrypted data
    // generally, this is the list of IDs of the EncryptedData elements
    private List<String> encryptedReferenceList = new ArrayList<String>();

    private static final Logger logger = LoggerFactory.getLogger(MessageSecurityContext.class);

    /**
     * Delegates to the one-argument constructor first, so a document with several Security headers
     * throws before msg is stored.
     */
    public MessageSecurityContext(Document document, Message msg) {
        this(document);
        this.msg = msg;
        this.messageId = msg != null ? msg.getMessageUUID() : null;
    }

    /**
     * Searches the whole document for Security elements by namespace. With none, securityElem
     * stays null; with more than one, an InvalidMessageDataException is thrown.
     */
    public MessageSecurityContext(Document document) {
        this.document = document;
        // get and save the Security element
        NodeList nl = document.getDocumentElement()
                .getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");

        // only a single wsse:Security element is accepted
        if (nl != null && nl.getLength() == 1) {
            securityElem = (Element) nl.item(0);
        } else if (nl != null && nl.getLength() > 1) {
            throw new InvalidMessageDataException("The message contains"
                    + " more than one wsse:Security element");
        }
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Properties live on the bus Message; without one, set values are discarded and getProperty
     * returns null.
     */
    public void setProperty(String key, Object value) {
        if (msg != null) {
            msg.addMessageProperty(key, value);
        }
    }

    public Object getProperty(String key) {
        if (msg != null) {
            return msg.getMessageProperty(key);
        }
        return null;
    }

    /**
     * Each request getter creates an empty default on first call and returns that same object
     * afterwards. A setter replaces it, and setting null makes the next get create a fresh
     * default.
     */
    public EncryptionRequest getEncryptionRequest() {
        if (encryptionRequest == null) {
            encryptionRequest = new EncryptionRequest();
        }
        return encryptionRequest;
    }

    public void setEncryptionRequest(EncryptionRequest encryptionRequest) {
        this.encryptionRequest = encryptionRequest;
    }

    public SignatureRequest getSignatureRequest() {
        if (signatureRequest == null) {
            signatureRequest = new SignatureRequest();
        }
        return signatureRequest;
    }

    public void setSignatureRequest(SignatureRequest signatureRequest) {
        this.signatureRequest = signatureRequest;
    }

    public TimestampRequest getTimestampRequest() {
        if (timestampRequest == null) {
            timestampRequest = new TimestampRequest();
        }
        return timestampRequest;
    }

    public void setTimestampRequest(TimestampRequest timestampRequest) {
        this.timestampRequest = timestampRequest;
    }

    public UTAuthenticationRequest getUTAuthRequest() {
        if (utAuthRequest == null) {
            utAuthRequest = new UTAuthenticationRequest();
        }
        return utAuthRequest;
    }

    public void setUTAuthRequest(UTAuthenticationRequest utAuthRequest) {
        this.utAuthRequest = utAuthRequest;
    }

    /**
     * Returns the internal list itself, so changes made through it affect this context.
     */
    public List<String> getEncryptedReferenceList() {
        return encryptedReferenceList;
    }

    /**
     * Duplicates are kept and the order of addition is preserved.
     */
    public void addEncryptedReference(String encId) {
        this.encryptedReferenceList.add(encId);
    }

    /**
     * Reverse lookup comparing chains element by element with Arrays.equals. It only sees tokens
     * already loaded by getCertificatesFromBST, so it returns null before that call and when no
     * chain matches.
     */
    public String getBinarySecurityTokenID(X509Certificate [] certs) {
        if (loadedBinarySecTokens != null) {
            for (Map.Entry<String, X509Certificate []> e :
                    loadedBinarySecTokens.entrySet()) {
                if (Arrays.equals(certs, e.getValue())) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The first call parses every BinarySecurityToken under the Security header into a map keyed
     * by wsu:Id; later calls, for any id, only look up that map.
     */
    public X509Certificate[] getCertificatesFromBST(String id) {

        if (loadedBinarySecTokens == null) {
            NodeList nl = securityElem.getElementsByTagNameNS(
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "BinarySecurityToken");
            if (nl == null) {
                // empty map - negative cache
                loadedBinarySecTokens = Collections.emptyMap();
            } else {
                loadedBinarySecTokens = new HashMap<String, X509Certificate []>();
                for (int i=0; i<nl.getLength(); i++) {
                    Element bstElem = (Element) nl.item(i);
                    String wsuId = bstElem.getAttributeNS(
                            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
                    // Only Base64-encoded X.509v3 tokens are accepted; a single token of any other
                    // type makes the call fail with InvalidOptionException.
                    if (!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary".equals(
                            bstElem.getAttribute("EncodingType")) ||
                            !"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3".equals(
                            bstElem.getAttribute("ValueType"))) {
                        throw new InvalidOptionException("Unsupported binary security token" +
                                " with encoding type : " + bstElem.getAttribute("EncodingType") +
                                " and value type : " + bstElem.getAttribute("ValueType") +
                                " for message Id : " + messageId);
                    }

                    // Tokens sharing a wsu:Id overwrite one another, so the last one in document
                    // order wins.
                    loadedBinarySecTokens.put(wsuId, CryptoUtil.getCertificate(
                            CryptoUtil.decodeBase64EncodedText(bstElem)));
                }
            }
        }

        // An unknown id is an error rather than a null result, and the message ID goes into the
        // text so the failing request can be traced.
        X509Certificate[] certs = loadedBinarySecTokens.get(id);
        if (certs == null) {
            throw new InvalidMessageDataException("Message with ID : " +
                    messageId + " does not contain a " +
                    "certificate (binary security token) with ID : " + id);
        }

        return certs;
    }
}
