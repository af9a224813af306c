/*
 * Holds one stored idempotency record as a serializable bean of eleven fields. Nothing in it
 * compares keys or moves the state along, so every change of state or result is made by the caller
 * through the setters.
 */
package kd.bos.workflow.engine.idempotent;

import java.io.Serializable;
import java.util.Date;

/**
 * A record of an idempotent call: its key, its state and result, when it ran, and for which process
 * instance and bill.
 */
public class IdempotentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * id and instanceid are primitive longs, so an unset value reads as 0, not null.
	 */
	private long id;
	private String xid;
	private String value;
	private String state;
	private String result;
	/**
	 * Both dates are stored as the references passed in, and Date is mutable, so changing a passed
	 * Date afterwards also changes this record.
	 */
	private Date createdate;
	private Date modifydate;
	private String type;
	private String log;
	private long instanceid;
	private String businesskey;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getXid() {
		return xid;
	}

	public void setXid(String xid) {
		this.xid = xid;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Date getCreatedate() {
		return createdate;
	}

	public void setCreatedate(Date createdate) {
		this.createdate = createdate;
	}

	public Date getModifydate() {
		return modifydate;
	}

	public void setModifydate(Date modifydate) {
		this.modifydate = modifydate;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public long getInstanceid() {
		return instanceid;
	}

	public void setInstanceid(long instanceid) {
		this.instanceid = instanceid;
	}

	public String getBusinesskey() {
		return businesskey;
	}

	public void setBusinesskey(String businesskey) {
		this.businesskey = businesskey;
	}

}
