/*
 * Property keys for the process-info record and its details entry. ProcessInfoEntityImpl and
 * ProcessInfoDetailEntityImpl both use them, so reads and writes name the same fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * ProcessInfoEntity单据常量。
 */
public final class ProcessInfoEntityConstants {

	public static final String PROCDEFID = "procdefid";
	public static final String SCHEMEID = "schemeid";
	public static final String SCHEMETYPE = "schemetype";
	public static final String ORGID = "orgid";
	public static final String PROCESSTYPE = "processtype";
	public static final String ENTITYID = "entityid";
	public static final String DETAILS = "details";
	public static final String RESOURCEID = "resourceid";

	/**
	 * The DETAILS_ keys name fields inside each row of the details collection, not fields on the
	 * header record.
	 */
	public static final String DETAILS_ACTIVITYID = "activityid";
	public static final String DETAILS_ACTIVITYNUMBER = "activitynumber";
	public static final String DETAILS_ACTIVITYNAME = "activityname";
	public static final String DETAILS_ACTIVITYTYPE = "activitytype";
	public static final String DETAILS_ACTIVITYTYPENAME = "activitytypename";
	public static final String DETAILS_ACTIVITYENTITYID = "activityentityid";
	public static final String DETAILS_ACTIVITYTEMPLATEID = "activitytemplateid";

	// 流程方案标识为"default"则为默认方案，为"custom"则为自定义方案
	public static final String SCHEMETYPE_DEFAULT = "default";
	/**
	 * setIsDefaultScheme stores exactly one of these two values under SCHEMETYPE.
	 */
	public static final String SCHEMETYPE_CUSTOM = "custom";

	/**
	 * The private constructor blocks instantiation, so the class serves only as a holder of
	 * constants.
	 */
	private ProcessInfoEntityConstants() {
	}
}
