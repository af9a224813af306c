/*
 * Holds one workflow task as a runtime entity whose persisted columns all live in the inherited
 * dynamicObject, read and written through the column-name constants below. It can be built empty
 * with defaults, wrapped around a loaded DynamicObject, or rebuilt from a historic task record.
 * Related objects (execution, process instance, parent task, identity links, variables) are
 * fetched lazily through the current CommandContext on first use and cached in fields.
 * Participant-name changes are written both here and to the matching historic task, so the two
 * stay in step. getPersistentState gives the snapshot of tracked columns, and setDisplay and
 * setTaskState also log their changes in attributeModifyRecords.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.task.AttributeModifyRecord;
import kd.bos.workflow.engine.task.IdentityLink;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * Runtime task entity that is also a variable scope. Its parent scope is its execution when that
 * execution is one of the two VariableScopeImpl subclasses handled in getParentVariableScope. It
 * is marked for script access, and its KSMethod getters are the members exposed that way.
 */
@KSObject
public class TaskEntityImpl extends VariableScopeImpl implements TaskEntity, Serializable {

	/**
	 * Fixed serial version so serialized tasks stay readable while the class layout matches.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Cache for the process-instance execution; filled by getProcessInstance from
	 * getProcessInstanceId, or set directly.
	 */
	protected ExecutionEntity processInstance;
	
	/**
	 * Cache for the task's execution; filled lazily by getExecution and used as the parent
	 * variable scope.
	 */
	protected ExecutionEntity execution;
	
	/**
	 * Cache for the parent task; filled by getParentTaskInstance when getParentTaskId is not
	 * empty.
	 */
	protected TaskEntity parentTaskInstance;
	
	/**
	 * Set to true once getIdentityLinks has loaded the links for this task id; nothing in this
	 * class sets it back to false.
	 */
	protected boolean identityLinksInitialized;
	
	/**
	 * Identity links of this task; replaced by the loaded list on the first getIdentityLinks call,
	 * so the initial empty list is only seen through this field before that.
	 */
	private List<IdentityLinkEntity> taskIdentityLinkEntities = new ArrayList<IdentityLinkEntity>();

	/**
	 * Name of the event currently being handled for this task; kept only in memory and not written
	 * to dynamicObject.
	 */
	protected String eventName;
	
	/**
	 * Listener currently running for this task; held in memory only, like eventName.
	 */
	protected ActivitiListener currentActivitiListener;

	/**
	 * Implementation string of the workflow plugin currently running, paired with wfPluginParams;
	 * neither is persisted.
	 */
	private String wfPlugin;
	
	/**
	 * Parameters of the current workflow plugin; stored by reference as given to
	 * setCurrentWFPluginParams.
	 */
	private Map<String, Object> wfPluginParams;

	/**
	 * Variables handed in by a query through setQueryVariables; getTaskLocalVariables and
	 * getProcessVariables read only this list, not the lazily loaded variable map.
	 */
	private List<VariableInstanceEntity> queryVariables;
	
	/**
	 * Once forceUpdate sets it, getPersistentState adds an extra entry, so that snapshot differs
	 * from one taken before the call.
	 */
	protected boolean forcedUpdate;

	/**
	 * True only for tasks built by the HistoricTaskInstanceEntity constructor; exposed through
	 * isFromHistory.
	 */
	private boolean fromHistory = false;

	// db table columns
	public static final String SENDERNAME = "senderName";
	/**
	 * Column names of the task record in dynamicObject. Every getter and setter below goes through
	 * these keys, so renaming one changes which column is read and written.
	 */
	public static final String SENDERID = "senderId";
	public static final String STARTERNAME = "startName";
	public static final String STARTNAMEFORMAT = "startnameformat";
	public static final String SENDERNAMEFORMAT = "sendernameformat";
	public static final String STARTERID = "starterId";
	public static final String HANDLESTATE = "handleState"; // 待办还是已办
	public static final String PROCESSINGMOBILEPAGE = "processingMobilePage";//业务跟踪页面
	public static final String PROCESSINGPAGE = "processingPage";//业务单据页面
	public static final String YZJGROUPID = "yzjGroupId"; // 云之家-群
	public static final String EXECUTIONTYPE = "executionType";//执行类型
	public static final String BUSINESSKEY = "businessKey";//单据唯一标识
	public static final String SUBJECT = "subject";
	public static final String ENTITYNAME = "entityName";
	public static final String BILLTYPE = "billType";
	public static final String ENTITYNUMBER = "entityNumber";
	public static final String DISPLAY = "display";
	
	public static final String PRIORITY = "priority";
	public static final String SUSPENSIONSTATE = "suspensionState";
	public static final String CLAIMTIME = "claimTime";
	
	public static final String DUEDATE = "dueDate";
	public static final String CATEGORY = "category";
	public static final String MOBILEFORMKEY = "mobileFormKey";
	public static final String FORMKEY = "formKey";
	public static final String TASKDEFINITIONKEY = "taskDefinitionKey";
	public static final String DELEGATIONSTATE = "delegationState";
	public static final String DESCRIPTION = "description";
	public static final String NAME = "name";
	public static final String PARENTTASKID = "parentTaskId";
	public static final String EXECUTIONID = "executionId";
	public static final String PROCESSINSTANCEID = "processInstanceId";
	public static final String PROCESSDEFINITIONID = "processDefinitionId";
	public static final String ASSIGNEEID = "assigneeId";
	public static final String ASSIGNEE = "assignee";
	public static final String OWNERID = "ownerId";
	public static final String OWNER = "owner";
	public static final String ACTIVE = "active";
	public static final String BILLNO = "billNo";
	public static final String SUBACTIVITYNAME = "subactivityname";
	public static final String ENDTYPE = "endType";
	public static final String SOURCE = "source";
	public static final String URL = "url";
	public static final String MOBILEURL = "mobileurl";
	public static final String PARTICIPANTNAME = "participantName"; // 参与人
	public static final String VALIDATEOPERATION = "validateoperation"; // 校验操作
	public static final String TOHANDLEGROUPNO = "groupnumber"; // 待办任务的分组编号
	public static final String BATCHOP = "batchOp"; // 批量操作
	public static final String ORGUNITID = "orgUnitId";//审批单据宿主组织
	public static final String ORGVIEWID = "orgviewid"; // 组织视图ID
	public static final String PROCESSTYPE = "processtype"; //流程类型
	public static final String CONTROL = "control"; // 任务权限控制信息

	public static final String BUSINESS_DATE = "biz_date";// 业务数据，日期
	public static final String BUSINESS_NUMBER = "biz_number";// 业务数据，数量
	public static final String BUSINESS_FORMAT = "bizformat";// 业务数据，审批流信息，格式化了的数据
	public static final String BUSINESS_STR1 = "biz_str1";// 业务数据，字符串
	public static final String BUSINESS_STR2 = "biz_str2";// 业务数据，字符串
	public static final String BUSINESS_STR3 = "biz_str3";// 业务数据，字符串
	public static final String BUSINESS_STR4 = "biz_str4";// 业务数据，字符串
	public static final String BUSINESS_STR5 = "biz_str5";// 业务数据，字符串
	public static final String BUSINESS_DATE2 = "biz_date2";// 业务数据2，日期
	public static final String BUSINESS_NUMBER2 = "biz_number2";// 业务数据2，数量
	public static final String BUSINESS_MULSTR1 = "biz_strmul1";//业务数据，审批意见数据，多语言
	public static final String BUSINESS_MULSTR2 = "biz_strmul2";//业务数据，任务标题数据，多语言

	/**
	 * Key for the task suspension state. Changes written through setTaskState are also logged in
	 * attributeModifyRecords.
	 */
	public static final String TASKSTATE = "taskstate"; // 任务挂起状态
	public static final String END_ALL = "all";
	public static final String END_PC = "pc";
	public static final String END_MOBILE = "mobile";

