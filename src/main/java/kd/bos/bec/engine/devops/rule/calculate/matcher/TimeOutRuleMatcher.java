/*
 * Decides whether a rule's overtime-rate threshold is reached. From an "overtimeMap" of duration
 * buckets it takes the count of the smallest bucket not below the rule's overtime duration. It
 * divides that count by the completed total, rounded to two decimals, and compares the result with
 * the rule's overtime rate. It returns the same three result strings as the failure-rate matcher,
 * but its too-few check looks only at the completed total.
 */
package kd.bos.bec.engine.devops.rule.calculate.matcher;

import java.util.Collections;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;

public class TimeOutRuleMatcher implements IRuleMatcher{

    @Override
    public String match(EvtRuleEntity rule, Map<String, Object> errorIncrementtotal) {
        if(rule ==null||errorIncrementtotal==null){
            return EventRuleConstants.RULE_MATCHED_RESULT_TOTAL_TOO_LESS;
        }
        long overTime = rule.getOvertimeDuration();
        double rate = rule.getOvertimeRate();
        int overCount = 0;
        if(errorIncrementtotal.get("overtimeMap")!=null){
            Map<String, Integer> overtimeMap = (Map<String, Integer>) errorIncrementtotal.get("overtimeMap");
            List<Long> keys = new ArrayList<>(overtimeMap.size());
            for (Map.Entry<String,Integer> overtime :
                    overtimeMap.entrySet()) {
                // Keys are parsed to longs so the sort is numeric; as strings, "100" would sort
                // before "20". A non-numeric key throws NumberFormatException.
                keys.add(Long.parseLong(overtime.getKey()));
            }
            Collections.sort(keys);
            // 取第一个不小于规则超时时长的统计分组
            for (Long aLong : keys) {
                // Example: with buckets 30, 60 and 120 and a rule duration of 45, the count under
                // 60 is taken. A duration above 120 matches no bucket, so overCount stays 0 and
                // the rate is 0.00.
                if(overTime<=aLong){
                    overCount=overtimeMap.get(String.valueOf(aLong));
                    break;
                }
            }
        }
        int tmpCompletedTotal = 0;
        if(errorIncrementtotal.get("completedtotal")!=null) {
            tmpCompletedTotal = (int) errorIncrementtotal.get("completedtotal");
        }
        int baseCount = rule.getBaseCount();
        // The check runs after the bucket lookup, so a map problem still throws even when the
        // total would have been too small.
        if(tmpCompletedTotal<baseCount||tmpCompletedTotal==0){
            return EventRuleConstants.RULE_MATCHED_RESULT_TOTAL_TOO_LESS;
        }
        // Example: 8 overtime out of 40 completed give 0.20, which reaches a rule rate of 0.2 and
        // returns success.
        BigDecimal overBigRate = BigDecimal.valueOf(overCount).divide(BigDecimal.valueOf(tmpCompletedTotal),2,BigDecimal.ROUND_HALF_UP);
        return overBigRate.compareTo(BigDecimal.valueOf(rate))>=0?EventRuleConstants.RULE_MATCHED_RESULT_SUCCESS:EventRuleConstants.RULE_MATCHED_RESULT_FAIL;
    }
}
