package org.dalnenex.as2.message;

import static org.dalnenex.as2.AS2Internal.AS2_FROM;
import static org.dalnenex.as2.AS2Internal.AUTHENTICATION_FAILED;
import static org.dalnenex.as2.AS2Internal.BC_PROVIDER;
import static org.dalnenex.as2.AS2Internal.CONTENT_TYPE;
import static org.dalnenex.as2.AS2Internal.DATE;
import static org.dalnenex.as2.AS2Internal.DECOMPRESSION_FAILED;
import static org.dalnenex.as2.AS2Internal.DECRYPTION_FAILED;
import static org.dalnenex.as2.AS2Internal.INTEGRITY_CHECK_FAILED;
import static org.dalnenex.as2.AS2Internal.MESSAGE_ID;
import static org.dalnenex.as2.AS2Internal.MULTIPART_SIGNED;
import static org.dalnenex.as2.AS2Internal.PKCS7_MIME;
import static org.dalnenex.as2.AS2Internal.PKCS7_SIGNATURE;
import static org.dalnenex.as2.AS2Internal.SIGNATURE_VERIFICATION_FAILED;
import static org.dalnenex.as2.AS2Internal.SMIME_TYPE_COMPRESSED_DATA;
import static org.dalnenex.as2.AS2Internal.UNEXPECTED_PROCESSING_ERROR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dalnenex.as2.api.AttachmentDetails;
import org.dalnenex.as2.util.AS2Util;
import org.dalnenex.as2.util.AS2WrapperForHttp;
import org.dalnenex.as2.util.KeystoreManager;
import org.dalnenex.as2.util.NullOutputStream;
import org.dalnenex.ultraesb.Util;
import org.dalnenex.ultraesb.api.FileCache;
import org.dalnenex.ultraesb.api.Message;
import org.dalnenex.ultraesb.api.MessageFile;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMECompressedParser;
import org.bouncycastle.mail.smime.SMIMEEnvelopedParser;
import org.bouncycastle.mail.smime.SMIMESignedParser;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parser class to handle S/MIME with all possible combinations of signed, compressed, and encrypted messages.
 */
public class SMIMEMessageParser {
    private static final Logger logger = LoggerFactory.getLogger(SMIMEMessageParser.class);

    private final KeystoreManager ksManager;
    private final FileCache fileCache;

    public SMIMEMessageParser(KeystoreManager ksManager, FileCache fileCache) {
        this.ksManager = ksManager;
        this.fileCache = fileCache;
    }

    /**
     * Wraps the raw file with the HTTP headers so it can be parsed as a MIME message; IOException
     * comes from opening that stream.
     */
    public ParseResult parseSMIMEMessage(Message msg, File file, Map<String,String> headerMap) throws IOException {
        return parseSMIMEMessage(msg, new AS2WrapperForHttp(headerMap, file).getInputStream(), headerMap);
    }

