/*
 * Declares the data of one conversion record: a source execution, business key and entity number
 * linked to a target execution, business key and entity number, in a given process instance and
 * activity, with a biz code and a type. Every field is a plain getter and setter pair with no
 * other behavior.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 单据转换记录：源单据（执行实例）在某个节点转换成目标单据的对应关系
 */
public interface ExeConversionEntity extends Entity {

	Long getSrcExecutionId();

	void setSrcExecutionId(Long srcExecutionId);

	String getSrcBusinesskey();

	void setSrcBusinesskey(String srcBusinesskey);

	String getSrcEntityNumber();

	void setSrcEntityNumber(String srcEntityNumber);

	Long getProcinstId();

	void setProcinstId(Long procinstId);

	String getActivityId();

	void setActivityId(String activityId);

	String getBizCode();

	void setBizCode(String bizCode);

	String getType();

	void setType(String type);

	Long getTagExecutionId();

	void setTagExecutionId(Long tagExecutionId);

	String getTagBusinesskey();

	void setTagBusinesskey(String tagBusinesskey);

	String getTagEntityNumber();

	void setTagEntityNumber(String tagEntityNumber);

}
