/*
 * Gathers string constants shared by the model diff and patch code. They cover an attribute-key
 * pattern, JSON property names, reserved marker keys wrapped in underscores, action values, a key
 * separator, and the names of item collections found inside a node. The private constructor keeps
 * the class from being instantiated.
 */
package kd.bos.workflow.bpmn.diff;

/**
 * <p>DIFF常量</p>
 */
public final class DiffConstants {

	private DiffConstants() {}
	
	/**
	 * Matches a string that ends in an at sign followed by one or more word characters, with at
	 * least one character before the at sign, such as shape@name. Because of the end anchor, the
	 * lazy quantifier still has to consume every trailing word character.
	 */
	public static final String REGEX_ATTR = ".+@\\w+?$";
	
	public static final String ATTRIBUTE_ID = "id";
	
	public static final String ATTRIBUTE_AS = "as";
	
	public static final String ATTRIBUTE_NAME = "name";

	/**
	 * Holds the same text as ITEM_CHILDSHAPES further down, so the two constants compare equal.
	 */
	public static final String CHILD_SHAPES = "childShapes";
	
	public static final String RESOURCE_ID = "resourceId";
	
	/**
	 * ACTION, INHERIT, INDEPENDENT, KEY_HASHCODE and KEY_VALUE all share the underscore-wrapped
	 * form that UNIQUE_KEY_TPL yields. Formatting the text action with that template gives exactly
	 * ACTION.
	 */
	public static final String ACTION = "_action_";
	
	public static final String INHERIT = "_inherit_";
	
	public static final String INDEPENDENT = "_independent_";
	
	/**
	 * Plain lowercase words, unlike the underscore-wrapped marker keys above. clear-add contains a
	 * hyphen, the same character as KEY_SEPARATOR.
	 */
	public static final String ACTION_REMOVE = "remove";
	
	public static final String ACTION_CLEAR_ADD = "clear-add";
	
	/**
	 * Template for String.format: formatting it with value yields _value_, which equals KEY_VALUE.
	 */
	public static final String UNIQUE_KEY_TPL = "_%s_";
	
	/**
	 * Kept as a char, so concatenation appends a single character: "a" + KEY_SEPARATOR + "b" gives
	 * a-b.
	 */
	public static final char KEY_SEPARATOR = '-';

	public static final String KEY_HASHCODE = "_hashcode_";
	
	public static final String KEY_VALUE = "_value_";
	
	public static final String VALUE_TRUE = "true";
	
	// 条件
	public static final String ITEM_CONDITION_ENTRY = "entryentity";
	
	// 子节点
	public static final String ITEM_CHILDSHAPES = "childShapes";
	
	// 出线
	public static final String ITEM_OUTGOING = "outgoing";
	
	// 前后置操作
	public static final String ITEM_OPTIONALOPERATIONS = "optionalOperations";
	
	// 可选待办
	public static final String ITEM_OPTIONALDECISIONITEMS = "optionalDecisionItems";

	// 决策选项
	public static final String ITEM_DECISIONOPTIONS = "decisionOptions";
	
	// 可驳回目标
	public static final String ITEM_REJECTOPTIONS = "rejectOptions";
	
	// 参与人
	public static final String ITEM_PARTICIPANT = "participant";

	// 执行监听器
	public static final String ITEM_EXECUTIONLISTENERS = "executionListeners";
	
	// 任务监听器
	public static final String ITEM_TASKLISTENERS = "taskListeners";

	// 变量
	public static final String ITEM_VARIABLES = "variables";
	
	// 启动事件操作
	public static final String ITEM_STARTITEMS = "startItems";

	// 启动事件后置操作
	public static final String ITEM_EVTSTARTITEMS = "evtStartItems";
	
	// 事件定义参数
	public static final String ITEM_EVENTPARAMS = "eventParams";
	
	// 自定义参数
	public static final String ITEM_CUSTOMPARAMS = "customParams";
	
	// RPA参数
	public static final String ITEM_RPAPROCPARAMS = "rpaProcParams";
	
	// 消息输出
	public static final String ITEM_OUTMSG = "outMsg";
	
	// 消息输入
	public static final String ITEM_INMSG = "inMsg";
	
	// 消息接收人
	public static final String ITEM_RECEIVER = "receiver";

	// 时间控制
	public static final String ITEM_TIMECONTROLS = "timeControls";

	// 入参
	public static final String ITEM_INPARAMETERS = "inParameters";

	// 扩展操作
	public static final String ITEM_EXTENDBTNS = "extendBtns";

	// 流程节点
	public static final String ITEM_AUDITPOINTS = "auditPoints";

	// 主题
	public static final String ITEM_BILLSUBJECT = "subject";

	// 悬浮意见按钮扩展
	public static final String ITEM_AUDITCOMMENTS = "auditComments";

	// 单据异常操作
	public static final String ITEM_BILLEXCEPTIONOP = "billExceptionOp";

	// 页面配置
	public static final String ITEM_PAGEATTRCONFIG = "pageAttrConfig";

	// 移动端参数配置
	public static final String ITEM_MOBILEPAGEATTRCONFIG = "mobilePageAttrConfig";

	// 允许参与操作
	public static final String ITEM_PARTICIPANTALLOW = "participantAllow";

	// 禁止参与操作
	public static final String ITEM_PARTICIPANTBLACKLIST = "participantBlackList";

	// 页面配置参数
	public static final String ITEM_PAGEPARAMETER = "pageParameter";

	// 高级设计
	public static final String ITEM_ADVAPPSCHEMES = "advAppSchemes";

	// 签批事件处理作用域中的操作
	public static final String ITEM_OPERATIONS = "operations";

	// 外挂接口参数
	public static final String ITEM_EXTITFPARAMS = "extItfParams";

	// 返写设置
	public static final String ITEM_BACKSET = "backSet";
}
