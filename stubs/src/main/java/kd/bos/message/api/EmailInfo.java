/* Stand-in for the host platform: a mail to send. */
package kd.bos.message.api;

import java.util.List;
import java.util.Map;

public class EmailInfo {

	private String title;
	private String content;
	private String contentMimeType;
	private List<String> receiver;
	private List copyReceiver;
	private List secretReceiver;
	private boolean signleEmail;
	private List<byte[]> attachments;
	private List<String> attachmentNames;
	private Map<String, Object> params;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentMimeType() {
		return contentMimeType;
	}

	public void setContentMimeType(String contentMimeType) {
		this.contentMimeType = contentMimeType;
	}

	public List<String> getReceiver() {
		return receiver;
	}

	public void setReceiver(List<String> receiver) {
		this.receiver = receiver;
	}

	public List getCopyReceiver() {
		return copyReceiver;
	}

	public void setCopyReceiver(List copyReceiver) {
		this.copyReceiver = copyReceiver;
	}

	public List getSecretReceiver() {
		return secretReceiver;
	}

	public void setSecretReceiver(List secretReceiver) {
		this.secretReceiver = secretReceiver;
	}

	public boolean getSignleEmail() {
		return signleEmail;
	}

	public void setSignleEmail(boolean signleEmail) {
		this.signleEmail = signleEmail;
	}

	public List<byte[]> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<byte[]> attachments) {
		this.attachments = attachments;
	}

	public List<String> getAttachmentNames() {
		return attachmentNames;
	}

	public void setAttachmentNames(List<String> attachmentNames) {
		this.attachmentNames = attachmentNames;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