	// 删除原因--任务完成流转
	public final static String DELETE_REASON_COMPLETED = "completed";
	/**
	 * Delete-reason values: completed when the task finishes and flow moves on, deleted otherwise.
	 */
	public final static String DELETE_REASON_DELETED = "deleted";

	// 可扩展的类型
	public final static String EXECUTION_TYPE_BYHAND = "byHand";
	/**
	 * Values of the executionType column; new tasks default to EXECUTION_TYPE_BYHAND in the
	 * no-argument constructor.
	 */
	public final static String EXECUTION_TYPE_BYAUTO = "byAuto";
	public final static String EXECUTION_TYPE_SKIP = "skip";
	public final static String EXECUTION_TYPE_JUMP = "jump";
	public final static String EXECUTION_TYPE_ENTERBOUNDARY = "enterBoundary"; // 进入边界时就创建的任务
	public final static String EXECUTION_TYPE_MANUALPUSH = "manualpush";

	// 任务处理状态

	public final static String HANLDLE_STATE_DISMISSED = "dismissed";
	/**
	 * Values of the handleState column, stored as plain strings.
	 */
	public final static String HANLDLE_STATE_WILLAPPROVAL = "willApproval"; // 待审批
	public final static String HANLDLE_STATE_WILLHandled = "willHandled"; // (阅办列表中)待处理/待认领
	public final static String HANLDLE_STATE_FREEZE = "freeze"; //冻结
	public final static String HANLDLE_STATE_APPROVED = "approved"; // 审批完成
	public final static String HANLDLE_STATE_SUSPENDED = "suspended";
	public final static String HANLDLE_STATE_MANUALSUSPENDED = "manualSuspended";
	public final static String HANLDLE_STATE_UNCONVERTED = "unConverted"; // 未转换(待办)
	public final static String HANLDLE_STATE_CONVERTED = "converted"; // 已转换(待办)
	public final static String HANLDLE_STATE_CONVERTING = "converting"; // 转换中(待办)
	
	/**
	 * Conversion-mode values; CONVERSION_MODE_PUSH has the same string as
	 * EXECUTION_TYPE_MANUALPUSH.
	 */
	public final static String CONVERSION_MODE_PUSH = "manualpush"; // 转换方式-手推
	public final static String CONVERSION_MODE_DRAW = "manualdraw"; // 转换方式-向领

	public final static String BIZTRACENO = "biztraceno"; // 业务跟踪标识

	/**
	 * Changes logged by setDisplay and setTaskState, keyed by attribute.
	 * clearAttributesModifyRecords swaps in a new map rather than emptying this one.
	 */
	Map<String, AttributeModifyRecord> attributeModifyRecords = new HashMap<String, AttributeModifyRecord>();

	/**
	 * Defaults for a brand-new task: active suspension state, priority 50, displayed, executed by
	 * hand and active. The DynamicObject and historic constructors do not apply these defaults.
	 */
	public TaskEntityImpl() {
		dynamicObject.set(SUSPENSIONSTATE, ManagementConstants.ACTIVE.getStateCode());
		dynamicObject.set(PRIORITY, 50);
		dynamicObject.set(DISPLAY, true);
		dynamicObject.set(EXECUTIONTYPE, EXECUTION_TYPE_BYHAND);
		dynamicObject.set(ACTIVE, true);
	}

	/**
	 * Wraps an existing DynamicObject, such as a loaded row, without applying any defaults. Cached
	 * relations start empty and load lazily.
	 */
	public TaskEntityImpl(DynamicObject dynObj) {
		super(dynObj);
	}

	/**
	 * 将历史任务转化为运行时的task对象
	 */
	public TaskEntityImpl(HistoricTaskInstanceEntity historicTask) {
		// Copies a historic task back into a runtime task with the same id. Most columns are
		// copied as they are, while a few are trimmed or normalised on the way. The suspension
		// state and active flag are always reset to active, whatever the historic record held.
		setId(historicTask.getId());
		dynamicObject.set(PROCESSDEFINITIONID, historicTask.getProcessDefinitionId());
		dynamicObject.set(PROCESSINSTANCEID, historicTask.getProcessInstanceId());
		dynamicObject.set(EXECUTIONID, historicTask.getExecutionId());
		// The name is cut to 500 characters per language. The subject goes through
		// BPMNUtil.subStringSubject, the same trimming setSubject(ILocaleString) uses.
		dynamicObject.set(NAME, WfUtils.subILocaleString(historicTask.getName(), 500));
		dynamicObject.set(PARENTTASKID, historicTask.getParentTaskId());
		// The runtime description column holds a plain string, so only the locale value of the
		// historic description is kept, and a null description becomes an empty string.
		dynamicObject.set(DESCRIPTION, historicTask.getDescription() == null ? "" : historicTask.getDescription().getLocaleValue());
		dynamicObject.set(OWNER, historicTask.getOwner());
		dynamicObject.set(ASSIGNEE, historicTask.getTaskAssignee());
		dynamicObject.set(TASKDEFINITIONKEY, historicTask.getTaskDefinitionKey());
		dynamicObject.set(DISPLAY, historicTask.isDisplay());
		dynamicObject.set(STARTERID, historicTask.getStarterId());
		// The runtime sender id is stored as a String, so the historic value is turned into text
		// with String.valueOf.
		dynamicObject.set(SENDERID, String.valueOf(historicTask.getSenderId()));
		dynamicObject.set(SUBJECT, BPMNUtil.subStringSubject(historicTask.getSubject()));
		dynamicObject.set(ASSIGNEEID, historicTask.getAssigneeId());
		dynamicObject.set(OWNERID, historicTask.getOwnerId());
		dynamicObject.set(EXECUTIONTYPE, historicTask.getExecutionType());

		dynamicObject.set(ENTITYNUMBER, historicTask.getEntityNumber());
		dynamicObject.set(ENTITYNAME, historicTask.getEntityName());
		dynamicObject.set(STARTERNAME, historicTask.getStartName());
		dynamicObject.set(SENDERNAME, historicTask.getSenderName());
		dynamicObject.set(STARTNAMEFORMAT, historicTask.getStartNameFormat());
		dynamicObject.set(SENDERNAMEFORMAT, historicTask.getSenderNameFormat());
		dynamicObject.set(BUSINESSKEY, historicTask.getBusinessKey());
		dynamicObject.set(BILLNO, historicTask.getBillNo());
		dynamicObject.set(DELEGATIONSTATE, historicTask.getDelegationState());
		dynamicObject.set(FORMKEY, historicTask.getFormKey());
		dynamicObject.set(MOBILEFORMKEY, historicTask.getMobileFormKey());
		dynamicObject.set(YZJGROUPID, historicTask.getYzjGroupId());
		dynamicObject.set(PROCESSINGPAGE, historicTask.getProcessingPage());
		dynamicObject.set(PROCESSINGMOBILEPAGE, historicTask.getProcessingMobilePage());
		// 待办任务
		dynamicObject.set(HANDLESTATE, historicTask.getHandleState());
		dynamicObject.set(PRIORITY, historicTask.getPriority());
		dynamicObject.set(DUEDATE, historicTask.getDueDate());
		dynamicObject.set(CATEGORY, historicTask.getCategory());
		// Copied rows always restart as active and not suspended, because the historic suspension
		// state is not read.
		dynamicObject.set(SUSPENSIONSTATE, ManagementConstants.ACTIVE.getStateCode());
		dynamicObject.set(ACTIVE, true);
		dynamicObject.set(PARTICIPANTNAME, historicTask.getParticipantName());
		dynamicObject.set(SOURCE, historicTask.getSource());
		dynamicObject.set(ENDTYPE, historicTask.getEndType());
		dynamicObject.set(CLAIMTIME, historicTask.getClaimTime());
		// 校验操作
		dynamicObject.set(VALIDATEOPERATION, historicTask.getValidateOperation());
		// 任务批量操作
		dynamicObject.set(BATCHOP, historicTask.getBatchOp());
		// 单据类型ID
		dynamicObject.set(BILLTYPE,historicTask.getBillType());
		//组织ID
		dynamicObject.set(ORGUNITID,historicTask.getOrgUnitId());
		//组织视图ID
		dynamicObject.set(ORGVIEWID,historicTask.getOrgViewId());
		//业务跟踪标识
		String bizTraceNo = historicTask.getBizTraceNo();
		// The business trace number is written only when it is non-empty, so an empty historic
		// value leaves the column unset instead of overwriting it.
		if (WfUtils.isNotEmpty(bizTraceNo)) {
			dynamicObject.set(BIZTRACENO, bizTraceNo);
		}
		// 流程类型
		dynamicObject.set(PROCESSTYPE, historicTask.getProcessType());
		// 任务权限控制
		dynamicObject.set(CONTROL, historicTask.getControl());

		// 业务数据
		dynamicObject.set(BUSINESS_DATE, historicTask.getBusinessDate());
		dynamicObject.set(BUSINESS_NUMBER, historicTask.getBusinessNumber());
		dynamicObject.set(BUSINESS_FORMAT, historicTask.getBusinessFormat());
		dynamicObject.set(BUSINESS_STR1, historicTask.getBusinessStr1());
		dynamicObject.set(BUSINESS_STR2, historicTask.getBusinessStr2());
		dynamicObject.set(BUSINESS_DATE2, historicTask.getBusinessDate2());
		dynamicObject.set(BUSINESS_NUMBER2, historicTask.getBusinessNumber2());
		dynamicObject.set(BUSINESS_MULSTR1, historicTask.getBusinessMulStr1());
		dynamicObject.set(BUSINESS_MULSTR2, historicTask.getBusinessMulStr2());
		
		dynamicObject.set("captionpc", historicTask.getCaptionPC());
		dynamicObject.set("captionmob", historicTask.getCaptionMob());
		dynamicObject.set("resourceid", historicTask.getResourceId());
		dynamicObject.set("sourcename", historicTask.getSourceName());
		
		dynamicObject.set(URL, historicTask.getUrl());
		dynamicObject.set(MOBILEURL, historicTask.getMobileUrl());

		// Copies any extension business fields from the historic DynamicObject into this task's
		// DynamicObject.
		TaskExtendFieldUtil.setExtendTaskBusinessField(dynamicObject, historicTask.getDynamicObject());

		// Set last, after all columns are filled; isFromHistory reports it to callers and scripts.
		this.fromHistory = true;// 标记为来自历史
	}

