package org.dalnenex.ultraesb.api;

/**
 * A message as seen by the mediation code
 */
public interface Message {

    /**
     * Properties carry values by name to later steps that handle this message.
     */
    void addMessageProperty(String name, Object value);

    Object getMessageProperty(String name);

    /**
     * @param file a file that is deleted when the processing of this message ends
     */
    void addMessageFileForRelease(MessageFile file);

    String getMessageUUID();
}