    /**
     * Stages run in a fixed order: decompress, then decrypt, then verify the signature and extract
     * attachments. Every failure is recorded in the result and returned instead of thrown.
     */
    public ParseResult parseSMIMEMessage(Message msg, InputStream is, Map<String,String> headerMap) {
        String msgInfo = AS2Util.getCaseInsensitiveHeader(MESSAGE_ID, headerMap);
        if (msgInfo == null) {
            // Without a Message-Id the log label is built from AS2-From; if that header is also
            // absent, string concatenation starts the label with "null".
            msgInfo = AS2Util.getCaseInsensitiveHeader(AS2_FROM, headerMap);

            String date = AS2Util.getCaseInsensitiveHeader(DATE, headerMap);
            if (date != null) {
                msgInfo += " - with Date stamp : " + date;
            } else {
                msgInfo += " - processing at : " + new Date();
            }
        }

        ParseResult result = new ParseResult();
        List<AttachmentDetails> attachments = new ArrayList<>();

        // getDefaultInstance returns the JVM-wide shared session, not a fresh one per message.
        Session session = Session.getDefaultInstance(System.getProperties());

        MimeMessage mimeMessage = null;
        String msgContentType = AS2Util.getCaseInsensitiveHeader(CONTENT_TYPE, headerMap);

        logger.debug("Begin parsing AS2 message : {}", msgInfo);
        MimeBodyPart mimeBodyPart;
        try {
            mimeMessage = new MimeMessage(session, is);

            // A null body part means nothing has been unwrapped yet; the decryption and signature
            // stages below use this to choose between the original message and the unwrapped part.
            mimeBodyPart = null;
        } catch (MessagingException e) {
            logger.error("Error parsing message : {}", msgInfo);
            result.addError(201004, UNEXPECTED_PROCESSING_ERROR,
                    "Parsing failure : " + e.getMessage(), e);
            return result;
        }

        /*
         * Decompress the message if this is a compressed message
         */
        try {
            if (msgContentType.contains(SMIME_TYPE_COMPRESSED_DATA)) {
                result.setCompressed(true);
                logger.debug("De-compressing compressed message : {}", msgInfo);
                SMIMECompressedParser smimeCompressedParser = new SMIMECompressedParser(mimeMessage);
                mimeBodyPart = SMIMEUtil.toMimeBodyPart(smimeCompressedParser.getContent());

                // The header value only describes the outer wrapper, so each unwrapping stage
                // replaces msgContentType with the inner part's type for the next stage to test.
                msgContentType = mimeBodyPart.getContentType();
                result.setDecompressed(true);
            }
        } catch (Exception e) {
            logger.error("Error decompressing message : {}", msgInfo);
            result.addError(201005, DECOMPRESSION_FAILED,
                    "Decompressing failure : " + e.getMessage(), e);
            return result;
        }

        /*
         * Decrypt the message if this is an encrypted message
         */
        try {
            if (msgContentType.contains(PKCS7_MIME)
                    && !msgContentType.contains(SMIME_TYPE_COMPRESSED_DATA)) {
                result.setEncrypted(true);
                logger.debug("Decrypting encrypted message : {}", msgInfo);
                // The envelope is decrypted only for the recipient entry whose issuer and serial
                // number match the local identity certificate.
                RecipientId recId = new RecipientId();
                X509Certificate cert = ksManager.getIdentityCertificate();
                recId.setSerialNumber(cert.getSerialNumber());
                recId.setIssuer(cert.getIssuerX500Principal().getEncoded());

                SMIMEEnvelopedParser smimeEnvelopedParser = null;
                // When the message was decompressed first, the decrypted envelope is the
                // decompressed part, not the original message.
                if (mimeBodyPart == null) {
                    smimeEnvelopedParser = new SMIMEEnvelopedParser(mimeMessage);
                } else {
                    smimeEnvelopedParser = new SMIMEEnvelopedParser(mimeBodyPart);
                }

                RecipientInformationStore recipients = smimeEnvelopedParser.getRecipientInfos();
                RecipientInformation recipient = recipients.get(recId);

                // No entry for the local identity: every recipient the envelope does name is
                // listed in the error, and decryption is not attempted.
                if (recipient == null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Expected AS2 message for recipient with certificate serial number : ")
                            .append(recId.getSerialNumber()).append(" issued by : ")
                            .append(recId.getIssuer().getName())
                            .append(" which is the local identity. However, the received message was intended for : ");
                    for (Object o : recipients.getRecipients()) {
                        recipient = (RecipientInformation) o;
                        sb.append("Serial number : ").append(recipient.getRID().getSerialNumber())
                                .append(" issued by ").append(recipient.getRID().getIssuer().getName()).append("\t");
                    }
                    logger.warn("Error decrypting message : {} Cause : {}", msgInfo, sb.toString());
                    result.addError(201008, DECRYPTION_FAILED,
                            "Decryption failure : " + sb.toString(), null);
                    return result;
                }
                // The "BC" provider name requires Bouncy Castle to be registered as a JCA
                // provider; without it this throws and is reported as decryption-failed.
                mimeBodyPart = SMIMEUtil.toMimeBodyPart(recipient.getContentStream(
                        ksManager.getIdentityPrivateKey().getPrivate(), BC_PROVIDER));

                msgContentType = mimeBodyPart.getContentType();
                result.setDecrypted(true);
            }
        } catch (Exception e) {
            logger.warn("Error decrypting message : {}", msgInfo, e);
            result.addError(201008, DECRYPTION_FAILED,
                    "Decryption failure : " + e.getMessage(), e);
            return result;
        }

        /*
         * Verify signature and Extract attachments
         */
        try {
            /*
             * The processing steps are slightly different when the message body was unwrapped by decompression or
             * decryption
             */
            if (mimeBodyPart != null) {
                /*
                 * Unwrapped body part (+Signed)
                 */
                if (msgContentType.contains(MULTIPART_SIGNED)) {
                    result.setSigned(true);
                    logger.debug("Verifying signed message : {}", msgInfo);
                    // getContent is called again below for extraction, after the signature has
                    // been checked.
                    if (!verify(new SMIMESignedParser((MimeMultipart) mimeBodyPart.getContent()), result, msgInfo)) {
                        logger.debug("Error verifying signed message : {}", msgInfo);
                        result.addError(201009, SIGNATURE_VERIFICATION_FAILED,
                                "Signature verification failure", null);
                        return result;
                    }
                    result.setSignatureVerified(true);
                    processMimeMultipart(msg, (MimeMultipart) mimeBodyPart.getContent(), attachments, result, msgInfo,
                            headerMap);
                } else if (msgContentType.contains(PKCS7_SIGNATURE)) {
                    result.setSigned(true);
                    logger.debug("Verifying signed message : {}", msgInfo);
                    SMIMESignedParser signedParser = new SMIMESignedParser(mimeBodyPart);
                    if (!verify(signedParser, result, msgInfo)) {
                        logger.debug("Error verifying signed message : {}", msgInfo);
                        result.addError(201009, SIGNATURE_VERIFICATION_FAILED,
                                "Signature verification failure", null);
                        return result;
                    }
                    result.setSignatureVerified(true);
                    processPart(msg, signedParser.getContent(), attachments, result, msgInfo, headerMap);
                } else {
                    processPart(msg, mimeBodyPart, attachments, result, msgInfo, headerMap);
                }
            } else {
                /*
                 * Original message (+Signed)
                 */
                if (msgContentType.contains(MULTIPART_SIGNED)) {
                    result.setSigned(true);
                    logger.debug("Verifying signed message : {}", msgInfo);
                    if (!verify(new SMIMESignedParser((MimeMultipart) mimeMessage.getContent()), result, msgInfo)) {
                        logger.debug("Error verifying signed message : {}", msgInfo);
                        result.addError(201009, SIGNATURE_VERIFICATION_FAILED,
                                "Signature verification failure", null);
                        return result;
                    }
                    result.setSignatureVerified(true);
                    processMimeMultipart(msg, (MimeMultipart) mimeMessage.getContent(), attachments, result, msgInfo,
                            headerMap);
                } else if (msgContentType.contains(PKCS7_SIGNATURE)) {
                    result.setSigned(true);
                    logger.debug("Verifying signed message : {}", msgInfo);
                    SMIMESignedParser signedParser = new SMIMESignedParser(mimeMessage);
                    if (!verify(signedParser, result, msgInfo)) {
                        logger.debug("Error verifying signed message : {}", msgInfo);
                        result.addError(201009, SIGNATURE_VERIFICATION_FAILED,
                                "Signature verification failure", null);
                        return result;
                    }
                    result.setSignatureVerified(true);
                    processPart(msg, signedParser.getContent(), attachments, result, msgInfo, headerMap);
                } else {
                    processPart(msg, mimeMessage, attachments, result, msgInfo, headerMap);
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected error processing message", e);
            result.addError(201004, UNEXPECTED_PROCESSING_ERROR,
                    "Unexpected processing error : " + e.getMessage(), e);
            return result;
        }
        // Attachments are attached only when every stage succeeded; each early return leaves them
        // unset.
        result.setAttachments(attachments);
        return result;
    }

    /**
     * Compute the MIC for the msg received since we need to support the scenario where the client sends : <br> 1. A
     * cleartext message <br> 2. A compressed cleartext message <br> 3. A signed message with or without attachments,
     *
     * @param part      the mime message body part
     * @param headerMap the message headers
     * @param msgInfo   the message id for logging
     * @param result    the result object
     */
    private void computeMICForMessage(Part part, Map<String,String> headerMap, String msgInfo, ParseResult result) {
        // if a MIC has already been computed, skip (may be possible for a multi part content)
        if (result.getMicResult() != null) {
            return;
        }

        // A null algorithm means no MIC is computed or recorded.
        String micAlg = AS2Util.getMICAlg(headerMap);

        // check if MIC is accepted by client
        if (micAlg == null) {
            return;
        }

        boolean encrypted = result.isEncrypted();
        boolean signed = result.isSigned();

        try {
            MessageDigest md = MessageDigest.getInstance(micAlg, BC_PROVIDER);
            // The null stream discards the bytes; only the digest is kept.
            DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), md);

            /*
             * If the message is encrypted or signed, we should write the whole message including the headers
             */

            if (!encrypted && !signed) {
                // Unsigned, unencrypted content is digested as decoded body bytes only, without
                // MIME headers.
                Util.copyStreams(part.getInputStream(), dos);
            } else {
                // Signed or encrypted content is digested as written by writeTo, headers included.
                part.writeTo(dos);
            }

            byte[] bytes = Base64.encode(md.digest());

            // The capacity covers the Base64 digest plus ", sha1" or ", md5". A SHA-1 digest is 20
            // bytes, which gives 28 Base64 chars; adding ", sha1" makes 34, within the 36
            // reserved.
            StringBuilder sb = new StringBuilder(bytes.length + 8);// some extra

            // which algorithm did we use for MIC?
            result.setMicAlgo("SHA-1".equals(micAlg) ? "sha1" : "md5");

            sb.append(new String(bytes)).append(", ").append(result.getMicAlgo());

            result.setMicResult(sb.toString());
        } catch (Exception e) {
            String msg = "Error computing MIC : " + e.getMessage();
            logger.debug(msg + " :: " + msgInfo, e);

            // A MIC failure is only a warning plus a flag; parsing and attachment extraction
            // continue.
            result.addWarning(201010, msg, e);

            result.setMicVerificationFailed(true);
        }
    }

