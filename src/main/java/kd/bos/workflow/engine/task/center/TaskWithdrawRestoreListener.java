/*
 * Handles entity events that carry a TaskEntity. It collects the owner ids of the task's
 * non-delegated identity links, then loads the task's transfer handle logs that are not admin
 * forwards. For each log whose owner is not among those current owners, it queues a PLUS
 * "transfer" quantity-summary entry. The entries go to the current command context through the
 * message quantity summary service and are not written here.
 */
package kd.bos.workflow.engine.task.center;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummary;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;

public class TaskWithdrawRestoreListener implements ActivitiEventListener {


    @Override
    public void onEvent(ActivitiEvent event) {
        // Only entity events whose entity is a TaskEntity get through; all other events are
        // ignored.
        if (event instanceof ActivitiEntityEvent) {
            ActivitiEntityEvent activitiEvent = (ActivitiEntityEvent) event;
            Object entity = activitiEvent.getEntity();
            if (entity instanceof TaskEntity) {
                TaskEntity taskEntity = (TaskEntity) entity;
                dealTransferQSWhenRecoverTask(taskEntity);
            }
        }
    }


    private void dealTransferQSWhenRecoverTask(TaskEntity taskEntity){
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        Set<Long> ownerIds = new HashSet<Long>();
        for (IdentityLinkEntity identityLinkEntity : identityLinks) {
            // An owner counts only when it is positive and the link's delegate id is 0, so links
            // that have a delegate are left out.
            if(identityLinkEntity.getOwnerId() != null && identityLinkEntity.getOwnerId() > 0 && identityLinkEntity.getDelegateId()==0){
                ownerIds.add(identityLinkEntity.getOwnerId());
            }
        }
        // With no qualifying owner the method queues nothing, even when transfer logs exist.
        if(ownerIds.isEmpty()){
            return;
        }
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        TaskHandleLogEntityManager taskHandleLogEntityManager = Context.getCommandContext().getTaskHandleLogEntityManager();
        QFilter f1 = new QFilter("taskid", "=", taskEntity.getId());
        QFilter f3 = new QFilter("type", "=", "transfer");
        QFilter f4 = new QFilter(TaskHandleLogEntityImpl.ISADMINFORWARD, "=", "0");
        // The three filters select this task, the log type "transfer", and an admin-forward flag
        // of "0", which leaves out transfers made by an administrator.
        List<TaskHandleLogEntity> userTaskTransferLogs = taskHandleLogEntityManager.findByQueryFilters(new QFilter[]{f1, f3, f4});
        if(userTaskTransferLogs != null && !userTaskTransferLogs.isEmpty()){
            for (TaskHandleLogEntity taskHandleLogEntity : userTaskTransferLogs) {
                // Each log yields its own entry, and duplicates are not merged. For example,
                // current owners {5} and logs owned by 5, 7 and 7 give two PLUS entries for owner
                // 7.
                if(!ownerIds.contains(taskHandleLogEntity.getOwnerId())){
                    quantitySummaryInfos.add(new QuantitySummaryInfo(taskHandleLogEntity.getOwnerId(), "transfer", "transfer", QuantitySummary.PLUS.getValue()));
                }
            }
        }
        if(!quantitySummaryInfos.isEmpty()){
            MessageQuantitySummaryServcie messageQuantitySummaryService = MessageServiceUtil.getMessageQuantitySummaryService();
            // The entries are stored on the command context rather than sent as messages here.
            messageQuantitySummaryService.storeCommandContextQuantitySummaryInfos(quantitySummaryInfos);
        }
    }


    /**
     * Returning false means an exception thrown by this listener does not fail the event dispatch.
     */
    @Override
    public boolean isFailOnException() {
        return false;
    }

}
