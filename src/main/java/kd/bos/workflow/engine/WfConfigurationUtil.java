/*
 * Turns workflow settings into typed answers with defaults, so callers never parse configuration
 * text themselves. Values come from four places: global configuration through ConfigServiceHelper;
 * the configuration center through getConfigCenterVal, plus a direct cached query of wf_confcenter
 * rows in getConfigCenterVals; application parameters through safeGetValue, scoped to the current
 * user's main organization or the root organization; and the message-service account cache through
 * getMobileAppConfig. Several switches read global configuration first and fall back to the
 * configuration center, and a few OR a configuration-center flag with an application parameter.
 * Many readers catch failures and return a fixed default, so a missing, malformed or wrongly typed
 * value usually becomes that default instead of an exception. Apart from the shared logger the
 * class keeps no state, and updateCrossTenantEntityNumberWhiteList is the only method that saves
 * configuration.
 */
package kd.bos.workflow.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EvtConfigurationUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ConfigServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.impl.cmd.task.dto.FilterApprovalRecordPluginData;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.handler.StandardChannel;
import kd.bos.workflow.exception.WFConfigurationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfComConfigurationUtil;

import org.apache.commons.lang.BooleanUtils;

/**
 * Holds only static members and constant keys; the private constructor below blocks instantiation,
 * so every accessor is called on the class itself.
 */
public class WfConfigurationUtil {
	/**
	 * Shared logger for warnings from failed parses and lookups and for a few info-level traces;
	 * it is static and non-final, so one instance serves every call.
	 */
	protected static Log logger = LogFactory.getLog(WfConfigurationUtil.class);
    public static final String KEY_ENGINE_VERSION = "workflow.engine.version";
    public static final String KEY_SYNC_RUNNING = "workflow.runtime.sync";
    public static final String KEY_IDEMPOTENT_EXECUTE = "workflow.runtime.idempotent";
    public static final String KEY_MICROSERVICE_EXECUTE = "workflow.runtime.microservice";
    public static final String KEY_BATCHSETTING_INITIALIZE = "workflow.initialize.batchSetting";
    public static final String KEY_SCHEDULE_DELETER3TABLEDATAS = "workflow.schedule.deleteR3TableDatas";
    public static final String KEY_SCHEDULE_DELETER3TABLEDATAS_COUNT = "workflow.schedule.deleteR3TableDatasCount";
	public static final String KEY_BILLRELATIONGRAPH_SERVERRENDER = "workflow.relationGraph.serverRender";
	public static final String KEY_BILLRELATIONGRAPH_STACKSIZE = "workflow.relationGraph.stackSize";
	public static final String KEY_BILLRELATIONGRAPH_STACKIDSLIMIT = "workflow.relationGraph.stackIdsLimit";
	public static final String KEY_BILLRELATIONGRAPH_MAXLEVEL = "workflow.relationGraph.maxLevel";
	public static final String KEY_BILLRELATIONGRAPH_LEVELMAXCOUNT = "workflow.relationGraph.levelMaxCount";
	public static final String KEY_BILLRELATIONGRAPH_RECORDRELATIONDATA = "workflow.relationGraph.recordRelationData";
	public static final String KEY_PROCTEMPLATE_CONTROLINTENSITY = "workflow.procTemplate.controlIntensity";
	public static final String KEY_ANALYSIS_FILTERITEMSIZELIMIT = "workflow.analysis.filterItemSizeLimit";
	public static final String KEY_EXTENSION_FLOWCHART = "workflow.extension.flowchart";
	public static final String KEY_OPERATION_OPTIONVARIABLEVALUELEN_LIMIT = "workflow.config.operationVariableValueLenLimit";
	
    public static final String ENGINESTART = "workflow.engine.start";
    public static final String TENANTSID = "workflow.tenant.ids";
    public static final String ASYMSGMODEL = "workflow.async.schedule";
	public static final String PERFORMANCETEST = "workflow.performance.test";
	public static final String WORKFLOWPROCESSLIMIT = "workflow.processcache.limit";
	public static final String KEY_AUTOTEST_ENABLE = "workflow.autotest.enable";
	public static final String KEY_FILTER_PROCESSDATA = "workflow.processdata.filter";
	public static final String KEY_FILTER_CONFLICTINGTASKS = "workflow.filter.conflictingTasks";
	public static final String KEY_TIMERJOBQUERYLIMIT = "workflow.timerjob.querylimit";
	public static final String KEY_TIMING_TIMERJOBQUERYLIMIT = "workflow.timerjob.timingquerylimit";
	public static final String KEY_CHOOSEPERSONLIMIT = "workflow.chooseperson.limit";
	public static final String KEY_MAINORGDEFAULT = "workflow.relation.mainorgdefault";
	public static final String KEY_MULTIINSTMAXSIZE = "workflow.multiinst.maxsize";
	public static final String YZJ_GENERATE_TODO_URL = "yzj_generatetodo";
	public static final String YZJ_HANDLE_TODO_URL = "yzj_handletodo";
	public static final String LIGHTAPPID = "task_appid";
	public static final String LIGHTAPPSECRET = "task_appsecret";
	public static final String YZJ_PUB_MESSAGE_URL = "pub_messageurl";
	public static final String EID = "yzj_eid";
	public static final String YZJ_AUTH_URL = "yzj_auth";
	public static final String YZJ_PUB_APP_ICON = "pub_appicon";
	public static final String YZJ_PUB_APP_NAME = "pub_appname";
	public static final String YZJ_PUB_ID = "yzjpub";
	public static final String YZJ_PUB_SERCET = "pub_sercet";
	
	public static final String WFPATH = "application/WFS/wf";
	
	public static final String DIRECTLY_CLEAR_JOB = "workflow.runtime.directlyClearJob";
	public static final String USE_CLEAN_FRAME = "workflow.runtime.usecleanFrame";
	
	public static final String ENABLED_ZIP_PROCDEFID ="workflow.runtime.enabledZipProcDefId";
	
	public static final String ALLOW_CHANGE_VALUE_PROPERTIES ="workflow.runtime.allowChangeValueProperties";

	public static final String ENABLE_FIND_CIRCLEPATH_LIMIT ="workflow.config.enableFindCirclePathLimit";
	
	public static final String FIND_CIRCLEPATH_TIMES_LIMIT ="workflow.config.findCirclePathTimesLimit";
	
	public static final String FIND_CIRCLEPATH_METHOD_CONTROL ="workflow.config.findCirclePathMethodControl";
	
	public static final String ADMIN_ABANDON_OPTION_CONFIG ="workflow.config.abandonOption";
	
	public static final String CONTINUE_WHEN_VALIDATE_FAILED ="workflow.config.continueWhenValidateFailed";

	public static final String ENTITY_APPLICATION_MAPPING_CONFIG ="workflow.config.entityApplicationMapping";
	/**
	 * 将定时器拆为多个，每个定时器各司其职
	 */
	public static final String THREE_TIMER_TASKS ="workflow.jobs.splitMultiTimerTasks";

    public static final String ISRECORDSORTDESC = "isrecordsortdesc";//审批记录排序
    public static final String ISRETURNTOYZJTODO = "isreturntoyzjtodo";//生成待办是否返回页面
    public static final String IFSTRONGCONTROL = "issupportstrongcontrol";//是否支持强控
    public static final String DISPLAYSETTING = "displaysetting";//是否允许目录排序
    public static final String DISPLAYINFO = "displayinfo";//目录排序信息
    public static final String ISQUERYSUPER = "isquerysuper";//组织负责人时是否查询上级
    public static final String ISSHOWTABFEEDBACK = "isshowtabfeedback";//是否显示反馈页签
	public static final String ALLOWNEXTPARTICIPANT = "isallownextparticipant";//完全驳回是否允许指定下一节点人
	public static final String DENYRETRY = "denyRetry";//是否禁止重试
    public static final String ACQUIRESTEP = "acquireStep";
	public static final String ACQUIRESTEPBEC = "acquireStepBec";
	public static final String ACQUIRECOUNTBEC = "acquireCountBec";

    public static final String SHOWRECORDSIDEBAR = "isshowrecordsidebar";//是否显示审批记录侧边栏
    public static final String CURRENCYFORMAT = "iscurrencyformat";//是否货币格式化

    public static final String IGNORENOTHROUGHNODE = "isignorenothroughnode";//默认忽略未通过的直连节点

    public static final String CANCELDEFAULTDECISION = "iscanceldefaultdecision";//取消默认决策，客户需要显示所有审批节点

	public static final String USEAUTOTESTING ="canuseautotesting";//是否针对此客户开启自动化测试
	
	public static final String PRODENVIRONMENT = "env.type";
	
	public static final String BECEVENTDISABLE = "workflow.engine.disableBecEventTrigger";//动态配置将bec事件全部关闭掉
    
    public static final String EVENTDISABLE = "workflow.engine.disableInnerEvent";//动态配置将引擎内部事件全部关闭掉

	public static final String JOBLOGDISABLE = "workflow.engine.disableJobLog";//是否关闭作业执行日志

	public static final String OPERATIONLOGDISABLE = "workflow.engine.disableOperationLog";//是否关闭业务日志

    public static final String ENGINEDEPLOYIDEPENDENT = "workflow.engine.independent";//引擎是否独立部署，true独立部署false允许跟单据走一起部署，默认为false
    
    /**
     * Keys of the message-notice switches that the need*Msg methods read as application parameters
     * through safeGetValue; an unset or non-Boolean parameter makes those methods return false.
     */
    private static final String NEEDWITHDRAWMSGFIELD = "needwithdrawmsg";

    private static final String NEEDENDPROCMSGFIELD = "needprocendmsg";

    private static final String NEEDCOORDINATEREQMSGFIELD = "needcoordinatereqmsg";

    private static final String NEEDCOORDINATEREPLYMSGFIELD = "needcoordinatereplymsg";

    private static final String NEEDPREADDSIGNMSGFIELD = "needpreaddsignmsg";

    private static final String NEEDDATASIGNED = "needdatasigned";


    //审批页面显示标识参数配置key常量
    public final static String APPROVALBILLPAGE = "approvalbillpage";//审批页面显示标识参数配置key
    public final static String APPROVALBILLPAGE_PC = "approvalbillpage_pc";//审批页面显示标识参数配置key，PC
    public final static String APPROVALBILLPAGE_MOB = "approvalbillpage_mob";//审批页面显示标识参数配置key，移动

    public final static String APPROVALVIEWPAGE = "approvalviewpage";//审批页面显示标识参数配置key
    public final static String APPROVALVIEWPAGE_PC = "approvalviewpage_pc";//审批页面显示标识参数配置key，PC
    public final static String APPROVALVIEWPAGE_MOB = "approvalviewpage_mob";//审批页面显示标识参数配置key，移动

    public final static String SHOWINTERACTIONMSG ="showinteractionmsg";//审批人交互时留言消息通知开关
    
    public final static String BILLNOWITHNAME ="billnowithname";
    
    public final static String VIEWCHARTWITHOUTSUBMIT ="viewchartwithoutsubmit";

	private static final String MUSTSTARTUPCONDITION ="muststartupcondition";
	
    public final static String FILTERDATABYORG = "filterdatabyorg";

    public final static String PROCESSADDRESSBYORG = "addressbyorg";

    public final static String FINDTHEONLYPROCESS = "findtheonlyprocess";

    public final static String ISOPENWORKCALENDAR = "isopenworkcalendar";

    public final static String STOPPROCESSWHENNEXTPERSONEMPTY = "stopProcessWhenNextPersonEmpty";

    /**
     * Property name inside the JSON stored under STOPPROCESSWHENNEXTPERSONEMPTY;
     * isStopSubmitWhenNextPersonEmpty reads it to get the configured form ids.
     */
    public final static String STOPPROCESSWHENNEXTPERSONEMPTY_KEY_ENTITYNUMBER = "entityNumber";

    /**
     * Wildcard value for that property: when the configured text equals it exactly,
     * isStopSubmitWhenNextPersonEmpty returns true for every non-empty form id.
     */
    public final static String STOPPROCESSWHENNEXTPERSONEMPTY_VALUE_ENTITYNUMBER_ALL = "all";

    public final static String DEPTPRINCIPALPREFER = "deptprincipalprefer";

    public final static String USEPRINCIPALWHENSUPERIOREMPTY = "useplwhensupempty";

    private static final String OPERATIONDELAYTRIGGER = "operationdelaytrigger";

    private static final String NET_MUTUALLY_EXCLUSIVE ="workflow.scheme.netMutuallyExclusive";

    private static final String ERRORCODESTRATEGY = "workflow.error.errorCodeStrategy";

    /**
     * Field names of wf_confcenter rows: VALUE holds the setting and KEYWORD holds its key.
     * getConfigCenterVals and updateCrossTenantEntityNumberWhiteList build their queries and
     * writes from these two names.
     */
    private static final String VALUE = "value";

    private static final String KEYWORD = "key";

    private static final String ENABLEPRECOMPUTORSTORAGE = "enablePreComputorStorage";

    private static final String ENABLEAFTERAUDITPRECOMPUTORSTORAGE = "enableAfterAuditPreComputorStorage";

    public static final String APPROVALFORMKEY = "approvalFormKey";

    public static final String ENABLEUSERNAMEREPEATFORMAT = "enableUserNameRepeatFormat";

    public static final String SHOWTRDAPPROVALRECORD = "showTrdApprovalRecord";
    
    public static final String PRINTTRDAPPROVALRECORD = "printTrdApprovalRecord";

    private static final String STARTBIZFLOW ="startbizflow";

    /**
     * Field names configured under this key are placed in front of the fixed list built in
     * getKeepFieldsInVariable, never in place of it.
     */
    public final static String HIVARINSTKEEPFIELDS = "db.wf.hivarinst.keepFields";

    private static final String CONTROLCIRTHPATHNUM ="controlCirthPathNum";

    public final static String REPAIRTASKSTEP = "support.history.repairTaskStep";

    public final static String CHECKRIGHTAPPIDS = "workflow.task.checkRightAppIds";

    public final static String MSG_NEEDCHECKRIGHTAPPID = "msg.needCheckRightAppId";

    public final static String SENSITIVEFIELDCOUNT = "workflow.sensitiveField.selectcount";//根据流程名称查询可操作的业务单据条数

    public final static String MAXBATCHDEALCOUNT = "workflow.batch.maxcount";//批量处理能够处理的最大待办数量

    public final static String SHOWSENSITIVECHANGE = "showsensitivechange";//备注中展示业务字段变化

    public final static String SENSITIVECHANGECWITCH ="sensitiveswitch";//业务字段流转条件

    public final static String SENSITIVEFIELDSENTRYTHRESHOLD = "workflow.sensitiveField.sensitiveFieldsEntrythreshold";

    public final static String SENSITIVEPERMIOPERATELIST = "workflow.sensitiveField.sensitivePermiOperateList";//待办批量敏感业务字段修改操作列表

    public final static String ENABLESENSITIVEFIELD = "workflow.sensitiveField.enableSensitiveField";//批量敏感业务字段修改开关

    public final static String REPEATERCONTROL = "repeaterControl";

    private static final String CLOSEDIMENSIONRECORD = "closedimensionrecord";
    
    private static final String CHOOSEPERSON = "chooseperson";
    //流程挂起配置
    private static final String SUSPEND = "workflow.config.suspend";
    
    private static final String WFARCHIVESERVICE ="wfarchiveservice";

