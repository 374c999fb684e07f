package org.dalnenex.soapbox;

/**
 * A security option or token type that is not supported
 */
public class InvalidOptionException extends RuntimeException {

    /**
     * Unchecked, like InvalidMessageDataException.
     */
    public InvalidOptionException(String message) {
        super(message);
    }

    public InvalidOptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
