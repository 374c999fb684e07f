/*
 * Builds an outgoing AS2 body from a list of attachments and writes it to a stream, with optional
 * compression, signing and encryption. The payload becomes a single-part or multipart MIME
 * message. Each later stage wraps the current finalMessage in a new MimeMessage, so the order is
 * fixed: compress before, sign, encrypt, compress after. The keystore manager supplies the signing
 * key, the certificates and the recipient certificate. The MIC returned in CreationResult is a
 * base64 SHA-1 digest followed by ', sha1', taken at the stage that the sign and encrypt flags
 * select.
 */
package org.dalnenex.as2.message;

import static org.dalnenex.as2.AS2Internal.BC_PROVIDER;
import static org.dalnenex.as2.AS2Internal.BINARY;
import static org.dalnenex.as2.AS2Internal.CONTENT_TRANSFER_ENCODING;
import static org.dalnenex.as2.AS2Internal.CONTENT_TYPE;

import java.io.File;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.dalnenex.as2.api.AttachmentDetails;
import org.dalnenex.as2.util.KeystoreManager;
import org.dalnenex.as2.util.NullOutputStream;
import org.dalnenex.ultraesb.Util;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMIMEMessageCreator {

    private static final Logger logger = LoggerFactory.getLogger(SMIMEMessageCreator.class);

    private final KeystoreManager ksManager;

    /**
     * The keystore manager is read only in the signing and encryption stages.
     */
    public SMIMEMessageCreator(KeystoreManager ksManager) {
        this.ksManager = ksManager;
    }

    /**
     * Short form without compression. It discards the CreationResult, so callers needing the MIC,
     * Message-ID or headers must use the seven-argument form.
     */
    public void createSMIMEMessage(List<AttachmentDetails> attachments, OutputStream os,
                                   boolean sign, boolean encrypt, String encryptCertAlias)
            throws Exception {
        createSMIMEMessage(attachments, os, sign, encrypt, encryptCertAlias, false, false);
    }

    public CreationResult createSMIMEMessage(List<AttachmentDetails> attachments, OutputStream os,
                                   boolean sign, boolean encrypt, String encryptCertAlias,
                                   boolean compressBefore, boolean compressAfter) throws Exception {

        logger.debug("Creating S/MIME message for attachments : {}", attachments);

        // The session built from system properties is used here only to construct the MimeMessage
        // objects.
        Session session = Session.getDefaultInstance(System.getProperties(), null);
        MimeMessage finalMessage = new MimeMessage(session);

        String micForMessage = null;
        // A single attachment becomes the message body itself rather than a one-part multipart. An
        // empty list takes the multipart branch with no parts added.
        if (attachments.size() == 1) {
            AttachmentDetails attachment = attachments.get(0);
            // Text attachments go through setText, which makes them text/plain. Their content type
            // and transfer encoding fields are not applied.
            if (attachment.isText()) {
                finalMessage.setText(attachment.getTextContent());
            } else {
                // The file named by getFileName is read through the data source when the message
                // is written or digested, not at this point.
                finalMessage.setDataHandler(
                        new DataHandler(new FileDataSource(new File(attachment.getFileName()))));
                if (attachment.getContentType() != null) {
                    finalMessage.setHeader(CONTENT_TYPE, attachment.getContentType());
                }
                // When no encoding is given, binary is set so that the bytes pass without transfer
                // encoding; the multipart branch applies the same rule.
                if (attachment.getContentTransferEncoding() != null) {
                    finalMessage.setHeader(CONTENT_TRANSFER_ENCODING, attachment.getContentTransferEncoding());
                } else {
                    finalMessage.setHeader(CONTENT_TRANSFER_ENCODING, BINARY);
                }
                // Only the last path segment becomes the filename, so /data/out/po.edi gives
                // po.edi; the multipart branch gets the same result through File.getName.
                int pos = attachment.getFileName().lastIndexOf(File.separator);
                if (pos != -1) {
                    finalMessage.setFileName(attachment.getFileName().substring(pos + 1));
                } else {
                    finalMessage.setFileName(attachment.getFileName());
                }
            }

        } else {
            MimeMultipart mimeMultipart = new MimeMultipart();

            for (AttachmentDetails attachment : attachments) {
                MimeBodyPart mimeBodyPart = new MimeBodyPart();
                if (attachment.isText()) {
                    mimeBodyPart.setText(attachment.getTextContent());
                } else {
                    mimeBodyPart.setDataHandler(
                            new DataHandler(new FileDataSource(new File(attachment.getFileName()))));
                    if (attachment.getContentType() != null) {
                        mimeBodyPart.setHeader(CONTENT_TYPE, attachment.getContentType());
                    }
                    if (attachment.getContentTransferEncoding() != null) {
                        mimeBodyPart.setHeader(CONTENT_TRANSFER_ENCODING, attachment.getContentTransferEncoding());
                    } else {
                        mimeBodyPart.setHeader(CONTENT_TRANSFER_ENCODING, BINARY);
                    }

                    mimeBodyPart.setFileName(new File(attachment.getFileName()).getName());
                }
                mimeMultipart.addBodyPart(mimeBodyPart);
            }
            // Passing the multipart's own content type carries its generated boundary into the
            // header.
            finalMessage.setContent(mimeMultipart, mimeMultipart.getContentType());
        }
        // saveChanges fills in headers such as Content-Type and Message-ID before the message is
        // digested or wrapped by the stages below.
        finalMessage.saveChanges();

        logger.debug("AS2 message prepared for compression, signing and encryption [if any]");

        // Headers are excluded here, unlike the signed and encrypted cases below, where writeTo
        // digests them too.
        if (!sign && !encrypt) { // the MIC of the payload, before any compression
            micForMessage = computeMIC(finalMessage, false);
        }

        // Compressing first wraps the payload in ZLIB compressed data, so any signature and
        // encryption below cover the compressed form.
        if (compressBefore) {
            logger.debug("Compressing message 'before' security");
            SMIMECompressedGenerator compressor = new SMIMECompressedGenerator();
            compressor.setContentTransferEncoding(BINARY);
            MimeBodyPart compressedPart = compressor.generate(finalMessage,
                    SMIMECompressedGenerator.ZLIB);
            // A fresh message takes the compressed part's content and type, so each stage's output
            // becomes the whole input of the next.
            finalMessage = new MimeMessage(session);
            finalMessage.setContent(compressedPart.getContent(), compressedPart.getContentType());
            finalMessage.setHeader(CONTENT_TRANSFER_ENCODING, BINARY);
            finalMessage.saveChanges();
        }

        if (sign) {
            logger.debug("Signing message");
            // Signs with SHA-1 using the identity key, the identity certificate and the signed
            // attributes from the keystore manager, with no unsigned attributes. The certificates
            // from getCertsForSignature are carried along with the signature.
            SMIMESignedGenerator signer = new SMIMESignedGenerator();
            signer.setContentTransferEncoding(BINARY);
            signer.addSigner(
                    ksManager.getIdentityPrivateKey().getPrivate(),
                    ksManager.getIdentityCertificate(),
                    SMIMESignedGenerator.DIGEST_SHA1,
                    new AttributeTable(ksManager.getSignedAttrs()), null);
            signer.addCertificatesAndCRLs(ksManager.getCertsForSignature());
            MimeMultipart signedMimeMultipart = signer.generate(finalMessage, BC_PROVIDER);
            // finalMessage still holds the content being signed, so the digest covers that content
            // together with its MIME headers. The call must stay before finalMessage is replaced.
            micForMessage = computeMIC(finalMessage, true); // get the MIC for the raw signed message

            finalMessage = new MimeMessage(session);
            // setContent with a Multipart takes the multipart/signed type, including its boundary,
            // from the multipart itself.
            finalMessage.setContent(signedMimeMultipart);
            finalMessage.saveChanges();
        }

        if (encrypt) {
            logger.debug("Encrypting message");
            SMIMEEnvelopedGenerator encrypter = new SMIMEEnvelopedGenerator();
            encrypter.setContentTransferEncoding(BINARY);
            // The recipient certificate is looked up among the trusted entries under
            // encryptCertAlias, and the content is enveloped with triple DES in CBC mode.
            encrypter.addKeyTransRecipient(ksManager.getTrustedCertificate(encryptCertAlias));

            MimeBodyPart encryptedPart = encrypter.generate(
                    finalMessage, SMIMEEnvelopedGenerator.DES_EDE3_CBC,
                    BC_PROVIDER);
            // When signing ran, the MIC already holds the digest of the signed content and is kept
            // unchanged.
            if (!sign) { // the MIC of an unsigned message is that of its content before encryption
                micForMessage = computeMIC(finalMessage, true);
            }
            finalMessage = new MimeMessage(session);
            finalMessage.setContent(encryptedPart.getContent(), encryptedPart.getContentType());
            finalMessage.setHeader(CONTENT_TRANSFER_ENCODING, BINARY);
            finalMessage.saveChanges();
        }

        // Compressing after security wraps the encrypted or signed result, so a receiver has to
        // decompress before it can decrypt or verify.
        if (compressAfter) {
            logger.debug("Compressing message 'after' security");
            SMIMECompressedGenerator compressor = new SMIMECompressedGenerator();
            compressor.setContentTransferEncoding(BINARY);
            MimeBodyPart compressedPart = compressor.generate(finalMessage,
                    SMIMECompressedGenerator.ZLIB);
            finalMessage = new MimeMessage(session);
            finalMessage.setContent(compressedPart.getContent(), compressedPart.getContentType());
            finalMessage.setHeader(CONTENT_TRANSFER_ENCODING, BINARY);
            finalMessage.saveChanges();
        }

        // Writes only the body: getInputStream returns the decoded content, and MimeUtility.encode
        // re-encodes it with the message's transfer encoding, which for binary passes the bytes
        // through. Headers are not written to os; they are returned in CreationResult instead.
        Util.copyStreams(finalMessage.getInputStream(), MimeUtility.encode(os, finalMessage.getEncoding()));

        // The Message-ID and headers are those of the outermost message, the one just written to
        // os.
        return new CreationResult(finalMessage.getMessageID(), finalMessage.getAllHeaders(), micForMessage);
    }

    /**
     * Returns null on any failure instead of throwing, so the caller still gets a CreationResult,
     * but with a null MIC.
     */
    private String computeMIC(Part part, boolean includeHeaders) {
        try {
            // The digest stream writes into a sink that discards bytes, because only the hash is
            // kept.
            MessageDigest md = MessageDigest.getInstance("SHA-1", BC_PROVIDER);
            DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), md);
            // writeTo emits the headers and the encoded body, while getInputStream gives only the
            // decoded content.
            if (includeHeaders) {
                part.writeTo(dos);
            } else {
                Util.copyStreams(part.getInputStream(), dos);
            }

            // A 20-byte SHA-1 digest is 28 base64 characters, so the result is those 28 characters
            // followed by ', sha1'; the extra 8 in the builder size covers that 6-character
            // suffix.
            byte[] bytes = Base64.encode(md.digest());
            StringBuilder sb = new StringBuilder(bytes.length + 8);
            sb.append(new String(bytes)).append(", sha1");
            return sb.toString();

        } catch (Exception e) {
            logger.error("Error computing MIC for outgoing message", e);
            return null;
        }
    }
    
}
