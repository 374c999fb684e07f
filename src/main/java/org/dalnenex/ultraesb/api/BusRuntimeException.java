package org.dalnenex.ultraesb.api;

/**
 * An error of the bus at run time
 */
public class BusRuntimeException extends RuntimeException {

    public BusRuntimeException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace is reported with this error.
     */
    public BusRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
