/*
 * Collects the outcome of unpacking a received message. It records which of compression,
 * encryption and signing were found and undone, the MIC value and algorithm, the extracted
 * attachments, and the errors and warnings met on the way. The flags and failure lists mirror
 * those of ReceiveProcessingResult. The flags start false and the failure lists start empty.
 */
package org.dalnenex.as2.message;

import java.util.ArrayList;
import java.util.List;

import org.dalnenex.as2.api.AttachmentDetails;
import org.dalnenex.as2.api.FailureInfo;

public class ParseResult {

    private String micResult;
    private String micAlgo;
    private boolean micVerificationFailed = false;
    private boolean compressed = false;
    private boolean decompressed = false;
    private boolean encrypted = false;
    private boolean decrypted = false;
    private boolean signed = false;
    private boolean signatureVerified = false;
    /**
     * Unlike errors and warnings, this starts null, so getAttachments returns null until
     * setAttachments is called.
     */
    private List<AttachmentDetails> attachments;
    private List<FailureInfo> errors = new ArrayList<FailureInfo>();
    private List<FailureInfo> warnings = new ArrayList<FailureInfo>();


    public String getMicResult() {
        return micResult;
    }

    public void setMicResult(String micResult) {
        this.micResult = micResult;
    }

    public List<AttachmentDetails> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentDetails> attachments) {
        this.attachments = attachments;
    }

    /**
     * Appends in call order, so the first entry is the first failure reported; containsErrors
     * turns true after one call.
     */
    public void addError(int errorCode, String codedMessage, String humanMessage, Exception e) {
        errors.add(new FailureInfo(errorCode, codedMessage, humanMessage, e));
    }

    /**
     * Takes a single message and passes it as both the coded and the human text of the
     * FailureInfo, so the two always match for warnings.
     */
    public void addWarning(int errorCode, String codedMessage, Exception e) {
        warnings.add(new FailureInfo(errorCode, codedMessage, codedMessage, e));
    }

    /**
     * Reads the live list, so entries added through getErrors count as well as those from
     * addError.
     */
    public boolean containsErrors() {
        return !errors.isEmpty();
    }

    public boolean containsWarnings() {
        return !warnings.isEmpty();
    }

    public List<FailureInfo> getErrors() {
        return errors;
    }

    public List<FailureInfo> getWarnings() {
        return warnings;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public boolean isDecrypted() {
        return decrypted;
    }

    public void setDecrypted(boolean decrypted) {
        this.decrypted = decrypted;
    }

    public boolean isSignatureVerified() {
        return signatureVerified;
    }

    public void setSignatureVerified(boolean signatureVerified) {
        this.signatureVerified = signatureVerified;
    }

    public boolean isDecompressed() {
        return decompressed;
    }

    public void setDecompressed(boolean decompressed) {
        this.decompressed = decompressed;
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
}
