/*
 * Holds the string keys that validators share: input parameter keys, fields and severity values
 * for result entries, names of node properties, and keys for process and entity checks. The
 * private constructor keeps the class from being instantiated, so its members are used only as
 * constants.
 */
package kd.bos.workflow.validation.validator.util;

/**
 * 流转端-校验服务-常量类
 * 用于存放节点公有属性的常量
 */
public final  class ValidatorConstants {
	private ValidatorConstants() {}
	
	/**
	 * Has the same value as PROPERTY_ENTITYNUMBER, so either constant names the same key.
	 */
	public final static String ENTITYNUMBER = "entityNumber";
	
	/** <data.提供校验规则所需要的输入参数：Key信息>*/
	public static final String BPMNMODEL = "bpmnModel";
	public static final String RULETYPE = "ruleType";
	public static final String PROC = "proc";
	public static final String MODEL = "model";

	/** *<BPMN模型: 流程属性属性校验结果>*/
	public static final String KEY_DEFAULTDESCRIPTION = "defaultDescription";
	/**
	 * Field names of one validation result entry; KEY_INFOTYPE holds one of the severity strings
	 * below.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_SECONDTITLE = "secondTitle";
	public static final String KEY_OBJNAME = "objName";
	public static final String KEY_OBJTYPE = "objType";
	public static final String KEY_INFO = "info";
	public static final String KEY_INFOTYPE = "infoType";
	public static final String KEY_ACTIVITYID = "activityId";
	public static final String KEY_PROPERTY = "property";
	public static final String KEY_EXTRACTUSERITEMS ="extractUserItems";
	public static final String KEY_PROCMACRO ="procMacro";
	
	/**
	 * Severity values compared as strings, e.g. INFO_TYPE_E is "error", not the key name
	 * "infoType".
	 */
	public static final String INFO_TYPE_SE = "systemError";
	public static final String INFO_TYPE_E = "error";
	public static final String INFO_TYPE_W = "warning";
	
	/** <各个节点的属性>*/
	public static final String PROPERTY_ENTITYNUMBER = "entityNumber";
	public static final String PROPERTY_PROCESSINGPAGE = "processingPage";
	public static final String PROPERTY_PROCESSINGMOBILEPAGE = "processingMobilePage";
	public static final String PROPERTY_DECISIONOPTIONS = "decisionOptions";
	public static final String PROPERTY_ALLOWNEXTPERSONSETTING = "allowNextPersonSetting";
	public static final String PROPERTY_CIRCULATE = "circulate";
	public static final String PROPERTY_SENSITIVEFIELDDATA = "sensitiveFieldData";
	public static final String PROPERTY_PARTICIPANT = "participant";
	public static final String PROPERTY_DISPLAYINFO = "displayInfo";
	public static final String PROPERTY_FORMKEY = "formKey";
	/**
	 * Property names are case-sensitive and "mobilFormKey" keeps its own spelling, so lookups
	 * should go through this constant rather than retyped text.
	 */
	public static final String PROPERTY_MOBILFORMKEY = "mobilFormKey";
	public static final String PROPERTY_EXTENDBTNS = "extendBtns";
	public static final String PROPERTY_BATCHAPPROVEDEC = "batchApproveDec";
	public static final String PROPERTY_BATCHREJECTDEC = "batchRejectDec";
	public static final String PROPERTY_BATCHREJECTNODE = "batchRejectNode";
	public static final String PROPERTY_OPERATIONWHENSAVE = "operationWhenSave";
	public static final String PROPERTY_OPERATIONWHENSUBMIT = "operationWhenSubmit";
	public static final String PROPERTY_OPERATIONWHENREJECT = "operationWhenReject";
	public static final String PROPERTY_ENTRABILL = "entraBill";
	public static final String PROPERTY_BUSINESSID = "businessId";
	public static final String PROPERTY_ORGUNITID = "orgUnitId";
	public static final String PROPERTY_BILLEXCEPTIONOP = "billExceptionOp";
	
	/** <流程属性>和<实体校验> */ 
	public static final String KEY_PROCESSTYPE = "processType";
	/**
	 * Keys for process-type and bill-entity checks, kept apart from node properties.
	 */
	public static final String KEY_BILLENTITYMETA = "billEntityMeta";
	public static final String KEY_NODEID = "nodeId";
	public static final String KEY_ISBIZFLOWENTITYVALID = "isBizFlowEntityValid";
	
	public static final String SIGNATURE = "signature";

}
