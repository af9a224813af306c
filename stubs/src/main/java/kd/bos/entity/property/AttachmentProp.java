/* Stand-in for the host platform: an attachment field (rows of referenced attachments). */
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
