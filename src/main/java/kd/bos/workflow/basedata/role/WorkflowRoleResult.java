/*
 * Holds a Boolean result flag and a description, with a toString that prints both.
 */
package kd.bos.workflow.basedata.role;

import java.io.Serializable;

/**
 * The outcome of updating workflow roles through the open API.
 */
public class WorkflowRoleResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it stays null until set, and toString then prints "result=null".
	 */
	private Boolean result;
	private String desc;

	public Boolean getResult() {
		return result;
	}

	public void setResult(Boolean result) {
		this.result = result;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return "WorkflowRoleResult [result=" + result + ", desc=" + desc + "]";
	}

}
