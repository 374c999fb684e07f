package org.dalnenex.as2.api;

/**
 * An error or warning met while processing an AS2 message: a numeric code, the coded message of the
 * AS2 disposition (e.g. decryption-failed), a description for people, and the cause if any
 */
public class FailureInfo {

    private final int code;
    private final String codedMessage;
    private final String humanMessage;
    private final Exception exception;

    /**
     * The exception may be null when no cause was caught.
     */
    public FailureInfo(int code, String codedMessage, String humanMessage, Exception exception) {
        this.code = code;
        this.codedMessage = codedMessage;
        this.humanMessage = humanMessage;
        this.exception = exception;
    }

    public int getCode() {
        return code;
    }

    public String getCodedMessage() {
        return codedMessage;
    }

    public String getHumanMessage() {
        return humanMessage;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        // The exception is left out, so its stack trace is reached only through getException.
        return code + " : " + codedMessage + " : " + humanMessage;
    }
}
