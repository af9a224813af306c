/*
 * Returns the overtime durations configured in rules. It reads the cache first, falls back to the
 * rule entity manager when the cache gives nothing, and caches a non-empty result.
 */
package kd.bos.bec.engine.devops.rule.cmd;

import java.util.List;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 查找规则中配置的超时时长
 */
public class FindOvertimeDurationsCmd implements Command<List<Long>> {
    @Override
    public List<Long> execute(CommandContext commandContext) {
        List<Long> ruleOvertimes = EvtCacheHelper.getRuleOvertimes();
        if (WfUtils.isNotEmptyForCollection(ruleOvertimes)) {
            return ruleOvertimes;
        }
        ruleOvertimes = commandContext.getEvtRuleEntityManager().findOvertimeDurations();
        // An empty result is not cached, so each call queries the manager again until some
        // durations exist. The manager's list is returned as is, even when empty.
        if (WfUtils.isNotEmptyForCollection(ruleOvertimes)) {
            EvtCacheHelper.putRuleOvertimes(ruleOvertimes);
        }
        return ruleOvertimes;
    }
}
