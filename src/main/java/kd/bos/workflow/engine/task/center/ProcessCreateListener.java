/*
 * Raises the message quantity summary when an entity event carries an execution. The summary
 * service gathers the to-apply counts for that execution in the PLUS direction and writes them
 * back. Other events and entities are ignored, and an exception from this listener is declared not
 * to fail event dispatch.
 */
package kd.bos.workflow.engine.task.center;

import java.util.List;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;

/**
 * 流程创建监听器
 */
public class ProcessCreateListener implements ActivitiEventListener {

    @Override
    public void onEvent(ActivitiEvent event) {
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent)event;
            Object entity = activitiEvent.getEntity();
            // Entities other than executions pass through with no summary change.
            if (entity instanceof ExecutionEntity) {
                updateExecutionUpdateQuantitySummary((ExecutionEntity)entity);
            }
        }
    }

    private void updateExecutionUpdateQuantitySummary(ExecutionEntity executionEntity) {
        MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
        List<QuantitySummaryInfo> quantitySummaryInfos =
            service.gatherQuantitySummaryOfToApply(executionEntity, QuantitySummary.PLUS);
        service.updateQuantitySummary(quantitySummaryInfos);
    }

    @Override
    public boolean isFailOnException() {
        return false;
    }


}
