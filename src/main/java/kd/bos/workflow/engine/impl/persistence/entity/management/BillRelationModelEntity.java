/*
 * Contract for a bill relation model record linking a source bill to a target bill under a
 * relation type, with a localized name and description, a preinsert flag and a JSON parameter
 * string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface BillRelationModelEntity extends Entity {

	String getNumber();

	void setNumber(String number);

	@Override
	ILocaleString getName();

	void setName(ILocaleString name);

	ILocaleString getDescription();

	void setDescription(ILocaleString description);

	String getSrcbill();

	void setSrcbill(String srcbill);

	String getTargetbill();

	void setTargetbill(String targetbill);

	String getRelationtype();

	void setRelationtype(String relationtype);

	/**
	 * The relation type appears both as a string and as a numeric id, and the two are separate
	 * properties.
	 */
	Long getRelationTypeId();

	void setRelationTypeId(Long id);

	boolean isPreinsert();

	void setPreinsert(boolean preinsert);

	String getParamJson();

	void setParamJson(String paramJson);
}
