/*
 * Carries what building an outgoing message yields: its Message-ID, its headers copied into a map,
 * and the MIC string. The constructor walks the enumeration once and keeps only javax.mail Header
 * elements; when a header name repeats, the last value wins.
 */
package org.dalnenex.as2.message;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Header;

public class CreationResult {

    private String messageId;
    private final Map<String, String> headers;
    private final String mic;

    public CreationResult(String msgId, Enumeration e, String mic) {
        this.messageId = msgId;
        this.mic = mic;
        this.headers = new HashMap<String, String>();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof Header) {
                Header h = (Header) o;
                headers.put(h.getName(), h.getValue());
            }
        }
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getMic() {
        return mic;
    }

    public String getMessageId() {
        return messageId;
    }
}
