/*
 * Holds the string keys shared by the base-data reference record entity and its manager. Entries
 * such as procdefid, schemeid, activityid and property name the record's fields in getters,
 * setters, select lists and query filters, while some other entries serve as stored values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.basedata;

public final class BaseDataRefRecordConstants {

	private BaseDataRefRecordConstants() {

	}

	public static final String WORKFLOW_ROLE = "workflowRole";
	public static final String WORKFLOW_KEYAUDITOR = "WorkflowKeyAuditor";
	
	public static final String PROCDEFID = "procdefid";
	public static final String PROCNUM = "procnum";

	public static final String SCHEMEID = "schemeid";
	public static final String VALUE = "value";
	public static final String TYPE = "type";
	public static final String ACTIVITYID = "activityid";
	public static final String ACTIVITYNAME = "activityname";
	public static final String PROPERTY = "property";
	public static final String PARTICIPANT = "participant";

	public static final String CONDITION_RULE = "conditionRule";

	public static final String CIRCULATE = "circulate";

	public static final String AUTO_COORDINATE = "autoCoordinate";

	public static final String MESSAGE_SEND = "messageSend";
	public static final String PARTICIPANT_RANGE = "participantRange";
	public static final String EXPIRE_OPERATION = "expireOperation";
	/**
	 * These two are stored in the property field rather than used as field names; both clear
	 * methods of the manager match on them to pick condition-based records.
	 */
	public static final String STARTUPCONDITION = "startUpCondition";
	public static final String SCHEMACONDITION="schemaCondition";
	public static final String KEYAUDITOR="keyAuditor";
}