    /**
     * Process a multipart body part
     *
     * @param msg          the Message instance to which to associate the created MessageFile instance
     * @param mp           the multipart body part
     * @param attachments  the list to which all attachments should be appended
     * @param result       the result object used to collect success/error messages
     * @param msgInfo      the message id for logging
     * @param headerMap    the headerMap
     * @throws java.io.IOException       on an error reading the message file input stream, or copying the contents
     * @throws javax.mail.MessagingException     on an error reading the message or any of the mime parts
     */
    private void processMimeMultipart(Message msg, MimeMultipart mp, List<AttachmentDetails> attachments,
            ParseResult result, String msgInfo, Map<String,String> headerMap) throws IOException, MessagingException {
        int count = mp.getCount();

        for (int i = 0; i < count; i++) {
            // Processing stops at the first part that returns false; that part has already
            // recorded its error.
            if (!processPart(msg, mp.getBodyPart(i), attachments, result, msgInfo, headerMap)) {
                break;
            }
        }
    }

    /**
     * Process a mime body part
     *
     * @param msg          the Message instance to which to associate the created MessageFile instance
     * @param part         the mime body part
     * @param attachments  the list to which all attachments should be appended
     * @param result       the result object used to collect success/error messages
     * @param msgInfo      the message id for logging
     * @param headerMap    the headerMap
     * @return true if processing may continue, false otherwise; a specific error should have been recorded before
     *         returning false
     * @throws java.io.IOException       on an error reading the message file input stream, or copying the contents
     * @throws javax.mail.MessagingException     on an error reading the message or any of the mime parts
     */
    private boolean processPart(Message msg, Part part, List<AttachmentDetails> attachments, ParseResult result,
            String msgInfo, Map<String,String> headerMap) throws IOException, MessagingException {

        // Compression is tested on the header string before getContent is called, so a compressed
        // part is never treated as plain content.
        if (part.getContentType().contains(SMIME_TYPE_COMPRESSED_DATA)) {
            logger.debug("Compressed part received, decompressing the message");
            // a part compressed before signing or encryption is digested as it was signed, still compressed
            if (result.isSigned() || result.isEncrypted()) {
                computeMICForMessage(part, headerMap, msgInfo, result);
            }
            try {
                // A part that is not a MimeBodyPart fails this cast; the exception is caught below
                // and reported as decompression-failed.
                SMIMECompressed smimeCompressed = new SMIMECompressed((MimeBodyPart) part);
                processPart(msg, SMIMEUtil.toMimeBodyPart(smimeCompressed.getContent()), attachments, result,
                        msgInfo, headerMap);
            } catch (Exception e) {
                logger.error("Error decompressing message : " + msgInfo);

                result.addError(201005, DECOMPRESSION_FAILED,
                        "Decompression failure : " + e.getMessage(), e);
                return false;
            }

        } else if (part.isMimeType(PKCS7_SIGNATURE) || part.isMimeType(PKCS7_MIME)) {
            // Signature parts are never added as attachments.
            logger.debug("Signature part received, do nothing for the signature part");
        } else if (part.getContent() instanceof Multipart) {
            logger.debug("Multipart part received, processing the part");
            // Only the first MIC is kept, and a multipart is digested before its sub-parts are
            // visited, so an enclosing multipart's MIC takes precedence over any of its children.
            computeMICForMessage(part, headerMap, msgInfo, result);

            Multipart subMp = (Multipart) part.getContent();
            int subCount = subMp.getCount();

            for (int j = 0; j < subCount; j++) {
                processPart(msg, subMp.getBodyPart(j), attachments, result, msgInfo, headerMap);
            }

        } else if (part.getContent() instanceof String) {
            logger.debug("String part received, parsing the content as a String");
            computeMICForMessage(part, headerMap, msgInfo, result);

            String fileName = part.getFileName();

            if (fileName != null) {
                // Only the segment after the last '/' or '\' is kept. For "a/b\c.txt", p is 1, q
                // is 3 and the name becomes "c.txt". A name with no separator is kept unchanged.
                int p = fileName.lastIndexOf('/');
                int q = fileName.lastIndexOf('\\');
                if (Math.max(p, q) >= 0) {
                    fileName = fileName.substring(Math.max(p, q) + 1);
                }
            } else {
                // Parts without a file name get the fixed name "unknown", so names need not be
                // unique.
                fileName = "unknown";
            }

            // Text content is held in memory; only stream content is written to a cache file.
            AttachmentDetails attDetail = new AttachmentDetails((String) part.getContent());
            attDetail.setOriginalFileName(fileName);
            attachments.add(attDetail);
        } else if (part.getContent() instanceof InputStream) {
            logger.debug("InputStream part received, parsing the content as an InputStream");
            computeMICForMessage(part, headerMap, msgInfo, result);
            // Stream content is copied to a cached file.
            processInputStream(msg, part, attachments);
        } else {
            logger.error("Unable to handle content type : " + part.getContent().getClass().getName());
            result.addError(201004, UNEXPECTED_PROCESSING_ERROR,
                    "Unexpected content type : " + part.getContent().getClass().getName(), null);
            return false;
        }
        return true;
    }

