package org.dalnenex.ultraesb.core;

/**
 * Sends a response back to the origin of a request
 */
public interface ResponseTrigger {

    /**
     * @param response the response message
     * @param statusCode a status code for the response, or null
     */
    void submitResponse(MessageImpl response, Integer statusCode);
}
