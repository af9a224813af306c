/*
 * Base command for rule evaluation jobs: execute loads the rules registered for the subclass's
 * trigger time, indexes them by id, stores the context, and then hands control to calculate. A
 * subclass's calculate is expected to call matchRuleAndCollect for each subscription. That method
 * tries each rule in list order, using the scene's built-in matcher or a plugin class invoked by
 * reflection, and passes the first matching rule and the failure reasons to collectNeedDealSubs.
 * Fields are filled only during execute, so the helpers depend on that call having happened.
 */
package kd.bos.bec.engine.devops.rule.calculate.cmd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.devops.rule.calculate.matcher.IRuleMatcher;
import kd.bos.bec.engine.devops.rule.calculate.matcher.RuleMatcherFactory;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;
import kd.bos.dataentity.TypesContainer;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ReflectUtil;

public abstract class AbstractCalculateCmd implements Command<Void> {

    /**
     * The list order is the matching priority in matchRuleAndCollect.
     */
    protected List<EvtRuleEntity> ruleEntitys;
    /**
     * Keyed by rule id; if two rules share an id, the later one in the list is kept.
     */
    protected Map<Long, EvtRuleEntity> ruleEntityMap;
    /**
     * Set just before calculate runs, so it stays null if no rules were found.
     */
    protected CommandContext commandContext;

    @Override
    public Void execute(CommandContext commandContext) {
        ruleEntitys = commandContext.getEvtRuleEntityManager().findRuleByTriggerTime(getTriggerTime());
        // With no rules, calculate is never called.
        if (WfUtils.isEmptyForCollection(ruleEntitys)) {
            return null;
        }
        ruleEntityMap = new HashMap<>(ruleEntitys.size());
        for (EvtRuleEntity entity : ruleEntitys) {
            ruleEntityMap.put(entity.getId(), entity);
        }
        this.commandContext = commandContext;
        calculate();
        return null;
    }

    /**
     * A null params map means nothing can be matched, so collection is called with no rule and an
     * empty reason map.
     */
    protected void matchRuleAndCollect(Long subscriptionId, Map<String, Object> params) {
        Map<Long, String> matchFailReason = new HashMap<>(ruleEntitys.size());
        if (params == null) {
            collectNeedDealSubs(null, subscriptionId, matchFailReason);
            return;
        }
        EvtRuleEntity markedRule = null;
        for (EvtRuleEntity ruleEntity : ruleEntitys) {
            if (isSkip(subscriptionId, ruleEntity)) {
                continue;
            }
            String matchResult;
            if(WfUtils.isEmpty(ruleEntity.getPlugin())) {
                IRuleMatcher ruleMatcher = RuleMatcherFactory.getRuleMatcher(ruleEntity.getScene());
                // The matcher is chosen by the rule's scene when no plugin class name is set.
                matchResult = ruleMatcher.match(ruleEntity, params);
            } else {
                // Otherwise the plugin class is created by name and its "match" method is called
                // with the rule and params, and the result must be a String.
                matchResult = (String)ReflectUtil.invoke(TypesContainer.createInstance(ruleEntity.getPlugin()), "match", new Object[] {ruleEntity, params});
            }
            // Stops at the first "success", so later rules are never tried and their ids never
            // appear in the reasons. Rules that were skipped are left out as well.
            if ("success".equals(matchResult)) {
                markedRule = ruleEntity;
                break;
            }
            matchFailReason.put(ruleEntity.getId(), matchResult);
        }
        collectNeedDealSubs(markedRule, subscriptionId, matchFailReason);
    }

    /**
     * 是否跳过某条规则，默认不跳过
     *
     * @param subscriptionId
     * @param ruleEntity
     * @return true 跳过；false不跳过
     */
    protected boolean isSkip(Long subscriptionId, EvtRuleEntity ruleEntity) {
        return false;
    }

    /**
     * Selects which rules execute loads.
     */
    protected abstract String getTriggerTime();

    /**
     * Receives the matched rule, which is null if nothing matched, and the per-rule failure
     * results, keyed by rule id.
     */
    protected abstract void collectNeedDealSubs(EvtRuleEntity markedRule, Long subscriptionId,
            Map<Long, String> matchFailReason);

    protected abstract void calculate();
}
