/*
 * Builds a CheckPermissionReq fluently: each setter returns this so calls chain, and build()
 * copies the app id, permission item id, user id, org view type and entity number into a new
 * request. Helper methods fill in fixed values: common() sets a fixed app id and the current
 * request user, and delete, modify, newItem and view each set one fixed permission item id.
 */
package kd.bos.workflow.util;

import kd.bos.context.RequestContext;
import kd.bos.permission.model.perm.req.CheckPermissionReq;

public class PermissionReqBuilder {

	private Long userId;
	private String entityNumber;
	private String permItemId;
	private String orgViewType;
	private String appId;

	public String getEntityNumber() {
		return entityNumber;
	}

	public PermissionReqBuilder setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
		return this;
	}

	public String getPermItemId() {
		return permItemId;
	}

	public PermissionReqBuilder setPermItemId(String permItemId) {
		this.permItemId = permItemId;
		return this;
	}

	public Long getUserId() {
		return userId;
	}

	public PermissionReqBuilder setUserId(Long userId) {
		this.userId = userId;
		return this;
	}

	public String getOrgViewType() {
		return orgViewType;
	}

	public PermissionReqBuilder setOrgViewType(String orgViewType) {
		this.orgViewType = orgViewType;
		return this;
	}

	public String getAppId() {
		return appId;
	}

	public PermissionReqBuilder setAppId(String appId) {
		this.appId = appId;
		return this;
	}

	/**
	 * Reads the current user from RequestContext when it is called, not when build() runs.
	 */
	public PermissionReqBuilder common(){
		setAppId("a479ec06000000ac");
		setUserId(RequestContext.get().getCurrUserId());
		return this;
	}

	/**
	 * Each of these four helpers overwrites permItemId, so only the last one called before build()
	 * takes effect.
	 */
	public PermissionReqBuilder delete(){
		setPermItemId("4715e1f1000000ac");
		return this;
	}

	public PermissionReqBuilder modify(){
		setPermItemId("4715a0df000000ac");
		return this;
	}

	public PermissionReqBuilder newItem(){
		setPermItemId("47156aff000000ac");
		return this;
	}

	public PermissionReqBuilder view(){
		setPermItemId("47150e89000000ac");
		return this;
	}

	public static PermissionReqBuilder builder() {
		return new PermissionReqBuilder();
	}

	/**
	 * Fields that were never set are passed on as null and nothing is validated, so the same
	 * builder can go on to build further requests.
	 */
	public CheckPermissionReq build(){
		CheckPermissionReq req = new CheckPermissionReq();
		req.setAppId(getAppId());
		req.setPermItemId(getPermItemId());
		req.setUserId(getUserId());
		req.setOrgViewType(getOrgViewType());
		req.setEntityNum(getEntityNumber());
		return req;
	}

}