    private static final String ALLWOEXTENDTASKBUSINESSFIELD = "workflow.task.allwoExtendTaskBusinessField";

    private static final String  REPAIREHICOMMENTCOMPLETE ="workflow.hitaskinst.repaireHiCommentComplete";

    private static final String REPAIREHICOMMENTDISPLAYPROPERTYCOMPLETE ="workflow.hitaskinst.repaireHiCommentDisplayProperty";

    private static final String REPAIREMSGRECEIVERCOMPLETE = "msg.msgreceiver.repaireMsgReceiverFinish";

    private static final String REPAIREMSGCONTENTSUMMARYFINISH ="msg.msgreceiver.repaireMsgContentSummaryFinish";

    private static final String ISENABLEOTHERLANG ="workflow.isEnableOtherLang";

    private static final String SINGLETABLEQUERY = "workflow.hitaskinst.singleTableQuery";

    private static final String ENABLEHITASKINSTBUSINESSFIELD = "workflow.hitaskinst.enableHitaskBusinessField";

    private static final String NEEDUPDATEEXTFIELDENTITYNUMBERS = "workflow.task.needUpdateExtFieldEntitynumbers";

    public static final String DISABLEUSERAVATARBADGE = "msg.disableUserAvatarBadge";
	
	
	public static final String OPENCHANNELEXTRALURLBYOPENURL = "msg.channel.openextralurl";

    private static final String SHOWBILLAPPROVALRECORD = "showBillApprovalRecord";
    
    private static final String OPTIMIZELOGICFORLINKMESSAGE = "optimizeLogicForLinkMessage";
    
    public final static String SHOWURLINWFSMSMSG = "showurlinwfsms";
    
    private static final String VARBLACKLIST = "workflow.runtime.varblacklist";
    
    private static final String ISAUTOREPAIRSYSERRORPROCESSINSTANCES = "workflow.devops.isAutoRepairSysErrorProcessInstances";

    private static final String REMOVINGTIMEJOBLOG = "workflow.runtime.removeTimingLogImmediately";
    
    private static final String NEXT_NODE_PRECOMPUTATION = "next_node_precomputation";
    
    private static final String DISABLEAPIPERM="workflow.api.disableApiPerm";
    
    private static final String DISABLEAPIPERMV1="workflow.api.disableApiPermV1";

    private static final String DISABLEAPIORGPERM="workflow.api.disableApiORGPerm";
    
    private static final String REPAIRSYSERRORPROCESSINSTANCESSIZE = "workflow.devops.repairSysErrorProcessInstancesSize";

    private static final String ISAUTOREPAIRSYSERRORRECORDJOB = "workflow.devops.isAutoRepairSysErrorRecordJob";
    
    private static final String FIRSTADDRESSASSIGNPERSONPROCESS = "workflow.runtime.firstAddressAssignPersonProcess";
    
    private static final String ENABLELOCKFORUPDATECONCURRENTDATA = "workflow.runtime.enableLockForUpdate";

    private static final String NOTRESTARTBYREJECTBACKTONODE = "workflow.addressing.notRestartByRejectBackToNode";

    private static final String RESTART = "workflow.addressing.restart";

    private static final String RESTARTADDRESSBYTIME = "workflow.addressing.restartAddressByTime";
    
    private static final String ALLOWHTMLTAGCHANNELS = "msg.channel.allowhtmltagchannels";

    public static final String ENGINESENDEVTTHRESHOLD = "bec.engine.sendEvtMqThreshold";

    private static final String KEEPUNDEALTASK = "keepUndealTask";

    private static final String REJECTTOBACKANDRECALCULATIONPARTICIPANT = "workflow.runtime.rejectToBackAndRecalculationParticipant";

    private static final String REJECTTOBACKANDAUTOMATICPROCESSINGFAILURE = "workflow.runtime.rejectToBackAndAutomaticProcessingFailure";

    private static final String BILLWITHDRAWJUMPTOUSERNODE = "workflow.runtime.billWithdrawJumpToUserNode";

    private static final String SERVICEAPIDISABLE = "workflow.serviceapi.disableApiPerm";

    public static final String ENGINEIFNEEDSUBAPP = "bec.engine.ifNeedSubApp";
    
    private static final String ALLOWSELECTDEVOPSINDICATORCOUNT = "workflow.devops.allowselectdevopsindicatorcount";

    private static final String ALLOWONCEQUERYDEVOPSINDICATORCOUNT = "workflow.devops.once.allowselectdevopsindicatorcount";

    private static final String ISENABLEDEVOPSDATACOLLECTED = "workflow.devops.isEnableDevopsDataCollected";
    
    public static final String DISABLEAPPROVALRECORDOPTIMIZATION="wf.approval.disableApprovalRecordOptimization";

    private static final String ENABLEGETCOMMENTFROMBASEDATA = "wf.commonauditcommenttree.enablegetcommentfrombasedata";

    private static final String DISABLERUNTIMEPARSELOGCOLLECT = "workflow.runtime.disableRuntimeParseLogCollect";
    
    public static final String BUSINESSFIELDISSUPPORTBIGINTFIELD = "wf.task.businessfield.isShowBigIntField";
    
    public static final String ALLOWBILLUNSUBMITAFTERUSERNODE  = "allowunsubmitbacknode";
    
    public static final String USEROLDWITHDRAW = "wf.task.withdraw.useOld";
    
    private static final String MAXIMUMOFCYCLESNUMBER = "workflow.engine.maximumOfCyclesNumber";

    public static final String HIDEUNUSECONTROLS = "wf.bizflow.hideUnUseControls";

    private static final String MSG_DISABLEUSEQUANTITYSUMMARY = "msg.disableUseQuantitySummary";

    private static final String MSG_ISASYNCCOMPENSATIONENABLE = "msg.isAsyncCompensationEnable";

    private static final String MSG_ISCOMPENSATIONDELEGATEANDFILE = "msg.isCompensationOfDelegateAndFile";

    private static final String MSG_ISCORRECTQSINFOSBYLOGIN = "msg.isCorrectQSInfosByLogin";

    private static final String MSG_CORRECTUSERQSINF = "msg.userLoginCorrectQSInfoConfig";

    private static final String MSG_CORRECTHANDLEDQS = "msg.correctHandledQS";

    private static final String MSG_MAXDEALQSINFOSCOUNT = "msg.maxDealQSInfosCount";

    private static final String WFDEVOPSASYNCMESSAGETIMINGSTARTTIME ="wf.devops.asyncmessage.timing.starttime";

    public static final String BECENGINETRANSFORM ="bec.engine.transformConfig";

    private static final String SEPARATESTORAGEMASTERSWITCH = "workflow.separateStorage.masterSwitch";

    private static final String MAXIMUMOFPKSINPAGECACHE = "workflow.separateStorage.maximumOfPksInPageCache";

    private static final String JUDGEBIZFLOWWHENASSIGNPERSON ="workflow.engine.judgeBizWhenAssignPerson";

    private static final String RETRYERRORCODES = "workflow.engine.retryErrorCodes";

    private static final String RETRYERRORMSG = "workflow.engine.retryErrorMsgs";
    
    private static final String ALWAYSRETRYERRORCODE = "workflow.engine.alwaysRetryErrorCode";

    private static final String ALWAYSRETRYCOUNT = "workflow.engine.alwaysRetryThreshold";

    private static final String WFDEVOPSINDICATORRETENTIONDAYS = "wf.devops.devopsindicator.retention.days";
    
    private static final String ENABLEMSGBECEVENT ="msg.enableMsgBecEvent";

    private static final String DISABLEPRECOMPUTEPARTICIPANTPOSITION = "workflow.approval.disablePreComputeParticipantPosition";

    private static final String WFDEVOPSENABLEGROUPSMODEL = "wf.devops.enableIndicatorGroups";

    public static final String WFBIZFLOWSTARTBILLOPERATIONONLYHASONE = "wf.bizflow.start.billoperation.onlyhasone";

    public static final String BUSINESSEVENTSTART = "workflow.businessevent.start";

    private static final String IFSENDMQDIRECT ="workflow.engine.ifSendMqDirect";
    
    private static final String ENABLENEWRARTRELATIONFORM = "workflow.participant.enableNewRartRelationForm";

    public static final String FILTERAPPROVALRECORDBYAUTH ="workflow.monitor.filterPluginRecordByAuth";

    public static final String WF_ADMIN_LANG ="wf.admin.lang";

    public static final String REPAIREIDENTITYLINKCOMPLETE ="workflow.taskentity.repaireIdentityLinkComplete";

    public static final String REPAIRETASKHANDLELOGCOMPLETE ="workflow.taskentity.repaireTaskHandleLogComplete";
    
    public static final String ISNOTQUERYDATABYNEWSQL = "workflow.isnotquerydatabynewsql";

    private static final String ISREPAIRWORKFLOWROLEINCLUDEADMINSUBCOMPLETE = "workflow.role.isRepairWorkflowRoleIncludeAdminSubComplete";

    public static final String ISTRUSTHANDLE = "workflow.delegate.isTrustHandle";

    public static final String EXPIRESENDMSGCARRYURL = "workflow.expireSendMsgCarryUrl";

    private static final String HIDECOMPENSATETASKCONFIG = "workflow.designer.hideCompensateTaskConfig";
    
    public static final String CANWITHDRAWWHENREJECTTOUSERTASK ="wf.task.withdrawWhenRejectToUserTask";

    public static final String ALLOWWITHDRAWUSERTASK ="allowwithdrawusertask";

    private static final String JUMPEMBEDDEDPAGEBYBILLTYPE ="jumpEmbeddedPageByBillType";
    
    public static final String GROUPNAMEFORAPPROVALRECORD = "workflow.groupNameForApprovalRecord";

    public static final String BYVERIFYSQL ="workflow.executeJob.notSaveByVerifySql";

    private static final String ISCALCULATECROSSTENANT = "workflow.crossTenant.isCalculateCrossTenant";
    
    public static final String FORKJOINMEETINGSUPPLEMENTARYRULES = "workflow.forkjoin.meetJoinCondition.supplementaryRules";

    /**
     * Comma-separated entity numbers; read by getCrossTenantEntityNumberWhiteList and appended to
     * by updateCrossTenantEntityNumberWhiteList, the only writer of this key in this class.
     */
    private static final String CROSSTENANTENTITYNUMBERWHITELIST = "workflow.crossTenant.entityNumberWhiteList";

    private static final String RETRYSLOWQUEUE = "bec.engine.retrySlowQueue";

    private static final String ALLOWDYNAMICFORMVALUETHANSPECIFIED = "workflow.nodeTemplate.allowDynamicFormValueThanSpecified";

    public static final String APPROVALFORDOCUMENTLIST = "workflow.feature.approvalForDocumentList";

    public static final String EXISTSDELEGATEANDNOTTRANSFER = "workflow.existsDelegateAndNotTransfer";
    
    private static final String SUBPROCDISPLAYTERMINATEDECISIONSCENE="workflow.subProcess.displayTerminateDecisionScene";

    public static final String ISNONRECURSIONFINDTARGETPARTICIPANT = "workflow.delegate.isNonRecursionFindTargetParticipant";
    
    private static final String ISNOTDELETETOHANDLEGROUP = "workflow.isNotDeleteToHandleGroup";

    /**
     * Instantiates a new Workflow configuration util.
     */
    private WfConfigurationUtil(){
    	
    }
    
