package org.dalnenex.ultraesb.api.helper;

import org.dalnenex.ultraesb.core.MessageImpl;

/**
 * Decides whether a response received through an endpoint is valid, or an error
 */
public interface ResponseValidator {

    enum ResponseType {
        VALID, TEMPORARY_ERROR, SUSPEND_ERROR
    }

    /**
     * Takes the received response and returns its verdict, one of three types.
     */
    ResponseType validateResponse(MessageImpl response);
}
