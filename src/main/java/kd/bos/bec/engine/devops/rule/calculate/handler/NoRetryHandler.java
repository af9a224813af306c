/*
 * Handles the no-retry deal option with the base mark and relieve flow. After every change it
 * drops both the cached no-retry subscription set and the cached event queue, ignoring the ids
 * passed.
 */
package kd.bos.bec.engine.devops.rule.calculate.handler;

import java.util.List;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class NoRetryHandler extends AbstractHandler implements IRuleHandler {

    @Override
    String getDealOption() {
        return EventRuleConstants.RULE_DEALOPTION_NORETRY;
    }

    @Override
    void cleanCache(CommandContext commandContext, List<Long> subscriptionIds, boolean isForward) {
        EvtCacheHelper.removeNoRetrySubs();
        EvtCacheHelper.removeEvtQueue();
    }

}
