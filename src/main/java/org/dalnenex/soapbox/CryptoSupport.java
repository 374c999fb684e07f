/*
 * Pools JCE Ciphers, XMLCiphers and KeyGenerators behind a singleton so that each request can
 * reuse an instance instead of building one. initializeInstance must run before getInstance
 * returns anything: it initialises the XML security library so that JCEMapper can translate URIs,
 * adds the BouncyCastle provider if it is not registered yet, and creates the pools. Each borrow
 * polls a queue under that queue's lock and creates a new instance when the queue is empty or
 * absent. Each return adds to the queue only while the queue is below its limit. Queues are
 * created lazily with putIfAbsent, so each key ends up with exactly one queue.
 */
package org.dalnenex.soapbox;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide pools of Cipher, XMLCipher and KeyGenerator instances, keyed by algorithm (and the
 * KeyGenerators by key size too), so a request can borrow an instance instead of creating one. Each
 * queue holds at most its configured limit, and extra instances are dropped.
 */
public class CryptoSupport {
    private final static Logger logger = LoggerFactory.getLogger(CryptoSupport.class);

    /**
     * The two RSA key transport URIs map straight to these transformations and their own queues,
     * skipping JCEMapper. returnCipherInstance recognises them by the same strings.
     */
    private final static String RSA_NONE_PKCS1 = "RSA/NONE/PKCS1PADDING";
    private final static String RSA_NONE_OAEP  = "RSA/NONE/OAEPPADDING";

    /**
     * Caches URI to JCE name translations. Failed translations are not stored, so an unknown URI
     * goes through JCEMapper again on every call.
     */
    private final Map<String, String>                      jceIdMap             = new ConcurrentHashMap<String, String>();
    /**
     * Keyed by the JCE transformation string, which is what Cipher.getAlgorithm reports back. A
     * returned cipher therefore lands in the queue that getCipherInstance polls for the same URI.
     */
    private final ConcurrentMap<String, Queue<Cipher>>         cipherMap        = new ConcurrentHashMap<String, Queue<Cipher>>();
    /**
     * LinkedList is not thread-safe, so every access to these queues and to the queues in the maps
     * happens inside synchronized on that queue.
     */
    private final Queue<Cipher>                            rsaNonePKCS1Padding  = new LinkedList<Cipher>();
    private final Queue<Cipher>                            rsaNoneOAEPPadding   = new LinkedList<Cipher>();
    private final ConcurrentMap<String, Queue<XMLCipher>>      xmlCipherMap     = new ConcurrentHashMap<String, Queue<XMLCipher>>();
    private final ConcurrentMap<String, Queue<KeyGenerator>>   keyGeneratorMap  = new ConcurrentHashMap<String, Queue<KeyGenerator>>();
    /**
     * Stays null until initializeInstance runs; getInstance never creates it.
     */
    private static CryptoSupport                           instance;

    /**
     * Per-queue limits checked as size below the limit, so a limit of zero or less means nothing
     * is ever pooled.
     */
    private final int CIPHER_MAX;
    private final int XML_CIPHER_MAX;
    private final int KEY_GENERATOR_MAX;

    private CryptoSupport(int cipherCacheMax, int xmlCipherCacheMax, int keyGeneratorCacheMax) {
        CIPHER_MAX = cipherCacheMax;
        XML_CIPHER_MAX = xmlCipherCacheMax;
        KEY_GENERATOR_MAX = keyGeneratorCacheMax;
        logger.debug("Initialized Crypto support with : " + cipherCacheMax + " Cipher instances per algorithm, " +
                             xmlCipherCacheMax + " XML Cipher instances and " + keyGeneratorCacheMax + " Key generator instances");
    }

    public static CryptoSupport getInstance() {
        return instance;
    }

