package org.dalnenex.as2.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.dalnenex.as2.AS2Internal;
import org.dalnenex.as2.api.AttachmentDetails;
import org.dalnenex.as2.api.FailureInfo;
import org.dalnenex.as2.message.CreationResult;
import org.dalnenex.as2.message.ParseResult;
import org.dalnenex.as2.message.SMIMEMessageCreator;
import org.dalnenex.as2.message.SMIMEMessageParser;
import org.dalnenex.as2.util.KeystoreManager;
import org.dalnenex.ultraesb.api.MessageFile;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.dalnenex.ultraesb.core.SimpleFileCache;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Creates an AS2 message from a text and a file attachment, compressed, signed and encrypted by a sender,
 * parses it back with the keys of the receiver, and prints the MIC and the attachments. The keystores
 * of both stations are made in a temporary folder, which is removed at the end.
 */
public class AS2Example {

    /** the password of the keystores and keys this example makes */
    public static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        // Everything the example writes goes in this folder, and the finally below deletes it even
        // when a step throws.
        File dir = Files.createTempDirectory("as2-example").toFile();
        try {
            // Both identities come first because each station's trust keystore needs the other's
            // certificate. The receiver's certificate lets the sender encrypt for it, and the
            // sender's lets the receiver verify the signature.
            X509Certificate senderCert = createIdentity(dir, "sender");
            X509Certificate receiverCert = createIdentity(dir, "receiver");
            // The partner certificate is stored under the CN of its subject. The sender therefore
            // finds the receiver's certificate under "receiver", the alias passed to
            // createSMIMEMessage below.
            KeystoreManager sender = createStation(dir, "sender", receiverCert);
            KeystoreManager receiver = createStation(dir, "receiver", senderCert);

            MessageFile order = new MessageFile(dir, "order.xml");
            String xml = "<order><item>widget</item><qty>3</qty></order>";
            Files.write(order.toPath(), xml.getBytes(StandardCharsets.UTF_8));
            List<AttachmentDetails> attachments = new ArrayList<AttachmentDetails>();
            attachments.add(new AttachmentDetails("Please find our order attached."));
            attachments.add(new AttachmentDetails(order, "application/xml"));

            // the sender compresses, signs with its key and encrypts for the receiver's certificate
            File body = new File(dir, "message.bin");
            OutputStream os = new FileOutputStream(body);
            CreationResult created = new SMIMEMessageCreator(sender).createSMIMEMessage(
                    attachments, os, true, true, "receiver", true, false);
            System.out.println("Created message : " + created.getMessageId() + " of " + body.length() + " bytes");
            System.out.println("MIC of the sender   : " + created.getMic());

            // the HTTP headers that carry the message, asking for a signed receipt with its MIC
            Map<String, String> headers = new HashMap<String, String>(created.getHeaders());
            headers.put(AS2Internal.AS2_FROM, "sender");
            headers.put(AS2Internal.AS2_TO, "receiver");
            headers.put(AS2Internal.DISPOSITION_NOTIFICATION_OPTIONS, AS2Internal.SIGNED_MDN_OPTIONAL_OPTION);

            // The parser places attachment files in this cache, so it must be started before
            // parsing.
            SimpleFileCache fileCache = new SimpleFileCache();
            fileCache.setBeanName("as2-files");
            fileCache.setDirectory(new File(dir, "cache").getPath());
            fileCache.start();

            MessageImpl msg = new MessageImpl();
            // Paired with endProcessing below, which releases the cached attachment files. Their
            // contents must be read before that call.
            msg.beginProcessing("as2-example");
            ParseResult parsed = new SMIMEMessageParser(receiver, fileCache).parseSMIMEMessage(msg, body, headers);
            System.out.println("Decrypted : " + parsed.isDecrypted() + ", signature verified : "
                    + parsed.isSignatureVerified());
            for (FailureInfo error : parsed.getErrors()) {
                System.out.println("Error : " + error);
            }
            // The two MICs are equal when the content arrived unchanged.
            System.out.println("MIC of the receiver : " + parsed.getMicResult());
            // Null-checked because the parser may return no attachment list.
            if (parsed.getAttachments() != null) {
                for (AttachmentDetails a : parsed.getAttachments()) {
                    if (a.isText()) {
                        System.out.println("Text attachment : " + a.getTextContent());
                    } else {
                        // The file name is a path into the file cache, readable only until
                        // endProcessing.
                        byte[] content = Files.readAllBytes(new File(a.getFileName()).toPath());
                        System.out.println("File attachment : " + a.getOriginalFileName() + " : "
                                + new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            // the attachment files in the file cache are released with the message
            msg.endProcessing("as2-example");
            fileCache.stop();
        } finally {
            delete(dir);
        }
    }

    /**
     * Makes an RSA key and a self-signed certificate for CN=name, kept under the alias name in the
     * identity keystore dir/name.p12
     *
     * @param dir  the folder of the keystore
     * @param name the name of the station
     * @return the certificate
     */
    public static X509Certificate createIdentity(File dir, String name) throws GeneralSecurityException, IOException {
        // Registered here as well as in KeystoreManager because the identities are made before any
        // KeystoreManager exists, and generate below names this provider.
        if (Security.getProvider(AS2Internal.BC_PROVIDER) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();

        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal subject = new X500Principal("CN=" + name);
        // A random non-negative serial of up to 64 bits, from 0 to 2^64 − 1.
        gen.setSerialNumber(new BigInteger(64, new SecureRandom()));
        gen.setIssuerDN(subject);
        gen.setSubjectDN(subject);
        // Back-dated by one minute so the certificate is already valid when checked straight away
        // on a clock that lags slightly.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        // Long arithmetic is needed: 365 × 24 × 3600 × 1000 = 31,536,000,000 overflows an int (max
        // 2,147,483,647).
        gen.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        X509Certificate cert = gen.generate(kp.getPrivate(), AS2Internal.BC_PROVIDER);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty keystore, which must happen before any entry can be
        // set.
        ks.load(null, null);
        // The alias is the station name and the key password equals the store password.
        // createStation gives KeystoreManager PASSWORD and name for both.
        ks.setKeyEntry(name, kp.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {cert});
        store(ks, new File(dir, name + ".p12"));
        return cert;
    }

    /**
     * Makes the trust keystore dir/name-trust.p12 of a station, holding the given partner certificates
     * (each under the CN of its subject as alias), and the station's KeystoreManager
     *
     * @param dir      the folder of the keystores, which holds the station's identity keystore
     * @param name     the name of the station
     * @param partners the certificates the station trusts
     * @return the KeystoreManager of the station
     */
    public static KeystoreManager createStation(File dir, String name, X509Certificate... partners)
            throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        for (X509Certificate cert : partners) {
            // getName gives RFC 2253 form, e.g. "CN=receiver", and dropping the first three
            // characters leaves "receiver". This assumes the subject is only CN=name, as
            // createIdentity makes. With "CN=a,O=b" the alias would be "a,O=b".
            ks.setCertificateEntry(cert.getSubjectX500Principal().getName().substring("CN=".length()), cert);
        }
        File trust = new File(dir, name + "-trust.p12");
        store(ks, trust);
        // These paths must match the files written by createIdentity and just above.
        return new KeystoreManager(new File(dir, name + ".p12").getPath(), PASSWORD, name, PASSWORD,
                trust.getPath(), PASSWORD);
    }

    /**
     * The stream is closed even when store throws.
     */
    private static void store(KeyStore ks, File file) throws GeneralSecurityException, IOException {
        OutputStream os = new FileOutputStream(file);
        try {
            ks.store(os, PASSWORD.toCharArray());
        } finally {
            os.close();
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder. listFiles
     * returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
