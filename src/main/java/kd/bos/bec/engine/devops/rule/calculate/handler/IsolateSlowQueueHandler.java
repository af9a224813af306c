/*
 * Handles the slow-queue isolation deal option with the base mark and relieve flow. After every
 * change it drops only the cached event queue, whatever ids are passed.
 */
package kd.bos.bec.engine.devops.rule.calculate.handler;

import java.util.List;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class IsolateSlowQueueHandler extends AbstractHandler implements IRuleHandler {

    @Override
    String getDealOption() {
        return EventRuleConstants.RULE_DEALOPTION_ISOLATESLOWQUEUE;
    }

    @Override
    void cleanCache(CommandContext commandContext, List<Long> subscriptionIds, boolean isForward) {
        EvtCacheHelper.removeEvtQueue();
    }
}
