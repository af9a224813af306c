/*
 * Declares the fields of one stored link between a model id and an app id, plus a type string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface AppModelRelationEntity extends Entity {

	Long getModelId();

	void setModelId(Long modelId);

	String getAppId();

	void setAppId(String appId);
	
	String getType();

	void setType(String type);
}
