/* Stand-in for the host platform: the type of a bill: a main entity with a bill number, main organisation and creator. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillEntityType extends MainEntityType {

	private static final String BILL_NO = "billno";
	private static final String CREATED_BY = "creator";

	/** A bill's main organisation property is "org" unless set otherwise. */
	public BillEntityType() {
		setMainOrg("org");
	}

	public BillEntityType(String name) {
		super(name);
		setMainOrg("org");
	}

	/** The name of the bill number property. */
	public String getBillNo() {
		return BILL_NO;
	}

	public IDataEntityProperty getMainOrgProperty() {
		return getMainOrg() == null ? null : getProperties().get(getMainOrg());
	}

	public IDataEntityProperty getCreatedByProperty() {
		return getProperties().get(CREATED_BY);
	}
}
