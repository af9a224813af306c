/*
 * Updates the process quantity summary when a process is deleted. The event's entity is a map
 * holding the execution under the executionEntity key and the delete reason under the deleteReason
 * key.
 */
package kd.bos.workflow.engine.task.center;

import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;

/**
 * 流程删除监听器
 */
public class ProcessDeleteListener implements ActivitiEventListener {
	
    public static final String DELETEREASON = "deleteReason";

    public static final String EXECUTIONENTITY = "executionEntity";

	@Override
	public void onEvent(ActivitiEvent event) {
        // Each event given to this listener must be an ActivitiEntityEvent, because the cast is
        // unchecked.
        ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent)event;
		Object entity = activitiEvent.getEntity();

        if (entity instanceof Map) {
            updateExecutionQuantitySummary((Map)entity);
        }

	}

	  private void updateExecutionQuantitySummary(Map<String, Object> params) {
	        // Without an execution under the key nothing is updated. A missing delete reason is
	        // passed on as null.
	        if(params.get(EXECUTIONENTITY) instanceof ExecutionEntity ) {
	            MessageQuantitySummaryUtils.updateProcessQuantitySummary((ExecutionEntity)params.get(EXECUTIONENTITY), (String)params.get(DELETEREASON));
	        }
	    }

	@Override
	public boolean isFailOnException() {
		return false;
	}


}
