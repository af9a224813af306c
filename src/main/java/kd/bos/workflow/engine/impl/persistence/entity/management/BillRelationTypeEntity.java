/*
 * Contract for a bill relation type record: number, localized name, form id, model form id, a
 * parse class string and a preinsert flag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface BillRelationTypeEntity extends Entity {

	String getNumber();

	void setNumber(String number);

	@Override
	ILocaleString getName();

	void setName(ILocaleString name);

	String getFormId();

	void setFormId(String formId);

	String getModelFormId();

	void setModelFormId(String modelFormId);

	String getParseClass();

	void setParseClass(String parseClass);

	boolean isPreinsert();

	void setPreinsert(boolean preinsert);
}
