/*
 * Holds the file names and file contents of one message as two separate lists, and both start
 * empty. Nothing here ties their lengths together, so code that fills them must keep each name at
 * the same index as its bytes.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Files sent with a message (e-mail): their names and contents, position by position.
 */
public class MessageAttachment implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> attachmentNames = new ArrayList<>();
    private List<byte[]> attachments = new ArrayList<>();

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    /**
     * Stores the caller's list itself, not a copy. Passing null replaces the empty default with
     * null.
     */
    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }
}
