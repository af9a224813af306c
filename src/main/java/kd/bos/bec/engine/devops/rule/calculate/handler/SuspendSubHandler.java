/*
 * Handles the suspend deal option and adds task bookkeeping around the base flow. Marking first
 * closes any records of the subscription still being relieved and deletes their type-2 task. It
 * then inserts the new record and a type-1 task. Relieving does not move the record to history.
 * Instead it stamps the record, sets state 2, updates it and queues a type-2 task. This is why the
 * manual command refuses to relieve a state-2 record a second time.
 */
package kd.bos.bec.engine.devops.rule.calculate.handler;

import java.util.List;

import kd.bos.bec.engine.EvtEngineUtils;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class SuspendSubHandler extends AbstractHandler implements IRuleHandler {

    @Override
    String getDealOption() {
        return EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB;
    }

    @Override
    void cleanCache(CommandContext commandContext, List<Long> subscriptionIds, boolean isForward) {
        // Clears only the cached suspended-subscription set, whatever ids or direction are passed.
        EvtCacheHelper.removeSuspendSubs();
    }

    @Override
    public EvtAbnormalSubEntity persistentMark(CommandContext commandContext, Long subscriptionId,
                                               EvtRuleEntity markedRule, String dealOption, LocaleString explain) {
        // Runs before the insert so no state-2 record of this subscription is left beside the new
        // one.
        forceCompleteRelievingSub(commandContext, subscriptionId);
        EvtAbnormalSubEntity entity = super.persistentMark(commandContext, subscriptionId, markedRule, dealOption, explain);
        // 在任务表中添加一个标记任务
        EvtEngineUtils.insertOneTask(commandContext, subscriptionId, "1");
        return entity;
    }

    private void forceCompleteRelievingSub(CommandContext commandContext, Long subscriptionId) {
        // Finds only this subscription's records in state 2; when there are none, no task is
        // deleted.
        List<EvtAbnormalSubEntity> relievingSubs = commandContext.getEvtAbnormalSubEntityManager()
                .findByQueryFilters(new QFilter[]{new QFilter("subscriptionId", "=", subscriptionId),
                        new QFilter("subState", "=", "2")});
        if (WfUtils.isEmptyForCollection(relievingSubs)) {
            return;
        }
        // 删除正在进行的解除任务
        EvtEngineUtils.deleteTask(commandContext, subscriptionId, "2");
        // 强制结束正在解除的记录并移入历史
        for (EvtAbnormalSubEntity entity : relievingSubs) {
            // Each record is set to state 0 before moving, so it reaches history no longer marked
            // as being relieved.
            entity.setSubState("0");
            commandContext.getEvtAbnormalSubEntityManager().moveToHistory(entity);
        }
    }

    @Override
    protected void persistentRelieve(CommandContext commandContext, EvtAbnormalSubEntity evtAbnormalSubEntity,
                                     String relieveType) {
        if (evtAbnormalSubEntity == null || WfUtils.isEmpty(evtAbnormalSubEntity.getDealOption())
                || WfUtils.isEmpty(relieveType)) {
            return;
        }
        EvtAbnormalSubEntityManager manager = commandContext.getEvtAbnormalSubEntityManager();
        evtAbnormalSubEntity.setRelieveType(relieveType);
        evtAbnormalSubEntity.setRelieveDate(WfUtils.now());
        // Unlike the base class, the record stays active in state 2. ManualCalculateRuleCmd then
        // rejects another relieve, and a later mark closes the record through
        // forceCompleteRelievingSub.
        evtAbnormalSubEntity.setSubState("2");
        if ("manual"
                .equals(relieveType)) {
            evtAbnormalSubEntity.setRelieverId(RequestContext.get()
                    .getCurrUserId());
            evtAbnormalSubEntity.setRelieverName(WfUtils.findUserName(RequestContext.get()
                    .getCurrUserId()));
        }
        manager.update(evtAbnormalSubEntity);
        EvtEngineUtils.insertOneTask(commandContext, evtAbnormalSubEntity.getSubscriptionId(),
                "2");
    }
}
