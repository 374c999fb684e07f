package org.dalnenex.as2.api;

import org.dalnenex.ultraesb.api.MessageFile;

/**
 * An attachment of an AS2 message: either a text held in memory, or a file with its content type
 */
public class AttachmentDetails {

    /**
     * The constructors set exactly one of textContent and file. isText goes by file being null, so
     * a null file given to the file constructor yields a text attachment with null text.
     */
    private final String textContent;
    private final MessageFile file;
    private final String contentType;
    /**
     * These two are the only mutable fields. They stay null until their setters are called after
     * construction.
     */
    private String contentTransferEncoding;
    private String originalFileName;

    /**
     * @param text the text content of the attachment
     */
    public AttachmentDetails(String text) {
        this.textContent = text;
        this.file = null;
        this.contentType = null;
    }

    /**
     * @param file        the file holding the content of the attachment
     * @param contentType the content type of the attachment, or null
     */
    public AttachmentDetails(MessageFile file, String contentType) {
        this.textContent = null;
        this.file = file;
        this.contentType = contentType;
    }

    public boolean isText() {
        return file == null;
    }

    public String getTextContent() {
        return textContent;
    }

    /**
     * @return the path of the file holding the content, or null for a text attachment
     */
    public String getFileName() {
        return file != null ? file.getPath() : null;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    public void setContentTransferEncoding(String contentTransferEncoding) {
        this.contentTransferEncoding = contentTransferEncoding;
    }

    /**
     * @return the file name the sender gave the attachment, without any path
     */
    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    @Override
    public String toString() {
        // A name never set prints as "null", since string concatenation turns a null reference
        // into that word.
        return isText() ? "text attachment : " + originalFileName
                : "file attachment : " + originalFileName + " at : " + getFileName() + " of type : " + contentType;
    }
}
