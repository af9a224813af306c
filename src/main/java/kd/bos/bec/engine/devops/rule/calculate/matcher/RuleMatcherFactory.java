/*
 * Maps a rule scene string to one shared matcher instance per scene, built once when the class
 * loads.
 */
package kd.bos.bec.engine.devops.rule.calculate.matcher;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;

public class RuleMatcherFactory {
    private RuleMatcherFactory() {}
    /**
     * Filled only in the static block and only read afterwards, so every caller shares the same
     * matcher objects.
     */
    private static final Map<String,IRuleMatcher> ruleMatchers=new HashMap<>(16);
    static {
        ruleMatchers.put(EventRuleConstants.RULE_SCENE_OVERTIME, new TimeOutRuleMatcher());
        ruleMatchers.put(EventRuleConstants.RULE_SCENE_FAILURERATE, new FailureRateRuleMatcher());
    }
    public static IRuleMatcher getRuleMatcher(String scene) {
        // Returns null for any scene other than the overtime and failure-rate values.
        return ruleMatchers.get(scene);
    }
}
