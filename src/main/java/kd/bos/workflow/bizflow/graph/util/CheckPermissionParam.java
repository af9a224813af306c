/*
 * Holds the inputs of a permission check: user, app, entity and data ids, plus optional dimension
 * parameters and a full-name switch. Its constructors and accessors are protected, so it can be
 * built and read only from this package or from subclasses.
 */
package kd.bos.workflow.bizflow.graph.util;

import java.util.List;

import kd.bos.permission.model.CheckDimObjParam;

/**
 * 权限校验参数对象。
 */
public class CheckPermissionParam {

	/**
	 * 用户Id。
	 */
	private Long userId;

	/**
	 * 应用Id。
	 */
	private String appId;

	/**
	 * 标识实体编码。
	 */
	private String entityNumber;

	/**
	 * 数据Id。
	 */
	private List<Object> ids;

	/**
	 * 是否使用全名。
	 */
	private boolean useFullName;

	/**
	 * 权限校验附加参数集合。
	 */
	private List<CheckDimObjParam> dimParams;

	/**
	 * Leaves every field at its default: null references and useFullName false.
	 */
	protected CheckPermissionParam() {
	}

	/**
	 * Leaves useFullName false and dimParams null until they are set. The ids list is stored by
	 * reference, so later changes to the caller's list show here.
	 */
	protected CheckPermissionParam(Long userId, String appId, String entityNumber, List<Object> ids) {
		this.userId = userId;
		this.appId = appId;
		this.entityNumber = entityNumber;
		this.ids = ids;
	}

	protected Long getUserId() {
		return userId;
	}

	protected void setUserId(Long userId) {
		this.userId = userId;
	}

	protected String getAppId() {
		return appId;
	}

	protected void setAppId(String appId) {
		this.appId = appId;
	}

	protected String getEntityNumber() {
		return entityNumber;
	}

	protected void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	protected List<Object> getIds() {
		return ids;
	}

	protected void setIds(List<Object> ids) {
		this.ids = ids;
	}

	protected boolean isUseFullName() {
		return useFullName;
	}

	protected void setUseFullName(boolean useFullName) {
		this.useFullName = useFullName;
	}

	protected List<CheckDimObjParam> getDimParams() {
		return dimParams;
	}

	protected void setDimParams(List<CheckDimObjParam> dimParams) {
		this.dimParams = dimParams;
	}

}
