package kd.bos.workflow.engine.task;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * File or link attached to a task or a process instance, with localized name and description.
 */
public interface Attachment {
	
	Long getId();
	
	ILocaleString getName();
	void setName(ILocaleString name);

	ILocaleString getDescription();
	void setDescription(ILocaleString description);

	/**
	 * The type of this attachment.
	 */
	String getType();

	/**
	 * Reference to a {@link Task}.
	 */
	Long getTaskId();

	/**
	 * Reference to a process instance.
	 */
	Long getProcessInstanceId();

	/**
	 * Id of the url
	 */
	Long getUrlId();
	
	/**
	 * The userid which created the attachment
	 */
	Long getUserId();
	
	/**
	 * Id of the stored content
	 */
	Long getContentId();
}
