/*
 * Decides whether a rule's failure-rate threshold is reached. It reads the errored and completed
 * counts from a statistics map, divides errors by their sum rounded to two decimals, and compares
 * the result with the rule's failure rate. The result is one of three strings from
 * EventRuleConstants.
 */
package kd.bos.bec.engine.devops.rule.calculate.matcher;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;

public class FailureRateRuleMatcher implements IRuleMatcher{

    @Override
    public String match(EvtRuleEntity rule, Map<String, Object> errorIncrementtotal) {
        if(rule==null||errorIncrementtotal==null) {
            // 规则或统计数据为空时，返回总数太少。
            return EventRuleConstants.RULE_MATCHED_RESULT_TOTAL_TOO_LESS;
        }
        int errorTotal=0;
        if(errorIncrementtotal.get("erroredtotal")!=null) {
            // The cast unboxes through Integer, so a count stored as a Long or another numeric
            // type throws ClassCastException.
            errorTotal = (int) errorIncrementtotal.get("erroredtotal");
        }
        int successTotal = 0;
        if(errorIncrementtotal.get("completedtotal")!=null) {
            successTotal = (int) errorIncrementtotal.get("completedtotal");
        }
        int baseCount = rule.getBaseCount();
        // The rate is not judged until the errored and completed runs together reach the rule's
        // base count and are more than zero.
        if(errorTotal+successTotal<baseCount||errorTotal+successTotal==0) {
            return EventRuleConstants.RULE_MATCHED_RESULT_TOTAL_TOO_LESS;
        }
        double failureRate = rule.getFailureRate();
        // Example: 3 errored and 7 completed give 3/10 = 0.30. With a rule rate of 0.3 the
        // comparison is equal, so the result is success. The divisor cannot be zero because the
        // zero total returned above.
        BigDecimal failureBigRate = BigDecimal.valueOf(errorTotal).divide(BigDecimal.valueOf(successTotal+errorTotal),2,BigDecimal.ROUND_HALF_UP);
        return failureBigRate.compareTo(BigDecimal.valueOf(failureRate))>=0?EventRuleConstants.RULE_MATCHED_RESULT_SUCCESS:EventRuleConstants.RULE_MATCHED_RESULT_FAIL;
    }
}
