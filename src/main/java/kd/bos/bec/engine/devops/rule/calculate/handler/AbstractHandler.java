/*
 * Holds the shared mark and relieve flow for the rule handlers; each subclass supplies its deal
 * option and its cache clearing. Marking builds one abnormal-subscription record per subscription
 * id from the cached subscription and its event, and inserts it. That record is filled either from
 * a matched rule or, when no rule is given, from the handler's deal option and the current user.
 * Relieving stamps the relieve type, the date and, for manual relieves, the current user, then
 * moves the record to history. Each public handle and relieve method persists first, then calls
 * cleanCache once for all affected ids: true after marking, false after relieving.
 */
package kd.bos.bec.engine.devops.rule.calculate.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.devops.rule.RuleUtil;
import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFException;

public abstract class AbstractHandler implements IRuleHandler {

    protected Log log = LogFactory.getLog(getClass());

    /**
     * Hook for subclasses; SuspendSubHandler overrides it to add task work before and after the
     * insert.
     */
    protected EvtAbnormalSubEntity persistentMark(CommandContext commandContext, Long subscriptionId,
                                                  EvtRuleEntity markedRule, String dealOption, LocaleString explain) {
        return createAbnormalRecord(commandContext, subscriptionId, markedRule, dealOption, explain); // 记录异常订阅信息
    }

    /**
     * Does nothing when the record is null, has no deal option, or no relieve type is given, so
     * such records are neither stamped nor moved to history.
     */
    protected void persistentRelieve(CommandContext commandContext, EvtAbnormalSubEntity evtAbnormalSubEntity,
                                     String relieveType) {
        if (evtAbnormalSubEntity == null || WfUtils.isEmpty(evtAbnormalSubEntity.getDealOption())
                || WfUtils.isEmpty(relieveType)) {
            return;
        }
        EvtAbnormalSubEntityManager manager = commandContext.getEvtAbnormalSubEntityManager();
        evtAbnormalSubEntity.setRelieveType(relieveType);
        evtAbnormalSubEntity.setRelieveDate(WfUtils.now());
        // Only manual relieves record a reliever; any other relieve type leaves those fields
        // unset.
        if ("manual"
                .equals(relieveType)) {
            evtAbnormalSubEntity.setRelieverId(RequestContext.get()
                    .getCurrUserId());
            evtAbnormalSubEntity.setRelieverName(WfUtils.findUserName(RequestContext.get()
                    .getCurrUserId()));
        }
        // 将解除订阅的记录移到历史
        manager.moveToHistory(evtAbnormalSubEntity);
    }

    /**
     * Returns null without inserting anything when subscriptionId is empty. An id with no stored
     * subscription fails in getEvtSubscription before any record is written.
     */
    private EvtAbnormalSubEntity createAbnormalRecord(CommandContext commandContext, Long subscriptionId,
                                                      EvtRuleEntity markedRule, String dealOption, LocaleString explain) {
        if (WfUtils.isEmpty(subscriptionId)) {
            return null;
        }
        EvtAbnormalSubEntityManager manager = commandContext.getEvtAbnormalSubEntityManager();
        EvtAbnormalSubEntity subEntity = manager.create();

        DynamicObject evtSubscription = getEvtSubscription(subscriptionId);
        // 订阅信息
        subEntity.setSubscriptionId(evtSubscription.getLong("id"));
        subEntity.setSubscriptionNumber(evtSubscription.getString("number"));
        subEntity.setSubscriptionName(evtSubscription.getLocaleString("name"));
        // 事件信息
        DynamicObject evtEvent = evtSubscription.getDynamicObject("event");
        subEntity.setEventId(evtEvent.getLong("id"));
        subEntity.setEventNumber(evtEvent.getString("number"));
        subEntity.setEventName(evtEvent.getLocaleString("name"));
        // 操作类型
        subEntity.setOperateType("auto");
        // 无匹配规则时为手工标记
        if (markedRule == null) {
            subEntity.setDealOption(dealOption);
            // 操作人
            subEntity.setCreatorId(RequestContext.get()
                    .getCurrUserId());
            subEntity.setCreatorName(WfUtils.findUserName(RequestContext.get()
                    .getCurrUserId()));
            // Replaces the auto type set above. Auto is kept only on the rule branch.
            subEntity.setOperateType("manual");
            // 挂起原因
            if (WfUtils.isEmpty(explain)) {
                // With no explain given, the default text for this deal option is used. The batch
                // handle always passes null, so it always lands here on a manual mark.
                subEntity.setExplain(RuleUtil.getExplain(dealOption));
            } else {
                subEntity.setExplain(explain);
            }
            // For example, the suspend option gives state 1 with the abnormal level, no-retry
            // gives state 0 with the warning level, and slow-queue isolation gives state 0 with
            // the remind level. Any other option leaves state and error level unset.
            switch (dealOption) {
                case EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB:
                    subEntity.setSubState("1");
                    subEntity.setErrorLevel(EventRuleConstants.RULE_ERRORLEVEL_ABNORMAL);
                    break;
                case EventRuleConstants.RULE_DEALOPTION_NORETRY:
                    subEntity.setSubState("0");
                    subEntity.setErrorLevel(EventRuleConstants.RULE_ERRORLEVEL_WARNING);
                    break;
                case EventRuleConstants.RULE_DEALOPTION_ISOLATESLOWQUEUE:
                    subEntity.setSubState("0");
                    subEntity.setErrorLevel(EventRuleConstants.RULE_ERRORLEVEL_REMIND);
                    break;
                default:
                    break;
            }
        } else {
            // 规则id
            subEntity.setRegularId(markedRule.getId());
            // Deal option, scene and error level come from the rule, so the rule's option wins
            // over the handler's own.
            subEntity.setDealOption(markedRule.getDealOption());
            subEntity.setScene(markedRule.getScene());
            subEntity.setErrorLevel(markedRule.getErrorLevel());
            // 匹配原因
            subEntity.setExplain(RuleUtil.getExplain(markedRule));
            subEntity.setOperateType("auto");
            // 需要挂起的订阅直接置为挂起状态
            if (EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB
                    .equals(markedRule.getDealOption())) {
                // Only the suspend option is recorded in state 1; every other rule option gets
                // state 0.
                subEntity.setSubState("1");
            } else {
                subEntity.setSubState("0");
            }
        }
        manager.insert(subEntity);
        return subEntity;
    }

