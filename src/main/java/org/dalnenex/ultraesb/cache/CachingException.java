package org.dalnenex.ultraesb.cache;

/**
 * Exceptions of the class CachingException are thrown for any
 * exceptions occuring during the manipulation of the cache items,
 * typically for any backend errors from the underlying cache provider.
 */
public class CachingException extends RuntimeException {

    /**
     * @param message the specific reason for the failure
     */
    public CachingException(String message) {
        super(message);
    }

    /**
     * @param message the specific reason for the failure
     * @param t the actual cause of the error, normally of type Exception
     */
    public CachingException(String message, Throwable t) {
        super(message, t);
    }
}
