/*
 * String keys naming the stored fields of a modify-log row, used by ModelModifyLogEntityImpl's
 * accessors and its persistent-state map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

public class ModelModifyLogEntityConstants {

	public static final String REVISION = "revision";
	
	public static final String PROCDEFID = "procdefid";
	
	public static final String PROCNUM = "procnum";
	
	public static final String SCHEMEID = "schemeid";
	
	public static final String ELEMENTID = "elementid";
	
	public static final String ELEMENT_NAME = "elementname";
	
	/**
	 * The group key and GROUP_NAME have accessors and appear in the manager's select fields, but
	 * getPersistentState leaves them out.
	 */
	public static final String GROUP = "group";
	
	public static final String GROUP_NAME = "groupname";
	
	public static final String PROPERTY = "property";
	
	public static final String PROPERTY_NAME = "propertyname";
	
	public static final String MODIFIERID = "modifierid";
	
	public static final String MODIFYDATE = "modifydate";
	
	public static final String OPERATION = "operation";
	
	public static final String OLDVAL = "oldval";
	
	/**
	 * Receives the full old value from setDetailOldval; getSelectFields does not list this key and
	 * getPersistentState does not include it.
	 */
	public static final String OLDVAL_TAG = "oldval_tag";
	
	public static final String CONTENT = "content";
	
	/**
	 * Plays the same role as OLDVAL_TAG for the new value written by setDetailContent.
	 */
	public static final String CONTENT_TAG = "content_tag";
	
	public static final String TYPE = "type";
	
	public static final String COMMENT = "comment";
	
	public static final String ELEMENT_TYPE = "elementtype";
	
	public static final String ELEMENT_TYPE_NAME = "elementtypename";
	
	
}
