/*
 * Tests S/MIME creation and parsing of AS2 messages end to end. Three stations with their own
 * keystores are built once in a temporary folder. SMIMEMessageCreator writes each message to a
 * file, and SMIMEMessageParser reads it back as one of the stations, storing attachments through a
 * shared file cache. The create and parse helpers wrap these two classes, so each test only varies
 * the sender, the recipient, the security flags and the disposition options. Round trips check the
 * MIC, the signature and decryption flags and the attachment bytes. Other cases check the coded
 * errors for wrong keys, tampering and input that is not S/MIME.
 */
package org.dalnenex.as2.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.dalnenex.as2.AS2Internal;
import org.dalnenex.as2.api.AttachmentDetails;
import org.dalnenex.as2.api.FailureInfo;
import org.dalnenex.as2.example.AS2Example;
import org.dalnenex.as2.util.KeystoreManager;
import org.dalnenex.ultraesb.api.MessageFile;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.dalnenex.ultraesb.core.SimpleFileCache;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SMIMEMessageTest {

    private static final String TEXT = "Please find our order attached.";
    /**
     * Disposition options passed to the parser when a MIC is wanted; with them, the round trips
     * expect a MIC that ends in ", sha1".
     */
    private static final String SHA1_OPTION = AS2Internal.SIGNED_MDN_OPTIONAL_OPTION;

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each station holds its own identity plus the certificates it is given in setUp. Bob is given
     * only alice's certificate, and carol only bob's.
     */
    private static KeystoreManager alice, bob, carol;
    private static SimpleFileCache fileCache;
    private static MessageFile order;
    /**
     * Holds 300 bytes, so each value from 0 to 255 appears and the count wraps past 255.
     */
    private static byte[] orderBytes = new byte[300];

    @BeforeClass
    public static void setUp() throws Exception {
        System.setProperty("mail.mime.charset", "UTF-8"); // text that is not ASCII keeps its characters in any locale
        File dir = tmp.getRoot();
        X509Certificate a = AS2Example.createIdentity(dir, "alice");
        X509Certificate b = AS2Example.createIdentity(dir, "bob");
        X509Certificate c = AS2Example.createIdentity(dir, "carol");
        // The certificates of the partners must exist before any station can be built, so all
        // three identities are created first.
        alice = AS2Example.createStation(dir, "alice", b, c);
        bob = AS2Example.createStation(dir, "bob", a);      // bob does not trust carol
        carol = AS2Example.createStation(dir, "carol", b);

        for (int i = 0; i < orderBytes.length; i++) {
            orderBytes[i] = (byte) i;   // every byte value, CR and LF included
        }
        order = new MessageFile(dir, "order.bin");
        Files.write(order.toPath(), orderBytes);

        fileCache = new SimpleFileCache();
        fileCache.setBeanName("as2-test-cache");
        fileCache.setDirectory(tmp.newFolder("cache").getPath());
        // The cache must be started before any parse stores attachments in it. It is stopped once,
        // after all tests.
        fileCache.start();
    }

    @AfterClass
    public static void tearDown() {
        fileCache.stop();
    }

    private static List<AttachmentDetails> textAndFile() {
        return new ArrayList<AttachmentDetails>(Arrays.asList(
                new AttachmentDetails(TEXT), new AttachmentDetails(order, "application/octet-stream")));
    }

    /**
     * The creator writes to a new stream on the file, so a reused file is overwritten. The value
     * to names the recipient and is null where nothing is encrypted. The flags before and after
     * are the two compression choices.
     */
    private static CreationResult create(KeystoreManager from, String to, File body, List<AttachmentDetails> atts,
                                         boolean sign, boolean encrypt, boolean before, boolean after)
            throws Exception {
        return new SMIMEMessageCreator(from).createSMIMEMessage(
                atts, new FileOutputStream(body), sign, encrypt, to, before, after);
    }

    private static ParseResult parse(KeystoreManager ks, MessageImpl msg, File body, Map<String, String> headers,
                                     String dispositionOptions) throws Exception {
        // Copies the headers so that adding the options does not change the map of the creation
        // result, which later parses reuse. Null options are left out, which the tests use to ask
        // for no MIC.
        Map<String, String> h = new HashMap<String, String>(headers);
        if (dispositionOptions != null) {
            h.put(AS2Internal.DISPOSITION_NOTIFICATION_OPTIONS, dispositionOptions);
        }
        return new SMIMEMessageParser(ks, fileCache).parseSMIMEMessage(msg, body, h);
    }

    /**
     * Joins the coded message of every error, each followed by a space, so callers either trim the
     * result or search it with contains.
     */
    private static String errorCodes(ParseResult r) {
        StringBuilder sb = new StringBuilder();
        for (FailureInfo f : r.getErrors()) {
            sb.append(f.getCodedMessage()).append(' ');
        }
        return sb.toString();
    }

    /** A message is built compressed, signed and encrypted, with the MIC of what was signed */
    @Test
    public void testCreateMessageWithMIC() throws Exception {
        File body = tmp.newFile();
        CreationResult plain = create(alice, null, body, Arrays.asList(new AttachmentDetails(TEXT)),
                false, false, false, false);
        // With no signing, encryption or compression, the body is the plain ASCII text, and the
        // MIC is the Base64 SHA-1 of those bytes followed by ", sha1".
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(TEXT.getBytes(StandardCharsets.US_ASCII));
        assertEquals(new String(Base64.encode(sha1)) + ", sha1", plain.getMic());
        assertEquals(TEXT, new String(Files.readAllBytes(body.toPath()), StandardCharsets.US_ASCII));

        CreationResult secured = create(alice, "bob", body, textAndFile(), true, true, true, false);
        assertTrue(secured.getHeaders().get("Content-Type").contains("enveloped-data"));
        assertTrue(secured.getMic().endsWith(", sha1"));
        // The word "order" appears in both the text and the file name order.bin, and neither may
        // show in clear once the body is encrypted.
        assertFalse(new String(Files.readAllBytes(body.toPath()), StandardCharsets.ISO_8859_1).contains("order"));
    }

    /** Every mix of sign, encrypt and compress (before, after) parses back, with its MIC */
    @Test
    public void testEveryCombinationRoundTrips() throws Exception {
        // The four low bits of i choose the flags, so the 16 values cover each combination once;
        // for example, i = 5 is binary 0101, which gives sign and before only.
        for (int i = 0; i < 16; i++) {
            boolean sign = (i & 1) != 0, encrypt = (i & 2) != 0, before = (i & 4) != 0, after = (i & 8) != 0;
            String combination = "sign=" + sign + " encrypt=" + encrypt + " before=" + before + " after=" + after;
            File body = tmp.newFile();
            CreationResult created = create(alice, "bob", body, textAndFile(), sign, encrypt, before, after);

            MessageImpl msg = new MessageImpl();
            // Processing is begun so that the attachment files the parser makes belong to this
            // message; endProcessing then releases them, which the last assert checks.
            msg.beginProcessing("test");
            ParseResult r = parse(bob, msg, body, created.getHeaders(), SHA1_OPTION);
            assertFalse(combination + " " + r.getErrors(), r.containsErrors());
            assertEquals(combination, sign, r.isSignatureVerified());
            assertEquals(combination, encrypt, r.isDecrypted());
            assertTrue(combination, r.getMicResult().endsWith(", sha1"));
            // The receiver recomputes the MIC, and it must equal the sender's MIC for every
            // layering.
            assertEquals(combination, created.getMic(), r.getMicResult());

            List<AttachmentDetails> atts = r.getAttachments();
            assertEquals(combination, 2, atts.size());
            assertEquals(combination, TEXT, atts.get(0).getTextContent());
            // The file attachment comes back as a path chosen by the cache, while its original
            // name is kept separately.
            File file = new File(atts.get(1).getFileName());
            assertEquals("order.bin", atts.get(1).getOriginalFileName());
            assertArrayEquals(combination, orderBytes, Files.readAllBytes(file.toPath()));
            msg.endProcessing("test");
            assertFalse("attachment file released with the message", file.exists());
        }

        // a single part is written in the transfer encoding that its header names
        AttachmentDetails base64File = new AttachmentDetails(order, "application/octet-stream");
        // Forces base64 on the binary part, so that a single part in that encoding is parsed back.
        base64File.setContentTransferEncoding("base64");
        String euroText = "Prix = 10 \u20ac, code=41";  // sent quoted-printable
        for (AttachmentDetails single : Arrays.asList(base64File, new AttachmentDetails(euroText))) {
            File body = tmp.newFile();
            CreationResult created = create(alice, null, body, Arrays.asList(single), false, false, false, false);
            // No release is checked here, so the message is not put into processing.
            ParseResult r = parse(bob, new MessageImpl(), body, created.getHeaders(), SHA1_OPTION);
            assertFalse(r.getErrors().toString(), r.containsErrors());
            assertEquals(created.getMic(), r.getMicResult());
            AttachmentDetails att = r.getAttachments().get(0);
            if (single.isText()) {
                assertEquals(euroText, att.getTextContent());
            } else {
                assertArrayEquals(orderBytes, Files.readAllBytes(new File(att.getFileName()).toPath()));
            }
        }

        // opaque signed data in a signature-typed part, found on decryption, is verified and then read
        MimeBodyPart text = new MimeBodyPart();
        text.setText(TEXT);
        // Bouncy Castle builds an encapsulated SHA-1 signature of the text with alice's key and
        // certificate chain. That signature is written to a file and sent encrypted as an
        // attachment of the signature type.
        SMIMESignedGenerator signer = new SMIMESignedGenerator();
        signer.addSigner(alice.getIdentityPrivateKey().getPrivate(), alice.getIdentityCertificate(),
                SMIMESignedGenerator.DIGEST_SHA1);
        signer.addCertificatesAndCRLs(alice.getCertsForSignature());
        MessageFile opaque = new MessageFile(tmp.getRoot(), "opaque.p7m");
        Files.copy(signer.generateEncapsulated(text, "BC").getInputStream(), opaque.toPath());
        File body = tmp.newFile();
        CreationResult created = create(alice, "bob", body,
                Arrays.asList(new AttachmentDetails(opaque, "application/PKCS7-signature")), false, true, false, false);
        // No disposition options, so no MIC is asked for.
        ParseResult opened = parse(bob, new MessageImpl(), body, created.getHeaders(), null);
        assertFalse(errorCodes(opened), opened.containsErrors());
        assertTrue(opened.isSignatureVerified());
        assertEquals(TEXT, opened.getAttachments().get(0).getTextContent());

        // the MIC follows the algorithm asked for, and is computed only when asked for
        body = tmp.newFile();
        // The message is signed only, and the same body is parsed twice with different options.
        created = create(alice, "bob", body, textAndFile(), true, false, false, false);
        assertTrue(parse(bob, new MessageImpl(), body, created.getHeaders(),
                "signed-receipt-protocol=optional,pkcs7-signature; signed-receipt-micalg=optional,md5")
                .getMicResult().endsWith(", md5"));
        assertNull(parse(bob, new MessageImpl(), body, created.getHeaders(), null).getMicResult());
    }

    /** Wrong recipient, unknown signer, tampering and input that is no S/MIME message give coded errors */
    @Test
    public void testCodedErrors() throws Exception {
        File body = tmp.newFile();
        // The message is encrypted for carol, so bob cannot decrypt it, and the parse stops with
        // no attachments.
        CreationResult forCarol = create(alice, "carol", body, textAndFile(), true, true, false, false);
        ParseResult r = parse(bob, new MessageImpl(), body, forCarol.getHeaders(), null);
        assertEquals(AS2Internal.DECRYPTION_FAILED, r.getErrors().get(0).getCodedMessage());
        assertNull(r.getAttachments());

        // Carol signs and encrypts for bob. Decryption works, but bob holds no certificate for
        // carol, so authentication fails.
        CreationResult fromCarol = create(carol, "bob", body, textAndFile(), true, true, false, false);
        r = parse(bob, new MessageImpl(), body, fromCarol.getHeaders(), null);
        assertTrue(r.isDecrypted());
        assertEquals(AS2Internal.AUTHENTICATION_FAILED, r.getErrors().get(0).getCodedMessage());
        assertNull(r.getAttachments());

        CreationResult signed = create(alice, null, body, textAndFile(), true, false, false, false);
        String content = new String(Files.readAllBytes(body.toPath()), StandardCharsets.ISO_8859_1);
        // Uppercasing the text changes the signed content. ISO-8859-1 maps each byte to one char
        // and back, so every other byte is kept. Either coded error is accepted.
        Files.write(body.toPath(), content.replace(TEXT, TEXT.toUpperCase()).getBytes(StandardCharsets.ISO_8859_1));
        r = parse(bob, new MessageImpl(), body, signed.getHeaders(), null);
        assertTrue(errorCodes(r), errorCodes(r).contains(AS2Internal.SIGNATURE_VERIFICATION_FAILED)
                || errorCodes(r).contains(AS2Internal.INTEGRITY_CHECK_FAILED));
        assertNull(r.getAttachments());

        // Content that is not S/MIME at all is parsed under three declared content types. Each
        // layer is expected to fail with its own code, and the multipart case only checks that
        // some error is reported.
        Files.write(body.toPath(), "this is no S/MIME message".getBytes(StandardCharsets.US_ASCII));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/pkcs7-mime; smime-type=enveloped-data");
        r = parse(bob, new MessageImpl(), body, headers, null);
        // trim drops the trailing space that errorCodes adds, so the equality also proves that
        // this code is the only error.
        assertEquals(AS2Internal.DECRYPTION_FAILED, errorCodes(r).trim());
        headers.put("Content-Type", "application/pkcs7-mime; smime-type=compressed-data");
        r = parse(bob, new MessageImpl(), body, headers, null);
        assertEquals(AS2Internal.DECOMPRESSION_FAILED, errorCodes(r).trim());
        headers.put("Content-Type", "multipart/signed; boundary=none");
        assertTrue(parse(bob, new MessageImpl(), body, headers, null).containsErrors());
    }
}