	/**
	 * Builds a fresh map of the tracked columns on every call. Two snapshots of the same task are
	 * equal as long as none of these columns changed and forceUpdate was not called in between.
	 * Columns not listed here, such as subject or the biz_ fields, do not affect the snapshot.
	 */
	@Override
	public Object getPersistentState() {
		Map<String, Object> persistentState = new HashMap<>(22);
		persistentState.put(ASSIGNEEID, getAssigneeId());
		persistentState.put(ASSIGNEE, getAssignee());
		persistentState.put(OWNERID, getOwnerId());
		persistentState.put(OWNER, getOwner());
		persistentState.put(NAME, getName());
		persistentState.put(PRIORITY, getPriority());
		persistentState.put(EXECUTIONID, getExecutionId());
		persistentState.put(PROCESSDEFINITIONID, getProcessDefinitionId());
		persistentState.put(DESCRIPTION, getDescription());
		persistentState.put(DUEDATE, getDueDate());
		persistentState.put(PARENTTASKID, getParentTaskId());
		persistentState.put(DELEGATIONSTATE, getDelegationState());
		persistentState.put(SUSPENSIONSTATE, getSuspensionState());
		persistentState.put(CLAIMTIME, getClaimTime());
		persistentState.put(SUBACTIVITYNAME, getSubactivityname());
		persistentState.put(ENDTYPE, getEndType());
		persistentState.put(ACTIVE, isActive());
		persistentState.put(HANDLESTATE, getHandleState());
		persistentState.put(EXECUTIONTYPE, getExecutionType());
		persistentState.put(PARTICIPANTNAME, getParticipantName());

		// 标识待办任务来源
		persistentState.put(SOURCE, getSource());
		// 业务跟踪标识
		persistentState.put(BIZTRACENO, getBizTraceNo());
		//组织ID
		persistentState.put(ORGUNITID,getOrgUnitId());
		//组织视图ID
		persistentState.put(ORGVIEWID,getOrgViewId());

		persistentState.put("captionpc", getCaptionPC());
		persistentState.put("captionmob", getCaptionMob());

		persistentState.put("resourceid", getResourceId());
		persistentState.put("sourcename", getSourceName());
		persistentState.put(URL, getUrl());
		persistentState.put(MOBILEURL, getMobileUrl());
		// The extra forcedUpdate entry makes the snapshot differ from one taken before
		// forceUpdate, even when no column changed.
		if (forcedUpdate) {
			persistentState.put("forcedUpdate", Boolean.TRUE);
		}

		return persistentState;
	}

	@Override
	public void forceUpdate() {
		this.forcedUpdate = true;
	}

	/**
	 * Resolves the parent scope through getExecution, which may load the execution from the
	 * command context. Only ExecutionEntityImpl and PreComputatorExecutionEntityImpl are returned.
	 * Any other ExecutionEntity, or no execution at all, gives null.
	 */
	@Override
	protected VariableScopeImpl getParentVariableScope() {
		if (getExecution() != null) {
			if (execution instanceof ExecutionEntityImpl) {
				return (ExecutionEntityImpl) execution;
			} else if(execution instanceof PreComputatorExecutionEntityImpl){
				return (PreComputatorExecutionEntityImpl) execution;
			}
		}
		return null;
	}

	/**
	 * Writes the variables onto the execution, not onto the task. When there is no execution id,
	 * or it cannot be loaded, the parameters are silently dropped.
	 */
	@Override
	public void setExecutionVariables(Map<String, Object> parameters) {
		if (getExecution() != null) {
			execution.setVariables(parameters);
		}
	}

