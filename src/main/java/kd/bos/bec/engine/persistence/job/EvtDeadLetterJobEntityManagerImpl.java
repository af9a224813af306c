/*
 * Manages dead-letter event job rows of the "evt_deadletterjob" entity, creating
 * EvtDeadLetterJobEntityImpl objects and relying on the parent manager for all queries and writes.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtDeadLetterJobEntityManagerImpl 
			extends AbstractEntityManager<EvtDeadLetterJobEntity>
			implements EvtDeadLetterJobEntityManager {

	public EvtDeadLetterJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends EvtDeadLetterJobEntity> getManagedEntityClass() {
		return EvtDeadLetterJobEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "evt_deadletterjob";
	}
	/**
	 * Includes the error, localized and event columns that EvtDeadLetterJobEntityImpl reads;
	 * unlike the abnormal-instance manager, it selects no lock, executor or outcome columns.
	 */
	@Override
	public String getSelectFields() {
 
		return "id,jobType,exclusive," +
                "executionId,processInstanceId,processDefinitionId,"+
  				"exceptionMessage,entityNumber,businessKey,operation,"+
  				"errorCode,errorType,solution,exceptionStackMessage,"+
  				"duedate,repeat,jobHandlerType,jobHandlerConfiguration,"+
  				"createdate,modifydate,elementid,subject,entrabillname,keyversion,srcjobid,rootTraceNo,"+
  				"elementName,srcTraceId,bizKey,rootEventInstId";
	}
						  
 
}
