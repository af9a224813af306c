/*
 * Describes the data of one feedback record: the process instance id and business key it belongs
 * to, a localized message, image and attachment values held as strings, and the ids of its creator
 * and last modifier.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 流程反馈：对流程实例（单据）留下的反馈文字、图片与附件
 */
public interface FeedbackEntity extends Entity {

	Long getProcessInstanceId();

	void setProcessInstanceId(Long processInstanceId);

	String getBusinessKey();

	void setBusinessKey(String businessKey);

	ILocaleString getFeedbackMsg();

	void setFeedbackMsg(ILocaleString feedbackMsg);

	String getFeedbackImg();

	void setFeedbackImg(String feedbackImg);

	String getFeedbackAttach();

	void setFeedbackAttach(String feedbackAttach);

	Long getCreatorId();

	void setCreatorId(Long creatorId);

	Long getModifierId();

	void setModifierId(Long modifierId);
}
