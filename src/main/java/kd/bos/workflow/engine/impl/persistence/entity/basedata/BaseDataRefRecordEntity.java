/*
 * Declares the typed accessors for one base-data reference record: the process definition, scheme,
 * node and property that refer to a base-data id, plus the node's localized name and process
 * number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface BaseDataRefRecordEntity extends Entity {

	Long getProcdefId();

	void setProcdefId(Long procdefId);

	String getProcnum();

	void setProcnum(String procnum);

	Long getSchemeId();

	void setSchemeId(Long schemeId);

	Long getValue();

	void setValue(Long value);

	String getType();

	void setType(String type);

	String getActivityId();

	void setActivityId(String activityId);

	ILocaleString getActivityName();

	void setActivityName(ILocaleString activityName);

	String getProperty();

	void setProperty(String property);
}
