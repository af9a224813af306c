/*
 * Builds localized explanations of why an event subscription was acted on by a rule, for three
 * uses: a rule's "overtime" scene, its "failureRate" scene, or a manual action. Each public entry
 * point loads a format from ResManager, turns each number into a LocaleString that holds the same
 * text under every supported language, and fills the placeholders through
 * WfMultiLangUtils.replaceILocaleString. getDealOptionWords supplies the wording for the chosen
 * action, and getOvertimeDurationLocaleString turns a millisecond duration into minutes, seconds
 * and milliseconds. The rule-entity overloads read thresholds from EvtRuleEntity, while the map
 * overloads read them from a parameter map.
 */
package kd.bos.bec.engine.devops.rule;

import java.util.Map;

import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;

public class RuleUtil {

    /**
     * Picks the builder by the rule's scene. Any scene other than "overtime" or "failureRate"
     * returns null, and a null scene throws NullPointerException because Java's switch on a String
     * rejects null.
     */
    public static ILocaleString getExplain(EvtRuleEntity markedRule) {
        String scene = markedRule.getScene();
        ILocaleString explain = null;
        switch (scene) {
            case "overtime":
                explain = getExplainForOvertime(markedRule);
                break;
            case "failureRate":
                explain = getExplainForFailureRate(markedRule);
                break;
        }
        return explain;
    }

    /**
     * Explanation for a manual operation: the single placeholder is filled with the action
     * wording, so an unknown dealOption passes null as that argument.
     */
    public static ILocaleString getExplain(String dealOption) {
        ILocaleString explainFormat =
                ResManager.getLocaleString("手动操作，已被%s", "RuleUtil_1", "bos-wf-engine");
        return WfMultiLangUtils.replaceILocaleString(explainFormat, getDealOptionWords(dealOption));
    }

