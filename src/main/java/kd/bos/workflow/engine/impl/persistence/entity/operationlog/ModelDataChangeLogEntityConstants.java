/*
 * Property keys for the data change-log entity, shared by its accessors, its persistent-state map,
 * and the manager's select-field list and delete filters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

public final class ModelDataChangeLogEntityConstants {

	public static final String PROCDEFID = "procdefid";
	
	public static final String SCHEMEID = "schemeid";
	
	public static final String RESOURCEID = "resourceid";
	
	public static final String CONTENT = "content";
	
	public static final String MODIFIERID = "modifierid";
	
	public static final String MODIFYDATE = "modifydate";
	
	private ModelDataChangeLogEntityConstants(){
		
	}
	
}
