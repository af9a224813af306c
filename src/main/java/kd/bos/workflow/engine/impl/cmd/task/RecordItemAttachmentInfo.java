/*
 * Carries the attachments of one record item as a list of attachment ids plus matching attachment
 * info objects, and can render the ids as a single separated string.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.engine.WfUtils;

public class RecordItemAttachmentInfo {
    /**
     * Both lists start empty rather than null, but the setters can replace them with any list,
     * including null.
     */
    private List<Long> attachmentIds = new ArrayList<>();
    private List<ApprovalAttachmentInfo> attachments = new ArrayList<>();

    public List<Long> getAttachmentIds() {
        return this.attachmentIds;
    }

    public void setAttachmentIds(List<Long> attachmentIds) {
        this.attachmentIds = attachmentIds;
    }

    public List<ApprovalAttachmentInfo> getAttachments() {
        return this.attachments;
    }

    public void setAttachments(List<ApprovalAttachmentInfo> attachments) {
        this.attachments = attachments;
    }

    /**
     * Joins the stored ids through WfUtils.listToString with a comma as the separator.
     */
    public String getStringIds() {
        return WfUtils.listToString(this.attachmentIds, ",");
    }
}
