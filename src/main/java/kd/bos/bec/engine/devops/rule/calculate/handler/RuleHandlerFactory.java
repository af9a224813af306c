/*
 * Maps each deal option to one shared handler instance, filled once when the class loads.
 */
package kd.bos.bec.engine.devops.rule.calculate.handler;

import java.util.HashMap;
import java.util.Map;
import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;

public class RuleHandlerFactory {

    private RuleHandlerFactory() {
    }

    /**
     * Holds three entries. getRuleHandler returns null for any other deal option, including null.
     */
    private static final Map<String, IRuleHandler> ruleHandlers = new HashMap<>(16);

    static {
        ruleHandlers.put(EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB, new SuspendSubHandler());
        ruleHandlers.put(EventRuleConstants.RULE_DEALOPTION_ISOLATESLOWQUEUE, new IsolateSlowQueueHandler());
        ruleHandlers.put(EventRuleConstants.RULE_DEALOPTION_NORETRY, new NoRetryHandler());
    }

    public static IRuleHandler getRuleHandler(String dealOption) {
        return ruleHandlers.get(dealOption);
    }
}
