package org.dalnenex.ultraesb.api;

import java.io.File;

/**
 * A file handed out by a FileCache to hold the content of a message
 */
public class MessageFile extends File {

    /**
     * Only the path is built; no file is created on disk here.
     */
    public MessageFile(File parent, String child) {
        super(parent, child);
    }
}
