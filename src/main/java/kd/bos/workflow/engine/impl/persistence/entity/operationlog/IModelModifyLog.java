/*
 * Supplies three ids; generateEntity copies the process definition and scheme ids from it into a
 * new log entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

public interface IModelModifyLog {

	Long getProcDefId();
	
	Long getSchemeId();
	
	Long getResourceId();
	
}
