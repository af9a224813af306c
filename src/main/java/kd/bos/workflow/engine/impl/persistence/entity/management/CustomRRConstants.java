/*
 * Holds string keys for entity names, field names, operation names and page parameters, plus three
 * methods that build localized captions. The keys are matched by exact, case-sensitive value.
 * Several constants share one value, so comparing values cannot tell which constant a caller
 * meant. For example, CRR_ID and COOP_ID are both "id", CRR_ENABLE, COOP_ENABLE and ENABLE are all
 * "enable", and CRR_COOPERAID and COOPERAID are both "cooperaid".
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * The class is final and has a private constructor, so it only holds static members and is never
 * instantiated.
 */
public final class CustomRRConstants {

    private CustomRRConstants() {};
    
    //实体标识定义
    public static final String WF_REPORTRELATIONBASEINFO = "wf_reportrelationbaseinfo";
    
    //自定义关系单据标识
    public static final String WF_CUSTOMREPORTRELATION = "wf_customreportrelation";
    //协同关系单据标识
    public static final String WF_COOPERATION_DEF = "wf_cooperation_def";
    
    //实体标识定义
    public static final String WF_ENTRYENTITY = "entryentity";

    //实体标识定义--关系校验结果
    public static final String WF_VERIFISULT = "wf_crrverificationresult";
    
    //绑定流程分页显示对象
    public static final String WF_REFERENCEDETAIL = "wf_crr_referencedetail";
    
    // 自定义汇报关系
    public static final String CRR_ID = "id";
    public static final String CRR_NUMBER = "number";
    public static final String CRR_SHOWNUMBER = "shownumber";
    public static final String CRR_NAME = "name";
    public static final String CRR_BIZCLOUD = "bizcloud";
    public static final String CRR_REFPERSONTYPE = "refpersontype";
//	主数据类型的过滤维度
	public static final String CRR_FILTERDIMENSION ="filterdimension";
//  用于判断上下级关系
    public static final String CRR_LONGNUMBER = "longnumber";
    /**
     * The creator, modifier and time field keys hold the same strings as the COOP_ ones further
     * down, so both entities use identical field names for them.
     */
    public static final String CRR_CREATOR = "creator";
    public static final String CRR_MODIFIER = "modifier";
    public static final String CRR_CREATETIME = "createtime";
    public static final String CRR_MODIFYTIME = "modifytime";
    public static final String CRR_ENABLE = "enable";
    /**
     * CRR_STATUS and COOP_STATUS are both "status", which is distinct from RELATION_STATUS,
     * "relationstatus".
     */
    public static final String CRR_STATUS = "status";
    public static final String CRR_ISPREINSDATA = "ispreinsdata";
    
     //用于显示立体关系-上级关系下拉框
    public static final String CRR_COOPERANUMBER = "cooperanumber";
	public static final String CRR_COOPERANAME = "cooperaname";
    /**
     * CRR_MASTERID and COOP_MASTERID share the value "masterid".
     */
    public static final String CRR_MASTERID = "masterid";
    public static final String CRR_LEVEL = "level";
	public static final String CRR_PARENT = "parent";
	public static final String CRR_ISLEAF = "isleaf";
    public static final String CRR_RANDOMNUMBER = "randomnumber";
    public static final String CRR_COOPERAID = "cooperaid";
 
    // 过滤维度字段分录
    public static final String DIMENSELECTED = "dimenselected";
//   过滤维度标识
    public static final String DIMENID="dimenid";
    
    // 关联人分录
    public static final String RELATIONUSER = "relationuser";
    public static final String RELATIONPOSTION = "relationpostion";
    public static final String ISRESPONSIBLE = "isresponsible";
    public static final String RELATION_COOPNUMBER = "relationcoopnumber";
    public static final String RELATION_PARENTID = "relationparentid";
    public static final String RELATION_ORGID = "relationorgid";
    public static final String RELATION_STATUS = "relationstatus";
    
 // 协同关系
    public static final String COOP_ID = "id";
    /**
     * COOP_NUMBER, COOP_NAME, COOP_REFPERSONTYPE and COOP_BIZCLOUD equal their CRR_ counterparts,
     * so code written against one entity's keys reads the same-named fields on the other.
     */
    public static final String COOP_NUMBER = "number";
    public static final String COOP_NAME = "name";
    public static final String COOP_REFPERSONTYPE = "refpersontype";
    public static final String COOP_BIZCLOUD = "bizcloud";
    public static final String COOP_STATUS = "status";
    public static final String COOP_CREATOR = "creator";
    public static final String COOP_MODIFIER = "modifier";
    public static final String COOP_CREATETIME = "createtime";
    public static final String COOP_MODIFYTIME = "modifytime";
    public static final String COOP_ENABLE = "enable";
    public static final String COOP_ISPREINSDATA = "ispreinsdata";
    public static final String COOP_COOPERATYPE="cooperatype";
    public static final String COOP_MASTERID = "masterid";
    