    /**
     * The rate is a fraction that is shown as a percentage with the decimals cut off, for example
     * 0.256 × 100 = 25.6, which becomes "25%".
     */
    private static ILocaleString getExplainForFailureRate(EvtRuleEntity markedRule) {
        ILocaleString explainFormat = ResManager.getLocaleString("执行失败的实例占比超过%1$s，已被%2$s", "RuleUtil_2", "bos-wf-engine");
        LocaleString failureRate = new LocaleString();
        for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
            // The number text does not depend on language, so it is stored unchanged under each
            // supported language name to give one value per language.
            failureRate.put(lang.name(), ((int)(markedRule.getFailureRate() * 100.0)) + "%");
        }
        ILocaleString ruleDealOperation = getDealOptionWords(markedRule.getDealOption());
        return WfMultiLangUtils.replaceILocaleString(explainFormat, failureRate, ruleDealOperation);
    }

    /**
     * Fills three placeholders in order: the duration limit, the share of instances over it as a
     * truncated percentage, and the action wording.
     */
    private static ILocaleString getExplainForOvertime(EvtRuleEntity markedRule) {

        ILocaleString explainFormat =
                ResManager.getLocaleString("执行时长超过%1$s的实例占比超过%2$s，已被%3$s", "RuleUtil_3", "bos-wf-engine");
        ILocaleString overtimeDuration = getOvertimeDurationLocaleString(markedRule.getOvertimeDuration());
        LocaleString overtimeRate = new LocaleString();
        for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
            overtimeRate.put(lang.name(), ((int)(markedRule.getOvertimeRate() * 100.0)) + "%");
        }
        ILocaleString ruleDealOperation = getDealOptionWords(markedRule.getDealOption());
        return WfMultiLangUtils.replaceILocaleString(explainFormat, overtimeDuration, overtimeRate, ruleDealOperation);
    }

    /**
     * Maps the three known action constants to their localized wording. Any other value returns
     * null, and a null value throws NullPointerException from the switch.
     */
    private static ILocaleString getDealOptionWords(String dealOption) {
        ILocaleString dealOptionWords = null;
        switch (dealOption) {
            case EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB:
                dealOptionWords = ResManager.getLocaleString("直接挂起", "RuleUtil_4", "bos-wf-engine");
                break;
            case EventRuleConstants.RULE_DEALOPTION_ISOLATESLOWQUEUE:
                dealOptionWords = ResManager.getLocaleString("隔离至慢队列", "RuleUtil_5", "bos-wf-engine");
                break;
            case EventRuleConstants.RULE_DEALOPTION_NORETRY:
                dealOptionWords =
                        ResManager.getLocaleString("拒绝重试并且隔离至慢队列", "RuleUtil_6", "bos-wf-engine");
                break;
        }
        return dealOptionWords;
    }

    /**
     * Map-based form that returns null, without reading a format, when the map, its "failureRate"
     * entry or the action is missing. Otherwise the entry is parsed through toString, so a value
     * such as "0.3" or 0.3 gives "30%", and text that is not numeric throws NumberFormatException.
     */
    public static ILocaleString getExplainForFailureRate(Map<String, Object> param, String dealOption) {
        if (param == null || param.get("failureRate") == null || WfUtils.isEmpty(dealOption)) {
            return null;
        }
        double failureRateValue = Double.parseDouble(param.get("failureRate").toString());
        ILocaleString explainFormat =
                ResManager.getLocaleString("订阅执行失败占比超过%1$s，%2$s。", "RuleUtil_7", "bos-wf-engine");
        LocaleString failureRate = new LocaleString();
        for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
            failureRate.put(lang.name(), ((int)(failureRateValue * 100.0)) + "%");
        }
        ILocaleString ruleDealOperation = getDealOptionWords(dealOption);
        return WfMultiLangUtils.replaceILocaleString(explainFormat, failureRate, ruleDealOperation);
    }

    /**
     * Needs both the duration entry, read as whole milliseconds by Long.parseLong, and the rate
     * entry, read as a fraction. If either is missing, or the action is empty, it returns null. A
     * duration of 1500 and a rate of 0.5 give "1秒500毫秒" and "50%".
     */
    public static ILocaleString getExplainForOvertime(Map<String, Object> param, String dealOption) {
        if (param == null || param.get(EventRuleConstants.OVERTIMEDURATION) == null || param.get(EventRuleConstants.OVERTIMERATE) == null
                || WfUtils.isEmpty(dealOption)) {
            return null;
        }
        long overtimeDurationValue = Long.parseLong(param.get(EventRuleConstants.OVERTIMEDURATION).toString());
        double overtimeRateValue = Double.parseDouble(param.get(EventRuleConstants.OVERTIMERATE).toString());
        ILocaleString explainFormat =
                ResManager.getLocaleString("订阅执行时长超过%1$s的占比超过%2$s，%3$s。", "RuleUtil_8", "bos-wf-engine");
        ILocaleString overtimeDuration = getOvertimeDurationLocaleString(overtimeDurationValue);
        LocaleString overtimeRate = new LocaleString();
        for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
            overtimeRate.put(lang.name(), ((int)(overtimeRateValue * 100)) + "%");
        }
        ILocaleString ruleDealOperation = getDealOptionWords(dealOption);
        return WfMultiLangUtils.replaceILocaleString(explainFormat, overtimeDuration, overtimeRate, ruleDealOperation);
    }

    /**
     * Splits milliseconds into whole minutes, leftover seconds and leftover milliseconds, then
     * picks the shortest pattern that drops only zero tail units. For example, 90500 gives 1
     * minute, 30 seconds and 500 milliseconds in the full pattern, and 120000 gives the
     * minutes-only pattern.
     */
    private static ILocaleString getOvertimeDurationLocaleString(long overtimeDuration) {
        long minute = overtimeDuration / 60000L; // 1min = 60000ms
        // Milliseconds left after whole minutes are removed. If this is zero, seconds and
        // milliseconds are both zero.
        long allSecond = overtimeDuration % 60000L;
        long second = allSecond / 1000;
        long milliSecond = allSecond % 1000;

        LocaleString minuteLocaleString = new LocaleString();
        for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
            minuteLocaleString.put(lang.name(), String.valueOf(minute));
        }
        LocaleString secondLocaleString = new LocaleString();
        for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
            secondLocaleString.put(lang.name(), String.valueOf(second));
        }
        LocaleString milliSecondLocaleString = new LocaleString();
        for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
            milliSecondLocaleString.put(lang.name(), String.valueOf(milliSecond));
        }

        if (minute > 0) {
            if (allSecond == 0) {
                LocaleString overtimeDurLocaleString =
                        ResManager.getLocaleString("%1$s分钟", "RuleUtil_9", "bos-wf-engine");
                return WfMultiLangUtils.replaceILocaleString(overtimeDurLocaleString, minuteLocaleString);
            }
            // Reached only when the remainder is not zero. For 60500 the seconds are 0 but the
            // milliseconds are not, so the full pattern shows "0" seconds.
            if (milliSecond == 0) {
                LocaleString overtimeDurLocaleString =
                        ResManager.getLocaleString("%1$s分钟%2$s秒", "RuleUtil_10", "bos-wf-engine");
                return WfMultiLangUtils.replaceILocaleString(overtimeDurLocaleString, minuteLocaleString,
                        secondLocaleString);
            }
            LocaleString overtimeDurLocaleString =
                    ResManager.getLocaleString("%1$s分钟%2$s秒%3$s毫秒", "RuleUtil_11", "bos-wf-engine");
            return WfMultiLangUtils.replaceILocaleString(overtimeDurLocaleString, minuteLocaleString,
                    secondLocaleString, milliSecondLocaleString);
        } else if (second > 0) {
            if (milliSecond == 0) {
                LocaleString overtimeDurLocaleString =
                        ResManager.getLocaleString("%1$s秒", "RuleUtil_12", "bos-wf-engine");
                return WfMultiLangUtils.replaceILocaleString(overtimeDurLocaleString, secondLocaleString);
            }
            LocaleString overtimeDurLocaleString =
                    ResManager.getLocaleString("%1$s秒%2$s毫秒", "RuleUtil_13", "bos-wf-engine");
            return WfMultiLangUtils.replaceILocaleString(overtimeDurLocaleString, secondLocaleString,
                    milliSecondLocaleString);
        } else {
            LocaleString overtimeDurLocaleString =
                    ResManager.getLocaleString("%1$s毫秒", "RuleUtil_14", "bos-wf-engine");
            return WfMultiLangUtils.replaceILocaleString(overtimeDurLocaleString, milliSecondLocaleString);
        }
    }
}
