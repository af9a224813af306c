/* Stand-in for the host platform: an entry of the application operation log. */
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

	private Long userID;
	private String bizAppID;
	private String bizObjID;
	private long orgID;
	private Date opTime;
	private String clientType;
	private String clientIP;
	private String opName;
	private String opDescription;

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public String getBizAppID() {
		return bizAppID;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public String getBizObjID() {
		return bizObjID;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public long getOrgID() {
		return orgID;
	}

	public void setOrgID(long orgID) {
		this.orgID = orgID;
	}

	public Date getOpTime() {
		return opTime;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getOpDescription() {
		return opDescription;
	}

	public void setOpDescription(String opDescription) {
		this.opDescription = opDescription;
	}
}
