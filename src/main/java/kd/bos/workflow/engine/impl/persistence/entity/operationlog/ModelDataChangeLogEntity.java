/*
 * Contract for a data change-log record: process definition, scheme and resource ids, a content
 * string and a modifier id, each readable and settable.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ModelDataChangeLogEntity extends Entity {

	Long getProcdefId();

	void setProcdefId(Long procdefId);

	Long getSchemeId();

	void setSchemeId(Long schemeId);

	Long getResourceId();

	void setResourceId(Long resourceId);

	String getContent();

	void setContent(String content);

	Long getModifierId();

	void setModifierId(Long modifierId);

}
