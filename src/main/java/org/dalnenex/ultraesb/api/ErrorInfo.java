package org.dalnenex.ultraesb.api;

/**
 * An error recorded on a message: its code and a description
 */
public class ErrorInfo {

    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Gives "code : message", for example 404 : Not found; a null message shows as null.
     */
    @Override
    public String toString() {
        return code + " : " + message;
    }
}
