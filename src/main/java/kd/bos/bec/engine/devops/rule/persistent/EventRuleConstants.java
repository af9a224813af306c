/*
 * Holds the string keys of rule properties and the fixed values that a rule's scene, trigger time,
 * deal option, error level and match result take. The two scene values key RuleMatcherFactory. The
 * three match-result strings are the only values the two matchers return.
 */
package kd.bos.bec.engine.devops.rule.persistent;

public class EventRuleConstants {
	private EventRuleConstants() {
	}

	/**
	 * 编码
	 */
	public static final String NUMBER = "number";
	/**
	 * 触发时机
	 */
	public static final String TRIGGERTIME = "triggerTime";
	/**
	 * 说明
	 */
	public static final String EXPLAIN = "explain";
	/**
	 * 场景
	 */
	public static final String SCENE = "scene";

	/**
	 * 错误等级
	 */
	public static final String ERRORLEVEL = "errorLevel";

	/**
	 * 处理办法
	 */
	public static final String DEALOPTION = "dealOption";

	/**
	 * 是否预设
	 */
	public static final String ISPRESET = "isPreset";

	/**
	 * These property keys have no Javadoc. Several share their names with the rule getters the
	 * matchers call, such as getFailureRate, getOvertimeRate and getBaseCount.
	 */
	public static final String STATUS = "status";
	public static final String PRIORITY = "priority";
	public static final String PARAM = "param";
	public static final String FAILURERATE = "failureRate";
	public static final String OVERTIMEDURATION = "overtimeDuration";
	public static final String OVERTIMERATE = "overtimeRate";
	public static final String BASECOUNT = "baseCount";
	public static final String PLUGIN = "plugin";
	public static final String SHIELDSUBS = "shieldSubs";
	public static final String SUBSCRIPTIONID = "subscriptionId";

	public static final String RULE_SCENE_OVERTIME = "overtime";// 事件超时率
	/**
	 * Same text as FAILURERATE, so the scene value and the property key coincide. Editing one
	 * constant does not change the other.
	 */
	public static final String RULE_SCENE_FAILURERATE = "failureRate";// 事件失败率

	public static final String RULE_TRIGGER_AFTERINDICATORCALCULATE = "afterIndicatorCalculate";
	/**
	 * The flags are strings, not booleans, so a stored flag must be compared with equals against
	 * these constants.
	 */
	public static final String VALUE_TRUE = "1";
	public static final String VALUE_FALSE = "0";

	/**
	 * 处理办法
	 */
	public static final String RULE_DEALOPTION_SUSPENDSUB = "suspendSub";

	public static final String RULE_DEALOPTION_ISOLATESLOWQUEUE = "isolateSlowqueue";

	public static final String RULE_DEALOPTION_NORETRY = "noRetry";

	/**
	 * 异常等级
	 */
	public static final String RULE_ERRORLEVEL_REMIND = "20";
	/**
	 * Levels are numeric strings in steps of ten. They order correctly as strings only while they
	 * keep the same number of digits.
	 */
	public static final String RULE_ERRORLEVEL_WARNING = "30";
	public static final String RULE_ERRORLEVEL_ABNORMAL = "40";

	/**
	 * 规则匹配结果:
	 * 1. 达到规则阈值
	 * 2. 未达到规则阈值
	 * 3. 统计数据总量太少
	 */
	public static final String RULE_MATCHED_RESULT_SUCCESS = "success";
	public static final String RULE_MATCHED_RESULT_FAIL = "fail";
	/**
	 * Both matchers return this when the rule or the map is null, or when the counted total is
	 * below the base count or zero.
	 */
	public static final String RULE_MATCHED_RESULT_TOTAL_TOO_LESS = "totalTooLess";
}
