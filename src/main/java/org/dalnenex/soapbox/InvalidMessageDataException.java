package org.dalnenex.soapbox;

/**
 * Security data of a message that is missing, duplicated or malformed
 */
public class InvalidMessageDataException extends RuntimeException {

    /**
     * Unchecked, so parsing code can throw it without a throws clause.
     */
    public InvalidMessageDataException(String message) {
        super(message);
    }

    public InvalidMessageDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