	/**
	 * Binds a new variable to this task and to its execution and process instance. The activity
	 * instance id is taken from the execution when one can be resolved, and left null otherwise.
	 */
	@Override
	protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
		variableInstance.setTaskId(getId());
		variableInstance.setExecutionId(getExecutionId());
		variableInstance.setProcessInstanceId(getProcessInstanceId());
		// getExecution may trigger a lookup by execution id here; a task without an execution gets
		// a null activity instance id.
		variableInstance.setActInstId(getExecution() != null ? getExecution().getCurrentActInstId() : null);
	}

	/**
	 * Loads every variable stored against this task id. It relies on Context.getCommandContext(),
	 * so it needs an active command context, as the lazy loaders below do.
	 */
	@Override
	protected List<VariableInstanceEntity> loadVariableInstances() {
		return Context.getCommandContext().getVariableInstanceEntityManager().findVariableInstancesByTaskId(getId());
	}

	/**
	 * Forces the lazy load first, so callers always get the populated inherited map rather than an
	 * uninitialised one.
	 */
	@Override
	public Map<String, VariableInstanceEntity> getVariableInstanceEntities() {
		ensureVariableInstancesInitialized();
		return variableInstances;
	}

	/**
	 * Adds nothing to the inherited creation; the back pointers are set through
	 * initializeVariableInstanceBackPointer above.
	 */
	@Override
	protected VariableInstanceEntity createVariableInstance(String variableName, Object value,
			ExecutionEntity sourceActivityExecution) {
		VariableInstanceEntity result = super.createVariableInstance(variableName, value, sourceActivityExecution);

		return result;
	}

	/**
	 * Simply delegates; the task adds no extra bookkeeping on update.
	 */
	@Override
	protected void updateVariableInstance(VariableInstanceEntity variableInstance, Object value,
			ExecutionEntity sourceActivityExecution) {
		super.updateVariableInstance(variableInstance, value, sourceActivityExecution);
	}

	/**
	 * 获取任务本地变量,有变量ID，并且变量绑定taskID的为任务本地变量
	 */
	@KSMethod
	public Map<String, Object> getTaskLocalVariables() {
		// Variables from queryVariables with an id and a task id count as task-local. Example: of
		// entries (id 1, task 7, "a"), (id 2, no task, "b") and (no id, task 7, "c"), only "a" is
		// returned. A null list gives an empty map, and for duplicate names the later entry wins.
		Map<String, Object> variables = new HashMap<>();
		if (queryVariables != null) {
			for (VariableInstanceEntity variableInstance : queryVariables) {
				if (variableInstance.getId() != null && variableInstance.getTaskId() != null) {
					variables.put(variableInstance.getName_2(), variableInstance.getValue());
				}
			}
		}
		return variables;
	}

	/**
	 * 获取流程变量,有变量ID，并且变量未绑定taskID的为流程变量
	 */
	@KSMethod
	public Map<String, Object> getProcessVariables() {
		// Mirror of getTaskLocalVariables: entries with an id but no task id are process
		// variables. In the same example only "b" is returned, and entries without an id are
		// skipped here too.
		Map<String, Object> variables = new HashMap<>();
		if (queryVariables != null) {
			for (VariableInstanceEntity variableInstance : queryVariables) {
				if (variableInstance.getId() != null && variableInstance.getTaskId() == null) {
					variables.put(variableInstance.getName_2(), variableInstance.getValue());
				}
			}
		}
		return variables;
	}

	/**
	 * Stores the list by reference, so later changes to it show up in the two query-variable
	 * getters.
	 */
	public void setQueryVariables(List<VariableInstanceEntity> vars) {
		queryVariables = vars;
	}

	/**
	 * Reads the column and passes it through normalizeId, as the other id getters do, except
	 * getOrgUnitId and getGroupNumber.
	 */
	@Override
	@KSMethod
	@SimplePropertyAttribute(name = EXECUTIONID)
	public Long getExecutionId() {
		return normalizeId(dynamicObject.getLong(EXECUTIONID));
	}

	@Override
	public void setExecutionId(Long executionId) {
		dynamicObject.set(EXECUTIONID, executionId);
	}

	@Override
	@KSMethod
	public ExecutionEntity getExecution() {
		// Loads once by execution id and caches the result. A later setExecutionId does not clear
		// the cache, so setExecution must be used to swap the cached object.
		if (execution == null && WfUtils.isNotEmpty(getExecutionId())) {
			execution = Context.getCommandContext().getExecutionEntityManager().findById(getExecutionId());
		}
		return execution;
	}

	/**
	 * Overrides the cache directly; the executionId column is not updated to match.
	 */
	@Override
	public void setExecution(ExecutionEntity execution) {
		this.execution = execution;
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = PROCESSINSTANCEID)
	public Long getProcessInstanceId() {
		return normalizeId(dynamicObject.getLong(PROCESSINSTANCEID));
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		dynamicObject.set(PROCESSINSTANCEID, processInstanceId);
	}

	@Override
	public ExecutionEntity getProcessInstance() {
		// Same lazy pattern as getExecution, looked up by process instance id through the
		// execution entity manager.
		if (processInstance == null && WfUtils.isNotEmpty(getProcessInstanceId())) {
			processInstance = Context.getCommandContext().getExecutionEntityManager()
					.findById(getProcessInstanceId());
		}
		return processInstance;
	}

	public void setProcessInstance(ExecutionEntity processInstance) {
		this.processInstance = processInstance;
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = PARENTTASKID)
	public Long getParentTaskId() {
		return normalizeId(dynamicObject.getLong(PARENTTASKID));
	}

	@Override
	public void setParentTaskId(Long parentTaskId) {
		dynamicObject.set(PARENTTASKID, parentTaskId);
	}

	@Override
	public TaskEntity getParentTaskInstance() {
		// Lazily loads the parent task once when a parent id is set; tasks without one always
		// return null.
		if (parentTaskInstance == null && WfUtils.isNotEmpty(getParentTaskId())) {
			parentTaskInstance = Context.getCommandContext().getTaskEntityManager().findById(getParentTaskId());
		}
		return parentTaskInstance;
	}

	@Override
	public void setParentTaskInstance(TaskEntity parentTaskInstance) {
		this.parentTaskInstance = parentTaskInstance;
	}
	
	/**
	 * Only delegates to the identity link manager. Unlike addUserIdentityLink, it does not append
	 * the user's name to participantName.
	 */
	@Override
	public void addCandidateUser(Long userId) {
	    Context.getCommandContext().getIdentityLinkEntityManager().addCandidateUser(this, userId);
	}

	@Override
	public void addCandidateUsers(Collection<Long> candidateUsers) {
		Context.getCommandContext().getIdentityLinkEntityManager().addCandidateUsers(this, candidateUsers);
	}

	/**
	 * Adds the links in one manager call, then updates the participant name user by user. Each
	 * positive id gets its own display-info lookup and historic task update, so the cost grows
	 * with the list size.
	 */
	@Override
	public Map<Long, IdentityLinkEntity> addUserIdentityLinks(List<Long> userIds, String identityLinkType) {
		Map<Long, IdentityLinkEntity> participantMap = Context.getCommandContext().getIdentityLinkEntityManager().addIdentityLinks(this, userIds, identityLinkType);
		for (Long userId : userIds) {
			// Ids of zero or below get a link but no participant-name update.
			if (userId > 0) {
				ILocaleString nameFormat = ParticipantHelper.getParticipantDisplayInfo(this,
						Collections.singletonList(userId)).get(userId);
				IdentityLinkEntity participant = participantMap.get(userId);
				setOneParticipantName(userId, participant, nameFormat);
			}
		}
		return participantMap;
	}

	/**
	 * Creates one link and, for a positive user id, appends that user's display name to
	 * participantName on this task and its historic record.
	 */
	@Override
	public IdentityLinkEntity addUserIdentityLink(Long userId, String identityLinkType) {
		IdentityLinkEntity participant = Context.getCommandContext().getIdentityLinkEntityManager().addUserIdentityLink(this, userId, identityLinkType);
		if (userId > 0) {
			ILocaleString nameFormat = ParticipantHelper.getParticipantDisplayInfo(this,
					Collections.singletonList(userId)).get(userId);
			setOneParticipantName(userId, participant, nameFormat);
		}
		return participant;
	}

	/**
	 * Appends one user's name to the stored participant name, using one of two branches picked by
	 * WfConfigurationUtil.isDisplaySetting(). The result is written to this task, where
	 * setParticipantName trims it to 490, and the untrimmed value goes to the historic task with
	 * the same id. That historic task is fetched via the command context and must exist.
	 */
	private void setOneParticipantName(Long userId, IdentityLinkEntity participant, ILocaleString nameFormat) {
		ILocaleString name = WfUtils.findUserName(userId);
		ILocaleString participantName = this.getParticipantName();
		ILocaleString participantNameFormat = participant.getUserNameFormatter();
		
		// The display-setting branch joins formatted display names, while the other branch joins
		// plain user names from WfUtils.findUserName.
		ILocaleString ret = null;
		if(WfConfigurationUtil.isDisplaySetting()){
			ILocaleString participantNameForSupportLangs = new LocaleString();
			// Collects the current participant name for every supported language, with an empty
			// string where there is none, so the emptiness test covers all languages at once.
			for(Lang lang : WfUtils.getSupportLangs()){
				String participantNameStr = participantName != null ? participantName.getItem(lang.toString()) : "" ;
				participantNameForSupportLangs.put(lang.toString(), participantNameStr);
			}
			// When no participant name exists yet, the formatted name of the new user becomes the
			// whole value.
			if(WfUtils.isEmpty(participantNameForSupportLangs)){
				ret = nameFormat;
			} else {
				ret = new LocaleString();
				String newValueFormat = null;
				// Walks the language keys of the link's name formatter and joins old and new with
				// a comma, e.g. "A" plus "B" gives "A,B". A key where either side is empty is left
				// out of the new LocaleString.
				for (String key : participantNameFormat.keySet()) {
					String valueFormat = participantName!=null? participantName.get(key) : "";
					String newNameFormat = nameFormat.get(key);
					if(WfUtils.isNotEmpty(valueFormat) && WfUtils.isNotEmpty(newNameFormat)){
						newValueFormat = String.format("%s,%s", valueFormat, newNameFormat);
						ret.put(key, newValueFormat);
					}
				}
			}
		} else {
			// With no existing name, the plain user name is used as is.
			if (WfUtils.isEmpty(participantName)) {
				ret = name;
			} else {
				// Here the existing LocaleString object itself is edited in place. Per language,
				// "A" and new name "B" become "A,B", and languages where either is empty keep
				// their old text.
				ret = participantName;
				String newValue = null;
				for (String key : ret.keySet()) {
					String value = participantName.get(key);
					String newName = name.get(key);
					if(WfUtils.isNotEmpty(value) && WfUtils.isNotEmpty(newName)){
						newValue = String.format("%s,%s", value, newName);
						ret.put(key, newValue);
					}
				}
			}
		}
		
		// The task column is trimmed to 490 by setParticipantName, but ret itself goes to the
		// historic record unchanged.
		setParticipantName(ret);
		HistoricTaskInstanceEntity his = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(this.getId());
		his.setParticipantName(ret);
	}

	/**
	 * Returns only links whose type is exactly "participant"; links of other types are skipped.
	 * Loading goes through the cached getIdentityLinks.
	 */
	@Override
	public Set<IdentityLink> getCandidates() {
		Set<IdentityLink> potentialOwners = new HashSet<>();
		for (IdentityLinkEntity identityLinkEntity : getIdentityLinks()) {
			if ("participant".equals(identityLinkEntity.getType())) {
				potentialOwners.add(identityLinkEntity);
			}
		}
		return potentialOwners;
	}

	/**
	 * Removes one user's link. When the id is non-empty, it also strips that user's name from
	 * participantName and mirrors the result to the historic task.
	 */
	@Override
	public void deleteUserIdentityLink(Long userId, String identityLinkType) {
		// A null user id does nothing at all; no link is deleted and no name is changed.
		if (userId != null) {
			Context.getCommandContext().getIdentityLinkEntityManager().deleteIdentityLink(this, userId,
					identityLinkType);
			if (WfUtils.isNotEmpty(userId)) {
				ILocaleString name = WfUtils.findUserName(userId);
				ILocaleString participantName = this.getParticipantName();
				if (name != null && participantName != null) {
					// Replaces the user's name with an empty string inside the stored participant
					// name. The separating comma is handled by WfUtils.replaceLocaleString, not
					// here.
					WfUtils.replaceLocaleString(participantName, name, "");
					this.setParticipantName(participantName);
					HistoricTaskInstanceEntity his = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
							.findById(this.getId());
					his.setParticipantName(this.getParticipantName());
				}
			}
		}
	}

	/**
	 * Fetches the links by task id on the first call and caches the list. Links added later
	 * through the manager are not reloaded by this method.
	 */
	@Override
	public List<IdentityLinkEntity> getIdentityLinks() {
		if (!identityLinksInitialized) {
			taskIdentityLinkEntities = Context.getCommandContext().getIdentityLinkEntityManager()
					.findIdentityLinksByTaskId(getId());
			identityLinksInitialized = true;
		}

		return taskIdentityLinkEntities;
	}

	/**
	 * Variable details for a task are not tied to an activity id.
	 */
	@Override
	protected boolean isActivityIdUsedForDetails() {
		return false;
	}

	/**
	 * Unlike loadVariableInstances, it fails with a WFEngineException when no command context is
	 * active, instead of dereferencing null.
	 */
	@Override
	protected VariableInstanceEntity getSpecificVariable(String variableName) {
		CommandContext commandContext = Context.getCommandContext();
		// Guards lazy loading by name, which needs the variable manager reached through the
		// command context.
		if (commandContext == null)
			throw new WFEngineException("lazy loading outside command context");
		return commandContext.getVariableInstanceEntityManager()
				.findVariableInstanceByTaskAndName(getId(), variableName);
	}

	@Override
	protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
		CommandContext commandContext = Context.getCommandContext();
		if (commandContext == null)
			throw new WFEngineException("lazy loading outside command context");

		return commandContext.getVariableInstanceEntityManager().findVariableInstancesByTaskAndNames(getId(),
				variableNames);
	}

	/**
	 * Returns the live map. After clearAttributesModifyRecords, a reference obtained earlier still
	 * holds the old records.
	 */
	@Override
	public Map<String, AttributeModifyRecord> getAttributesModifyRecords() {
		return attributeModifyRecords;
	}

	/**
	 * Starts a fresh map instead of clearing, so older references to the map are not emptied.
	 */
	@Override
	public void clearAttributesModifyRecords() {
		attributeModifyRecords = new HashMap<String, AttributeModifyRecord>();
	}

	/**
	 * Always called before the new value is written, so at that moment dynamicObject still holds
	 * the previous value of the attribute.
	 */
	private void gatherAttributeModifyRecord(String attribute, Object newValue) {
		gatherAttributeModifyRecord(dynamicObject, attribute, newValue);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = NAME)
	public ILocaleString getName() {
		return dynamicObject.getLocaleString(NAME);
	}

	/**
	 * Plain-string overload; the name is capped at 500 characters with WfUtils.subStringForMax.
	 */
	public void setName(String taskName) {
		dynamicObject.set(NAME, WfUtils.subStringForMax(taskName, 500));
	}

	/**
	 * Locale overload; each language value is capped at 500 with WfUtils.subILocaleString, the
	 * same limit the historic constructor uses.
	 */
	@Override
	public void setName(ILocaleString name) {
		dynamicObject.set(NAME, WfUtils.subILocaleString(name, 500));
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = DESCRIPTION)
	public ILocaleString getDescription() {
		return dynamicObject.getLocaleString(DESCRIPTION);
	}

	@Override
	public void setDescription(String description) {
		dynamicObject.set(DESCRIPTION, description);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = PROCESSDEFINITIONID)
	public Long getProcessDefinitionId() {
		return normalizeId(dynamicObject.getLong(PROCESSDEFINITIONID));
	}

	@Override
	public void setProcessDefinitionId(Long processDefinitionId) {
		dynamicObject.set(PROCESSDEFINITIONID, processDefinitionId);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = TASKDEFINITIONKEY)
	public String getTaskDefinitionKey() {
		return dynamicObject.getString(TASKDEFINITIONKEY);
	}

	@Override
	public void setTaskDefinitionKey(String taskDefinitionKey) {
		dynamicObject.set(TASKDEFINITIONKEY, taskDefinitionKey);
	}

	/**
	 * Reads the assignee column as a single string. getTaskAssignee reads the same column as a
	 * LocaleString, and setAssignee only accepts that form.
	 */
	@Override
	@KSMethod
	@Deprecated
	public String getAssignee() {
		return dynamicObject.getString(ASSIGNEE);
	}

	@Override
	@SimplePropertyAttribute(name = ASSIGNEE)
	public ILocaleString getTaskAssignee() {
		return dynamicObject.getLocaleString(ASSIGNEE);
	}

	@Override
	public void setAssignee(ILocaleString assignee) {
		dynamicObject.set(ASSIGNEE, assignee);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = OWNER)
	public String getOwner() {
		return dynamicObject.getString(OWNER);
	}

	@Override
	public void setOwner(String owner) {
		dynamicObject.set(OWNER, owner);

	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = CATEGORY)
	public String getCategory() {
		return dynamicObject.getString(CATEGORY);
	}

	@Override
	public void setCategory(String category) {
		dynamicObject.set(CATEGORY, category);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = FORMKEY)
	public String getFormKey() {
		return dynamicObject.getString(FORMKEY);
	}

	@Override
	public void setFormKey(String formKey) {
		dynamicObject.set(FORMKEY, formKey);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = DUEDATE)
	public Date getDueDate() {
		return dynamicObject.getDate(DUEDATE);
	}

	@Override
	public void setDueDate(Date dueDate) {
		dynamicObject.set(DUEDATE, dueDate);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = CLAIMTIME)
	public Date getClaimTime() {
		return dynamicObject.getDate(CLAIMTIME);
	}

	@Override
	public void setClaimTime(Date claimTime) {
		dynamicObject.set(CLAIMTIME, claimTime);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = PRIORITY)
	public int getPriority() {
		return dynamicObject.getInt(PRIORITY);
	}

	@Override
	public void setPriority(int priority) {
		dynamicObject.set(PRIORITY, priority);
	}

	@Override
	@SimplePropertyAttribute(name = DELEGATIONSTATE)
	public String getDelegationState() {
		return dynamicObject.getString(DELEGATIONSTATE);
	}

	@Override
	public void setDelegationState(String delegationState) {
		dynamicObject.set(DELEGATIONSTATE, delegationState);
	}

	@Override
	@SimplePropertyAttribute(name = SUSPENSIONSTATE)
	public String getSuspensionState() {
		return dynamicObject.getString(SUSPENSIONSTATE);
	}

	@Override
	public void setSuspensionState(String suspensionState) {
		dynamicObject.set(SUSPENSIONSTATE, suspensionState);
	}

	/**
	 * aka, boolean suspended
	 */
	@Override
	public boolean isSuspended() {
		// Any stored state other than the active code counts as suspended.
		return !getSuspensionState().equals(ManagementConstants.ACTIVE.getStateCode());
	}

	@Override
	@SimplePropertyAttribute(name = DISPLAY)
	public boolean isDisplay() {
		return dynamicObject.getBoolean(DISPLAY);
	}

	@Override
	public void setDisplay(boolean isDisplay) {
		// Logged before the write, so the modification record is created while the old display
		// flag is still stored.
		gatherAttributeModifyRecord(DISPLAY, isDisplay);
		dynamicObject.set(DISPLAY, isDisplay);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = STARTERID)
	public Long getStarterId() {
		return normalizeId(dynamicObject.getLong(STARTERID));
	}

	@Override
	public void setStarterId(Long starterId) {
		dynamicObject.set(STARTERID, starterId);
	}

	/**
	 * Sender id is kept as text, unlike starterId, which is a normalised Long.
	 */
	@Override
	@KSMethod
	@SimplePropertyAttribute(name = SENDERID)
	public String getSenderId() {
		return dynamicObject.getString(SENDERID);
	}

	@Override
	public void setSenderId(String senderId) {
		dynamicObject.set(SENDERID, senderId);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = ENTITYNAME)
	public ILocaleString getEntityName() {
		return dynamicObject.getLocaleString(ENTITYNAME);
	}

	@Override
	public void setEntityName(ILocaleString entityName) {
		dynamicObject.set(ENTITYNAME, entityName);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = SUBJECT)
	public ILocaleString getSubject() {
		return dynamicObject.getLocaleString(SUBJECT);
	}

	/**
	 * Plain-string subject is capped at 1000 characters through BPMNUtil.getInterceptedString. The
	 * locale overload below uses subStringSubject instead.
	 */
	public void setSubject(String subject) {
		dynamicObject.set(SUBJECT, BPMNUtil.getInterceptedString(subject, 1000));
	}

	@Override
	public void setSubject(ILocaleString subject) {
		dynamicObject.set(SUBJECT, BPMNUtil.subStringSubject(subject));
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = ASSIGNEEID)
	public Long getAssigneeId() {
		return normalizeId(dynamicObject.getLong(ASSIGNEEID));
	}

	@Override
	public void setAssigneeId(Long assigneeId) {
		dynamicObject.set(ASSIGNEEID, assigneeId);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = OWNERID)
	public Long getOwnerId() {
		return normalizeId(dynamicObject.getLong(OWNERID));
	}

	@Override
	public void setOwnerId(Long ownerId) {
		dynamicObject.set(OWNERID, ownerId);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = EXECUTIONTYPE)
	public String getExecutionType() {
		return dynamicObject.getString(EXECUTIONTYPE);
	}

	@Override
	public void setExecutionType(String executionType) {
		dynamicObject.set(EXECUTIONTYPE, executionType);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = ENTITYNUMBER)
	public String getEntityNumber() {
		return dynamicObject.getString(ENTITYNUMBER);
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		dynamicObject.set(ENTITYNUMBER, entityNumber);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = BUSINESSKEY)
	public String getBusinessKey() {
		return dynamicObject.getString(BUSINESSKEY);
	}

	@Override
	public void setBusinessKey(String businessKey) {
		dynamicObject.set(BUSINESSKEY, businessKey);
	}

	@Override
	@SimplePropertyAttribute(name = YZJGROUPID)
	public String getYzjGroupId() {
		return dynamicObject.getString(YZJGROUPID);
	}

	
	@Override
	public void setYzjGroupId(String yzjGroupId) {
		dynamicObject.set(YZJGROUPID, yzjGroupId);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = PROCESSINGPAGE)
	public String getProcessingPage() {
		return dynamicObject.getString(PROCESSINGPAGE);
	}

	@Override
	public void setProcessingPage(String processingPage) {
		dynamicObject.set(PROCESSINGPAGE, processingPage);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = PROCESSINGMOBILEPAGE)
	public String getProcessingMobilePage() {
		return dynamicObject.getString(PROCESSINGMOBILEPAGE);
	}

	@Override
	public void setProcessingMobilePage(String processingMobilePage) {
		dynamicObject.set(PROCESSINGMOBILEPAGE, processingMobilePage);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = SENDERNAME)
	public ILocaleString getSenderName() {
		return dynamicObject.getLocaleString(SENDERNAME);
	}

	@Override
	public void setSenderName(ILocaleString senderName) {
		dynamicObject.set(SENDERNAME, senderName);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = STARTERNAME)
	public ILocaleString getStartName() {
		return dynamicObject.getLocaleString(STARTERNAME);
	}

	@Override
	public void setStartName(ILocaleString startName) {
		dynamicObject.set(STARTERNAME, startName);
	}

	/**
	 * The start and sender name formats are capped at 490 per language, the same limit
	 * setParticipantName uses.
	 */
	@Override
	public void setStartNameFormat(ILocaleString startNameFormat) {
		dynamicObject.set(STARTNAMEFORMAT, WfUtils.subILocaleString(startNameFormat, 490));
	}

	@Override
	public ILocaleString getStartNameFormat() {
		return dynamicObject.getLocaleString(STARTNAMEFORMAT);
	}

	@Override
	public void setSenderNameFormat(ILocaleString senderNameFormat) {
		dynamicObject.set(SENDERNAMEFORMAT, WfUtils.subILocaleString(senderNameFormat, 490));
	}

	@Override
	public ILocaleString getSenderNameFormat() {
		return dynamicObject.getLocaleString(SENDERNAMEFORMAT);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = HANDLESTATE)
	public String getHandleState() {
		return dynamicObject.getString(HANDLESTATE);
	}

	@Override
	public void setHandleState(String handleState) {
		dynamicObject.set(HANDLESTATE, handleState);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = MOBILEFORMKEY)
	public String getMobileFormKey() {
		return dynamicObject.getString(MOBILEFORMKEY);
	}

	@Override
	public void setMobileFormKey(String mobileFormKey) {
		dynamicObject.set(MOBILEFORMKEY, mobileFormKey);
	}

	@Override
	@SimplePropertyAttribute(name = ACTIVE)
	public boolean isActive() {
		return dynamicObject.getBoolean(ACTIVE);
	}

	@Override
	public void setActive(boolean active) {
		this.dynamicObject.set(ACTIVE, active);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = BILLNO)
	public String getBillNo() {
		return dynamicObject.getString(BILLNO);
	}

	@Override
	public void setBillNo(String billNo) {
		dynamicObject.set(BILLNO, billNo);
	}

	public void setSubactivityname(String subactivityname) {
		dynamicObject.set(SUBACTIVITYNAME, subactivityname);
	}

	@Override
	@SimplePropertyAttribute(name = SUBACTIVITYNAME)
	public ILocaleString getSubactivityname() {
		return dynamicObject.getLocaleString(SUBACTIVITYNAME);
	}

	@Override
	public void setEndType(String endType) {
		dynamicObject.set(ENDTYPE, endType);
	}

	@Override
	@SimplePropertyAttribute(name = ENDTYPE)
	public String getEndType() {
		return dynamicObject.getString(ENDTYPE);
	}

	/**
	 * Event name and listener are runtime-only fields set while events are dispatched, and are
	 * never saved to dynamicObject.
	 */
	@Override
	@KSMethod
	public String getEventName() {
		return eventName;
	}

	@Override
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	@Override
	public ActivitiListener getCurrentActivitiListener() {
		return currentActivitiListener;
	}

	@Override
	public void setCurrentActivitiListener(ActivitiListener currentActivitiListener) {
		this.currentActivitiListener = currentActivitiListener;
	}

	/**
	 * True only when the task was rebuilt by the historic-task constructor.
	 */
	@Override
	@KSMethod
	public boolean isFromHistory() {
		return fromHistory;
	}

	/**
	 * Shows id and name only; getName returns a LocaleString, so the name appears in that type's
	 * string form.
	 */
	@Override
	public String toString() {
		return "Task[id=" + getId() + ", name=" + getName() + "]";
	}
	
	/**
	 * The current plugin and its params are only in memory and are lost when the task is reloaded
	 * from a DynamicObject.
	 */
	@Override
	@KSMethod
	public String getCurrentWFPlugin() {
		return wfPlugin;
	}

	@Override
	public void setCurrentWFPlugin(String implementation) {
		this.wfPlugin = implementation;
	}
	
	@Override
	@KSMethod
	public Map<String, Object> getCurrentWFPluginParams() {
		return wfPluginParams;
	}

	@Override
	public void setCurrentWFPluginParams(Map<String, Object> wfPluginParams) {
		this.wfPluginParams = wfPluginParams;
	}

	/**
	 * 获取所有参与者
	 */
	@Override
	@KSMethod
	public Set<Long> getParticipants() {
		// Collects the user ids of all participants, taken from one of two sources depending on
		// the task kind.
		Set<Long> userIds = new HashSet<>();
		// 云之家子任务上不显示所有参与人
		if (BpmnModelUtil.instanceofYunzhijiaTask(getCategory()) && WfUtils.isEmpty(getParentTaskId())) {
			// For a top-level task whose category passes the BpmnModelUtil check, the ids come
			// from the local variable "teamMembers", a comma-separated list. When that variable is
			// empty, an empty set is returned, and identity links are not consulted for these
			// tasks.
			Object obj = getVariableLocal("teamMembers");
			String ids = (String)obj;
			if (WfUtils.isNotEmpty(ids)) {
				// stringToCollection already gives the ids as numbers.
				return new HashSet<>(WfUtils.stringToCollection(ids, ","));
			}
		} else if (getIdentityLinks() != null && getIdentityLinks().size() > 0) {
			// Otherwise each identity link adds its user id once. For example, links for users 5,
			// 5 and 9 give {5, 9}.
			for(IdentityLinkEntity u : getIdentityLinks()){
				if(!userIds.contains(u.getUserId())){
					userIds.add(u.getUserId());
				}
			}
		}
		return userIds;
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute(name = PARTICIPANTNAME)
	public ILocaleString getParticipantName() {
		return dynamicObject.getLocaleString(PARTICIPANTNAME);
	}

	/**
	 * Gives the participant name to show, taken from a different source for top-level tasks whose
	 * category passes the BpmnModelUtil check.
	 */
	@KSMethod
	public ILocaleString getAllParticipantName() {
		// 云之家子任务上不显示所有参与人
		if (BpmnModelUtil.instanceofYunzhijiaTask(getCategory()) && WfUtils.isEmpty(getParentTaskId())) {
			// For those tasks the names come from the local variable "teamMemberNames", stored as
			// JSON and read back as a LocaleString.
			Object obj = getVariableLocal("teamMemberNames");
			String ids = (String)obj;
			if (WfUtils.isNotEmpty(ids)) {
				return SerializationUtils.fromJsonString(ids, LocaleString.class);
			}
			// An empty or missing name variable gives null rather than falling back to the stored
			// participant column.
			return null;
		} else {
			// For all other tasks the stored participant column is returned, the same value
			// getParticipantName gives.
			return dynamicObject.getLocaleString(PARTICIPANTNAME);
		}	
	}

	/**
	 * Each language value is trimmed to 490 before it is stored.
	 */
	@Override
	public void setParticipantName(ILocaleString participantName) {
		dynamicObject.set(PARTICIPANTNAME, WfUtils.subILocaleString(participantName, 490));
	}

	@Override
	public void setSource(String source) {
		dynamicObject.set(SOURCE, source);
	}

	/**
	 * 标识待办任务的来源
	 */
	@Override
	@SimplePropertyAttribute(name = SOURCE)
	public String getSource() {
		return dynamicObject.getString(SOURCE);
	}

	// 校验操作
	@Override
	@SimplePropertyAttribute(name = VALIDATEOPERATION)
	public String getValidateOperation() {
		return dynamicObject.getString(VALIDATEOPERATION);
	}

	@Override
	public void setValidateOperation(String validate) {
		dynamicObject.set(VALIDATEOPERATION, validate);
	}

	@Override
	@SimplePropertyAttribute(name = TOHANDLEGROUPNO)
	public Long getGroupNumber() {
		// The group column may hold a referenced DynamicObject or a bare number. A reference
		// yields its "id" field, and anything else is read directly as a Long.
		Object groupNumber = dynamicObject.get(TOHANDLEGROUPNO);
		if(groupNumber instanceof DynamicObject){
			return ((DynamicObject) groupNumber).getLong("id");
		}else{
			return dynamicObject.getLong(TOHANDLEGROUPNO);
		}
	}

	@Override
	public void setGroupNumber(Long number) {
		dynamicObject.set(TOHANDLEGROUPNO, number);
	}

	@Override
	@SimplePropertyAttribute(name = BATCHOP)
	public String getBatchOp() {
		return dynamicObject.getString(BATCHOP);
	}

	@Override
	public void setBatchOp(String batchOp) {
		dynamicObject.set(BATCHOP, batchOp);
	}

	@Override
	@SimplePropertyAttribute(name = BIZTRACENO)
	public String getBizTraceNo() {
		return dynamicObject.getString(BIZTRACENO);
	}

	@Override
	public void setBizTraceNo(String bizTraceNo) {
		dynamicObject.set(BIZTRACENO, bizTraceNo);
	}
	@Override
	public void setBillType(String billType) {
		dynamicObject.set(BILLTYPE, billType);
	}
	@Override
	@SimplePropertyAttribute(name = BILLTYPE)
	public String getBillType() {
		return dynamicObject.getString(BILLTYPE);
	}
	@Override
	public void setOrgUnitId(Long id){
		dynamicObject.set(ORGUNITID, id);
	}
	/**
	 * Returned as stored, without normalizeId, unlike the other id getters.
	 */
	@Override
	@SimplePropertyAttribute(name = ORGUNITID)
	public Long getOrgUnitId(){
		return dynamicObject.getLong(ORGUNITID);
	}
	@Override
	@SimplePropertyAttribute(name = ORGVIEWID)
	public String getOrgViewId(){
		return dynamicObject.getString(ORGVIEWID);
	}
	@Override
	public void setOrgViewId(String orgViewId){
		dynamicObject.set(ORGVIEWID, orgViewId);
	}

	@Override
	@SimplePropertyAttribute(name = PROCESSTYPE)
	public String getProcessType() {
		return dynamicObject.getString(PROCESSTYPE);
	}

	@Override
	public void setProcessType(String processType) {
		dynamicObject.set(PROCESSTYPE, processType);
	}

	@Override
	@SimplePropertyAttribute(name = CONTROL)
	public String getControl() {
		return dynamicObject.getString(CONTROL);
	}

	@Override
	public void setControl(String control) {
		dynamicObject.set(CONTROL, control);
	}

	@Override
	@SimplePropertyAttribute(name = BUSINESS_DATE)
	public Date getBusinessDate() {
		return dynamicObject.getDate(BUSINESS_DATE);
	}

	@Override
	public void setBusinessDate(Date businessDate) {
		dynamicObject.set(BUSINESS_DATE, businessDate);
	}

	@Override
	@SimplePropertyAttribute(name = BUSINESS_NUMBER)
	public double getBusinessNumber() {
		// The column is read as a BigDecimal and turned into a double, so digits beyond double
		// precision are rounded away. The same holds for getBusinessNumber2.
		return dynamicObject.getBigDecimal(BUSINESS_NUMBER).doubleValue();
	}

	@Override
	public void setBusinessNumber(double businessNumber) {
		dynamicObject.set(BUSINESS_NUMBER, businessNumber);
	}

	@Override
	@SimplePropertyAttribute(name = BUSINESS_FORMAT)
	public String getBusinessFormat() {
		return dynamicObject.getString(BUSINESS_FORMAT);
	}

	@Override
	public void setBusinessFormat(String businessFormat) {
		dynamicObject.set(BUSINESS_FORMAT, businessFormat);
	}

	@Override
	@SimplePropertyAttribute(name = BUSINESS_STR1)
	public String getBusinessStr1() {
		return dynamicObject.getString(BUSINESS_STR1);
	}

	@Override
	public void setBusinessStr1(String businessStr1) {
		dynamicObject.set(BUSINESS_STR1, businessStr1);
	}

	@Override
	@SimplePropertyAttribute(name = BUSINESS_STR2)
	public String getBusinessStr2() {
		return dynamicObject.getString(BUSINESS_STR2);
	}

	@Override
	public void setBusinessStr2(String businessStr2) {
		dynamicObject.set(BUSINESS_STR2, businessStr2);
	}

	@Override
	@SimplePropertyAttribute(name = BUSINESS_DATE2)
	public Date getBusinessDate2() {
		return dynamicObject.getDate(BUSINESS_DATE2);
	}

	@Override
	public void setBusinessDate2(Date businessDate) {
		dynamicObject.set(BUSINESS_DATE2, businessDate);
	}

	@Override
	@SimplePropertyAttribute(name = BUSINESS_NUMBER2)
	public double getBusinessNumber2() {
		return dynamicObject.getBigDecimal(BUSINESS_NUMBER2).doubleValue();
	}

	@Override
	public void setBusinessNumber2(double businessNumber) {
		dynamicObject.set(BUSINESS_NUMBER2, businessNumber);
	}

	@Override
	@SimplePropertyAttribute(name = BUSINESS_MULSTR1)
	public ILocaleString getBusinessMulStr1() {
		return dynamicObject.getLocaleString(BUSINESS_MULSTR1);
	}

	@Override
	public void setBusinessMulStr1(ILocaleString businessStr) {
		dynamicObject.set(BUSINESS_MULSTR1, businessStr);
	}

	@Override
	@SimplePropertyAttribute(name = BUSINESS_MULSTR2)
	public ILocaleString getBusinessMulStr2() {
		return dynamicObject.getLocaleString(BUSINESS_MULSTR2);
	}

	@Override
	public void setBusinessMulStr2(ILocaleString businessStr) {
		dynamicObject.set(BUSINESS_MULSTR2, businessStr);
	}

	@Override
	public void setCaptionPC(ILocaleString captionPC) {
		dynamicObject.set("captionpc", captionPC);
	}

	@Override
	@SimplePropertyAttribute(name = "captionpc")
	public ILocaleString getCaptionPC() {
		return dynamicObject.getLocaleString("captionpc");
	}

	@Override
	public void setCaptionMob(ILocaleString captionMob) {
		dynamicObject.set("captionmob", captionMob);
	}

	@Override
	@SimplePropertyAttribute(name = "captionmob")
	public ILocaleString getCaptionMob() {
		return dynamicObject.getLocaleString("captionmob");
	}
	
	/**
	 * 是否是业务待办
	 */
	@Override
	public boolean isBizTask() {
		// Whether the task counts as a business task depends only on its source column, as judged
		// by TaskUtils.isBizTask.
		return TaskUtils.isBizTask(this.getSource());
	}

	@Override
	public void setTaskState(String taskState) {
		// Like setDisplay, the change is logged before the new task state is written.
		gatherAttributeModifyRecord(TASKSTATE, taskState);
		this.dynamicObject.set(TASKSTATE, taskState);
	}

	@Override
	@SimplePropertyAttribute(name = TASKSTATE)
	public String getTaskState() {
		return this.dynamicObject.getString(TASKSTATE);
	}

	@Override
	public void setResourceId(String resourceId) {
		this.dynamicObject.set("resourceid", resourceId);
		
		
	}

	@Override
	@SimplePropertyAttribute(name = "resourceid")
	public String getResourceId() {
		return this.dynamicObject.getString("resourceid");
	}
	
	@Override
	public void setSourceName(ILocaleString sourceName) {
		this.dynamicObject.set("sourcename", sourceName);
	}

	@Override
	@SimplePropertyAttribute(name = "sourcename")
	public ILocaleString getSourceName() {
		return this.dynamicObject.getLocaleString("sourcename");
	}
	
	@Override
	public void setUrl(String url) {
		this.dynamicObject.set(URL, url);
	}

	@Override
	@SimplePropertyAttribute(name = URL)
	public String getUrl() {
		return this.dynamicObject.getString(URL);
	}
	
	@Override
	public void setMobileUrl(String mobileUrl) {
		this.dynamicObject.set(MOBILEURL, mobileUrl);
	}

	@Override
	@SimplePropertyAttribute(name = MOBILEURL)
	public String getMobileUrl() {
		return this.dynamicObject.getString(MOBILEURL);
	}
	
}
