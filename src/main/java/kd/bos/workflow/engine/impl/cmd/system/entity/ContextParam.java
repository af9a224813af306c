package kd.bos.workflow.engine.impl.cmd.system.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request context section ("_requestContext_") of the job configuration; only the user is read.
 */
public class ContextParam {

	/**
	 * The JSON name is "userId" while the field is spelled userid, so binding depends on this
	 * annotation.
	 */
	@JsonProperty("userId")
	private String userid;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	@Override
	public String toString() {
		return "ContextParam{userid='" + userid + "'}";
	}
}