    /**
     * Is not delete to handle group
     */
    public static Boolean isNotDeleteToHandleGroup() {
        // Any failure while reading the configuration center becomes FALSE; an unset key already
        // yields false through the strict comparison in getBooleanConfigCenterVal.
        try {
        	return getBooleanConfigCenterVal(ISNOTDELETETOHANDLEGROUP);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 隐藏未使用控件
     * @return
     */
    public static boolean isHideUnUseControls() {
    	// Defaults to true: only a String that trims to "false" in any letter case turns the
    	// switch off, so " FALSE " disables it while "no" or "0" leave it on. A non-String value
    	// fails the cast and the exception reaches the caller.
    	Object configCenterVal = getConfigCenterVal(HIDEUNUSECONTROLS);
		if (configCenterVal == null) {
			return true;
		}
		String trim = ((String)configCenterVal).trim();
		if ("false".equalsIgnoreCase(trim)) {
			return false;
		}
		return true;
    }

    /**
     * get the filter class of the entity number
     * 
     * @param entityNumber
     * @return
     */
    public static String fetchFilterApprovalRecordPlugin(String entityNumber) {
        // A blank entity number can never match a configured entry, so it returns at once with the
        // empty string that also means no plugin.
        if (StringUtils.isBlank(entityNumber)) {
            return "";
        }
        Object configCenterVal = getConfigCenterVal(FILTERAPPROVALRECORDBYAUTH);
        // The setting must be JSON array text; anything else, including an unset key, is treated
        // as no plugin configured.
        if (!(configCenterVal instanceof String)) {
            return "";
        }
		List<FilterApprovalRecordPluginData> list = SerializationUtils.fromJsonStringToList((String)configCenterVal,
				FilterApprovalRecordPluginData.class);
        // The first entry whose entity number equals the argument wins; later entries for the same
        // entity are ignored.
        for (FilterApprovalRecordPluginData item : list) {
            if (entityNumber.equals(item.getEntityNumber())) {
                // The matched entry is rewritten before serialization: its type becomes "class"
                // and its entity number is cleared, so for argument "e1" and a configured entry
                // with entityNumber "e1", the result is that entry's JSON with type "class" and no
                // entityNumber.
                item.setType("class");
                item.setEntityNumber(null);
                return SerializationUtils.toJsonString(item);
            }
        }
        return "";
    }

    /**
     * 获取管理员语言
     * 
     * @return
     */
    public static Lang getWFAdminLang() {
        // Unset or non-String values fall back to Lang.defaultLang(); a String is handed to
        // Lang.from unchanged, so the accepted spellings are whatever Lang.from accepts.
        Object configCenterVal = getConfigCenterVal(WF_ADMIN_LANG);
        if (configCenterVal == null) {
            return Lang.defaultLang();
        }
        if (configCenterVal instanceof String) {
            String lang = (String)configCenterVal;
            return Lang.from(lang);
        }
        return Lang.defaultLang();
    }

    /**
     * Gets next node precomputation.
     *
     * @return the next node precomputation
     */
    public static boolean getNextNodePrecomputation(){
    	// Same parsing rule as isHideUnUseControls: precomputation stays on unless the value trims
    	// to "false", ignoring case.
    	Object configCenterVal = getConfigCenterVal(NEXT_NODE_PRECOMPUTATION);
    	if (configCenterVal == null) {
    		return true;
		}
		String trim = ((String)configCenterVal).trim();
		if ("false".equalsIgnoreCase(trim)) {
			return false;
		}
		return true;
    }

    /**
     * 自定义加签节点名称
     *
     * @return
     */
    public static LocaleString getAddSignNameLocaleString() {
        LocaleString addsignDefualutName = new LocaleString();
    	// The addSignName setting is expected as a JSON object keyed by the names of Lang values;
    	// an unset setting leads parseObject to give null, which selects the default branch.
    	JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("addSignName"));
    	if(configCenterValStr != null) {
    	    // Only supported languages are copied: a supported language missing from the JSON is
    	    // stored with a null text, and extra keys in the JSON are ignored.
    	    for(Lang lang : WfUtils.getSupportLangs()) {
    	        String key = lang.name();
                addsignDefualutName.put(key, configCenterValStr.getString(key));
            }
    	}else{
            // Without configuration, each supported language takes its text from the built-in
            // add-sign audit name.
            ILocaleString defaultAddSignName = WFMultiLangConstants.getAddSignAuditName();
            for(Lang lang : WfUtils.getSupportLangs()){
                String key = lang.name();
                addsignDefualutName.put(key, defaultAddSignName.get(key));
            }
        }
        return addsignDefualutName;
    }
    /**
     * Get repeater approval config boolean.
     *
     *@param userIds
     * @return the boolean
     */
    public static boolean getRepeaterApprovalConfig(List<Long> userIds){
        // When the repeaterApproval flag is exactly "true" every call returns true; otherwise the
        // answer is true only for exactly one user id, so [1001] gives true and [1001, 1002] gives
        // false. The list must be non-null when the flag is off because size() is called on it.
        boolean repeaterApprovalConfig = getBooleanConfigCenterVal("repeaterApproval");
        return (repeaterApprovalConfig ? Boolean.TRUE : userIds.size() == 1);
    }

	/**
	 * Get custom approval record class name.
	 *
	 * @return the Class name
	 */
    public static String getCustomApprovalRecordClass(){
		// Returns the raw setting, or null when unset; a non-String value fails the cast.
		return (String) getConfigCenterVal("customApprovalRecord");
	}

	public static boolean getMBillSummaryIsSupportExtendBtns() {
		return getBooleanConfigCenterVal("mBillSummaryIsSupportExtendBtns");
	}
	
	public static boolean getMBillSummaryIsEdit() {
		return getBooleanConfigCenterVal("mBillSummaryIsEdit");
	}


	/**
     * Get coordinate name.
     * @return the coordinate name
     */
    public static String getCoordinateName(){
    	// Reads the coordinateName JSON text and resolves it for the current request language
    	// through the overload below.
    	return getCoordinateName((String) getConfigCenterVal("coordinateName"));
    }


    public static String getCoordinateName(String coordinateNameStr) {
    	String value ="";
    	// Looks up the key equal to the current request language's toString(); a missing key, an
    	// empty text or a null argument all end in the localized default coordinate label from the
    	// bos-wf-engine resources.
    	JSONObject configCenterValStr = JSONObject.parseObject(coordinateNameStr);
        if(configCenterValStr != null){
        	value = (String) configCenterValStr.get((RequestContext.get().getLang().toString()));
        }
        return WfUtils.isNotEmpty(value) ? value : ResManager.loadKDString("协办", "WfConfigurationUtil_5", "bos-wf-engine", new Object[0]);
    }


	/**
	 * Same lookup as getCoordinateName(String) but keyed by the supplied language name instead of
	 * the request language, with the same resource fallback.
	 */
	public static String getCoordinateNameByLanguage(String language) {
		JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("coordinateName"));
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(language);
		}
		return WfUtils.isNotEmpty(value) ? value
				: ResManager.loadKDString("协办", "WfConfigurationUtil_5", "bos-wf-engine", new Object[0]);
	}

    /**
     * Converts the whole coordinateName JSON into a LocaleString, keeping every language key
     * present; when WfUtils.isNotEmpty rejects the result, the localized prompt word from the
     * resources is returned instead.
     */
    public static ILocaleString getCoordinateNameFromConfig() {
        ILocaleString result = new LocaleString();
        JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("coordinateName"));
        if (configCenterValStr != null) {
            // The parsed object is turned back into text and parsed again into a plain Map, which
            // is the form LocaleString.fromMap accepts.
            result = LocaleString
                .fromMap(
                    (Map<String, String>)SerializationUtils.fromJsonString(String.valueOf(configCenterValStr), Map.class));
        }
        return WfUtils.isNotEmpty(result) ? result : WfUtils.getPromptWordLocaleString("协办",
            "WfConfigurationUtil_5", "bos-wf-engine");
    }

    /**
     * Get transfer name.
     * @return the 转交 name
     */
    public static String getTransferName(){
    	// Transfer-label counterpart of getCoordinateName, reading the transferName setting with
    	// the same current-language lookup and resource fallback.
    	return getTransferName((String) getConfigCenterVal("transferName"));
    }


    public static String getTransferName(String transferNameStr) {
    	String value ="";
    	JSONObject configCenterValStr = JSONObject.parseObject(transferNameStr);
        if(configCenterValStr != null){
        	value = (String) configCenterValStr.get((RequestContext.get().getLang().toString()));
        }
        return WfUtils.isNotEmpty(value) ? value : ResManager.loadKDString("转交", "WfConfigurationUtil_6", "bos-wf-engine", new Object[0]);
    }


	public static String getTransferNameByLanguage(String language) {
		JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("transferName"));
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(language);
		}
		return WfUtils.isNotEmpty(value) ? value
				: ResManager.loadKDString("转交", "WfConfigurationUtil_6", "bos-wf-engine", new Object[0]);
	}

	/**
	 * Builds one entry per supported language by calling getTransferNameByLanguage, so every
	 * language gets either its configured text or the resource default; each call parses the
	 * setting again.
	 */
	public static ILocaleString getLocaleStringTransferName() {
		ILocaleString transferName = new LocaleString();
		for (Lang lang : WfUtils.getSupportLangs()) {
			transferName.put(lang.name(), getTransferNameByLanguage(lang.name()));
		}
		return transferName;
	}

    /**
     * Get circulation name.
     * @return the 传阅 name
     */
    public static String getCirculationName(){
    	// The empty string from getCirculationNameFromConfigCenter means nothing is configured for
    	// this language and triggers the resource default.
    	String value = getCirculationNameFromConfigCenter();
        return  WfUtils.isNotEmpty(value) ? value : ResManager.loadKDString("传阅", "WfConfigurationUtil_7", "bos-wf-engine", new Object[0]);
    }

    /**
     * Unlike getCirculationName this returns configured text only, without fallback: an unset
     * setting gives "" and a missing language key gives null, so callers must handle both.
     */
    public static String getCirculationNameFromConfigCenter() {
        JSONObject configCenterValStr = JSONObject.parseObject((String)getConfigCenterVal("circulationName"));
        String value="";
        if(configCenterValStr != null){
            value = (String) configCenterValStr.get((RequestContext.get().getLang().toString()));
        }
        return value;
    }

	/**
	 * 按语言获取传阅名称
	 * 
	 * @param language
	 * @return
	 */
	public static String getCirculationNameByLanguage(String language) {
		JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("circulationName"));
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(language);
		}
		// This fallback takes the requested language's item from the resource LocaleString rather
		// than a text for the current request language, and it can still return null when the
		// resource has no item for that language.
		if (WfUtils.isEmpty(value)) {
			LocaleString localString =
					ResManager.getLocaleString("传阅", "WfConfigurationUtil_7", "bos-wf-engine");
			if (null != localString) {
				value = localString.getItem(language);
			}
		}
		return value;
	}

	/**
	 * 获取多语言传阅名称
	 * 
	 * @return
	 */
	public static ILocaleString getLocalCirculationName() {
		JSONObject obj = JSONObject.parseObject((String) getConfigCenterVal("circulationName"));
		ILocaleString circulationName = new LocaleString();
		if (obj != null) {
			// Every key in the JSON is copied, including languages outside the supported list;
			// blank values become an empty string.
			for (Map.Entry<String, Object> entry : obj.entrySet()) {
				String value = StringUtils.isNotBlank(entry.getValue()) ? (String) entry.getValue() : "";
				circulationName.setItem(entry.getKey(), value);
			}
		}

		// If the copied map counts as empty, the whole resource LocaleString is returned;
		// otherwise a partial configuration is returned as is and is not merged with the defaults.
		if (WfUtils.isEmpty(circulationName)) {
			return ResManager.getLocaleString("传阅", "WfConfigurationUtil_7", "bos-wf-engine");
		} else {
			return circulationName;
		}
	}

	/**
	 * Mirror of getLocalCirculationName for the transferName setting and the transfer resource
	 * text.
	 */
	public static ILocaleString getLocalTransferName() {
		JSONObject obj = JSONObject.parseObject((String) getConfigCenterVal("transferName"));
		ILocaleString transferName = new LocaleString();
		if (obj != null) {
			for (Map.Entry<String, Object> entry : obj.entrySet()) {
				String value = StringUtils.isNotBlank(entry.getValue()) ? (String) entry.getValue() : "";
				transferName.setItem(entry.getKey(), value);
			}
		}

		if (WfUtils.isEmpty(transferName)) {
			return ResManager.getLocaleString("转交", "WfConfigurationUtil_6", "bos-wf-engine");
		} else {
			return transferName;
		}
	}

    /**
	 * Get 催办 name.
	 * @return the 催办 name
	 */
    public static String getUrgeName(){
    	// Resolved for the current request language, with the resource urge label as fallback,
    	// following the same pattern as getCoordinateName.
    	JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("urgeName"));
    	String value = "";
    	if(configCenterValStr != null){
        	value = (String) configCenterValStr.get((RequestContext.get().getLang().toString()));
        }
        return WfUtils.isNotEmpty(value) ? value : ResManager.loadKDString("催办", "WfConfigurationUtil_8", "bos-wf-engine", new Object[0]);

    }

	/**
	 * 催办名称
	 * 
	 * @param language
	 * @return
	 */
	public static String getUrgeName(String language) {
		JSONObject configCenterValStr = JSONObject.parseObject((String) getConfigCenterVal("urgeName"));
		String value = "";
		if (configCenterValStr != null) {
			value = (String) configCenterValStr.get(language);
		}
		// This overload falls back to the WFMessageServiceHelper_13 resource text, not the
		// WfConfigurationUtil_8 text used by the no-argument getUrgeName, so the two can return
		// different defaults for the same language.
		if (WfUtils.isEmpty(value)) {
			LocaleString localString =
					ResManager.getLocaleString("催办审批：", "WFMessageServiceHelper_13", "bos-wf-engine");
			if (null != localString) {
				value = localString.getItem(language);
			}
		}
		return value;
	}

    /**
     * 是否处于性能测试
     *
     * @return boolean
     */
    public static boolean isPerformanceTesting() {
		return getBooleanConfigCenterVal(PERFORMANCETEST);
    }
    
    /**
     * 流程引擎是否运行
     * 
     *
     * @return
     */
    public static boolean canRunWorkflow(){
        // Global configuration wins when present: any value other than exactly "true" stops the
        // engine, so "TRUE" gives false. Only when it is absent is the configuration center read,
        // where an unset key means run; global null with center "false" gives false.
        Object obj = ConfigServiceHelper.getGlobalConfiguration(ENGINESTART);
        if (obj != null) {
            return "true".equals(obj);
        }
        Object val = getConfigCenterVal(ENGINESTART);
        return val == null || "true".equals(val);
    }
    
    /**
	 * 是否是正式环境
	 */
	public static boolean isProdEnvironment(){
		// True only when the global env.type setting equals "prod" exactly; unset or any other
		// text means not production.
		Object obj = ConfigServiceHelper.getGlobalConfiguration(PRODENVIRONMENT);
		return "prod".equals(obj);
	}
	
	/**
	 * 获取可缓存流程定义个数，未配置时为0
	 * 
	 *
	 * @return
	 */
	public static int getProcessModelCacheLimit() {
		// Global configuration is read first and the configuration center only when that is null.
		// The chosen value must be numeric String text: "50" gives 50, non-numeric text throws
		// NumberFormatException to the caller, and absence in both places gives 0.
		Object obj = ConfigServiceHelper.getGlobalConfiguration(WORKFLOWPROCESSLIMIT);
		if(obj == null) {
			obj = getConfigCenterVal(WORKFLOWPROCESSLIMIT);
		}
        if (obj != null) {
            return Integer.parseInt((String)obj);
        }
        return 0;
	}
    
    /**
     * 是否禁用引擎内部事件
     * 
     *
     * @return
     */
    public static boolean disableInnerEvent(){
        // Same two-level lookup as canRunWorkflow, but an unset key in both places gives false, so
        // inner events stay enabled by default.
        Object obj = ConfigServiceHelper.getGlobalConfiguration(EVENTDISABLE);
        if (obj != null) {
            return "true".equals(obj);
        }
		return getBooleanConfigCenterVal(EVENTDISABLE);
    }
    
    /**
     * 是否禁用所有的BEC事件触发
     * 
     *
     * @return
     */
    public static boolean disableBecEventTrigger(){
        // Global configuration first with an exact "true" comparison, then the strict
        // configuration-center flag; unset in both places gives false.
        Object obj = ConfigServiceHelper.getGlobalConfiguration(BECEVENTDISABLE);
        if (obj != null) {
            return "true".equals(obj);
        }
		return getBooleanConfigCenterVal(BECEVENTDISABLE);
    }

    /**
     * 是否禁用作业日志
     *
     * 
     * @return
     */
    public static boolean disableEventLog(){
    	// Same global-then-configuration-center rule as disableInnerEvent, applied to the job log
    	// switch.
    	Object obj = ConfigServiceHelper.getGlobalConfiguration(JOBLOGDISABLE);
        if (obj != null) {
            return "true".equals(obj);
        }
        return getBooleanConfigCenterVal(JOBLOGDISABLE);
    }

    /**
     * 是否禁用业务日志
     *
     * 
     * @return
     */
    public static boolean disableOperationLog(){
    	// Same global-then-configuration-center rule as disableInnerEvent, applied to the business
    	// log switch.
    	Object obj = ConfigServiceHelper.getGlobalConfiguration(OPERATIONLOGDISABLE);
        if (obj != null) {
            return "true".equals(obj);
        }
        return getBooleanConfigCenterVal(OPERATIONLOGDISABLE);
    }

    /**
     * 获取工作圈编号
     * 
     *
     * @return
     */
    public static String getEid() {
    	// Loads the current user's bos_user record by the numeric user id from the request
    	// context; the id text must parse as a long.
    	long userId =Long.parseLong(RequestContext.get().getUserId());
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		String eid = user.getString("eid");
		// An empty work-circle id on the user is treated as a configuration error, so the method
		// throws WFConfigurationException with a localized message instead of returning an empty
		// value.
		if(WfUtils.isEmpty(eid)) {
			throw new WFConfigurationException(null, WFErrorCode.configurationError(),
	        		ResManager.loadKDString("工作圈未配置。", "WfConfigurationUtil_1", "bos-wf-engine", new Object[0]));
		}
		return eid;
    }
    
    /**
     * Every getter from here to getLightApprovalAppKey forwards to getMobileAppConfig with a fixed
     * configuration name, so type, pubaccNumber and entityNumber select the account the same way
     * for all of them.
     */
    public static String getAuthURL(String type, String pubaccNumber, String entityNumber) {
	    return getMobileAppConfig(type, "accrediturl", pubaccNumber, entityNumber);
	}
	
	/**
	 * 得到待办地址
	 * 
	 * @return
	 */
	public static String getGenerateTodoUrl(String type, String pubaccNumber, String entityNumber) {
	    return getMobileAppConfig(type, "createtodourl", pubaccNumber, entityNumber);
	}
	
	public static String getHandleTodoUrl(String type, String pubaccNumber, String entityNumber) {
	    return getMobileAppConfig(type, "handletodourl", pubaccNumber, entityNumber);
	}
	
	/**
	 * 得到待办地址
	 * 
	 * @return
	 */
	public static String getCheckTodoUrl(String type, String pubaccNumber, String entityNumber) {
	    return getMobileAppConfig(type, "checktodourl", pubaccNumber, entityNumber);
	}
	
	/**
	 * 获取轻应用id
	 * 
	 * @return
	 */
	public static String getLightAppId(String type, String pubaccNumber, String entityNumber) {
	    return getMobileAppConfig(type, "appid", pubaccNumber, entityNumber);
	}
	
	/**
	 * 获取轻应用secret
	 * 
	 * @return
	 */
	public static String getLightAppSecret(String type, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(type, "appkey", pubaccNumber, entityNumber);
	}
	
	/**
	 * 获取公共号
	 * 
	 * @return
	 */
	public static String getPub(String type, String pubaccNumber, String entityNumber) {
	    return getMobileAppConfig(type, "pubaccid", pubaccNumber, entityNumber);
	}
	
	/**
	 * 获取公共号secret
	 * 
	 * @return
	 */
	public static String getPubSercet(String type, String pubaccNumber, String entityNumber) {
	    return getMobileAppConfig(type, "pubacckey", pubaccNumber, entityNumber);
	}
	
	/**
	 * 获取公共号服务地址
	 * 
	 * @return
	 */
    public static String getPubMessageUrl(String type, String pubaccNumber, String entityNumber) {
	    return getMobileAppConfig(type, "pubaccapiurl", pubaccNumber, entityNumber);
	}
    
    /**
     * 获取公共号名称
     * 
     * @return
     */
    public static String getPubAppName(String type, String pubaccNumber, String entityNumber) {
	    return getMobileAppConfig(type, "pubaccname", pubaccNumber, entityNumber);
	}
    
    /**
     * 获取公共号图标
     * 
     * @return
     */
    public static String getPubAppIcon(String type, String pubaccNumber, String entityNumber) {
	    return getMobileAppConfig(type, "pubaccicon", pubaccNumber, entityNumber);
	}

    /**
     * 获取协作平台密钥
     * 
     * @return
     */
    public static String getEcoSecret(String type, String pubaccNumber, String entityNumber) {
        return getMobileAppConfig(type, "ecologysecret", pubaccNumber, entityNumber);
    }

    /**
     * 获取主账号环信ID
     * 
     * @return
     */
    public static String getEcoMainEid(String type, String pubaccNumber, String entityNumber) {
        return getMobileAppConfig(type, "maineid", pubaccNumber, entityNumber);
    }

    /**
     * 获取轻应用名称
     * 
     * @param type
     * @param pubaccNumber
     * @param entityNumber
     * @return
     */
    public static String getLightAppName(String type, String pubaccNumber, String entityNumber) {
        return getMobileAppConfig(type, "appname", pubaccNumber, entityNumber);
    }

    /**
     * Get domain name.
     *
     * @param type           the type
     * @param pubaccNumber   the pubacc number
     * @param entityNumber   the entity number
     * @return the domain name
     */
    public static String getDomainName(String type, String pubaccNumber, String entityNumber) {
        return getMobileAppConfig(type, "domainname", pubaccNumber, entityNumber);
    }

    /**
     * 获取轻应用环信ID
     * 
     * @return
     */
    public static String getLightAppEid(String type, String pubaccNumber, String entityNumber) {
        return getMobileAppConfig(type, "eid", pubaccNumber, entityNumber);
    }

    public static String getLightApprovalAppId(String type, String pubaccNumber, String entityNumber) {
        return getMobileAppConfig(type, "approveappid", pubaccNumber, entityNumber);
    }

    public static String getLightApprovalAppKey(String type, String pubaccNumber, String entityNumber) {
        return getMobileAppConfig(type, "approveappkey", pubaccNumber, entityNumber);
    }

    /**
     * 消息渠道是否可用（按服务标识或id匹配）
     *
     * @param type
     * @return
     */
    public static boolean isEnabled(String type) {
        // A channel counts as enabled only while the workflow engine may run; otherwise every
        // channel reports false without reading the message service.
        if (canRunWorkflow()) {
            List<MessageServiceConfig> configs = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
            if (configs != null && !configs.isEmpty()) {
                for (MessageServiceConfig config : configs) {
                    // The type matches either the service key or the config id, ignoring case, and
                    // the first matching config decides; a type matching none of them falls
                    // through to false.
                    if (config.getServiceKey().equalsIgnoreCase(type) || config.getId().equalsIgnoreCase(type)) {
                        return config.isAvaliable();
                    }
                }
            }
        }
        return false;
    }

    /**
     * 消息渠道是否可用，非标准渠道直接视为可用
     *
     * @param type
     * @return
     */
    public static boolean isEnabledStrandardChannel(String type) {
        if (canRunWorkflow()) {
            // Types that StandardChannel does not recognise are reported enabled as soon as the
            // engine runs, without looking at any config; only standard channels are checked
            // against their config's availability.
            if (StandardChannel.getStandardChannel(type) == null) {
                return true;
            }
            List<MessageServiceConfig> configs = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
            if (configs != null && !configs.isEmpty()) {
                for (MessageServiceConfig config : configs) {
                    if (config.getServiceKey().equalsIgnoreCase(type) || config.getId().equalsIgnoreCase(type)) {
                        return config.isAvaliable();
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取消息渠道的名称和服务类
     *
     * @param notifyType
     * @return
     */
    public static Map<String, Object> getNotifyConfigs(String notifyType) {
        // Returns null, not an empty map, when the engine is stopped, no configs exist or no
        // config matches the type; callers must check for null.
        Map<String, Object> map = null;
        if (canRunWorkflow()) {
            List<MessageServiceConfig> configs = MessageServiceUtil.getMessageService().getMessageServiceConfigs();
            if (configs != null && !configs.isEmpty()) {
                MessageServiceConfig targetConfig = null;
                for (MessageServiceConfig config : configs) {
                    if (config.getServiceKey().equalsIgnoreCase(notifyType) || config.getId().equalsIgnoreCase(notifyType)) {
                        targetConfig = config;
                        break;
                    }
                }
                if (targetConfig != null) {
                    // The map carries two entries: channelName with the localized value of the
                    // service name, and serviceClass with the config's service class.
                    map = new HashMap<>(2);
                    map.put("channelName", targetConfig.getMessageServiceName().getLocaleValue());
                    map.put("serviceClass", targetConfig.getServiceClass());
                }
            }
        }
        return map;
    }

    public static boolean isYunzhijiaEnable() {
        // Enabled when any of the three related channel keys is enabled; evaluation stops at the
        // first true, and the result is logged at info level.
        boolean yunzhijiaEnable = isEnabled("yunzhijia") || isEnabled("yunzhijiaeco") || isEnabled("yunzhijiaup");
        logger.info("yunzhijiaEnable:" + yunzhijiaEnable);
        return yunzhijiaEnable;
    }

    public static boolean isDDEnable() {
        return isEnabled("dingding");
    }

    public static boolean isSmsEnable() {
        return isEnabled("sms");
    }

    public static boolean isEmailEnable() {
        return isEnabled("email");
    }

    public static boolean isYunzhijiaECO() {
        return isEnabled("yunzhijiaeco");
    }

    public static boolean isYunzhijiaUP() {
        return isEnabled("yunzhijiaup");
    }

    /**
     * 获取文件服务器地址
     *
     * @return
     */
    public static String getFileServerUrl() {
        // The global fileserver setting is required: an empty or missing value raises
        // WFConfigurationException with a localized message rather than returning null.
        String fileServerUrl = (String) ConfigServiceHelper.getGlobalConfiguration("fileserver");
        if (WfUtils.isEmpty(fileServerUrl)) {
            throw new WFConfigurationException(null, WFErrorCode.configurationError(),
                    ResManager.loadKDString("请配置文件服务器地址。", "WfConfigurationUtil_2", "bos-wf-engine", new Object[0]));
        }
        return fileServerUrl;
    }

    /**
     * 是否异步消息模式，未配置时为true
     *
     * @return
     */
    public static boolean isAsyncMsgModel() {
        // Defaults to asynchronous: only a value whose text equals "false" in any case switches it
        // off, so "False" disables it while "0" does not.
        Object obj = ConfigServiceHelper.getGlobalConfiguration(ASYMSGMODEL);
        return obj == null || !"false".equalsIgnoreCase(obj.toString());
    }

    public static String getLockTag() {
        // Reads the JVM system property mq.debug.queue.tag; returns null when the property is not
        // set.
        return System.getProperty("mq.debug.queue.tag");
    }

    private static synchronized void lazyLoadConfigs() {
    }

    /**
     * 根据key得到配置值
     * 
     *
     * @param key 配置key
     * @return
     */
    public static String getConfigValue(String key) {
    	// Reads an application parameter through safeGetValue; a missing or empty value is logged
    	// at info level and still returned, so callers may receive null. A non-String parameter
    	// fails the cast.
    	String value = (String)safeGetValue(key);
      if (WfUtils.isEmpty(value)) {
			logger.info("未找到["+key+"]所对应的值!");
		}
		return value;
    }

    public static boolean getRecordSortDesc(){
        try {
            // Pattern shared by many application-parameter flags below: the cached parameter is
            // cast to Boolean and unboxed, so an unset parameter or a non-Boolean value throws and
            // the catch turns it into false.
            return (Boolean) safeGetValue(ISRECORDSORTDESC);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean getReturnToYjzTodo(){
        try {
            return (Boolean) safeGetValue(ISRETURNTOYZJTODO);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSupportStrongControl(){
        try {
            return (Boolean) safeGetValue(IFSTRONGCONTROL);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDisplaySetting(){
        boolean displaysetting = false;
        try {
            // Converts through the value's text with BooleanUtils.toBoolean, which accepts "true",
            // "on" and "yes" in any case; an unset parameter throws on toString() and leaves the
            // false default.
            displaysetting = BooleanUtils.toBoolean(safeGetValue(DISPLAYSETTING).toString());
        } catch (Exception e) {
            //不处理
        }
        return displaysetting;
    }

    public static String getDisplayInfo(){
        // The single-space default survives only when the read throws; an unset parameter returns
        // null, because casting null to String succeeds.
        String displayinfo = " ";
        try {
            displayinfo = (String) safeGetValue(DISPLAYINFO);
        } catch (Exception e) {
            //不处理
        }
        return displayinfo;
    }

    public static boolean getQuerySuperWhenOrgManager(){
        try {
            return (Boolean) safeGetValue(ISQUERYSUPER);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean getShowTabFeedback(){
    	try {
    		return (Boolean) safeGetValue(ISSHOWTABFEEDBACK);
    	} catch (Exception e) {
    		return false;
    	}
    }

	public static boolean isAllowNextParticipant(){
		// Combines two sources and answers true if either is true. When the application parameter
		// is missing, unboxing it throws and the configuration-center answer alone is returned.
		Boolean confVal= getBooleanConfigCenterVal(ALLOWNEXTPARTICIPANT);
		Boolean value = false;
		try {
			value = (Boolean) safeGetValue(ALLOWNEXTPARTICIPANT);
			return value || confVal;
		} catch (Exception e) {
			return confVal;
		}
	}
	public static boolean isAuthTaskRelatePersion(){
	    // Defaults to true; only a non-blank parameter overrides it, and a lookup or cast failure
	    // is logged as a warning while the default is kept.
	    boolean isAuth =Boolean.TRUE;
        try {
            Object authTaskRelatePerson = safeGetValue("authtaskrelateperson");
            if(StringUtils.isNotBlank(authTaskRelatePerson)) {
                isAuth = (Boolean)authTaskRelatePerson;
            }
        } catch (Exception e) {
            logger.warn(String.format("WfConfigurationUtils-%s-%s","isAuthTaskRelatePersion",e.getMessage()));
        }
        return isAuth;
    }
	
	/**
	 * Strict comparison: only the exact String "true" counts, so "TRUE", " true" or a Boolean
	 * object all give false, as does an unset key.
	 */
	private static boolean getBooleanConfigCenterVal(String key) {
		Object val = getConfigCenterVal(key);
		return val != null ? "true".equals(val) :false;
	}
	

	/**
	 * No default and no catch here: an unset parameter throws NullPointerException on unboxing and
	 * a non-Boolean throws ClassCastException to the caller.
	 */
	public static boolean getBooleanConfigValue(String key){
		return (Boolean)safeGetValue(key);
	}

	/**
	 * Refresh.
	 * 
	 *
	 */
	public static void refresh() {
		lazyLoadConfigs();
	}
	
	
	/**
     * 是否忽略下一节点
     * 
     *
     * @return Object object
     */
    public static Boolean ignoreNextNode(String key) {
        // A missing parameter becomes false, but a non-Boolean value still throws
        // ClassCastException because nothing catches it.
        Boolean value = (Boolean)safeGetValue(key);
        if (value == null) {
            value = false;
        }
        return value;
    }
    
	private static Object safeGetValue(String key) {
		// Reads under the fixed default app id shared by most application-parameter getters in
		// this class; getIsOpenWorkCalendarForOrg repeats the same id.
		return safeGetValue(key,"a479ec06000000ac");
	}

	private static Object safeGetValue(String key, String appId) {
		// Parameters are scoped per organization: the current user's main organization, or the
		// root organization when the user has none, with view type "01". The request user id must
		// parse as a long and the value comes from the parameter cache, so every getter built on
		// this inherits those rules.
		AppParam param = new AppParam();
		param.setAppId(appId);
    	String userId = RequestContext.get().getUserId();
    	Long mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(userId));
    	if(WfUtils.isEmpty(mainOrgId))
    		param.setOrgId(OrgUnitServiceHelper.getRootOrgId());
    	else
    		param.setOrgId(mainOrgId);
		param.setViewType("01");
		return SystemParamServiceHelper.loadAppParameterFromCache(param, key);
	}
    
    public static String getMobileAppConfig(String type, String configName, String pubaccNumber, String entityNumber) {
		// Account settings come from the message service's cached configuration; this class does
		// not validate the result.
		MessageService service = MessageServiceUtil.getMessageService();
		return service.getCacheConfigValue(type, configName, pubaccNumber, entityNumber);
	}

    /**
     * Refresh the message account config cache
     *
     * 
     */
	public static void refreshMsgConfig() {
		// Delegates the reload of message account settings to the default process engine's
		// configuration; nothing held by this class is cleared.
		ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().refreshAccountConfig();
	}


    /**
     * 得到系统参数配置
     */
	public static Object getConfigCenterVal(String key){
		// Single entry point for configuration-center reads used by most methods here; it
		// delegates to WfComConfigurationUtil, which decides caching and the types of returned
		// values.
		return WfComConfigurationUtil.getConfigCenterVal(key);
	}
	
	/**
	 * 得到系统参数配置
	 */
	public static Map<String, Object> getConfigCenterVals(String... keys){
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// One cached query fetches every requested key at once through an "in" filter on the
			// key field, loading only the value and key fields.
			QFilter[] filters = new QFilter[] {
					new QFilter(KEYWORD, "in", keys) 
			};
			Map<Object,DynamicObject> ret = 
					BusinessDataServiceHelper.loadFromCache(
						"wf_confcenter", String.format("%s, %s", VALUE,KEYWORD), filters);
			// Keys with no stored row are simply absent from the result; rows that share a key
			// overwrite each other in iteration order.
			if(ret == null || ret.isEmpty()){ return map;}
			Iterator<DynamicObject> iter = ret.values().iterator();
		    while(iter.hasNext()) {
		    	DynamicObject obj = iter.next();
		    	if(obj != null) map.put(obj.getString(KEYWORD), obj.get(VALUE));
		    }   
		}
		catch(Exception e) {
			// Any failure is logged with its stack trace and the map built so far, possibly empty,
			// is returned instead of throwing.
			logger.warn(String.format("there is error on getting configcenter value: %s", 
					WfUtils.getExceptionStacktrace(e)));
		}
		return map;
	}

	/**
	 * 获取动态表的最大记录数
	 * @param entityNumber
	 * @return
	 */
	public static int getMaxEntryCount(String entityNumber){
		// Delegates to WfComConfigurationUtil, which defines the limit for the entity.
		return WfComConfigurationUtil.getMaxEntryCount(entityNumber);
	}

    public static boolean isShowRecordSidebar(){
        try {
            return (Boolean) safeGetValue(SHOWRECORDSIDEBAR);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isCurrencyFormat(){
        try {
            return (Boolean) safeGetValue(CURRENCYFORMAT);
        } catch (Exception e) {
            return false;
        }
    }
	
    public static boolean isIgnoreNoThroughNode(){
        try {
            return (Boolean) safeGetValue(IGNORENOTHROUGHNODE);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isCancelDefaultDecision(){
        try {
            return (Boolean) safeGetValue(CANCELDEFAULTDECISION);
        } catch (Exception e) {
            return false;
        }
    }
    
    public static boolean canUseAutoTesting() {
    	return getBooleanConfigCenterVal(WfConfigurationUtil.KEY_AUTOTEST_ENABLE);
    }
    

    public static boolean canViewChartWithoutSubmit(){
        try {
        	return (Boolean) safeGetValue(VIEWCHARTWITHOUTSUBMIT);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 是否独立部署
     * 
     *
     * @return
     */
    public static boolean isDeployIdependent(){
    	Object obj = ConfigServiceHelper.getGlobalConfiguration(ENGINEDEPLOYIDEPENDENT);
        if (obj != null) {
            return "true".equals(obj);
        }
		return getBooleanConfigCenterVal(ENGINEDEPLOYIDEPENDENT);
    }

	/**
	 * 是否发送撤销提醒
	 * 
	 *
	 * @return
	 */
	public static boolean needWithdrawMsg() {
		try {
			// Same cast-and-unbox pattern as getRecordSortDesc: an unset parameter throws inside
			// the try and the method answers false.
			return (Boolean) safeGetValue(NEEDWITHDRAWMSGFIELD);
		} catch (Exception e) {
			return false;
		}
	}

    public static boolean needPreAddSignMsg() {
        try {
            return (Boolean) safeGetValue(NEEDPREADDSIGNMSGFIELD);
        } catch (Exception e) {
            return false;
        }
    }

	/**
	 * 是否发送流程终止提醒
	 * 
	 *
	 * @return
	 */
	public static boolean needEndProcMsg() {
		try {
			return (Boolean) safeGetValue(NEEDENDPROCMSGFIELD);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 是否发送协办请求消息
	 * 
	 *
	 * @return
	 */
	public static boolean needCoordinateReqMsg() {
		try {
			return (Boolean) safeGetValue(NEEDCOORDINATEREQMSGFIELD);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 是否发送协办答复消息
	 * 
	 *
	 * @return
	 */
	public static boolean needCoordinateReplyMsg() {
		try {
			return (Boolean) safeGetValue(NEEDCOORDINATEREPLYMSGFIELD);
		} catch (Exception e) {
			return false;
		}
	}

    public static boolean needDataSigned() {
        try {
            return (Boolean) safeGetValue(NEEDDATASIGNED);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据终端类型获取审批页面配置参数
     * @param deviceType
     * @return
     */
    public static String getApprovalViewPageByDeviceType(String deviceType){
        Object val = getConfigCenterVal(APPROVALVIEWPAGE);
        // The setting is a JSON object keyed by device type, so {"pc":"formA","mob":"formB"} with
        // "mob" gives "formB"; unparsable text is logged and treated as unset.
        if(null != val && WfUtils.isNotEmptyString(val)) {
            try {
                JSONObject valJson = JSONObject.parseObject(val.toString());
                return valJson.getString(deviceType);
            }catch (Exception e) {
                logger.warn("WfConfigurationUtil.getApprovalViewPageByDeviceType -- JSONObject.parseObject:" + WfUtils.getExceptionStacktrace(e));
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * 根据key-value获取值value，用于配置参数值为json的情况
     *
     * @param confCenterKey 配置中心key
     * @param jsonKey 会根据这个key去对应的json获取值
     * @return
     */
    public static String getJsonValueFromConfCenter(String confCenterKey, String jsonKey){
        // Text form of getValueFromConfCenterJSON: null stays null and every other value is
        // converted with toString().
        Object val = getValueFromConfCenterJSON(confCenterKey, jsonKey);
        return null == val ? null : val.toString();
    }
    /**
     * 根据key-value获取值value，用于配置参数值为json的情况
     *
     * @param confCenterKey 配置中心key
     * @param jsonKey 会根据这个key去对应的json获取值
     * @return
     */
    public static Object getValueFromConfCenterJSON(String confCenterKey, String jsonKey){
        // Generic reader for JSON-valued settings: the text is parsed as an object and the jsonKey
        // entry returned as parsed, so it may be a String, number, Boolean or nested object.
        // Unset, empty or unparsable settings give null.
        Object val = getConfigCenterVal(confCenterKey);
        if(null != val && WfUtils.isNotEmptyString(val)) {
            try {
                JSONObject valJson = JSONObject.parseObject(val.toString());
                return valJson.get(jsonKey);
            }catch (Exception e) {
                logger.warn("WfConfigurationUtil.getJsonValueFromConfCenter -- JSONObject.parseObject:" + WfUtils.getExceptionStacktrace(e));
                return null;
            }
        }else{
            return null;
        }
    }

    /**
	 * 是否默认从节点层级查询最近的部门负责人做审批人
	 *
	 *
	 * @return
	 */
    public static boolean isProcessAddressByOrg() {
        try {
            return (Boolean) safeGetValue(PROCESSADDRESSBYORG);
        } catch (Exception e) {
            return false;
        }
    }

	/**
	 * 当动态业务模型选择唯一模型时，是否允许流程只寻址一个
	 */
	public static boolean isFindTheOnlyProcess() {
		try {
			return (Boolean) safeGetValue(FINDTHEONLYPROCESS);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isMustStartupCondition() {
		try {
			return (Boolean) safeGetValue(MUSTSTARTUPCONDITION);
		} catch (Exception e) {
			return false;
		}
	}


    /**
     * 根据key-value获取值value，用于配置参数值为json的情况
     *
     * @param key 会根据这个key去对应的json获取值
     * @return
     */
    public static String getValueForStopSubmitWhenNextPersonEmpty(String key){
        // Returns one property of the STOPPROCESSWHENNEXTPERSONEMPTY JSON object as text, or null
        // when the setting is unset, empty or not parsable.
        Object val = getConfigCenterVal(STOPPROCESSWHENNEXTPERSONEMPTY);
        if(null != val && WfUtils.isNotEmptyString(val)) {
            try {
                JSONObject valJson = JSONObject.parseObject(val.toString());
                return valJson.getString(key);
            }catch (Exception e) {
                logger.warn("WfConfigurationUtil.getApprovalViewPageByDeviceType -- JSONObject.parseObject:" + WfUtils.getExceptionStacktrace(e));
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * 是否需要根据系统参数下一节点为空时需要停止提交
     *
     *
     * @return
     */
    public static boolean isStopSubmitWhenNextPersonEmpty(String formId) {
        if(WfUtils.isNotEmpty(formId)){
            // The entityNumber property is either the "all" wildcard or text containing form ids.
            // Matching uses String.contains on that text, so with "bill_a,bill_b" the form id
            // "bill_a" matches, and so does any id that is a substring of it, such as "bill".
            String formIdForStopProcess = getValueForStopSubmitWhenNextPersonEmpty(STOPPROCESSWHENNEXTPERSONEMPTY_KEY_ENTITYNUMBER);
            if(null != formIdForStopProcess && WfUtils.isNotEmpty(formIdForStopProcess) &&
                    (STOPPROCESSWHENNEXTPERSONEMPTY_VALUE_ENTITYNUMBER_ALL.equals(formIdForStopProcess) || formIdForStopProcess.contains(formId)) ){
                return true;
            }
        }
        return false;
    }

    /**
     * 是否启用微服务
     * 
     *
     * @return
     */
    public static boolean isEnableMicroservice () {
    	boolean microservice = true;
    	// Defaults to true when unset; once set, only the exact text "true" keeps microservice
    	// execution on.
    	Object value = getConfigCenterVal(KEY_MICROSERVICE_EXECUTE);
        if (value != null) {
        	return "true".equals(value);
        }
    	return microservice;
    }

    /**
	 * 是否优先获取部门负责人
	 *
	 *
	 * @return
	 */
    public static boolean isDeptPrincipalPrefer() {
        // The catch falls through to the false return below, so failures and unset parameters give
        // the same answer as an explicit false.
        try {
            return (Boolean) safeGetValue(DEPTPRINCIPALPREFER);
        } catch (Exception e) {
            // 不处理
        }
        return false;
    }
    //当部门负责人查询结果为空，上级查询部门负责人
	public static boolean isUsePrincipalWhenSuperiorEmpty(){
        try {
            return (Boolean) safeGetValue(USEPRINCIPALWHENSUPERIOREMPTY);
        } catch (Exception e) {
            // 不处理
        }
        return false;
    }

	/**
	 * 是否引擎监听的数据变化在org间隔离
	 * 
	 */
	public static boolean isFilterDataByOrg() {
		try {
			return (Boolean) safeGetValue(FILTERDATABYORG);
		} catch (Exception e) {
			// 不处理
		}
		return false;
	}

	public static boolean isShowInteractionMessage() {
		try {
			return (Boolean) safeGetValue(SHOWINTERACTIONMSG);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isBillNoWithName() {
		try {
			// BooleanUtils.toBoolean on the text accepts "true", "on" and "yes" in any case; an
			// unset parameter throws on toString() and gives false.
			return BooleanUtils.toBoolean(safeGetValue(BILLNOWITHNAME).toString());
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isNetMutuallyExclusiveOpened(){
		boolean isOpened = false;
    	// Unset means off; once set, only the exact text "true" turns it on.
    	Object value = getConfigCenterVal(NET_MUTUALLY_EXCLUSIVE);
        if (value != null) {
        	return "true".equals(value);
        }
    	return isOpened;
	}

	public static String getErrorCodeStrategy(){
		return (String) getConfigCenterVal(ERRORCODESTRATEGY);
	}

    public static boolean enablePreComputorStorage() {
        Object value = getConfigCenterVal(ENABLEPRECOMPUTORSTORAGE);
        // Unlike most configuration-center switches here, the comparison ignores case, so "TRUE"
        // and "True" also enable it; unset means disabled.
        return value != null && "true".equalsIgnoreCase(value.toString());
    }

	/**
	 * 审批完后，是否开启预计算
	 * 
	 * @return
	 */
	public static boolean enableAfterAuditPreComputorStorage() {
		Object value = getConfigCenterVal(ENABLEAFTERAUDITPRECOMPUTORSTORAGE);
		// Defaults to enabled; a stored value enables it only when it is exactly "true".
		if (value != null) {
			return "true".equals(value);
		}
		return Boolean.TRUE;
	}

	public static boolean isNotDelayTriggerOperation(){
		// Presence alone decides: any value stored under operationdelaytrigger, even "false",
		// makes this return false.
		return getConfigCenterVal(OPERATIONDELAYTRIGGER) == null;
	}

	public static String getBillRelationGraphStackType(){
		// Bill relation graph settings are read under a different fixed app id than the default
		// used by safeGetValue(String), with the same organization scoping.
		return (String) safeGetValue("stacktype", "194JD185SVFC");
	}

	public static boolean isBillRelationGraphCrossTenant(){
		// Boolean.TRUE.equals keeps this null-safe: an unset or non-Boolean parameter yields false
		// without throwing.
		return Boolean.TRUE.equals(safeGetValue("crosstenant", "194JD185SVFC"));
	}

    public static String getApprovalFormKey(String entityNumber) {
        // Returns the form key configured for the entity in the approvalFormKey JSON object, or
        // null when the setting is unset, unparsable or has no entry for that entity.
        Object val = getConfigCenterVal(APPROVALFORMKEY);
        if(null != val && WfUtils.isNotEmptyString(val)) {
            try {
                JSONObject valJson = JSONObject.parseObject(val.toString());
                return valJson.getString(entityNumber);
            }catch (Exception e) {
                logger.warn("WfConfigurationUtil.getApprovalFormKey -- JSONObject.parseObject:" + WfUtils.getExceptionStacktrace(e));
                return null;
            }
        }else{
            return null;
        }
    }
    public static boolean isEnableUserNameRepeatFormat() {
        // Defaults to true when unset or empty; a stored value goes through Boolean.parseBoolean,
        // so "TRUE" enables it and any other text disables it.
        Object val = getConfigCenterVal(ENABLEUSERNAMEREPEATFORMAT);
        if(null != val && WfUtils.isNotEmptyString(val)) {
            return Boolean.parseBoolean(val.toString());
        }else{
            return true;
        }
    }

    public static boolean showTrdApprovalRecord() {
		// Same either-source rule as isAllowNextParticipant, applied to the third-party approval
		// record display key.
		Boolean confVal= getBooleanConfigCenterVal(SHOWTRDAPPROVALRECORD);
		Boolean value = false;
		try {
			value = (Boolean) safeGetValue(SHOWTRDAPPROVALRECORD);
			return value || confVal;
		} catch (Exception e) {
			return confVal;
		}
	}
    public static boolean printTrdApprovalRecord() {
		// Same either-source rule as isAllowNextParticipant, applied to the third-party approval
		// record print key.
		Boolean confVal= getBooleanConfigCenterVal(PRINTTRDAPPROVALRECORD);
		Boolean value = false;
		try {
			value = (Boolean) safeGetValue(PRINTTRDAPPROVALRECORD);
			return value || confVal;
		} catch (Exception e) {
			return confVal;
		}
	}

    public static boolean isStartBizFlow() {
        // Unset or empty means false; otherwise Boolean.parseBoolean decides, ignoring case.
        Object val = getConfigCenterVal(STARTBIZFLOW);
        if(null != val && WfUtils.isNotEmptyString(val)) {
            return Boolean.parseBoolean(val.toString());
        }else{
            return false;
        }
    }

    public static String getKeepFieldsInVariable(){
        // Fixed fields always kept; configured fields, when present, go in front, so "f1,f2"
        // yields "f1,f2,appnumber,bootNodeId,...". A non-String setting fails the cast and the
        // fixed list alone is returned.
        String presetFields = "appnumber,bootNodeId,bootNodePrevNodeIds,pageParameter,businessModel,passPercentage,passFraction,showThroughRules,throughRulesType,rulesContent";
        try {
            String fields = (String) getConfigCenterVal(HIVARINSTKEEPFIELDS);
            return WfUtils.isEmpty(fields) ? presetFields : fields + "," + presetFields;
        }catch(Exception e){
            logger.warn(String.format("getKeepFieldsInVariable error %s", WfUtils.getExceptionStacktrace(e)));
            return presetFields;
        }
    }

    public static boolean needControlCirthPathNum(String processKey, String nodeId) {
        // The setting is a JSON object of booleans keyed by process key or node id; control
        // applies when either key maps to true, so {"proc1":true} enables it for every node of
        // proc1. Missing keys and parse failures give false.
        Object val = getConfigCenterVal(CONTROLCIRTHPATHNUM);
        if(null != val && WfUtils.isNotEmptyString(val)) {
            try {
                JSONObject valJson = JSONObject.parseObject(val.toString());
                if(valJson == null) return false;
                return valJson.getBooleanValue(processKey) || valJson.getBooleanValue(nodeId);
            }catch (Exception e) {
                return false;
            }
        }else{
            return false;
        }
    }


    public static Integer getSensitiveFieldsCount(){
        // Zero is both the unset default and the answer for non-numeric text.
        Integer result = 0;
        try {
            Object val = getConfigCenterVal(SENSITIVEFIELDCOUNT);
            if(null != val && WfUtils.isNotEmptyString(val)) {
                return Integer.valueOf(val.toString());
            }
        }catch (Exception e){
            return result;
        }
        return result;
    }

    public static Integer getMaxBatchDealCount(){
        // Defaults to 100 and caps configured values at 300: "250" gives 250, "450" gives 300, and
        // non-numeric text falls back to 100. Values at or below zero are returned unchanged.
        Integer result = 100;
        try {
            Object val = getConfigCenterVal(MAXBATCHDEALCOUNT);
            if(null != val && WfUtils.isNotEmptyString(val)) {
                Integer maxCount = Integer.valueOf(val.toString());
                return maxCount > 300 ? 300 : maxCount;
            }
        }catch (Exception e){
            return result;
        }
        return result;
    }
    public static Integer getSensitiveFieldsEntrythreshold(){
        // Returns null when unset or empty; non-numeric text throws NumberFormatException because
        // nothing here catches it.
        Object val = getConfigCenterVal(SENSITIVEFIELDSENTRYTHRESHOLD);
        if(null != val && WfUtils.isNotEmptyString(val)) {
            return Integer.valueOf(val.toString());

        }else{
            return null;
        }
    }

    public static boolean isShowSensitiveChange(){
        try {
            return (Boolean) safeGetValue(SHOWSENSITIVECHANGE);
        } catch (Exception e) {
            return false;
        }
    }
    public static boolean sensitiveChangeSwitch(){
        // Enabled only when the setting parses as true with Boolean.parseBoolean; a non-String
        // value fails the cast and yields false.
        boolean result = Boolean.FALSE;
        try{
            Object val = getConfigCenterVal(ENABLESENSITIVEFIELD);
            if(null != val && WfUtils.isNotEmptyString(val)){
                result = Boolean.parseBoolean((String) val);
            }
        }catch (Exception e){
            return Boolean.FALSE;
        }
        return result;
    }

    public static String sensitivePermiOperateList(){
        // Defaults to the single operation "submit" when unset or empty; otherwise the configured
        // text is returned unchanged.
        Object val = getConfigCenterVal(SENSITIVEPERMIOPERATELIST);
        if(null != val && WfUtils.isNotEmptyString(val)) {
            return val.toString();
        }else{
            return "submit";
        }
    }

    /**
     * 是否需要判断系统管理员，固定返回false
     * 
     *
     * @return
     */
    @Deprecated
    public static boolean checkByAdmin(){
        return false;
    }
    /**
     * 是否需要控制重复审批
     *
     *
     * @return
     */
    public static boolean checkRepeaterControl(){
        // Unset or empty gives false; otherwise Boolean.parseBoolean decides.
        Object val = getConfigCenterVal(REPEATERCONTROL);
        if(null != val && WfUtils.isNotEmptyString(val)) {
            return Boolean.parseBoolean(val.toString());
        }else{
            return false;
        }
    }

    public static boolean closeDimensionRecord() {
        // Either source enabling it is enough; a missing application parameter is handled as in
        // isAllowNextParticipant.
        Boolean confVal= getBooleanConfigCenterVal(CLOSEDIMENSIONRECORD);
        Boolean value = false;
        try {
            value = (Boolean) safeGetValue(CLOSEDIMENSIONRECORD);
            return value || confVal;
        } catch (Exception e) {
            return confVal;
        }
    }

    public static boolean getChoosePerson() {
        try {
            // Opposite default to most flags here: a missing or non-Boolean parameter makes the
            // catch return true.
            return (Boolean) WfConfigurationUtil.safeGetValue(CHOOSEPERSON);
        } catch (Exception e) {
            return true;
        }
    }

    /**
	 * 获取流程挂起配置
	 *
	 * @return map
	 */
    public static Map<String, String> getSuspendConfigInfo() {
    	Map<String, String> mapping = new HashMap<String, String>(16);
    	// The suspend setting is a JSON object whose values are flattened to text with
    	// String.valueOf, so {"a":1,"b":true} gives {a=1, b=true}. A parse error is logged and the
    	// entries copied so far are returned; an unset setting gives an empty map.
    	String config = (String) getConfigCenterVal(SUSPEND);
    	if(WfUtils.isNotEmpty(config)) {
    		try {
    			JSONObject ret = JSON.parseObject(config);
    			 for (Map.Entry<String, Object> entry:ret.entrySet()) {
    				 mapping.put(entry.getKey(), String.valueOf(entry.getValue()));
    		         
    		      }
	   		}catch(Exception e) {
	    		logger.warn(WfUtils.getExceptionStacktrace(e));
	    	}
	   	}
        return mapping;
    }

    public static String getAppIdForEntityNumber(String entityNumber){
        String appId = "";
        // Looks up the entity number as a key of the JSON object and returns its value as text; a
        // missing entity, an unset setting or a parse error gives the empty string.
        String config = (String) getConfigCenterVal(CHECKRIGHTAPPIDS);
        if(WfUtils.isNotEmpty(config)) {
            try {
                JSONObject ret = JSON.parseObject(config);
                for (Map.Entry<String, Object> entry:ret.entrySet()) {
                    if(null != entry.getKey() && entry.getKey().equals(entityNumber)){
                        appId = String.valueOf(entry.getValue());
                        break;
                    }
                }
            }catch(Exception e) {
                logger.warn(WfUtils.getExceptionStacktrace(e));
            }
        }
        return appId;
    }

    /**
     * 是否从hitaskentity表查询待办耗时
     * 
     *
     * @return Boolean
     */
    public static Boolean isHiTaskSingleTableQuery() {
        try {
            Object val = getConfigCenterVal(SINGLETABLEQUERY);
            // Defaults to true: blank or exactly "true" selects the single-table query, any other
            // value disables it, and a read failure also returns true.
            return StringUtils.isBlank(val) || "true".equals(val);
        } catch (Exception e) {
            return true;
        }
    }

    public static Boolean isUpdateHiTaskToHiCommentComplete(){
    	try {
    		// Both repair markers must be exactly "true"; the second key is read only when the
    		// first one is.
    		return getBooleanConfigCenterVal(REPAIREHICOMMENTCOMPLETE) && getBooleanConfigCenterVal(REPAIREHICOMMENTDISPLAYPROPERTYCOMPLETE);
    	} catch (Exception e) {
    		return Boolean.FALSE;
    	}
    }

    public static Boolean isRepaireMsgReceiverComplete(){
        try {
            return getBooleanConfigCenterVal(REPAIREMSGRECEIVERCOMPLETE);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public static Boolean isRepaireMsgContentSummaryFinish(){
        try {
            return getBooleanConfigCenterVal(REPAIREMSGCONTENTSUMMARYFINISH);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }


    public static Boolean isEnableOtherLang(){
        try {
            return getBooleanConfigCenterVal(ISENABLEOTHERLANG);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public static boolean isEnableArchive() {
        try {
            return (Boolean) safeGetValue(WFARCHIVESERVICE);
        } catch (Exception e) {
            return false;
        }
    }

    public static Boolean isAllowExtendTaskFields(){
        try {
            return getBooleanConfigCenterVal(ALLWOEXTENDTASKBUSINESSFIELD);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public static Boolean isEnableHitaskBusinessFieldShow(){
        try {
            return getBooleanConfigCenterVal(ENABLEHITASKINSTBUSINESSFIELD);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public static String getNeedUpdateExtFieldEntitynumbers(){
        try {
            // Returns the raw text or null; a non-String value lands in the catch and also yields
            // null.
            return (String)getConfigCenterVal(NEEDUPDATEEXTFIELDENTITYNUMBERS);
        } catch (Exception e) {
            return null;
        }
    }
    public static Boolean isOpenUrl(){
    	try {
    		return getBooleanConfigCenterVal(OPENCHANNELEXTRALURLBYOPENURL);
    	} catch (Exception e) {
    		return Boolean.FALSE;
    	}
    }

    public static boolean isShowBillApprovalRecord(boolean pcShow){
        // The setting is a JSON object with "pc" and "mob" entries, and the chosen entry must be a
        // JSON boolean; an absent entry gives false, while a string such as "true" fails the
        // Boolean cast and the exception reaches the caller.
        String jsonKey = pcShow ? "pc" : "mob";
        Object value = getValueFromConfCenterJSON(SHOWBILLAPPROVALRECORD, jsonKey);
        return null == value ? false : ((Boolean)value).booleanValue();
    }
    
    /**
     * 是否优化群组流转消息的逻辑
     * 
     * @return
     */
    public static boolean isOptimizeLogicForLinkMessage(){
        Object value = getConfigCenterVal(OPTIMIZELOGICFORLINKMESSAGE);
        // Defaults to true when unset; a stored value is on only when it is exactly "true".
        return null == value ? true : "true".equals(value);
    }

    /**
     * 短信中是否需要显示连接地址
     * 
     *
     * @return
     */
    public static boolean isShowUrlInWFSmsMessgae(){
        boolean showUrl = true;
        // Starts from true and keeps it when the parameter cannot be read or cast, logging a
        // warning; an unset parameter also lands here because unboxing null throws.
        try {

            showUrl = (Boolean)safeGetValue(SHOWURLINWFSMSMSG);
        } catch (Exception e) {
            logger.warn(String.format("get isShowUrlInWFSmsMessgae system params is error: %s",WfUtils.getExceptionStacktrace(e)));
        }
        return showUrl;
    }
    
    public static String getVarsBlackList() {
        try {
    		return (String)getConfigCenterVal(VARBLACKLIST);
    	}catch(Exception e) {
    		return null;
    	}
    }
    
    /**
     * 是否开始工作日历（组织 / 流程版本开关）
     * 
     *
     * @return
     */
    public static boolean getIsOpenWorkCalendarForOrg(Long orgId){
    	try{
	    	// Same organization scoping as safeGetValue, but the caller may pass the organization:
	    	// a non-empty orgId is used directly, otherwise the current user's main organization
	    	// or the root organization. Any failure, including an unset parameter, gives false.
	    	AppParam param = new AppParam();
			param.setAppId("a479ec06000000ac");		
			if(WfUtils.isEmpty(orgId)) {
		    	String userId = RequestContext.get().getUserId();
		    	Long mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(userId));
		    	if(WfUtils.isEmpty(mainOrgId))
		    		param.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		    	else
		    		param.setOrgId(mainOrgId);
			}else {
				param.setOrgId(orgId);
			}
			param.setViewType("01");
			return (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(param, ISOPENWORKCALENDAR);
    	}        catch(Exception e) {
    		return false;
    	}
    }

    /**
     * Reads the same parameter as getIsOpenWorkCalendarForOrg but always scoped to the current
     * user's organization through safeGetValue.
     */
    public static boolean getIsOpenWorkCalendar(){
    	try {
    		return (Boolean) WfConfigurationUtil.safeGetValue(ISOPENWORKCALENDAR);
    	}catch(Exception e) {
    		return false;
    	}
    }
    
    public static boolean isAutoRepairSysErrorProcessInstances(){
		try {
	        Object val = getConfigCenterVal(ISAUTOREPAIRSYSERRORPROCESSINSTANCES);
            // Defaults to true when unset or on a read failure; a stored value must be exactly
            // "true" to stay on.
            return val != null ? "true".equals(val) : true;
		}catch(Exception e) {
			return true;
		}
    }

    public static boolean removeTimingLogImmediately(){
        boolean removeTimingLogImmediately = false;
        try {
            // Read failures keep the false default.
            removeTimingLogImmediately = getBooleanConfigCenterVal(REMOVINGTIMEJOBLOG);
        } catch (Exception e) {

        }
        return removeTimingLogImmediately;
    }
    
    /**
     * The API permission switches from here to disableServiceApiPer all use the strict "true"
     * comparison of getBooleanConfigCenterVal, so each stays off unless exactly "true" is stored.
     */
    public static boolean disableCheckV2Api() {
    	 try {
    	        return getBooleanConfigCenterVal(DISABLEAPIPERM);
    	    } catch (Exception e) {
    	        return false;
    	    }
    }

    public static boolean disableCheckV1Api() {
       try {
           return getBooleanConfigCenterVal(DISABLEAPIPERMV1);
       } catch (Exception e) {
           return false;
       }
   }
    public static boolean disableCheckApiOrgPer() {
        try {
            return getBooleanConfigCenterVal(DISABLEAPIORGPERM);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean disableServiceApiPer() {
        try {
            return getBooleanConfigCenterVal(SERVICEAPIDISABLE);
        } catch (Exception e) {
            return false;
        }
    }
    public static int getRepairSysErrorProcessInstancesSize() {
    	try {
    		// Non-numeric, empty or missing values give 0; numeric text such as "200" gives 200.
    		Object obj = getConfigCenterVal(REPAIRSYSERRORPROCESSINSTANCESSIZE);
            if (obj != null && WfUtils.isNotEmptyString(obj)) {
            	return Integer.parseInt((String)obj);
            }
            return 0;
    	}catch(Exception e) {
    		return 0;
    	}
    }
    public static boolean firstAddressAssignPersonProcess() {
    	try {
			return getBooleanConfigCenterVal(FIRSTADDRESSASSIGNPERSONPROCESS);
		}catch(Exception e) {
			return false;
		}
    }
    public static boolean getKeepUndealTask(){
		try{
			return getBooleanConfigCenterVal(KEEPUNDEALTASK);
		}catch(Exception e) {
			return Boolean.FALSE;
		}
    }
    
	public static boolean isAutoRepairSysErrorRecordJob(){
		try {
			return getBooleanConfigCenterVal(ISAUTOREPAIRSYSERRORRECORDJOB);
		}catch(Exception e) {
			return false;
		}
    }
    /**
     * 是否开启工作日历
     * *
     * @return
     */
    public static boolean enableWorkCalendar() {
        try {
            // Separate configuration-center switch, independent of the isopenworkcalendar
            // application parameter read by getIsOpenWorkCalendar.
            return getBooleanConfigCenterVal("workflow.enable.workCalendar");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEnableLockForUpdateConcurrentData() {
        try {
            return getBooleanConfigCenterVal(ENABLELOCKFORUPDATECONCURRENTDATA);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNeedRestart(){
		try {
			return getBooleanConfigCenterVal(RESTART);
		}catch(Exception e) {
			return false;
		}
	}

	public static boolean restartAddressByTime(){
		try {
			return getBooleanConfigCenterVal(RESTARTADDRESSBYTIME);
		}catch(Exception e) {
			return false;
		}
	}

	public static String getAllowHtmlATagChannels(){
        try {
            return (String)getConfigCenterVal(ALLOWHTMLTAGCHANNELS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the threshold as raw text or null; parsing is left to the caller.
     */
    public static String getSendEvtMqThreshold(){
        try {
            return (String)getConfigCenterVal(ENGINESENDEVTTHRESHOLD);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isEvtNeedSubApp(){
        try {
            return getBooleanConfigCenterVal(ENGINEIFNEEDSUBAPP);
        } catch (Exception e) {
            return false;
        }
    }
    public static boolean rejectToBackAndRecalculationParticipant(){
        try {
            return getBooleanConfigCenterVal(REJECTTOBACKANDRECALCULATIONPARTICIPANT);
        } catch (Exception e) {
            return false;
        }
    }
    
	public static boolean rejectToBackAndAutomaticProcessingFailure(){
		try {
			return getBooleanConfigCenterVal(REJECTTOBACKANDAUTOMATICPROCESSINGFAILURE);
		} catch (Exception e) {
		    return false;
		}
	}

	/**
	 * 引擎级别的，当撤回流程到单据节点时，整个流程任务都跳转到单据节点
	 * 默认false 不需要全部跳转到单据，仅仅撤回一个分支
	 * @return
	 */
	public static boolean isBillWithdrawJumpToUserNode(){
		// Unset or empty means false; otherwise Boolean.parseBoolean decides, ignoring case.
		Object val = getConfigCenterVal(BILLWITHDRAWJUMPTOUSERNODE);
		if(null != val && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		}else{
			return false;
		}
	}
    public static int getAllowQueryDevopsIndicatorCount() {
        try {
            // Zero stands for unset, empty or unparsable.
            Object count = getConfigCenterVal(ALLOWSELECTDEVOPSINDICATORCOUNT);
            if (count != null && WfUtils.isNotEmptyString(count)) {
                return Integer.parseInt((String)count);
            }
            return 0;
        }catch(Exception e) {
            return 0;
        }
    }
    public static int getAllowOnceQueryDevopsIndicatorCount() {
        try {
            Object count = getConfigCenterVal(ALLOWONCEQUERYDEVOPSINDICATORCOUNT);
            // Unset, empty or non-numeric settings all end in 0, either through the empty check or
            // through the catch.
            if (WfUtils.isNotEmptyString(count)) {
                return Integer.parseInt((String)count);
            }
            return 0;
        }catch(Exception e) {
            return 0;
        }
    }
    
    
    public static boolean disableApprovalRecordOptimization() {
    	// Unset or empty gives false; otherwise Boolean.parseBoolean decides.
    	Object val = getConfigCenterVal(DISABLEAPPROVALRECORDOPTIMIZATION);
		if(null != val && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		}else{
			return false;
		}
	}

    public static boolean ifNeedAddUrgentQueue(Long eventId) {
        try {
            // An empty event id never matches; otherwise the setting is a comma-separated id list
            // compared by exact text, so "12,34" matches event 34 while "12, 34" does not.
            if(WfUtils.isEmpty(eventId)) return false;
            Object quickEventQueue = WfConfigurationUtil.getConfigCenterVal(EvtConfigurationUtil.URGENTEVENTQUEUE);
            if (quickEventQueue == null || !WfUtils.isNotEmptyString(quickEventQueue)){
                return false;
            }
            List<String> result =
                    Arrays.asList(((String)quickEventQueue).split(","));
            return result.contains(eventId.toString());
        }catch(Exception e) {
            logger.warn(String.format("get quickEventQueue system params is error: %s", WfUtils.getExceptionStacktrace(e)));
            return false;
        }
    }
    
    public static boolean enableGetCommentFromBasedata() {
    	Object val = getConfigCenterVal(ENABLEGETCOMMENTFROMBASEDATA);
		// Unset or empty gives false; otherwise Boolean.parseBoolean decides.
		if(val == null || !WfUtils.isNotEmptyString(val)) {
			return false;
		}
		
		return Boolean.parseBoolean(val.toString());
	}

	public static boolean getDisableParseLogCollect() {
		try{
			return getBooleanConfigCenterVal(DISABLERUNTIMEPARSELOGCOLLECT);
		}catch(Exception e) {
			return false;
		}
    }
	
	/**
	 * 驳回到节点时不再重新寻址
	 * @return
	 */
	@Deprecated
	public static boolean isNeedRestartByRejectBackToNode(){
		try{
			// Returns the flag stored under the not-restart key, the same value
			// isNotNeedRestartByRejectBackToNode returns.
			return getBooleanConfigCenterVal(NOTRESTARTBYREJECTBACKTONODE);
		}catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * 驳回到节点时不再重新寻址
	 * @return
	 */
	public static boolean isNotNeedRestartByRejectBackToNode(){
		try{
			return getBooleanConfigCenterVal(NOTRESTARTBYREJECTBACKTONODE);
		}catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * 是否允许单据在审批后提交反审批应用回到流程节点
	 * @return
	 */
	public static boolean isAllowBillUnsubmitAfterUserNode(){
		try{
			// Application-parameter flag; missing or non-Boolean values end in the catch and give
			// false.
			return (Boolean) safeGetValue(ALLOWBILLUNSUBMITAFTERUSERNODE);
		}catch(Exception e) {
			return false;
		}
	}

	/**
	 * 流程撤回是否使用之前老逻辑
	 * @return
	 */
	public static boolean userOldWithdraw(){
		try{
			return getBooleanConfigCenterVal(USEROLDWITHDRAW);
		}catch(Exception e) {
			return false;
		}
	}

	public static boolean isDirectlyClearJob() {

		Object val = getConfigCenterVal(DIRECTLY_CLEAR_JOB);
		if(val != null && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		}

		return false;
	}
	
	public static boolean isTaskBusinessFieldSupportBigIntField(){
		try{
			Object val = getConfigCenterVal(BUSINESSFIELDISSUPPORTBIGINTFIELD);
            // Only the exact String "true" enables it; read failures give false.
            return "true".equals(val) ? true : false;
		}catch(Exception e) {
			return false;
		}
	}
	
	public static boolean isEnableDevopsDataCollected() {
        try {
            Object val = getConfigCenterVal(ISENABLEDEVOPSDATACOLLECTED);
            // Defaults to true when unset or on a read failure; once set, only the exact text
            // "true" keeps collection on.
            return val == null || "true".equals(val);
        } catch (Exception e) {
            return true;
        }
    }
	
    public static int getMaximumOfCyclesNumber() {
        try {
            // Callers receive -1 for unset, empty or non-numeric settings.
            Object maximum = getConfigCenterVal(MAXIMUMOFCYCLESNUMBER);
            if (maximum != null && WfUtils.isNotEmptyString(maximum)) {
                return Integer.parseInt((String)maximum);
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

	public static boolean useCleanFrame(){
		Object val = getConfigCenterVal(USE_CLEAN_FRAME);
		if(val != null && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		}
		return false;
	}

	public static boolean diableUseQuantitySummary(){
		boolean disableUseQuantitySummary = false;
		try {
			// Uses Boolean.parseBoolean on the text; a non-String value or read failure is logged
			// and leaves false.
			Object ret = getConfigCenterVal(MSG_DISABLEUSEQUANTITYSUMMARY);
			if(ret != null) {
				disableUseQuantitySummary = Boolean.parseBoolean((String)ret);
			}
		}catch(Exception e) {
			logger.warn("diableUseQuantitySummary function has exception:" + WfUtils.getExceptionStacktrace(e));
		}
		return disableUseQuantitySummary;
	}
    
	/**
	 * 用户登录时是否矫正系统事件的役务数据
	 * @return
	 */
	public static boolean canCorrectLoginUserQSInfos(){
		// Starts from true, so correction stays on unless a stored value does not parse as true.
		boolean canCorrectQSInfos = true;
		try {
			Object ret = getConfigCenterVal(MSG_ISCORRECTQSINFOSBYLOGIN);
			if(ret != null) {
				canCorrectQSInfos = Boolean.parseBoolean((String)ret);
			}
		}catch(Exception e) {
			logger.warn("isCorrectQSInfosByLogin has exception:" + WfUtils.getExceptionStacktrace(e));
		}
		return canCorrectQSInfos;
	}
	
	/**
	 * 获取用户登录时修复系统事件的役务数据的用户配置
	 * @return
	 */
	public static String getLoginUserCorrectConfig(){
		try {
			// Returns the raw text or null; a non-String value fails the cast, is logged and also
			// yields null.
			Object ret = getConfigCenterVal(MSG_CORRECTUSERQSINF);
			if(ret == null) {
				return null;
			}
			return (String)ret;
		}catch(Exception e) {
			logger.warn("getUserLoginCorrectConfig function has exception:" + WfUtils.getExceptionStacktrace(e));
		}
		return null;
	}
	
	/**
	 * 矫正系统事件已办数据开关
	 * @return
	 */
	public static boolean isCorrectHandleQSData(){
		boolean correctHandledQSData = false;
		try {
			Object ret = getConfigCenterVal(MSG_CORRECTHANDLEDQS);
			if(ret != null) {
				correctHandledQSData = Boolean.parseBoolean((String)ret);
			}
		}catch(Exception e) {
			logger.warn("isCorrectHandleQSData has exception:" + WfUtils.getExceptionStacktrace(e));
		}
		return correctHandledQSData;
	}
	
	/**
	 * 是否开启消息中心异步补偿
	 * @return
	 */
	public static boolean canAsyncCompensationEnable(){
		boolean isCompensationEnable = true;
		try {
			Object ret = getConfigCenterVal(MSG_ISASYNCCOMPENSATIONENABLE);
			if(ret != null) {
				isCompensationEnable = Boolean.parseBoolean((String)ret);
			}
		}catch(Exception e) {
			logger.warn("canAsyncCompensationEnable has exception:" + WfUtils.getExceptionStacktrace(e));
		}
		return isCompensationEnable;
	}

	/**
	 * 消息中心转单提交异步补偿是否开启
	 * @return
	 */
	public static boolean canCompensationOfDelegateAndFile() {
		boolean isCompensationOfDelegateAndFile = false;
		try {
			Object ret = getConfigCenterVal(MSG_ISCOMPENSATIONDELEGATEANDFILE);
			if(ret != null) {
				isCompensationOfDelegateAndFile = Boolean.parseBoolean((String)ret);
			}
		}catch(Exception e) {
			logger.warn("isCompensationOfDelegateAndFile has exception:" + WfUtils.getExceptionStacktrace(e));
		}
		return isCompensationOfDelegateAndFile;
	}
	
	/**
	 * 获取消息中心可以处理的最大役务数据量
	 * @return
	 */
	public static int getMaxDealQSInfos(){
		// Defaults to 500000; non-numeric text is logged as a warning and the default kept.
		int max_dealQSInfosCount = 500000;
		try {
			Object ret = getConfigCenterVal(MSG_MAXDEALQSINFOSCOUNT);
			if(ret != null) {
				max_dealQSInfosCount = Integer.parseInt((String)ret);
			}
		}catch(Exception e) {
			logger.warn("getMaxDealQSInfos function has exception:" + WfUtils.getExceptionStacktrace(e));
		}
		return max_dealQSInfosCount;
	}

    
    /**
	 * 是否降级处理，例行检测等
	 * 
	 * @param executionId
	 * @return true：降级
	 */
    public static boolean ifNeedDegrade(Long executionId) {
		try {
			// Same comma-separated exact-text id matching as ifNeedAddUrgentQueue, read from
			// bec.engine.ifNeedDegrade; failures give false.
			if (WfUtils.isEmpty(executionId))
				return false;
			Object executionIds = WfConfigurationUtil.getConfigCenterVal("bec.engine.ifNeedDegrade");
			if (executionIds == null || !WfUtils.isNotEmptyString(executionIds)) {
				return false;
			}
			List<String> result = Arrays.asList(((String) executionIds).split(","));
			return result.contains(executionId.toString());
		} catch (Exception e) {
			return false;
		}
	}
    
    public static boolean ifMoveToHiJob() {
		try {
			Object ifMoveToHiJob = WfConfigurationUtil.getConfigCenterVal(EvtConfigurationUtil.IFMOVEHIJOB);
			// Defaults to true when unset or blank after trimming; otherwise Boolean.parseBoolean
			// decides, and read failures also give true.
			if (ifMoveToHiJob == null || ifMoveToHiJob.toString().trim().length() <= 0) {
				return true;
			}
			return Boolean.parseBoolean((String) ifMoveToHiJob);
		} catch (Exception e) {
			return true;
		}
	}
    
    public static boolean ifEvtOpreationCatchAllErr() {
		try {
			Object ifMoveToHiJob = WfConfigurationUtil.getConfigCenterVal("bec.engine.ifEvtOpreationCatchAllErr");
			// Blank or unset gives false; otherwise Boolean.parseBoolean on the text decides.
			if (ifMoveToHiJob == null || ifMoveToHiJob.toString().trim().length() <= 0) {
				return false;
			}
			return Boolean.parseBoolean((String) ifMoveToHiJob);
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Returns the raw configuration-center object, or null on failure; interpreting it is left to
	 * the caller.
	 */
	public static Object getAsyncMessageBeginCollectTime() {
		try {
			return getConfigCenterVal(WFDEVOPSASYNCMESSAGETIMINGSTARTTIME);
		}catch (Exception e) {
			return null;
		}
	}

	public static boolean enableZipProcessData(Long processDefinitionId){
		try {
			// The whole setting is trimmed and split on commas but the pieces are not, so "1,2"
			// matches id 2 while "1, 2" does not.
			if(WfUtils.isEmpty(processDefinitionId)){
				return false;
			}
			Object procDefIdsObject = WfConfigurationUtil.getConfigCenterVal(ENABLED_ZIP_PROCDEFID);
			if(procDefIdsObject == null){
				return  false;
			}
			List<String> enabledZipProcDefIds = Arrays.asList(procDefIdsObject.toString().trim().split(","));
			return enabledZipProcDefIds.contains(String.valueOf(processDefinitionId));
		}catch (Exception e){
			return  false;
		}
	}

	public static List<Long> getEnableZipProcess(){
		List<Long> result = new ArrayList<>(10);
		try {
			Object procDefIdsObject = WfConfigurationUtil.getConfigCenterVal(ENABLED_ZIP_PROCDEFID);
			if(procDefIdsObject != null){
				// Each piece is trimmed and empty pieces skipped, so "1, 2,,3" gives [1, 2, 3]. A
				// non-numeric piece throws inside the loop; the catch logs it and returns the ids
				// parsed before it, so "1,x,3" gives [1].
				List<String> enabledZipProcDefIds = Arrays.asList(procDefIdsObject.toString().trim().split(","));
				for (String procDefId :enabledZipProcDefIds) {
					if (WfUtils.isNotEmpty(procDefId)) {
						result.add(Long.valueOf(procDefId.trim()));
					}
				}
			}
		}catch (Exception e){
			logger.warn(String.format("get enabledZipProcDefId system params is error: %s", WfUtils.getExceptionStacktrace(e)));
		}
		return result;
	}

	/**
	 * 获取允许修改值的属性
	 * @return
	 */
	public static Set<String>  getAllowChangeProperties(){
		Set<String> allowChangeProperties = new HashSet<>(10);
		try {
			Object allowChangePropertiesObject = WfConfigurationUtil.getConfigCenterVal(ALLOW_CHANGE_VALUE_PROPERTIES);
			if(allowChangePropertiesObject != null){
				// Pieces are added untrimmed, so "a, b" stores "a" and " b"; repeated names
				// collapse in the set.
				List<String> allowChangePropertyList = Arrays.asList(allowChangePropertiesObject.toString().trim().split(","));
				for ( String property :allowChangePropertyList) {
					allowChangeProperties.add(property);
				}
			}
		}catch (Exception e){
			logger.warn(String.format("get allowChangeValueProperties system params is error: %s", WfUtils.getExceptionStacktrace(e)));
		}
		return allowChangeProperties;
	}

    public static int getMaxSizeOfMultiInstances() {
        try {
            Object maximum = getConfigCenterVal(KEY_MULTIINSTMAXSIZE);
            // 20 is returned for unset, empty or non-numeric settings.
            if (maximum != null && WfUtils.isNotEmptyString(maximum)) {
                return Integer.parseInt((String)maximum);
            }
            return 20;
        } catch (Exception e) {
            return 20;
        }
    }

	public static int[] getBecTransformConfig(){
		try {
			Object ret = getConfigCenterVal(BECENGINETRANSFORM);
			if(ret != null) {
				String config = (String)ret;
				// Exactly two comma-separated integers override the defaults, so "3,600" gives {3,
				// 600}; any other count such as "3" or "3,600,9" yields {5, 1800}, and a
				// non-numeric part is logged before the same default is returned.
				String[] configs = config.split(",");
				if(configs != null && configs.length == 2){
					return new int[]{Integer.parseInt(configs[0]), Integer.parseInt(configs[1])};
				}
			}
		}catch(Exception e) {
			logger.warn("getBecTransformConfig function has exception:" + WfUtils.getExceptionStacktrace(e));
		}
		return new int[]{5, 1800};
	}

	public static int getMaximumOfPksInPageCache() {
		try {
			Object maximum = getConfigCenterVal(MAXIMUMOFPKSINPAGECACHE);
			if (maximum != null && WfUtils.isNotEmptyString(maximum)) {
				// 1000 is returned for unset, empty or non-numeric settings.
				return Integer.parseInt((String)maximum);
			}
			return 1000;
		} catch (Exception e) {
			return 1000;
		}
	}

	public static boolean enableSeparateStorage() {
		Object val = getConfigCenterVal(SEPARATESTORAGEMASTERSWITCH);
		// Defaults to true when unset or empty; a stored value goes through Boolean.parseBoolean.
		if(null != val && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		}else{
			return true;
		}
	}

	public static boolean judgeBizFlowWhenAssignPerson(){
		return getBooleanConfigCenterVal(JUDGEBIZFLOWWHENASSIGNPERSON);
	}

	public static String getRetryErrorCodes(){
		Object val = getConfigCenterVal(RETRYERRORCODES);
		// Unset means the empty string rather than null; the same holds for the two retry getters
		// below, and a non-String value throws ClassCastException.
		return val == null ? "" : (String)val;
	}

	public static String getRetryErrorMsgs(){
		Object val = getConfigCenterVal(RETRYERRORMSG);
		return val == null ? "" : (String)val;
	}

	public static String getAlwaysRetryErrorCode(){
		Object val = getConfigCenterVal(ALWAYSRETRYERRORCODE);
		return val == null ? "" : (String)val;
	}

	public static int getAlwaysRetryCount(){
		Object val = getConfigCenterVal(ALWAYSRETRYCOUNT);
		if(val == null){
			return 0;
		}

		try {
			// Unset gives 0; non-numeric text is logged at error level and also gives 0.
			return Integer.parseInt((String)val);
		}catch (Exception e){
			logger.error(e.getMessage());
			return 0;
		}
	}
	
	public static int getDevopsIndicatorRetentionDays() {
		// Retention defaults to one day; non-numeric text is logged and leaves that default.
		int retentionDays = 1;
		try {
			Object ret = getConfigCenterVal(WFDEVOPSINDICATORRETENTIONDAYS);
			if(ret != null) {
				retentionDays= Integer.parseInt((String)ret);
			}
		}catch(Exception e) {
			logger.warn("getDevopsIndicatorRetentionDays function has exception:" + WfUtils.getExceptionStacktrace(e));
		}
		return retentionDays;
	}

	public static Boolean isEnableMsgBecEvent(){
		try {
			return getBooleanConfigCenterVal(ENABLEMSGBECEVENT);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	public static Object getDevopsEnbleIndicatorGroupsModel() {
		try {
			return getConfigCenterVal(WFDEVOPSENABLEGROUPSMODEL);
		}catch(Exception e) {
			return null;
		}
	}

	public static boolean canRunBusinessEvent() {
		// Global configuration decides first with an exact "true" comparison; only when it is
		// absent is the configuration center read with Boolean.parseBoolean, and an unset or empty
		// value there gives true.
		Object obj = ConfigServiceHelper.getGlobalConfiguration(BUSINESSEVENTSTART);
		if (obj != null) {
			return "true".equals(obj);
		}
		Object val = getConfigCenterVal(BUSINESSEVENTSTART);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		} else {
			return true;
		}
	}

	public static boolean disablePreComputeParticipantPosition() {
		try {
			return getBooleanConfigCenterVal(DISABLEPRECOMPUTEPARTICIPANTPOSITION);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

    public static Boolean ifSendMqDirect() {
        try {
        	return getBooleanConfigCenterVal(IFSENDMQDIRECT);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }
    
    public static boolean ifShowFormOperation() {
		try {
			// Blank or unset gives false; otherwise Boolean.parseBoolean on the text decides.
			Object ifShowFormOperation = WfConfigurationUtil.getConfigCenterVal("workflow.engine.ifShowFormOperation");
			if (ifShowFormOperation == null || ifShowFormOperation.toString().trim().length() <= 0) {
				return false;
			}
			return Boolean.parseBoolean((String) ifShowFormOperation);
		} catch (Exception e) {
			return false;
		}
	}
    
	/**
	 * 不使用新的SQL方式查询流程任务等
	 * 
	 * 
	 * @return
	 */
	public static boolean isNotQueryByNewSql() {
		try {
			return getBooleanConfigCenterVal(ISNOTQUERYDATABYNEWSQL);
		} catch (Exception e) {
			return false;
		}
	}

    public static boolean isEnableNewPartRelationForm() {
        try {
            Object val = getConfigCenterVal(ENABLENEWRARTRELATIONFORM);
            // Defaults to true when unset; a read failure, unlike the unset case, returns false.
            return val == null || "true".equals(val);
        } catch (Exception e) {
            return false;
        }
    }

	public static boolean ifNeedAddSlowQueue(Long eventId) {
		try {
			if (WfUtils.isEmpty(eventId))
				return false;
			// Same comma-separated exact-text event id matching as ifNeedAddUrgentQueue, using the
			// slow queue key from EvtConfigurationUtil.
			Object slowEventQueue = WfConfigurationUtil.getConfigCenterVal(EvtConfigurationUtil.SLOWEVENTQUEUE);
			if (slowEventQueue == null || !WfUtils.isNotEmptyString(slowEventQueue)) {
				return false;
			}
			List<String> result = Arrays.asList(((String) slowEventQueue).split(","));
			return result.contains(eventId.toString());
		} catch (Exception e) {
			return false;
		}
	}
/**
* 是否需要把当前事件降级成低速，从而进入低速队列执行
*
* @param eventId
* @return
*/
	public static boolean ifNeedDownGrade(Long eventId) {
		try {
/**
* 1、eventId空的处理
*/
			if (WfUtils.isEmpty(eventId)) {
				return false;
			}
/**
* 2、获取配置的事件id，如果没找到配置的事件id，就整体返回false，后边不需要执行了
*/
			Object downGradeQueue = WfConfigurationUtil.getConfigCenterVal("bec.engine.downGradeQueue");
			if (downGradeQueue == null || !WfUtils.isNotEmptyString(downGradeQueue)) {
				return false;
			}
			// The list holds the start hour, the end hour and then event ids, as in
			// "8,18,1001,1002"; with fewer than three entries the method returns false.
			List<String> result = Arrays.asList(((String) downGradeQueue).split(","));
/**
* 3、判断时间区间，前两项为起止小时
*/
			if (result.size() < 3) {
				return false;
			}
			// Uses the server's local clock through LocalDateTime.now().
			int hour= LocalDateTime.now().getHour();
			int low= Integer.parseInt(result.get(0));
			int high=Integer.parseInt(result.get(1));
			// The hour window excludes both ends: with 8 and 18, hours 9 to 17 pass while 8 and 18
			// return false. A start hour not below the end hour, such as "22,6", never passes.
			if(low>=hour||hour>=high){
				return false;
			}
/**
* 4、判断事件id是否命中配置
*/
			return result.contains(eventId.toString());
		} catch (Exception e) {
			return false;
		}
	}

	public static Boolean isUpdateTaskToParticipantComplete() {
		try {
			return getBooleanConfigCenterVal(REPAIREIDENTITYLINKCOMPLETE);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	public static Boolean isUpdateTaskHandleLogComplete() {
		try {
			return getBooleanConfigCenterVal(REPAIRETASKHANDLELOGCOMPLETE);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	public static boolean isRepairWorkflowRoleIncludeAdminSubComplete() {
		try {
			// Unset gives false; otherwise Boolean.parseBoolean decides, and failures are logged
			// as warnings.
			Object val = WfConfigurationUtil.getConfigCenterVal(ISREPAIRWORKFLOWROLEINCLUDEADMINSUBCOMPLETE);
			if (val == null) {
				return false;
			} else {
				return Boolean.parseBoolean(val.toString());
			}
		} catch (Exception e) {
			logger.warn(String.format("isRepairWorkflowRoleIncludeAdminSubComplete_error : %s", WfUtils.getExceptionStacktrace(e)));
			return false;
		}
	}

    public static boolean isTrustHandle() {
        try {
            return getBooleanConfigCenterVal(ISTRUSTHANDLE);
        }catch (Exception e){
            return Boolean.FALSE;
        }
    }

	public static boolean expireSendMsgCarryUrl() {
		try {
			// Defaults to true; only text that trims to "false" in any case disables it, and a
			// non-String value lands in the catch, which also returns true.
			Object configCenterVal = getConfigCenterVal(EXPIRESENDMSGCARRYURL);
			if (configCenterVal == null) {
				return true;
			}
			String trim = ((String) configCenterVal).trim();
			if ("false".equalsIgnoreCase(trim)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	public static boolean isHideCompensateTaskConfig() {
		// Defaults to true when unset or empty; a stored value goes through Boolean.parseBoolean.
		Object val = WfConfigurationUtil.getConfigCenterVal(HIDECOMPENSATETASKCONFIG);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		} else {
			return true;
		}
	}

	public static boolean canWithdrawWhenRejectToUserTask(){
		try {
			// Either the configuration-center flag or the allowwithdrawusertask application
			// parameter enables it. The parameter is read only when the flag is false, and a
			// missing parameter then ends in the catch with false.
			return getBooleanConfigCenterVal(CANWITHDRAWWHENREJECTTOUSERTASK)
					|| (Boolean)safeGetValue(ALLOWWITHDRAWUSERTASK);
		}catch (Exception e){
			return false;
		}
	}
	public static boolean isJumpEmbeddedPageByBillType(){
		Object value = getConfigCenterVal(JUMPEMBEDDEDPAGEBYBILLTYPE);
		// Logs the computed answer at info level on every call and then evaluates the same
		// expression again for the return.
		logger.info("isJumpEmbeddedPageByBillType:" + (null == value ? false : "true".equals(value)));
		return null == value ? false : "true".equals(value);
	}

	public static boolean isResetGroupName() {
		try {
			Object configCenterVal = getConfigCenterVal(GROUPNAMEFORAPPROVALRECORD);
			// Any configured value, whatever its content, turns this on; only a value that
			// WfUtils.isNotNullObject rejects gives false.
			if(!WfUtils.isNotNullObject(configCenterVal)){
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

    public static boolean notSaveByVerifySql() {
        try {
			return getBooleanConfigCenterVal(BYVERIFYSQL);
        } catch (Exception e) {
            return false;
        }
	}
	
	/**
	 * Unset or empty gives false; otherwise Boolean.parseBoolean decides.
	 */
	public static boolean isCalculateCrossTenant(){
		Object val = getConfigCenterVal(ISCALCULATECROSSTENANT);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		} else {
			return false;
		}
	}
	
	/**
	 * 开启节点满足拆分条件的补充规则
	 * @return
	 */
	public static boolean enableForkJoinMeetingSupplementaryRules() {
		try {
			// Defaults to true when unset or on a read failure; a stored value must be exactly
			// "true".
			Object val = getConfigCenterVal(FORKJOINMEETINGSUPPLEMENTARYRULES);
			return val == null || "true".equals(val);
		} catch (Exception e) {
			return true;
		}
	}

	public static String getCrossTenantEntityNumberWhiteList(){
		try {
			// String.valueOf turns an unset setting into the text "null" rather than a null
			// reference, so callers splitting the result can receive that word.
			return String.valueOf(getConfigCenterVal(CROSSTENANTENTITYNUMBERWHITELIST));
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void updateCrossTenantEntityNumberWhiteList(String entityNumber){
		String entityNumberWhiteList = CROSSTENANTENTITYNUMBERWHITELIST;
		// Reads the single wf_confcenter row for the whitelist key; when none exists, a new row is
		// built in memory with the key set, so the save below stores it.
		QFilter selectValueFilter = new QFilter(KEYWORD, "=", entityNumberWhiteList);
		QFilter[] selectValueFilters = { selectValueFilter };
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter", "id,value", selectValueFilters);
		if (dynamicObject == null) {
			dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
			dynamicObject.set(KEYWORD, entityNumberWhiteList);
		}
		String value = dynamicObject.getString(VALUE);
		// Append-once rule: an empty stored value becomes the entity number itself, and an
		// existing list gets ",entityNumber" only if that exact entry is absent. For "a,b", adding
		// "c" gives "a,b,c" and adding "b" leaves "a,b"; the row is saved in both cases.
		if (StringUtils.isBlank(value)) {
			value = entityNumber;
		} else {
			Collection<String> whiteList = Arrays.asList(value.split(","));
			if (!whiteList.contains(entityNumber)) {
				value = String.format("%s,%s", value, entityNumber);
			}
		}
		dynamicObject.set(VALUE, value);
		DynamicObject[] dynObjs = { dynamicObject };
		SaveServiceHelper.save(dynObjs);
	}

	public static boolean retryIfSlowQueue() {
		try {
			return getBooleanConfigCenterVal(RETRYSLOWQUEUE);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 是否忽略动态表子实体的个数不一致
	 * @return
	 */
	public static boolean isAllowLengthThanSpecified() {
		try {
			return getBooleanConfigCenterVal(ALLOWDYNAMICFORMVALUETHANSPECIFIED);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 单据列表是否开启审批入口
	 * @return
	 */
	public static boolean isOpenApprovalForDocumentList() {
		try {
			return getBooleanConfigCenterVal(APPROVALFORDOCUMENTLIST);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean existsDelegateAndNotTransfer() {
		try {
			return getBooleanConfigCenterVal(EXISTSDELEGATEANDNOTTRANSFER);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean subProcDisplayTerminateDecisionScene(){
		// Unset or empty gives false; otherwise Boolean.parseBoolean decides.
		Object val = getConfigCenterVal(SUBPROCDISPLAYTERMINATEDECISIONSCENE);
		if (null != val && WfUtils.isNotEmptyString(val)) {
			return Boolean.parseBoolean(val.toString());
		} else {
			return false;
		}
	}

    public static boolean isNonRecursionFindTargetParticipant() {
        try {
            return getBooleanConfigCenterVal(ISNONRECURSIONFINDTARGETPARTICIPANT);
        } catch (Exception e) {
            return false;
        }
    }

}