    private DynamicObject getEvtSubscription(Long subscriptionId) {
        // Loads only id, event, number and name through the cache-backed loader. A missing
        // subscription raises a WFException that names the id.
        DynamicObject evtSubscription = BusinessDataServiceHelper.loadSingleFromCache(subscriptionId,
                "evt_subscription",
                "id,event,number,name");
        if (evtSubscription == null) {
            throw new WFException(String.format(
                    ResManager.loadKDString("事件订阅Id为%1$s的订阅不存在或已被删除，记录异常订阅失败。",
                            "AbstractHandler_1", "bos-wf-engine"),
                    subscriptionId));
        }
        return evtSubscription;
    }

    @Override
    public void handle(CommandContext commandContext, Long subscriptionId, EvtRuleEntity markedRule,
                       LocaleString explain) {
        // Passes the handler's own deal option rather than one from the caller, then clears cache
        // with isForward true for the single id.
        persistentMark(commandContext, subscriptionId, markedRule, getDealOption(), explain);
        List<Long> subscriptionIds = new ArrayList<>(1);
        subscriptionIds.add(subscriptionId);
        cleanCache(commandContext, subscriptionIds, true);
    }

    @Override
    public void relieve(CommandContext commandContext, EvtAbnormalSubEntity evtAbnormalSubEntity, String relieveType) {
        persistentRelieve(commandContext, evtAbnormalSubEntity, relieveType);
        List<Long> subscriptionIds = new ArrayList<>(1);
        subscriptionIds.add(evtAbnormalSubEntity.getSubscriptionId());
        cleanCache(commandContext, subscriptionIds, false);
    }

    @Override
    public void handle(CommandContext commandContext, List<Long> subscriptionIds, EvtRuleEntity markedRule) {
        // An empty or null list returns before any record is written or any cache is cleared.
        if (WfUtils.isEmptyForCollection(subscriptionIds)) {
            return;
        }
        // Each id gets its own record with no explain, and the cache is cleared once after the
        // loop.
        for (Long subscriptionId : subscriptionIds) {
            persistentMark(commandContext, subscriptionId, markedRule, getDealOption(), null);
        }
        cleanCache(commandContext, subscriptionIds, true);
    }

    @Override
    public void relieve(CommandContext commandContext, List<EvtAbnormalSubEntity> evtAbnormalSubEntitys,
                        String relieveType) {
        if (WfUtils.isEmptyForCollection(evtAbnormalSubEntitys)) {
            return;
        }
        // Ids are collected while relieving so cache clearing runs once for the whole batch.
        // Records that persistentRelieve skips for lacking a deal option still have their ids
        // collected.
        List<Long> subscriptionIds = new ArrayList<>(evtAbnormalSubEntitys.size());
        for (EvtAbnormalSubEntity entity : evtAbnormalSubEntitys) {
            persistentRelieve(commandContext, entity, relieveType);
            subscriptionIds.add(entity.getSubscriptionId());
        }
        cleanCache(commandContext, subscriptionIds, false);
    }

    /**
     * The deal option this handler stands for; for each shown handler it equals the key
     * RuleHandlerFactory registers it under.
     */
    abstract String getDealOption();

    /**
     * Clears the cached data the subclass depends on after records change; isForward is true after
     * marking and false after relieving.
     */
    abstract void cleanCache(CommandContext commandContext, List<Long> subscriptionIds, boolean isForward);
}
