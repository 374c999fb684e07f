/*
 * Mutable record of everything learned while handling one received AS2 message, plus the reply to
 * send. It holds the identity headers, which of compression, encryption and signing were present
 * and which were undone, and the MIC value and algorithm. It also holds the receipt request flags
 * and the HTTP response: headers, status code and MIME body. There is no validation or derived
 * state; each field is written through its setter and read back unchanged. The lists and the
 * header map are handed out live, so changes made through a getter show up here.
 */
package org.dalnenex.as2.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalnenex.as2.api.AttachmentDetails;
import org.dalnenex.as2.api.FailureInfo;
import org.dalnenex.ultraesb.api.MessageFile;

public class ReceiveProcessingResult {

    /**
     * Identity values of the received message; each of the five starts null and stays so until its
     * setter is called.
     */
    private String version;
    private String to;
    private String from;
    private String msgID;
    private String MDNmsgID;

    /**
     * micResult and micAlgo start null. micVerificationFailed is a separate flag, so a non-null
     * micResult alone does not show that a check passed.
     */
    private String micResult;
    private String micAlgo;
    private boolean micVerificationFailed = false;
    /**
     * Each layer has a pair of flags: one says the layer was present, the other that it was
     * undone. The two can therefore differ, for example encrypted true with decrypted false. All
     * of them start false.
     */
    private boolean compressed = false;
    private boolean decompressed = false;
    private boolean encrypted = false;
    private boolean decrypted = false;
    private boolean signed = false;
    private boolean signatureVerified = false;

    // MDN
    private boolean MDNRequested;
    /**
     * Having no initializer, the receipt flags start false. MDNSigned is kept apart from
     * signedMDNRequested: one records what was asked for, the other what was done.
     */
    private boolean asyncMDNRequested;
    private boolean signedMDNRequested;
    private boolean MDNSigned;
    private String asyncReceiptURL = null;

    /**
     * addHeader puts into this map, so a second value for the same key replaces the first. HashMap
     * also keeps no order, so headers are read back in no fixed sequence.
     */
    private Map<String, String> responseHeaders = new HashMap<String, String>();
    /**
     * Stays 0 until a status code is set, which is not a valid HTTP status.
     */
    private int responseHttpStatusCode;
    /**
     * Null until a response body is set.
     */
    private MessageFile responseMimeMessage;


    /**
     * Starts as an empty list. The getter returns the list itself, so callers can append to it,
     * while the setter replaces it and may leave null behind.
     */
    private List<AttachmentDetails> attachments = new ArrayList<AttachmentDetails>();

    /**
     * Both lists start empty and are exposed live like attachments. toString leaves them out, so
     * logged output does not show failures.
     */
    private List<FailureInfo> errors = new ArrayList<FailureInfo>();
    private List<FailureInfo> warnings = new ArrayList<FailureInfo>();

    public void addHeader(String key, String value) {
        responseHeaders.put(key, value);
    }

    public MessageFile getResponseMimeMessage() {
        return responseMimeMessage;
    }

    public void setResponseMimeMessage(MessageFile responseMimeMessage) {
        this.responseMimeMessage = responseMimeMessage;
    }

    public int getResponseHttpStatusCode() {
        return responseHttpStatusCode;
    }

    public void setResponseHttpStatusCode(int responseHttpStatusCode) {
        this.responseHttpStatusCode = responseHttpStatusCode;
    }

    /**
     * Returns the map itself, not a copy, so entries a caller adds or removes change what this
     * result holds.
     */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public boolean isSignedMDNRequested() {
        return signedMDNRequested;
    }

    public void setSignedMDNRequested(boolean signedMDNRequested) {
        this.signedMDNRequested = signedMDNRequested;
    }

    public String getAsyncReceiptURL() {
        return asyncReceiptURL;
    }

    public void setAsyncReceiptURL(String asyncReceiptURL) {
        this.asyncReceiptURL = asyncReceiptURL;
    }

    public List<AttachmentDetails> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentDetails> attachments) {
        this.attachments = attachments;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public String getMDNmsgID() {
        return MDNmsgID;
    }

    public void setMDNmsgID(String MDNmsgID) {
        this.MDNmsgID = MDNmsgID;
    }

    public boolean isMDNSigned() {
        return MDNSigned;
    }

    public void setMDNSigned(boolean MDNSigned) {
        this.MDNSigned = MDNSigned;
    }

    public boolean isMDNRequested() {
        return MDNRequested;
    }

    public void setMDNRequested(boolean MDNRequested) {
        this.MDNRequested = MDNRequested;
    }

    public boolean isAsyncMDNRequested() {
        return asyncMDNRequested;
    }

    public void setAsyncMDNRequested(boolean asyncMDNRequested) {
        this.asyncMDNRequested = asyncMDNRequested;
    }

    public String getMicResult() {
        return micResult;
    }

    public void setMicResult(String micResult) {
        this.micResult = micResult;
    }

    public String getMicAlgo() {
        return micAlgo;
    }

    public void setMicAlgo(String micAlgo) {
        this.micAlgo = micAlgo;
    }

    public boolean isMicVerificationFailed() {
        return micVerificationFailed;
    }

    public void setMicVerificationFailed(boolean micVerificationFailed) {
        this.micVerificationFailed = micVerificationFailed;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public boolean isDecompressed() {
        return decompressed;
    }

    public void setDecompressed(boolean decompressed) {
        this.decompressed = decompressed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isDecrypted() {
        return decrypted;
    }

    public void setDecrypted(boolean decrypted) {
        this.decrypted = decrypted;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isSignatureVerified() {
        return signatureVerified;
    }

    public void setSignatureVerified(boolean signatureVerified) {
        this.signatureVerified = signatureVerified;
    }

    public List<FailureInfo> getErrors() {
        return errors;
    }

    public void setErrors(List<FailureInfo> errors) {
        this.errors = errors;
    }

    public List<FailureInfo> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<FailureInfo> warnings) {
        this.warnings = warnings;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ReceiveProcessingResult");
        sb.append("{version='").append(version).append('\'');
        sb.append(", to='").append(to).append('\'');
        sb.append(", from='").append(from).append('\'');
        sb.append(", msgID='").append(msgID).append('\'');
        sb.append(", MDNmsgID='").append(MDNmsgID).append('\'');
        sb.append(", micResult='").append(micResult).append('\'');
        sb.append(", micAlgo='").append(micAlgo).append('\'');
        sb.append(", micVerificationFailed=").append(micVerificationFailed);
        sb.append(", compressed=").append(compressed);
        sb.append(", decompressed=").append(decompressed);
        sb.append(", encrypted=").append(encrypted);
        sb.append(", decrypted=").append(decrypted);
        sb.append(", signed=").append(signed);
        sb.append(", signatureVerified=").append(signatureVerified);
        sb.append(", MDNRequested=").append(MDNRequested);
        sb.append(", asyncMDNRequested=").append(asyncMDNRequested);
        sb.append(", signedMDNRequested=").append(signedMDNRequested);
        sb.append(", MDNSigned=").append(MDNSigned);
        sb.append(", asyncReceiptURL=").append(asyncReceiptURL);
        sb.append(", responseHeaders=").append(responseHeaders);
        sb.append(", responseHttpStatusCode=").append(responseHttpStatusCode);
        sb.append(", responseMimeMessage=").append(responseMimeMessage);
        sb.append(", attachments=").append(attachments);
        sb.append('}');
        return sb.toString();
    }
}