 // 打开自定义汇报关系页面时的单据详情
    public static final String OPENED_CUSTOMREPORT_IDS = "customreport_ids";
    
    //实体操作定义
    public static final String NEWENTRY = "newentry";
    /**
     * ENABLE has the same value as the CRR_ENABLE and COOP_ENABLE field keys, so an equality check
     * on "enable" alone cannot tell an operation from a field.
     */
    public static final String NEW = "new";
    public static final String COPY = "copy";
    public static final String SAVE = "save";
    public static final String DELETE = "delete";
    public static final String DISABLE = "disable";
    public static final String ENABLE = "enable";
    
    /**
     * The values differ from the constant names: IMPORT is "importdata" and EXPORT is
     * "exportlist". Compare against the constants, not against their names.
     */
    public static final String IMPORT = "importdata";
    public static final String EXPORT = "exportlist";
    
    //自定汇报关系根节点标识
    public static final String ISROOT = "isRoot";
    
  //根据页面类型来进行判断显示
    public static final String PAGETYPE = "pageType";
  //判断页面信息类型
    public static final String PAGETYPE_INFO = "pageTypeInfo";
//	判断页面列表类型    
    public static final String PAGETYPE_LIST = "pageType_List";
//	自定义类型 
	public static final String COOPTYPE_CUSTOM ="custom";
//	接口类型
	public static final  String COOPERATYPE_INTERFACE = "interface";
//	协同引擎 - 维护排序字段
	public static final String SEQ = "seq";
	
	public static final String RELTYPENUM = "reltypenum";
	public static final String RELTYPENAME = "reltypename";
	public static final String APIMETHOD = "apimethod";
	public static final String RELTYPEDESC = "reltypedesc";
//	来源标识 ‘自定义汇报关系’单据或‘协同关系’单据中的
	public static final String ISCOPY = "iscopy";
//  协同关系Id
    public static final String COOPERAID = "cooperaid";
    
    public static final String FILTER_CALLBACK_ID = "callback_id";
    public static final String FILTER_BILL_FIELDS = "bill_fields";
    public static final String COOP_WINDOW_CLOSE = "coop_window_close";
//   权限点id
    public static final String PERMITEMCONST_ID="1F/GBG175I5I";
//  单选框
    public static final String RADIO_OPTION = "radio_option";
    /**
     * The option keys come in _field and _info pairs for business, constant and express, and each
     * one is a distinct string.
     */
    public static final String NAME_OPTION = "name_option";
    public static final String INFO_OPTION = "info_option";
    public static final String BUSINESS_FIELD = "business_field";
    public static final String BUSINESS_INFO = "business_info";
    public static final String CONSTANT_FIELD = "constant_field";
    public static final String CONSTANT_INFO = "constant_info";
    public static final String EXPRESS_FIELD = "express_field";
    public static final String EXPRESS_INFO = "express_info";
    /**
     * Several keys from here on are mixed case and are matched exactly. ENTITYNUMBER is
     * "entityNumber", which does not equal the lowercase "entitynumber" row field that
     * ConditionalRuleEntityImpl reads.
     */
    public static final String ENTITYNUMBER = "entityNumber";
	public static final String BUSINESSKEY ="businessKey";
	public static final String ISMULTISELECT ="isMultiSelect";
	public static final String CAPTION = "caption";
    public static final String BUSINESSCONTROLNAME="businessControlName";
    public static final String CONSTANTCONTROLNAME="constantControlName";
    public static final String EXPRESSCONTROLNAME="expressControlName";
    public static final String QFILTERS = "qfilters";
    public static final String SELECTTYPE ="selectType";
    public static final String PARSEINFO ="parseInfo";
    public static final String SHOWNAME ="showName";
    public static final String SETTINGTYPE = "settingtype";
    
    /**
     * Each call builds a new LocaleString. It wraps the text that ResManager.loadKDString returns
     * for the Chinese literal, the key CustomRRConstants_0 and the bos-wf-engine name, so callers
     * get a fresh object every time.
     */
    public static LocaleString getNewKDString() {

		LocaleString ls = new LocaleString(
				ResManager.loadKDString("新增自定义汇报关系",
						"CustomRRConstants_0", "bos-wf-engine", new Object[0]));

		return ls;
	}

	/**
	 * Same lookup as getNewKDString, but with the key CustomRRConstants_1.
	 */
	public static LocaleString getQueryKDString() {
		LocaleString ls = new LocaleString(
				ResManager.loadKDString("查询自定义汇报关系操作日志",
						"CustomRRConstants_1", "bos-wf-engine", new Object[0]));

		return ls;
	}

	/**
	 * Same lookup again, with the key CustomRRConstants_2.
	 */
	public static LocaleString getModifyKDString() {
		LocaleString dp = new LocaleString(
				ResManager.loadKDString("修改自定义汇报关系",
						"CustomRRConstants_2", "bos-wf-engine", new Object[0]));

		return dp;
	}
    
}
