package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;

/**
 * A link shown under an approval record: the text and the URL it opens.
 */
public class CustomizeLink implements Serializable {

	/**
	 * Links are held by serializable approval record items, so this class must stay Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private String text;
	private String url;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
