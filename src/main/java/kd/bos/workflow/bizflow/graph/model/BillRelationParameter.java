package kd.bos.workflow.bizflow.graph.model;

/**
 * Request for a bill relation graph. Constructors set only the listed fields; businessKey and
 * rowData must be set afterward through setters.
 */
public class BillRelationParameter {

	/** 应用id */
	private String appId;

	/** 实体编码 */
	private String entityNumber;

	/** 关键字段id */
	private String businessKey;

	/** 关联展示方式。false为向下，即查看下游单据的影响及链路。true为向前，即查看上游单据产生的依据及链路 */
	private boolean horizontal;

	/** 是否加载单据之间手动关联 */
	private boolean loadOtherRelations;

	/** 权限策略，用于权限过滤。非必填，无该参数时使用默认策略。 */
	private String permStrategy;

	/** 请求参数实体 */
	private SelectedRowData rowData;

	public BillRelationParameter() {
	}

	public BillRelationParameter(String entityNumber, String appId, boolean horizontal) {
		this.entityNumber = entityNumber;
		this.appId = appId;
		this.horizontal = horizontal;
	}

	/**
	 * Constructors chain, so each one sets the same fields as the shorter one plus its extra
	 * argument.
	 */
	public BillRelationParameter(String entityNumber, String appId, boolean horizontal, boolean loadOtherRelations) {
		this(entityNumber, appId, horizontal);
		this.loadOtherRelations = loadOtherRelations;
	}

	public BillRelationParameter(String entityNumber, String appId, boolean horizontal, boolean loadOtherRelations,
			String permStrategy) {
		this(entityNumber, appId, horizontal, loadOtherRelations);
		this.permStrategy = permStrategy;
	}

	/**
	 * get appId
	 * @return appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * set appId
	 * @param appId
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * get entityNumber
	 * @return entityNumber
	 */
	public String getEntityNumber() {
		return entityNumber;
	}

	/**
	 * set entityNumber
	 * @param entityNumber
	 */
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	/**
	 * get businessKey
	 * @return businessKey
	 */
	public String getBusinessKey() {
		return businessKey;
	}

	/**
	 * set businessKey
	 * @param businessKey
	 */
	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	/**
	 * get horizontal
	 * @return horizontal
	 */
	public boolean isHorizontal() {
		return horizontal;
	}

	/**
	 * set horizontal
	 * @param horizontal
	 */
	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}

	/**
	 * get loadOtherRelations
	 * @return loadOtherRelations
	 */
	public boolean isLoadOtherRelations() {
		return loadOtherRelations;
	}

	/**
	 * set loadOtherRelations
	 * @param loadOtherRelations
	 */
	public void setLoadOtherRelations(boolean loadOtherRelations) {
		this.loadOtherRelations = loadOtherRelations;
	}

	/**
	 * get permStrategy
	 * @return permStrategy
	 */
	public String getPermStrategy() {
		return permStrategy;
	}

	/**
	 * set permStrategy
	 * @param permStrategy
	 */
	public void setPermStrategy(String permStrategy) {
		this.permStrategy = permStrategy;
	}

	/**
	 * get rowData
	 * @return rowData
	 */
	public SelectedRowData getRowData() {
		return rowData;
	}

	/**
	 * set rowData
	 * @param rowData
	 */
	public void setRowData(SelectedRowData rowData) {
		this.rowData = rowData;
	}

}
