/*
 * Serializable IBusinessModel value holder that pairs an entity number with a business key; both
 * start null and are set only through the setters.
 */
package kd.bos.workflow.engine.impl.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.el.IBusinessModel;

public class BusinessModelImpl  implements IBusinessModel, Serializable{

	private static final long serialVersionUID = -4980545822203899719L;
	
	private String entityNumber;
	private String businessKey;

	@Override
	public String getEntityNumber() {
		return entityNumber;
	}

	@Override
	public String getBusinessKey() {
		return businessKey;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

}
