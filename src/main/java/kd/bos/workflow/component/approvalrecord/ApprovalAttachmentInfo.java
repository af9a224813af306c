package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;

/**
 * An attachment of an approval record: its id, file name and size, and the links to download or preview it.
 */
public class ApprovalAttachmentInfo implements Serializable {

	/**
	 * Kept fixed so objects serialized before a compatible field change still deserialize. Change
	 * it only when old forms must be rejected.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String fileName;
	/**
	 * An int, so it holds at most 2,147,483,647.
	 */
	private int fileSize;
	private String downloadUrl;
	private String previewUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
}