    /**
     * Each call builds a new instance, so the pools of any earlier instance are no longer
     * reachable through getInstance.
     */
    public static void initializeInstance(int cipherCacheMax, int xmlCipherCacheMax, int keyGeneratorCacheMax) {
        org.apache.xml.security.Init.init(); // JCEMapper translates URIs only after this
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider()); // serves the RSA/NONE key transport ciphers
        }
        instance = new CryptoSupport(cipherCacheMax, xmlCipherCacheMax, keyGeneratorCacheMax);
    }

    /**
     * A pooled cipher comes back in whatever state it was returned in, and a new one is
     * uninitialised, so the caller runs init before use.
     */
    public Cipher getCipherInstance(String uri) {
        String jceid = null;

        Queue<Cipher> cipherQueue = null;

        if (XMLCipher.RSA_v1dot5.equals(uri)) {
            cipherQueue = rsaNonePKCS1Padding;
            jceid = RSA_NONE_PKCS1;
        } else if (XMLCipher.RSA_OAEP.equals(uri)) {
            cipherQueue = rsaNoneOAEPPadding;
            jceid = RSA_NONE_OAEP;
        } else if (uri != null) {
            jceid = getJCEId(uri);
            cipherQueue = jceid != null ? cipherMap.get(jceid) : null;
        }

        // A null URI and a URI that JCEMapper cannot translate both end here. The RSA branches
        // always set jceid.
        if (uri == null || jceid == null) {
            throw new IllegalArgumentException("Invalid cipher algorithm identifier - " + uri);
        }

        // Only the poll holds the lock; Cipher.getInstance below runs outside it, so creating a
        // cipher does not block other borrowers.
        if (cipherQueue != null) {
            synchronized (cipherQueue) {
                Cipher cipher = cipherQueue.poll();
                if (cipher != null) {
                    return cipher;
                }
            }
        }
        try {
            return Cipher.getInstance(jceid);
        } catch (NoSuchPaddingException e) {
            throw new InvalidOptionException("Unsupported algorithm - No such padding : " + uri, e);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidOptionException("Unsupported algorithm - No such algorithm : " + uri, e);
        }
    }

    /**
     * Null ciphers are ignored; any other cipher is filed under its getAlgorithm string.
     */
    public void returnCipherInstance(Cipher cipher) {
        if (cipher == null) {
            return;
        }

        String jceid = cipher.getAlgorithm();

        Queue<Cipher> queue = null;
        if (RSA_NONE_PKCS1.equals(jceid)) {
            queue = rsaNonePKCS1Padding;
        } else if (RSA_NONE_OAEP.equals(jceid)) {
            queue = rsaNoneOAEPPadding;
        } else {
            queue = cipherMap.get(jceid);

            // If another thread registered a queue first, putIfAbsent returns it and that queue is
            // used, so returns from both threads share one queue.
            if (queue == null) {
                queue = new LinkedList<Cipher>();
                Queue<Cipher> existing = cipherMap.putIfAbsent(jceid, queue);
                queue = existing != null ? existing : queue;
            }
        }

        synchronized (queue) {
            // At the limit the cipher is dropped: with CIPHER_MAX 4 and four ciphers already
            // queued, a fifth return is not kept.
            if (queue.size() < CIPHER_MAX) {
                queue.add(cipher);
            }
        }
    }

    private String getJCEId(String algo) {
        String jceid = jceIdMap.get(algo);
        if (jceid == null) {
            jceid = JCEMapper.translateURItoJCEID(algo);
            if (jceid != null) {
                jceIdMap.put(algo, jceid);
            }
        }
        return jceid;
    }


    /**
     * Pooled by the algorithm URI as given. A miss builds one through XMLCipher.getInstance, which
     * may throw XMLEncryptionException. No queue is created here; that happens on return.
     */
    public XMLCipher getXMLCipher(String algo) throws XMLEncryptionException {
        Queue<XMLCipher> xmlCipherQueue = xmlCipherMap.get(algo);
        XMLCipher xmlCipher = null;
        if (xmlCipherQueue != null) {
            synchronized (xmlCipherQueue) {
                xmlCipher = xmlCipherQueue.poll();
            }
        }
        if (xmlCipher == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("XMLCipher instance for algorithm : " + algo + " not available in cache");
            }
            xmlCipher = XMLCipher.getInstance(algo);
        }
        return xmlCipher;
    }

    /**
     * The cipher is kept only under the algo it was borrowed for; with a null algo or a null
     * cipher nothing is pooled.
     */
    public void returnXMLCipherInstance(String algo, XMLCipher xmlCipher) {
        if (xmlCipher == null) {
            return;
        }
        if (algo != null) {
            Queue<XMLCipher> queue = xmlCipherMap.get(algo);
            if (queue == null) {
                queue = new LinkedList<XMLCipher>();
                Queue<XMLCipher> existing = xmlCipherMap.putIfAbsent(algo, queue);
                queue = existing != null ? existing : queue;
            }
            synchronized (queue) {
                if (queue.size() < XML_CIPHER_MAX) {
                    queue.add(xmlCipher);
                }
            }
        }
    }
    
    /**
     * A generator keeps the size it was first initialised with, so generators are pooled by
     * algorithm and keySize: a call asking for 256 bits never borrows one made for 128.
     */
    public SecretKey generateKey(String algo, int keySize) throws NoSuchAlgorithmException {
        // The requested size is part of the key. For example, the AES-256 URI with keySize 0 pools
        // under "<uri>#0", apart from the same URI with 256, even though both generators end up
        // 256 bits.
        String poolKey = algo + "#" + keySize;
        Queue<KeyGenerator> keyGeneratorQueue = keyGeneratorMap.get(poolKey);
        KeyGenerator keyGenerator = null;
        if (keyGeneratorQueue != null) {
            synchronized (keyGeneratorQueue) {
                keyGenerator = keyGeneratorQueue.poll();
            }
        }
        if (keyGenerator == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("KeyGenerator instance for algorithm : " + algo + " not available in cache");
            }
            // Only a new generator is sized. A positive keySize wins; otherwise the size comes
            // from the AES URI, and any other URI gets 128 bits with a warning.
            String keyAlgorithm = JCEMapper.getJCEKeyAlgorithmFromURI(algo);
            keyGenerator = KeyGenerator.getInstance(keyAlgorithm);
            if (keySize > 0) {
                keyGenerator.init(keySize);
            } else if (algo.equalsIgnoreCase(XMLCipher.AES_128)) {
                keyGenerator.init(128);
            } else if (algo.equalsIgnoreCase(XMLCipher.AES_192)) {
                keyGenerator.init(192);
            } else if (algo.equalsIgnoreCase(XMLCipher.AES_256)) {
                keyGenerator.init(256);
            } else {
                logger.warn("Key size not specified for algorithm : " + algo + " - defaulting to 128");
                keyGenerator.init(128);
            }
        }
        // The generator goes back into its pool after use, including one just created. This is
        // what fills the KeyGenerator pools, since callers never return one.
        SecretKey sk = keyGenerator.generateKey();
        
        // Same putIfAbsent handling as for ciphers: a queue created concurrently by another thread
        // replaces this new one.
        if (keyGeneratorQueue == null) {
            keyGeneratorQueue = new LinkedList<KeyGenerator>();
            Queue<KeyGenerator> existing = keyGeneratorMap.putIfAbsent(poolKey, keyGeneratorQueue);
            keyGeneratorQueue = existing != null ? existing : keyGeneratorQueue;
        }
        synchronized (keyGeneratorQueue) {
            if (keyGeneratorQueue.size() < KEY_GENERATOR_MAX) {
                keyGeneratorQueue.add(keyGenerator);
            }
        }
        return sk;
    }
}
