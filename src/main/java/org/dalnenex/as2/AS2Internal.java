/*
 * Holds the shared string constants of the AS2 code. These are HTTP and MIME header names, field
 * prefixes for the text of a disposition notification, content types, disposition and failure
 * values, and algorithm and provider names. The class has only public static final String fields,
 * so callers read them directly or import them statically, as SMIMEMessageCreator does for the
 * provider, encoding and header names.
 */
package org.dalnenex.as2;

public class AS2Internal {

    /**
     * Request headers a sender sets to ask for a receipt; Receipt-Delivery-Option carries the URL
     * to which an asynchronous receipt is to be returned.
     */
    public static final String DISPOSITION_NOTIFICATION_TO      = "Disposition-Notification-To";

    public static final String RECEIPT_DELIVERY_OPTION          = "Receipt-Delivery-Option";

    /**
     * AS2-Version, AS2-From and AS2-To are the identity headers of an AS2 request; AS2_1_1 further
     * down is a value for AS2-Version.
     */
    public static final String AS2_VERSION                      = "AS2-Version";
    public static final String AS2_FROM                         = "AS2-From";
    public static final String AS2_TO                           = "AS2-To";

    /**
     * Constants ending in a colon and a space are field prefixes for the body of a notification,
     * so only the value has to be appended. Constants named *_HEADER, or without the trailing
     * colon, hold the bare name for header lookup.
     */
    public static final String REPORTING_UA                     = "Reporting-UA: ";
    public static final String ORIGINAL_RECIPIENT               = "Original-Recipient: ";
    public static final String FINAL_RECIPIENT                  = "Final-Recipient: ";

    /**
     * AS2_MESSAGE_ID is spelled 'Message-ID' while MESSAGE_ID below is 'Message-Id'. String.equals
     * treats the two as different, so code that matches header names exactly depends on which of
     * them it uses.
     */
    public static final String AS2_MESSAGE_ID                   = "Message-ID";
    public static final String RECEIVED_CONTENT_MIC             = "Received-content-MIC: ";
    public static final String RECEIVED_CONTENT_MIC_HEADER      = "Received-content-MIC";

    public static final String DISPOSITION                      = "Disposition: ";
    public static final String DISPOSITION_HEADER               = "Disposition";

    public static final String RECEIVED_ON                      = "Received on: ";
    public static final String TO                               = "To: ";
    public static final String FROM                             = "From: ";
    public static final String FROM_HEADER                      = "From";
    public static final String STATUS                           = "Status: ";
    public static final String ORIGINAL_MESSAGE_ID              = "Original-Message-ID: ";
    public static final String ORIGINAL_MESSAGE_ID_HEADER       = "Original-Message-ID";

    /**
     * Action and sending mode of an automatic notification. In a disposition field it is followed
     * by a semicolon and PROCESSED or FAILED, for example
     * 'automatic-action/MDN-sent-automatically; processed'.
     */
    public static final String AUTOMATIC_ACTION_MDN_SENT_AUTOMATICALLY
                                                                = "automatic-action/MDN-sent-automatically";
    public static final String PROCESSED                        = "processed";
    public static final String FAILED                           = "failed";
    /**
     * ERROR and WARNING prefix a disposition modifier, for example 'error: ' followed by one of
     * the failure values defined lower down.
     */
    public static final String ERROR                            = "error: ";
    public static final String WARNING                          = "warning: ";

    /**
     * Content type of the machine-readable part of a notification and of the multipart/report that
     * wraps it. REPORT_SUBTYPE is the same type without the 'multipart/' prefix, for APIs that
     * take only the subtype.
     */
    public static final String DISPOSITION_TYPE                 = "message/disposition-notification";
    public static final String REPORT_SUBTYPE                   = "report; report-type=disposition-notification";
    public static final String REPORT_TYPE                      = "multipart/report; report-type=disposition-notification";

    public static final String CONTENT_TYPE                     = "Content-Type";

    public static final String TEXT_PLAIN                       = "text/plain";
    public static final String BINARY                           = "binary";
    /**
     * CRLF is the MIME line ending. RFC822 is the address-type prefix placed before a name in the
     * Original-Recipient and Final-Recipient fields.
     */
    public static final String CRLF                             = "\r\n";
    public static final String RFC822                           = "rfc822; ";

    /**
     * Registered name of the Bouncy Castle provider, passed to JCA lookups and to the S/MIME
     * generators so that they use that provider.
     */
    public static final String BC_PROVIDER                      = "BC";
    public static final String MDN_FOR_MESSAGE_ID               = "MDN for Message-ID: ";
    public static final String COMMENT                          = "Comment: ";
    public static final String DEFAULT_COMMENT                  = "This is not a guarantee that the message has been " +
            "completely processed or understood by the receiving translator";

    public static final String SUBJECT                          = "Subject";

    public static final String DISPOSITION_NOTIFICATION_OPTIONS = "Disposition-Notification-Options";

    public static final String MULTIPART_SIGNED                 = "multipart/signed";

    public static final String MULTIPART_REPORT                 = "multipart/report";

    public static final String AS2_1_1                          = "1.1";

    /**
     * Values for Disposition-Notification-Options that ask for a pkcs7-signature receipt with a
     * MIC in sha1 or md5. The REQUIRED variant makes the signature mandatory, and the OPTIONAL
     * variant lets the receiver fall back to an unsigned receipt.
     */
    public static final String SIGNED_MDN_REQUIRED_OPTION       =
            "signed-receipt-protocol=required,pkcs7-signature; signed-receipt-micalg=required,sha1,md5";

    public static final String SIGNED_MDN_OPTIONAL_OPTION       =
            "signed-receipt-protocol=optional,pkcs7-signature; signed-receipt-micalg=optional,sha1,md5";

    public static final String CONTENT_TRANSFER_ENCODING        = "Content-Transfer-Encoding";

    public static final String PKCS7_MIME                       = "application/pkcs7-mime";

    public static final String PKCS7_SIGNATURE                  = "application/PKCS7-signature";

    /**
     * Parameter of the application/pkcs7-mime type that marks compressed data, which tells it
     * apart from enveloped or signed data under the same type.
     */
    public static final String SMIME_TYPE_COMPRESSED_DATA       = "smime-type=compressed-data";

    public static final String MESSAGE_ID                       = "Message-Id";

    public static final String DATE                             = "Date";

    public static final String USER_AGENT                       = "User-Agent";

    /**
     * Failure values that follow ERROR in a disposition, one per stage of unpacking a received
     * message (decompression, decryption, signature and integrity checks), plus a catch-all.
     */
    public static final String UNEXPECTED_PROCESSING_ERROR      = "unexpected-processing-error";

    public static final String DECOMPRESSION_FAILED             = "decompression-failed";

    public static final String AUTHENTICATION_FAILED            = "authentication-failed";

    public static final String INTEGRITY_CHECK_FAILED           = "integrity-check-failed";

    public static final String DECRYPTION_FAILED                = "decryption-failed";

    public static final String SIGNATURE_VERIFICATION_FAILED    = "signature-verification-failed";

    public static final String SENT_MESSAGE_ID                  = "ultra.as2.sent_message_id";

}
