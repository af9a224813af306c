/*
 * Contract for scene-specific matchers: each judges one rule against a statistics map and returns
 * a match-result string from EventRuleConstants.
 */
package kd.bos.bec.engine.devops.rule.calculate.matcher;

import java.util.Map;

import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;

public interface IRuleMatcher {

    /**
     * 按规则匹配统计数据，返回匹配结果
     *
     * @param rule
     * @param errorIncrementtotal
     */
    String match(EvtRuleEntity rule, Map<String, Object> errorIncrementtotal);
}