    /**
     * Process an InputStream body part
     *
     * @param msg          the Message instance to which to associate the created MessageFile instance
     * @param part         the mime body part
     * @param attachments  the list to which all attachments should be appended
     * @throws java.io.IOException       on an error reading the message file input stream, or copying the contents
     * @throws javax.mail.MessagingException     on an error reading the message or any of the mime parts
     */
    private void processInputStream(Message msg, Part part, List<AttachmentDetails> attachments) throws IOException, MessagingException {
        InputStream in = (InputStream) part.getContent();
        String fileName = part.getFileName();

        if (fileName != null) {
            int p = fileName.lastIndexOf('/');
            int q = fileName.lastIndexOf('\\');
            if (Math.max(p, q) >= 0) {
                fileName = fileName.substring(Math.max(p, q) + 1);
            }
        } else {
            fileName = "unknown";
        }
        MessageFile messageFile = fileCache.getFile();
        // the file is released together with the message
        msg.addMessageFileForRelease(messageFile);

        Util.copyStreams(in, new FileOutputStream(messageFile));

        AttachmentDetails attachmentDetails = new AttachmentDetails(messageFile, part.getContentType());
        attachmentDetails.setOriginalFileName(fileName);
        attachments.add(attachmentDetails);
    }

    /**
     * Verify the signature in the message and validate the signing certificate
     *
     * @param signedParser the parser object that contains the signed data
     * @param result       the result object used to collect success/error messages
     * @param msgInfo      the message id for logging
     * @return true if the signature/s were verified and the signers validated, false otherwise
     */
    private boolean verify(SMIMESignedParser signedParser, ParseResult result, String msgInfo) {
        String signerDN = "<unknown>";

        try {
            // The "BC" provider must be registered for these lookups.
            CertStore certs = signedParser.getCertificatesAndCRLs("Collection", BC_PROVIDER);
            SignerInformationStore signers = signedParser.getSignerInfos();

            // Verify signature/s
            for (Object signerObj : signers.getSigners()) {
                SignerInformation signer = (SignerInformation) signerObj;
                Collection certCollection = certs.getCertificates(signer.getSID());
                Iterator certIt = certCollection.iterator();
                // Only the first certificate matching the signer ID is used. If none matches,
                // next() throws NoSuchElementException, which is caught below and reported as
                // integrity-check-failed.
                X509Certificate cert = (X509Certificate) certIt.next();

                // A false result here records no error itself; the caller adds
                // signature-verification-failed.
                if (!signer.verify(cert, BC_PROVIDER)) {
                    return false;
                }

                // Validate Signing certificate, if fail return with error
                signerDN = cert.getSubjectDN().toString();
                // Every signer must both verify and validate; the first failure ends the loop.
                if (!validateSigner(certCollection, result, msgInfo)) {
                    return false;
                }
            }
            // signerDN holds the last signer processed, so with several signers only that one is
            // logged.
            logger.debug("Signature/s verified for message : {}  signed by : {}", msgInfo, signerDN);
            return true;
        } catch (Exception e) {
            logger.error("Error verifying signature/s by : " + signerDN + " for message : " + msgInfo, e);
            result.addError(201007, INTEGRITY_CHECK_FAILED,
                    "Signature verification failed for signer : " + signerDN + " : " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Validate the signing certificate against the configured trust anchors
     *
     * @param certCollection the colletion of certs included in the CMS SignerInformation object
     * @param result         the result object used to collect success/error messages
     * @param msgInfo        the message id for logging
     * @return true if the signer was validated, false otherwise
     */
    private boolean validateSigner(Collection certCollection, ParseResult result, String msgInfo) {
        List<Certificate> certList = null;
        try {
            certList = new ArrayList<Certificate>();
            for (Object o : certCollection) {
                if (o instanceof Certificate) {
                    certList.add((Certificate) o);
                }
            }
            CertificateFactory certFact = CertificateFactory.getInstance("X.509", BC_PROVIDER);
            // The path is built only from certificates matching this signer's ID; entries that are
            // not Certificate instances were dropped above.
            CertPath certPath = certFact.generateCertPath(certList);

            // validate against the Trust anchors
            PKIXParameters params = new PKIXParameters(ksManager.getTrustKeystore());
            // No CRL or OCSP check is made; only chaining to an anchor is validated.
            params.setRevocationEnabled(false);

            // CertPathValidator.getDefaultType() is the validator type from the Java security
            // properties, "PKIX" unless it has been changed.
            CertPathValidator certPathValidator = CertPathValidator.getInstance(CertPathValidator.getDefaultType(),
                    BC_PROVIDER);
            PKIXCertPathValidatorResult pkixResult =
                    (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, params);

            // which trust anchor validated?
            TrustAnchor ta = pkixResult.getTrustAnchor();
            X509Certificate trustCert = ta.getTrustedCert();
            logger.debug("Signer validated by trust anchor : {} for message : {}", trustCert.getSubjectDN(), msgInfo);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Cannot validate message signers of : ").append(msgInfo).append(" - Error : ")
                    .append(e.getMessage()).append(" - Signers : ");

            if (certList != null) {
                for (Certificate signer : certList) {
                    // Subject DNs are appended back to back with no separator.
                    sb.append(((X509Certificate) signer).getSubjectDN());
                }
            }
            logger.warn(sb.toString());
            result.addError(201006, AUTHENTICATION_FAILED,
                    sb.toString(), e);
            return false;
        }
        return true;
    }
}
