package org.dalnenex.as2.util;

import static org.dalnenex.as2.AS2Internal.CRLF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Presents the body of an AS2 message received over HTTP, together with its HTTP headers, as a MIME
 * message: the headers, a blank line, then the body
 */
public class AS2WrapperForHttp {

    private final Map<String, String> headers;
    private final File body;

    /**
     * @param headers the HTTP headers of the message
     * @param body    the file holding the HTTP body
     */
    public AS2WrapperForHttp(Map<String, String> headers, File body) {
        this.headers = headers;
        this.body = body;
    }

    /**
     * @return a stream of the headers as MIME headers, a blank line and the body
     * @throws IOException if the body file cannot be opened
     */
    public InputStream getInputStream() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Each header is written as "Name: value" CRLF, in the map's iteration order.
            sb.append(e.getKey()).append(": ").append(e.getValue()).append(CRLF);
        }
        // This blank line ends the MIME headers, and the body follows it.
        sb.append(CRLF);
        return new SequenceInputStream(
                new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.ISO_8859_1)),
                new FileInputStream(body));
    }
}
