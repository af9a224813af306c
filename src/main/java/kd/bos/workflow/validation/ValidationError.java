/*
 * A plain serializable bean: each field is read and written only through its getter and setter,
 * with no checks or defaults. In ValidatorImpl.add the problem key goes to defaultDescription, the
 * description to info, "error" or "warning" to infoType, the process name to title, and the
 * element's name, or its id when unnamed, to objName with the id in activityId; the other fields
 * are not set there and stay null.
 */
package kd.bos.workflow.validation;

/**
 * 流程校验的一条结果：所在流程（标题、副标题、说明）、对象（名称、类型、节点、属性）、信息及级别（error/warning）
 */
public class ValidationError implements java.io.Serializable {

	/**
	 * Fixed at 1, so serialized results stay readable as long as the field layout does.
	 */
	private static final long serialVersionUID = 1L;

	protected String defaultDescription;
	protected String title;
	protected String secondTitle;
	protected String objName;
	protected String objType;
	protected String activityId;
	protected String property;
	protected String entityNumber;
	protected String info;
	/**
	 * Holds "error" or "warning" when built by ValidatorImpl.
	 */
	protected String infoType;
	protected String validatorSetName;
	/**
	 * A Boolean, so it is null when never set; unboxing it from the getter then throws
	 * NullPointerException.
	 */
	protected Boolean bizFlowEntityValidError;

	public String getDefaultDescription() {
		return defaultDescription;
	}

	public void setDefaultDescription(String defaultDescription) {
		this.defaultDescription = defaultDescription;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSecondTitle() {
		return secondTitle;
	}

	public void setSecondTitle(String secondTitle) {
		this.secondTitle = secondTitle;
	}

	public String getObjName() {
		return objName;
	}

	public void setObjName(String objName) {
		this.objName = objName;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getInfoType() {
		return infoType;
	}

	public void setInfoType(String infoType) {
		this.infoType = infoType;
	}

	public String getValidatorSetName() {
		return validatorSetName;
	}

	public void setValidatorSetName(String validatorSetName) {
		this.validatorSetName = validatorSetName;
	}

	public Boolean getBizFlowEntityValidError() {
		return bizFlowEntityValidError;
	}

	public void setBizFlowEntityValidError(Boolean bizFlowEntityValidError) {
		this.bizFlowEntityValidError = bizFlowEntityValidError;
	}
}
