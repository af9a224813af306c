/*
 * Shared string and numeric constants for the workflow engine: plugin category ids, parameter and
 * map keys, input length limits, lock keys, regular expressions and punctuation. The class holds
 * no state and has no methods. Other classes in this document use these values; WfAdminUtil, for
 * example, joins and splits cached org ids with COMMA and compares config values against
 * TRUE_VALUE.
 */
package kd.bos.workflow.engine;

import java.util.Locale;

public class WfConstanst {
	
	/**
	 * 插件分类标识
	 */
	public static final String BOS_WF_ENGINE = "bos-wf-engine";
	/**
	 * The plugin category names all use the same "bos-…-…" form; SYSTEMTYPE_ENGINE repeats the
	 * value of BOS_WF_ENGINE.
	 */
	public static final String BOS_WF_FORMPLUGIN = "bos-wf-formplugin";
	public static final String BOS_WF_OPPLUGIN = "bos-wf-opplugin";
	public static final String BOS_WF_JUEL = "bos-wf-juel";
	public static final String BOS_WF_MESSAGE = "bos-wf-message";
	public static final String BOS_WF_TASK = "bos-wf-task";
	public static final String BOS_WF_UNITTEST = "bos-wf-unittest"; // 审批流的单元测试插件分类
	public static final String BOS_BEC_FORMPLUGIN = "bos-bec-formplugin";
	public static final String BOS_WF_SERVICEHELPER = "bos-wf-servicehelper";
	// 系统类型（框架传递的参数）
	public static final String SYSTEMTYPE_ENGINE = "bos-wf-engine";
	// 任务id的键
	public static final String WFTASKID = "WF_TASKID";
	// 流程框架默认值
	public static final String WFAPPID = "wf";
	// 运行环境
	public static final String EVN = "env";
	// 应用id
	public static final String APPID = "appId";
	public static final String BPMAPPID = "bpm";
	public static final String PUBLISH = "publish";
	// 流程定义”过期“状态
	public static final String ALREADY_DISABLED_PROCDEF_ID = "alreadyDisabledId";
	public static final String IGNOREIDEMPOTENT = "ignoreIdempotent";
	
	// 录入长度任务名称
	public static final int TASK_NAME_LENGTH = 500;
	// 录入模型显示名称长度
	public static final int SUBJECT_SHOWNAME_LENGTH = 3000;
	// 录入操作长度
	public static final int OPERATIONS_LENGTH = 300;

	// 流程管理员办理的条数
	public static final int HANDLE_NUMBER = 50;
	// 重试次数
	public static final int RETRY_TIMES = 5;
	// 会签多实例规则校验缓存 key
	public static final String MULTI_INST_VALIDATED = "validated";
	// 主题最大长度
	public static final int SUBJECT_MAXLENGTH = 1000;

	// 设置语言
	public static final String LOCALE_ID = "lang";
	/**
	 * Locale.SIMPLIFIED_CHINESE.toString() gives "zh_CN".
	 */
	public static final String LOCALE_ZH_CN = Locale.SIMPLIFIED_CHINESE.toString();

	/**
	 * Compared with equals against a config value, so any other text, or null, counts as false.
	 */
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";
	//流程管理员是否显示表单底部提交和保存按钮
	public static final String SHOWADMINBUTTONS = "showButtons";
	
	// 流程消息等待类型(用户等待事件或者流程等待事件)
	public static final String WAITEVENT_SUBSCRIPTION_TYPE = "type";

	public static final String WAITEVENT_SUBSCRIPTIONID = "subscriptionId";

	public static final String WAITEVENT_BUSINESSKEY = "businessKey";

	public static final String WAITEVENT_ENTITYNUMBER = "entityNumber";

	public static final String WAITEVENT_PROCESSINSTANCEID = "processInstanceId";

	// 事件参数
	public static final String EVENT_PARAMS = "eventParams";

	public static final String BROADCAST_SCOPE = "scope";
	public static final String SCOPE_BIZTRACENO = "bizTraceNo";
	public static final String SCOPE_PROCESSINSTANCE = "processInstance";
	
	/** 表达式运行类型 */
	public static final String EXPRESSION = "expression";
	public static final String PLUGIN = "plugin";
	public static final String FIXEDVALUE = "fixedValue";

	// 发布的同步方案后缀
	public static final String SCHEME_SYNCHRONIZE_SUFFIX = "_sync";

	// 发布的同步方案编号正则表达式
	public static final String SCHEME_SYNCHRONIZE_NUMBER = "((^[\\w]+)_sync)\\d*$";

	public static final Long ADMIN = 1L;

	public static final String ADMINISTRATOR = "administrator";

	public static final int USERNAMEFORMATTER_LENGTH = 500;

	// 互斥锁的key
	public static final String MUTEX_KEY_PUBLISH = "publish";
	/**
	 * These lock keys, together with MUTEX_KEY_PUBLISH, give each kind of operation its own name;
	 * MUTEX_KEY_PUBLISH has the same value as PUBLISH.
	 */
	public static final String MUTEX_KEY_IMPORT = "import";
	public static final String MUTEX_KEY_MODIFYSCHEME = "scheme";
	public static final String MUTEX_KEY_MODIFYCONDITION = "condition";

	// 多实例任务当中的前后计算脚本id
	public static final String PREFIX_PRECOMPUTATION = "precomputation";

	public static final String WFS_CLOUD_ID = "18Y30L1D2HS4";

	public static final String DECISION_NUMBER_CONSENT = "Consent";
	public static final String DECISION_NUMBER_REJECT = "Reject";
	public static final String DECISION_NUMBER_TERMINATE = "Terminate";

	/**
	 * Matches an anchor tag up to the end of a quoted href whose value contains the {billformUrl}
	 * placeholder; group 1 captures the "<a … href=" part before the quote. The reluctant
	 * quantifiers stop at the first matching href.
	 */
	public static final String BILL_LINK_REGEX = "(<a.+?href=)\".*?\\{billformUrl\\}.*?\"";
	
	/**
	 * Matches "href" followed by a quoted {billformUrl} whose closing quote is preceded by a
	 * backslash, as in escaped text: the Java literal yields the regex \\" before the end.
	 */
	public static final String BILL_LINK_REGEX_MULTILINGUAL = "href.*?\"\\{billformUrl\\}\\\\\"";

	//节点是否创建了动态资源
	public static final String DYNRESOURCE = "DYNRESOURCE";

	public static final String MQANDSCHDULEJOB_TYPE = "async-devops-testmqschedule-job";

	public static final String RECOVERSYSERRORJOB_TYPE = "async-devops-recoversyserror-job";

	public static final String SEPARATESTORAGEKEY = "separateStorageKey";

	public static final String BUSINESSOBJECTDATASOURCE = "businessObjectDataSource";
	
	//节点配置的免登用户数据是否可编辑
	public static final String NOLOGINREQUIRED = "noLoginRequired";

	/**
	 * Date-format pattern for 24-hour time with seconds, e.g. 14:05:09.
	 */
	public static final String TIME_FORMAT = "HH:mm:ss";
	
	/**
	 * Separator used to join id lists into cache strings and to split them back.
	 */
	public static final String COMMA = ",";
	
	public static final String PERIOD = ".";
	
	public static final String LEFT_SQUARE_BRACKETS = "[";
	
	public static final String RIGHT_SQUARE_BRACKETS = "]";
	
	public static final String PERCENT = "%";
	
	public static final String SPLITSTR = "_";
	
	public static final String NUMBER = "number";

	public static final String SHARP = "#";
	
	public static final String MINUS_SIGN = "-";

}
