/*
 * Holds one workflow execution: its stored properties live in the inherited dynamicObject and are
 * read and written through typed getters and setters, while related executions, tasks, jobs,
 * subscriptions, links and the current flow element are cached in fields. Each relation getter
 * calls an ensure method that queries the entity manager of Context.getCommandContext() only while
 * its field is still null, so these getters depend on a current command context.
 * createWithEmptyRelationshipCollections pre-sets the collections of a new execution so that no
 * query runs for them. getPersistentState gathers the stored properties into a map, and the
 * variable hooks tie variable instances to this execution, with the parent execution as the
 * enclosing scope.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import static kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityConstants.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 流程执行实例（实体 wf_execution）。属性存放在 DynamicObject 中；父执行、流程实例、子执行、任务、
 * 事件订阅、作业等关联对象在第一次使用时通过各实体管理类加载。
 */
public class ExecutionEntityImpl extends VariableScopeImpl implements ExecutionEntity, CountingExecutionEntity,
        AgentExecution, Serializable {

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(ExecutionEntityImpl.class);

    // current position /////////////////////////////////////////////////////

    protected FlowElement currentFlowElement;

    /**
     * Held only in memory: it is not written to dynamicObject and not part of getPersistentState.
     */
    protected ActivitiListener currentActivitiListener;

    /**
     * Cache behind getCurrentTask; setCurrentTask also writes CURRENTTASKID, while
     * setCurrentTaskOnly changes only this field.
     */
    protected TaskEntity currentTask;

    /**
     * The plug-in implementation and its params are kept in memory only and are not part of
     * getPersistentState.
     */
    protected String wfPlugin;

    protected Map<String, Object> wfPluginParams;

    /**
     * A bill object carried with this execution in memory; nothing in this class loads or stores
     * it.
     */
    protected DynamicObject transientBill;

    // relations, lazily loaded ////////////////////////////////////////////

    protected ExecutionEntityImpl processInstance;

    /**
     * Each relation field stays null until its getter first runs; a field set through its setter
     * is returned as it is, without a query.
     */
    protected ExecutionEntityImpl parent;

    protected ExecutionEntityImpl superExecution;

    /**
     * Found by searching for the execution whose super execution id is this execution's id; this
     * side stores no id for it.
     */
    protected ExecutionEntityImpl subProcessInstance;

    protected ExecutionEntityImpl rootProcessInstance;

    /**
     * Null means not loaded yet; a list, even an empty one, means loaded, so no further query runs
     * for it.
     */
    protected List<ExecutionEntityImpl> executions;

    protected List<TaskEntity> tasks;

    protected List<EventSubscriptionEntity> eventSubscriptions;

    protected List<JobEntity> jobs;

    protected List<TimerJobEntity> timerJobs;

    protected List<IdentityLinkEntity> identityLinks;

    /**
     * Variables fetched together with a query; getProcessVariables reads them and nothing here
     * loads them.
     */
    protected List<VariableInstanceEntity> queryVariables;

    // not persisted ///////////////////////////////////////////////////////

    protected String processDefinitionKey;

    protected String processDefinitionName;

    protected Integer processDefinitionVersion;

    protected Long deploymentId;

    /**
     * The fields below are held in memory only and do not appear in getPersistentState.
     */
    protected String eventName;

    protected String deleteReason;

    /**
     * Separate from the stored ACTIVE flag: isEnded reads only this field, and inactivate does not
     * set it.
     */
    protected boolean ended;

    /**
     * Set by forceUpdate and never cleared in this class; while true, getPersistentState adds a
     * "forcedUpdate" entry.
     */
    protected boolean forcedUpdate;

    /**
     * A new execution is active, as a new task is.
     */
    public ExecutionEntityImpl() {
        super();
        // The ACTIVE state code goes into SUSPENSIONSTATE, so isSuspended is false for a new
        // execution; the ACTIVE boolean property is a separate field that this constructor leaves
        // unset.
        dynamicObject.set(SUSPENSIONSTATE, ManagementConstants.ACTIVE.getStateCode());
    }

    public ExecutionEntityImpl(DynamicObject dynamicObject) {
        // Wraps a row already loaded; no defaults are set, so the suspension state is whatever the
        // row holds.
        super(dynamicObject);
    }

    /**
     * 新建的执行实例：关联集合直接置为空集合，无需再查库
     */
    public static ExecutionEntityImpl createWithEmptyRelationshipCollections() {
        ExecutionEntityImpl execution = new ExecutionEntityImpl();
        // Non-null empty collections mark each relation as loaded, so the ensure methods skip
        // their queries for a brand-new execution that cannot have stored children, tasks or jobs
        // yet.
        execution.executions = new ArrayList<ExecutionEntityImpl>(1);
        execution.tasks = new ArrayList<TaskEntity>(1);
        // variableInstances belongs to the inherited variable scope and is pre-set for the same
        // reason.
        execution.variableInstances = new HashMap<String, VariableInstanceEntity>(1);
        execution.jobs = new ArrayList<JobEntity>(1);
        execution.timerJobs = new ArrayList<TimerJobEntity>(1);
        execution.eventSubscriptions = new ArrayList<EventSubscriptionEntity>(1);
        execution.identityLinks = new ArrayList<IdentityLinkEntity>(1);
        return execution;
    }

    @Override
    public Object getPersistentState() {
        // Keys are the property constants; the values come through the same getters callers use,
        // so id values pass through normalizeId.
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put("id", getId());
        persistentState.put(BUSINESSKEY, getBusinessKey());
        // Read straight from dynamicObject rather than through getEntityNumber, so a number
        // inherited from the process instance is not recorded as this execution's own.
        persistentState.put(ENTITYNUMBER, dynamicObject.getString(ENTITYNUMBER));
        persistentState.put(PROCESSINSTANCEID, getProcessInstanceId());
        persistentState.put(ROOTPROCESSINSTANCEID, getRootProcessInstanceId());
        persistentState.put(PROCESSDEFITIONID, getProcessDefinitionId());
        persistentState.put(PARENTID, getParentId());
        persistentState.put(SUPEREXECUTIONID, getSuperExecutionId());
        persistentState.put(CURRENTACTINSTID, getCurrentActInstId());
        persistentState.put(CURRENTTASKID, getCurrentTaskId());
        persistentState.put(STARTUSERID, getStartUserId());
        persistentState.put(SCHEMEID, getSchemeId());
        persistentState.put(MAINORGID, getMainOrgId());
        persistentState.put(TESTINGPLANID, getTestingPlanId());
        persistentState.put(MODIFIERID, getModifierId());
        persistentState.put(CREATORID, getCreatorId());
        persistentState.put(ACTIVITYID, getActivityId());
        persistentState.put(SUSPENSIONSTATE, getSuspensionState());
        persistentState.put(BILLNO, getBillNo());
        persistentState.put(ORGVIEWID, getOrgViewId());
        persistentState.put(BIZTRACENO, getBizTraceNo());
        persistentState.put(BILLTYPE, getBillType());
        persistentState.put(BUSINESSID, getBusinessId());
        persistentState.put(BATCHNUMBER, getBatchNumber());
        persistentState.put(PROCESSTYPE, getProcessType());
        persistentState.put(PRIORITYSHOW, getPriorityShow());
        persistentState.put(ACTIVE, isActive());
        persistentState.put(BILLEXECUTION, isBillExecution());
        persistentState.put(SCOPE, isScope());
        persistentState.put(EVENTSCOPE, isEventScope());
        persistentState.put(MULTIINSTANCEROOT, isMultiInstanceRoot());
        persistentState.put(COUNTENABLED, isCountEnabled());
        persistentState.put(ISSUBPROCESS, isSubProcess());
        persistentState.put(EVENTSUBSCRIPTIONCOUNT, getEventSubscriptionCount());
        persistentState.put(TASKCOUNT, getTaskCount());
        persistentState.put(JOBCOUNT, getJobCount());
        persistentState.put(TIMERJOBCOUNT, getTimerJobCount());
        persistentState.put(SUSPENDEDJOBCOUNT, getSuspendedJobCount());
        persistentState.put(DEADLETTERJOBCOUNT, getDeadLetterJobCount());
        persistentState.put(VARIABLECOUNT, getVariableCount());
        persistentState.put(IDENTITYLINKCOUNT, getIdentityLinkCount());
        persistentState.put(ABORTTYPE, getAbortType());
        persistentState.put(NAME, getName());
        persistentState.put(DESCRIPTION, getDescription());
        persistentState.put(ACTIVITYNAME, getActivityName());
        persistentState.put(SUBJECT, getSubject());
        persistentState.put(ENTRABILLNAME, getEntraBillName());
        persistentState.put(STARUSERNAMEFORMAT, getStarUserNameFormat());
        persistentState.put(PRESENTASSIGNEE, getPresentAssignee());
        persistentState.put(LOCKTIME, getLockTime());
        // The entry appears only after forceUpdate, so a forced execution's map differs from one
        // built without it.
        if (forcedUpdate) {
            persistentState.put("forcedUpdate", Boolean.TRUE);
        }
        return persistentState;
    }

    @SimplePropertyAttribute(name = PROCESSINSTANCEID)
    @Override
    public Long getProcessInstanceId() {
        // Each Long id getter here passes the stored value through normalizeId before returning
        // it.
        return normalizeId(dynamicObject.getLong(PROCESSINSTANCEID));
    }

    @SimplePropertyAttribute(name = ROOTPROCESSINSTANCEID)
    @Override
    public Long getRootProcessInstanceId() {
        return normalizeId(dynamicObject.getLong(ROOTPROCESSINSTANCEID));
    }

    @SimplePropertyAttribute(name = PROCESSDEFITIONID)
    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong(PROCESSDEFITIONID));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set(PROCESSDEFITIONID, processDefinitionId);
    }

    @SimplePropertyAttribute(name = PARENTID)
    @Override
    public Long getParentId() {
        return normalizeId(dynamicObject.getLong(PARENTID));
    }

    @SimplePropertyAttribute(name = SUPEREXECUTIONID)
    @Override
    public Long getSuperExecutionId() {
        return normalizeId(dynamicObject.getLong(SUPEREXECUTIONID));
    }

    @SimplePropertyAttribute(name = CURRENTACTINSTID)
    @Override
    public Long getCurrentActInstId() {
        return normalizeId(dynamicObject.getLong(CURRENTACTINSTID));
    }

    @Override
    public void setCurrentActInstId(Long currentActInstId) {
        // initializeVariableInstanceBackPointer copies this value onto each variable instance it
        // binds to this execution.
        dynamicObject.set(CURRENTACTINSTID, currentActInstId);
    }

    @SimplePropertyAttribute(name = CURRENTTASKID)
    @Override
    public Long getCurrentTaskId() {
        return normalizeId(dynamicObject.getLong(CURRENTTASKID));
    }

    @SimplePropertyAttribute(name = STARTUSERID)
    @Override
    public Long getStartUserId() {
        return normalizeId(dynamicObject.getLong(STARTUSERID));
    }

    @Override
    public void setStartUserId(Long startUserId) {
        dynamicObject.set(STARTUSERID, startUserId);
    }

    @SimplePropertyAttribute(name = SCHEMEID)
    @Override
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong(SCHEMEID));
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set(SCHEMEID, schemeId);
    }

    @SimplePropertyAttribute(name = MAINORGID)
    @Override
    public Long getMainOrgId() {
        return normalizeId(dynamicObject.getLong(MAINORGID));
    }

    @Override
    public void setMainOrgId(Long mainOrgId) {
        dynamicObject.set(MAINORGID, mainOrgId);
    }

    @SimplePropertyAttribute(name = TESTINGPLANID)
    @Override
    public Long getTestingPlanId() {
        return normalizeId(dynamicObject.getLong(TESTINGPLANID));
    }

    @Override
    public void setTestingPlanId(Long testingPlanId) {
        dynamicObject.set(TESTINGPLANID, testingPlanId);
    }

    @SimplePropertyAttribute(name = MODIFIERID)
    @Override
    public Long getModifierId() {
        return normalizeId(dynamicObject.getLong(MODIFIERID));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set(MODIFIERID, modifierId);
    }

    @SimplePropertyAttribute(name = CREATORID)
    @Override
    public Long getCreatorId() {
        return normalizeId(dynamicObject.getLong(CREATORID));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set(CREATORID, creatorId);
    }

    @SimplePropertyAttribute(name = ACTIVITYID)
    @Override
    public String getActivityId() {
        return dynamicObject.getString(ACTIVITYID);
    }

    @SimplePropertyAttribute(name = SUSPENSIONSTATE)
    @Override
    public String getSuspensionState() {
        // Holds a state code string; isSuspended compares it with the SUSPENDED code of
        // ManagementConstants.
        return dynamicObject.getString(SUSPENSIONSTATE);
    }

    @Override
    public void setSuspensionState(String suspensionState) {
        dynamicObject.set(SUSPENSIONSTATE, suspensionState);
    }

    @SimplePropertyAttribute(name = BILLNO)
    @Override
    public String getBillNo() {
        return dynamicObject.getString(BILLNO);
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set(BILLNO, billNo);
    }

    @SimplePropertyAttribute(name = ORGVIEWID)
    @Override
    public String getOrgViewId() {
        return dynamicObject.getString(ORGVIEWID);
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        dynamicObject.set(ORGVIEWID, orgViewId);
    }

    @SimplePropertyAttribute(name = BIZTRACENO)
    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString(BIZTRACENO);
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set(BIZTRACENO, bizTraceNo);
    }

    @SimplePropertyAttribute(name = BILLTYPE)
    @Override
    public String getBillType() {
        return dynamicObject.getString(BILLTYPE);
    }

    @Override
    public void setBillType(String billType) {
        dynamicObject.set(BILLTYPE, billType);
    }

    @SimplePropertyAttribute(name = BUSINESSID)
    @Override
    public String getBusinessId() {
        return dynamicObject.getString(BUSINESSID);
    }

    @Override
    public void setBusinessId(String businessId) {
        dynamicObject.set(BUSINESSID, businessId);
    }

    @SimplePropertyAttribute(name = BATCHNUMBER)
    @Override
    public String getBatchNumber() {
        return dynamicObject.getString(BATCHNUMBER);
    }

    @Override
    public void setBatchNumber(String batchNumber) {
        dynamicObject.set(BATCHNUMBER, batchNumber);
    }

    @SimplePropertyAttribute(name = PROCESSTYPE)
    @Override
    public String getProcessType() {
        return dynamicObject.getString(PROCESSTYPE);
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set(PROCESSTYPE, processType);
    }

    @SimplePropertyAttribute(name = PRIORITYSHOW)
    @Override
    public String getPriorityShow() {
        return dynamicObject.getString(PRIORITYSHOW);
    }

    @Override
    public void setPriorityShow(String priorityShow) {
        dynamicObject.set(PRIORITYSHOW, priorityShow);
    }

    @SimplePropertyAttribute(name = ACTIVE)
    @Override
    public boolean isActive() {
        // Independent of SUSPENSIONSTATE: a suspended execution can still report active, and
        // inactivate clears only this flag.
        return dynamicObject.getBoolean(ACTIVE);
    }

    @Override
    public void setActive(boolean active) {
        dynamicObject.set(ACTIVE, active);
    }

    @SimplePropertyAttribute(name = BILLEXECUTION)
    @Override
    public boolean isBillExecution() {
        return dynamicObject.getBoolean(BILLEXECUTION);
    }

    @Override
    public void setBillExecution(boolean billExecution) {
        dynamicObject.set(BILLEXECUTION, billExecution);
    }

    @SimplePropertyAttribute(name = SCOPE)
    @Override
    public boolean isScope() {
        return dynamicObject.getBoolean(SCOPE);
    }

    @Override
    public void setScope(boolean scope) {
        dynamicObject.set(SCOPE, scope);
    }

    @SimplePropertyAttribute(name = EVENTSCOPE)
    @Override
    public boolean isEventScope() {
        return dynamicObject.getBoolean(EVENTSCOPE);
    }

    @Override
    public void setEventScope(boolean eventScope) {
        dynamicObject.set(EVENTSCOPE, eventScope);
    }

    @SimplePropertyAttribute(name = MULTIINSTANCEROOT)
    @Override
    public boolean isMultiInstanceRoot() {
        return dynamicObject.getBoolean(MULTIINSTANCEROOT);
    }

    @Override
    public void setMultiInstanceRoot(boolean multiInstanceRoot) {
        dynamicObject.set(MULTIINSTANCEROOT, multiInstanceRoot);
    }

    @SimplePropertyAttribute(name = COUNTENABLED)
    @Override
    public boolean isCountEnabled() {
        return dynamicObject.getBoolean(COUNTENABLED);
    }

    @Override
    public void setCountEnabled(boolean countEnabled) {
        dynamicObject.set(COUNTENABLED, countEnabled);
    }

    @SimplePropertyAttribute(name = ISSUBPROCESS)
    @Override
    public boolean isSubProcess() {
        return dynamicObject.getBoolean(ISSUBPROCESS);
    }

    @Override
    public void setSubProcess(boolean subProcess) {
        dynamicObject.set(ISSUBPROCESS, subProcess);
    }

    @SimplePropertyAttribute(name = EVENTSUBSCRIPTIONCOUNT)
    @Override
    public int getEventSubscriptionCount() {
        // These counters are stored as given; none of the relation methods in this class,
        // addChildExecution included, updates them.
        return dynamicObject.getInt(EVENTSUBSCRIPTIONCOUNT);
    }

    @Override
    public void setEventSubscriptionCount(int eventSubscriptionCount) {
        dynamicObject.set(EVENTSUBSCRIPTIONCOUNT, eventSubscriptionCount);
    }

    @SimplePropertyAttribute(name = TASKCOUNT)
    @Override
    public int getTaskCount() {
        return dynamicObject.getInt(TASKCOUNT);
    }

    @Override
    public void setTaskCount(int taskCount) {
        dynamicObject.set(TASKCOUNT, taskCount);
    }

    @SimplePropertyAttribute(name = JOBCOUNT)
    @Override
    public int getJobCount() {
        return dynamicObject.getInt(JOBCOUNT);
    }

    @Override
    public void setJobCount(int jobCount) {
        dynamicObject.set(JOBCOUNT, jobCount);
    }

    @SimplePropertyAttribute(name = TIMERJOBCOUNT)
    @Override
    public int getTimerJobCount() {
        return dynamicObject.getInt(TIMERJOBCOUNT);
    }

    @Override
    public void setTimerJobCount(int timerJobCount) {
        dynamicObject.set(TIMERJOBCOUNT, timerJobCount);
    }

    @SimplePropertyAttribute(name = SUSPENDEDJOBCOUNT)
    @Override
    public int getSuspendedJobCount() {
        return dynamicObject.getInt(SUSPENDEDJOBCOUNT);
    }

    @Override
    public void setSuspendedJobCount(int suspendedJobCount) {
        dynamicObject.set(SUSPENDEDJOBCOUNT, suspendedJobCount);
    }

    @SimplePropertyAttribute(name = DEADLETTERJOBCOUNT)
    @Override
    public int getDeadLetterJobCount() {
        return dynamicObject.getInt(DEADLETTERJOBCOUNT);
    }

    @Override
    public void setDeadLetterJobCount(int deadLetterJobCount) {
        dynamicObject.set(DEADLETTERJOBCOUNT, deadLetterJobCount);
    }

    @SimplePropertyAttribute(name = VARIABLECOUNT)
    @Override
    public int getVariableCount() {
        return dynamicObject.getInt(VARIABLECOUNT);
    }

    @Override
    public void setVariableCount(int variableCount) {
        dynamicObject.set(VARIABLECOUNT, variableCount);
    }

    @SimplePropertyAttribute(name = IDENTITYLINKCOUNT)
    @Override
    public int getIdentityLinkCount() {
        return dynamicObject.getInt(IDENTITYLINKCOUNT);
    }

    @Override
    public void setIdentityLinkCount(int identityLinkCount) {
        dynamicObject.set(IDENTITYLINKCOUNT, identityLinkCount);
    }

    @SimplePropertyAttribute(name = ABORTTYPE)
    @Override
    public int getAbortType() {
        return dynamicObject.getInt(ABORTTYPE);
    }

    @Override
    public void setAbortType(int abortType) {
        dynamicObject.set(ABORTTYPE, abortType);
    }

    @SimplePropertyAttribute(name = NAME)
    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString(NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set(NAME, name);
    }

    @SimplePropertyAttribute(name = DESCRIPTION)
    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString(DESCRIPTION);
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set(DESCRIPTION, description);
    }

    @SimplePropertyAttribute(name = ACTIVITYNAME)
    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString(ACTIVITYNAME);
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set(ACTIVITYNAME, activityName);
    }

    @SimplePropertyAttribute(name = SUBJECT)
    @Override
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString(SUBJECT);
    }

    @Override
    public void setSubject(ILocaleString subject) {
        dynamicObject.set(SUBJECT, subject);
    }

    @SimplePropertyAttribute(name = ENTRABILLNAME)
    @Override
    public ILocaleString getEntraBillName() {
        return dynamicObject.getLocaleString(ENTRABILLNAME);
    }

    @Override
    public void setEntraBillName(ILocaleString entraBillName) {
        dynamicObject.set(ENTRABILLNAME, entraBillName);
    }

    @SimplePropertyAttribute(name = STARUSERNAMEFORMAT)
    @Override
    public ILocaleString getStarUserNameFormat() {
        return dynamicObject.getLocaleString(STARUSERNAMEFORMAT);
    }

    @Override
    public void setStarUserNameFormat(ILocaleString starUserNameFormat) {
        dynamicObject.set(STARUSERNAMEFORMAT, starUserNameFormat);
    }

    @SimplePropertyAttribute(name = PRESENTASSIGNEE)
    @Override
    public ILocaleString getPresentAssignee() {
        return dynamicObject.getLocaleString(PRESENTASSIGNEE);
    }

    @Override
    public void setPresentAssignee(ILocaleString presentAssignee) {
        dynamicObject.set(PRESENTASSIGNEE, presentAssignee);
    }

    @SimplePropertyAttribute(name = LOCKTIME)
    @Override
    public Date getLockTime() {
        return dynamicObject.getDate(LOCKTIME);
    }

    @Override
    public void setLockTime(Date lockTime) {
        dynamicObject.set(LOCKTIME, lockTime);
    }

    // special properties ///////////////////////////////////////////////////

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        // Changes only the stored id; an already cached processInstance object stays until
        // setProcessInstance replaces it.
        dynamicObject.set(PROCESSINSTANCEID, processInstanceId);
    }

    @Override
    public void setRootProcessInstanceId(Long rootProcessInstanceId) {
        dynamicObject.set(ROOTPROCESSINSTANCEID, rootProcessInstanceId);
    }

    @Override
    public void setParentId(Long parentId) {
        // Changes only the stored id; a cached parent object stays until setParent replaces it.
        dynamicObject.set(PARENTID, parentId);
    }

    @Override
    public void setSuperExecutionId(Long superExecutionId) {
        dynamicObject.set(SUPEREXECUTIONID, superExecutionId);
    }

    @Override
    public void setCurrentTaskId(Long currentTaskId) {
        dynamicObject.set(CURRENTTASKID, currentTaskId);
    }

    /**
     * 活动 id 变化时，缓存的当前节点随之失效
     */
    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set(ACTIVITYID, activityId);
        // The cache is kept only when its id matches the new activity id; for a cached
        // "usertask1", setActivityId("usertask2") or setActivityId(null) clears it, so the next
        // getCurrentFlowElement resolves it again.
        if (currentFlowElement != null && !currentFlowElement.getId().equals(activityId)) {
            currentFlowElement = null;
        }
    }

    @SimplePropertyAttribute(name = BUSINESSKEY)
    @Override
    public String getBusinessKey() {
        return dynamicObject.getString(BUSINESSKEY);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set(BUSINESSKEY, businessKey);
    }

    /**
     * 本执行实例没有实体编码时取流程实例的
     */
    @SimplePropertyAttribute(name = ENTITYNUMBER)
    @Override
    public String getEntityNumber() {
        String entityNumber = dynamicObject.getString(ENTITYNUMBER);
        // Only a child execution falls back to its process instance, which may cost a query; a
        // process instance with no entity number returns that empty value.
        if (WfUtils.isEmpty(entityNumber) && !isProcessInstanceType() && getProcessInstance() != null) {
            entityNumber = getProcessInstance().getEntityNumber();
        }
        return entityNumber;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set(ENTITYNUMBER, entityNumber);
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String getProcessInstanceBusinessKey() {
        // Needs a process instance id that resolves to an execution, since the result of
        // getProcessInstance is used directly.
        return getProcessInstance().getBusinessKey();
    }

    @Override
    public String getCurrentActivityId() {
        return getActivityId();
    }

    /**
     * 当前节点按流程定义解析一次后缓存
     */
    @Override
    public FlowElement getCurrentFlowElement() {
        if (currentFlowElement == null) {
            Long processDefinitionId = getProcessDefinitionId();
            // A child execution without its own definition id uses the one of its process
            // instance.
            if (processDefinitionId == null && getProcessInstance() != null) {
                processDefinitionId = getProcessInstance().getProcessDefinitionId();
            }
            // Without a definition id or an activity id the cache stays null, so each later call
            // tries the lookup again.
            if (processDefinitionId != null && getActivityId() != null) {
                kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(processDefinitionId,
                        getProcessInstanceId());
                // The second argument, true, is passed unchanged to getFlowElement of the process.
                currentFlowElement = process.getFlowElement(getCurrentActivityId(), true);
            }
        }
        return currentFlowElement;
    }

    @Override
    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
        if (currentFlowElement != null) {
            // Keeps ACTIVITYID in step with the element; unlike setActivityId, this sets the cache
            // directly without comparing ids.
            dynamicObject.set(ACTIVITYID, currentFlowElement.getId());
        } else {
            dynamicObject.set(ACTIVITYID, null);
        }
    }

    @Override
    public ActivitiListener getCurrentActivitiListener() {
        return currentActivitiListener;
    }

    @Override
    public void setCurrentActivitiListener(ActivitiListener currentActivitiListener) {
        this.currentActivitiListener = currentActivitiListener;
    }

    @Override
    public void inactivate() {
        // Clears only the ACTIVE flag; the ended field and the suspension state are left as they
        // were.
        setActive(false);
    }

    @Override
    public boolean isEnded() {
        return ended;
    }

    @Override
    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    /**
     * 没有父执行的执行实例就是流程实例
     */
    @Override
    public boolean isProcessInstanceType() {
        // An execution is the process instance when its parent id is empty.
        return WfUtils.isEmpty(getParentId());
    }

    @Override
    public boolean isSuspended() {
        // A null or unknown state code gives false.
        return ManagementConstants.SUSPENDED.getStateCode().equals(getSuspensionState());
    }

    @Override
    public String getCurrentWFPlugin() {
        return wfPlugin;
    }

    @Override
    public void setCurrentWFPlugin(String implementation) {
        this.wfPlugin = implementation;
    }

    @Override
    public Map<String, Object> getCurrentWFPluginParams() {
        return wfPluginParams;
    }

    @Override
    public void setCurrentWFPluginParams(Map<String, Object> wfPluginParams) {
        this.wfPluginParams = wfPluginParams;
    }

    @Override
    public DynamicObject getTransientBill() {
        return transientBill;
    }

    public void setTransientBill(DynamicObject transientBill) {
        this.transientBill = transientBill;
    }

    @Override
    public String getProcessDefinitionKey() {
        return processDefinitionKey;
    }

    @Override
    public void setProcessDefinitionKey(String processDefinitionKey) {
        this.processDefinitionKey = processDefinitionKey;
    }

    @Override
    public String getProcessDefinitionName() {
        return processDefinitionName;
    }

    @Override
    public void setProcessDefinitionName(String processDefinitionName) {
        this.processDefinitionName = processDefinitionName;
    }

    @Override
    public Integer getProcessDefinitionVersion() {
        return processDefinitionVersion;
    }

    @Override
    public void setProcessDefinitionVersion(Integer processDefinitionVersion) {
        this.processDefinitionVersion = processDefinitionVersion;
    }

    @Override
    public Long getDeploymentId() {
        return deploymentId;
    }

    @Override
    public void setDeploymentId(Long deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public String getDeleteReason() {
        return deleteReason;
    }

    @Override
    public void setDeleteReason(String deleteReason) {
        this.deleteReason = deleteReason;
    }

    @Override
    public void forceUpdate() {
        // Once set, the flag stays on for the life of this object.
        this.forcedUpdate = true;
    }

    public List<VariableInstanceEntity> getQueryVariables() {
        return queryVariables;
    }

    public void setQueryVariables(List<VariableInstanceEntity> queryVariables) {
        this.queryVariables = queryVariables;
    }

    /**
     * 查询时一并取出的流程变量（未绑定任务的变量）
     */
    @Override
    public Map<String, Object> getProcessVariables() {
        Map<String, Object> variables = new HashMap<String, Object>();
        if (queryVariables != null) {
            for (VariableInstanceEntity variableInstance : queryVariables) {
                // Only saved variables that belong to no task are kept; if two entries share a
                // name, the later one in queryVariables wins.
                if (variableInstance.getId() != null && variableInstance.getTaskId() == null) {
                    variables.put(variableInstance.getName_2(), variableInstance.getValue());
                }
            }
        }
        return variables;
    }

    /**
     * 当前审批人：优先取变量 currentApprover，否则取当前任务的参与人
     */
    public List<Long> getCurrentApprover() {
        try {
            // A List stored in "currentApprover" is returned as it is, with its elements taken to
            // be Long ids.
            Object approver = this.getVariable("currentApprover");
            if (approver instanceof List) {
                return (List<Long>) approver;
            }
            List<Long> approverIds = new ArrayList<Long>();
            TaskEntity task = getCurrentTask();
            if (task != null) {
                // The participants are copied into a new list; without a current task the result
                // is an empty list.
                approverIds = new ArrayList<Long>(task.getParticipants());
            }
            return approverIds;
        } catch (Exception e) {
            // Any failure is logged at info level and gives an empty list, which cannot be
            // modified.
            logger.info(WfUtils.getExceptionStacktrace(e));
            return Collections.emptyList();
        }
    }

    /**
     * 当前任务的处理结果：先取同名变量，再取当前任务上的变量
     */
    public Object getCurrentTaskResult(WFTaskResultEnum result) {
        try {
            // The variable is named after the enum constant, so a result constant X is read as
            // variable "X".
            Object o = this.getVariable(result.name());
            if (o != null) {
                return o;
            }
            TaskEntity task = getCurrentTask();
            // The task variable is read only when the execution scope yields null for that name.
            return task == null ? null : task.getVariable(result.name());
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    @Override
    public TaskEntity getCurrentTask() {
        // The task is looked up only while nothing is cached and a task id is stored; a lookup
        // that finds nothing leaves the field null, so the next call queries again.
        if (currentTask == null && WfUtils.isNotEmpty(getCurrentTaskId())) {
            currentTask = Context.getCommandContext().getTaskEntityManager().findById(getCurrentTaskId());
            // a node left in a later job finds its task deleted: rebuild it and its variables from history
            HistoricTaskInstanceEntity hiTask = currentTask != null ? null
                    : Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(getCurrentTaskId());
            if (hiTask != null) {
                // The copy built from history is linked to this execution and given the historic
                // task variables as transient local variables, so variable reads on it still work.
                currentTask = new TaskEntityImpl(hiTask);
                currentTask.setExecution(this);
                currentTask.setTransientVariablesLocal(Context.getCommandContext()
                        .getHistoricVariableInstanceEntityManager().findVariablesByTaskId(getCurrentTaskId()));
            }
        }
        return currentTask;
    }

    @Override
    public void setCurrentTask(TaskEntity currentTask) {
        this.currentTask = currentTask;
        // A task without an id clears CURRENTTASKID instead of keeping the id of a previous task.
        if (currentTask != null && WfUtils.isNotEmpty(currentTask.getId())) {
            setCurrentTaskId(currentTask.getId());
        } else {
            setCurrentTaskId(null);
        }
    }

    @Override
    public void setCurrentTaskOnly(TaskEntity currentTask) {
        // The stored task id is untouched; getCurrentTask returns this object while it is
        // non-null, even if the id points elsewhere.
        this.currentTask = currentTask;
    }

    // relations ////////////////////////////////////////////////////////////

    @Override
    public ExecutionEntityImpl getProcessInstance() {
        ensureProcessInstanceInitialized();
        return processInstance;
    }

    protected void ensureProcessInstanceInitialized() {
        if (processInstance == null && WfUtils.isNotEmpty(getProcessInstanceId())) {
            // When the ids match, this object is its own process instance, so no query runs and
            // one object serves both roles.
            if (getProcessInstanceId().equals(getId())) {
                processInstance = this;
            } else {
                processInstance = (ExecutionEntityImpl) Context.getCommandContext().getExecutionEntityManager()
                        .findById(getProcessInstanceId());
            }
        }
    }

    @Override
    public void setProcessInstance(ExecutionEntity processInstance) {
        this.processInstance = (ExecutionEntityImpl) processInstance;
        // A null argument clears the cached object but leaves the stored id, unlike setParent,
        // which clears its id too.
        if (processInstance != null) {
            setProcessInstanceId(processInstance.getId());
        }
    }

    @Override
    public ExecutionEntityImpl getParent() {
        ensureParentInitialized();
        return parent;
    }

    protected void ensureParentInitialized() {
        if (parent == null && WfUtils.isNotEmpty(getParentId())) {
            // With an empty parent id nothing is queried and getParent returns null, which also
            // ends the variable scope chain.
            parent = (ExecutionEntityImpl) Context.getCommandContext().getExecutionEntityManager().findById(getParentId());
        }
    }

    @Override
    public void setParent(ExecutionEntity parent) {
        this.parent = (ExecutionEntityImpl) parent;
        if (parent != null) {
            setParentId(parent.getId());
        } else {
            setParentId(null);
        }
    }

    @Override
    public ExecutionEntityImpl getSuperExecution() {
        ensureSuperExecutionInitialized();
        return superExecution;
    }

    protected void ensureSuperExecutionInitialized() {
        if (superExecution == null && WfUtils.isNotEmpty(getSuperExecutionId())) {
            superExecution = (ExecutionEntityImpl) Context.getCommandContext().getExecutionEntityManager()
                    .findById(getSuperExecutionId());
        }
    }

    /**
     * 同时把本实例登记为上级执行的子流程实例
     */
    @Override
    public void setSuperExecution(ExecutionEntity superExecution) {
        this.superExecution = (ExecutionEntityImpl) superExecution;
        if (superExecution != null) {
            // Registers this execution on the super execution so that its sub process instance is
            // known without a query; a null argument only clears this side's id.
            superExecution.setSubProcessInstance(this);
            setSuperExecutionId(superExecution.getId());
        } else {
            setSuperExecutionId(null);
        }
    }

    @Override
    public ExecutionEntityImpl getSubProcessInstance() {
        ensureSubProcessInstanceInitialized();
        return subProcessInstance;
    }

    protected void ensureSubProcessInstanceInitialized() {
        // The sub process instance is searched by this execution's id; when none exists the field
        // stays null, so every later call queries again.
        if (subProcessInstance == null && WfUtils.isNotEmpty(getId())) {
            subProcessInstance = (ExecutionEntityImpl) Context.getCommandContext().getExecutionEntityManager()
                    .findSubProcessInstanceBySuperExecutionId(getId());
        }
    }

    @Override
    public void setSubProcessInstance(ExecutionEntity subProcessInstance) {
        // Sets only the field; the link is stored on the sub process side through its
        // SUPEREXECUTIONID.
        this.subProcessInstance = (ExecutionEntityImpl) subProcessInstance;
    }

    @Override
    public ExecutionEntityImpl getRootProcessInstance() {
        ensureRootProcessInstanceInitialized();
        return rootProcessInstance;
    }

    protected void ensureRootProcessInstanceInitialized() {
        if (rootProcessInstance == null && WfUtils.isNotEmpty(getRootProcessInstanceId())) {
            // A root process instance is its own root, so no query runs for it.
            if (getRootProcessInstanceId().equals(getId())) {
                rootProcessInstance = this;
            } else {
                rootProcessInstance = (ExecutionEntityImpl) Context.getCommandContext().getExecutionEntityManager()
                        .findById(getRootProcessInstanceId());
            }
        }
    }

    @Override
    public void setRootProcessInstance(ExecutionEntity rootProcessInstance) {
        this.rootProcessInstance = (ExecutionEntityImpl) rootProcessInstance;
        if (rootProcessInstance != null) {
            setRootProcessInstanceId(rootProcessInstance.getId());
        } else {
            setRootProcessInstanceId(null);
        }
    }

    @Override
    public List<ExecutionEntityImpl> getExecutions() {
        ensureExecutionsInitialized();
        return executions;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void ensureExecutionsInitialized() {
        if (executions == null) {
            List children = Context.getCommandContext().getExecutionEntityManager()
                    .findChildExecutionsByParentExecutionId(getId());
            // A null result becomes an empty list, and any result is copied into a new ArrayList
            // that addChildExecution can append to.
            executions = children == null ? new ArrayList<ExecutionEntityImpl>() : new ArrayList<ExecutionEntityImpl>(children);
        }
    }

    @Override
    public void addChildExecution(ExecutionEntity executionEntity) {
        // Loading first makes the new child join the stored children instead of becoming the only
        // child in a new list.
        ensureExecutionsInitialized();
        executions.add((ExecutionEntityImpl) executionEntity);
    }

    @Override
    public List<TaskEntity> getTasks() {
        ensureTasksInitialized();
        return tasks;
    }

    protected void ensureTasksInitialized() {
        if (tasks == null) {
            tasks = Context.getCommandContext().getTaskEntityManager().findTasksByExecutionId(getId());
            // An empty list replaces null so that the query is not repeated on the next call; the
            // same holds for the lists below.
            if (tasks == null) {
                tasks = new ArrayList<TaskEntity>(0);
            }
        }
    }

    @Override
    public List<EventSubscriptionEntity> getEventSubscriptions() {
        ensureEventSubscriptionsInitialized();
        return eventSubscriptions;
    }

    protected void ensureEventSubscriptionsInitialized() {
        if (eventSubscriptions == null) {
            eventSubscriptions = Context.getCommandContext().getEventSubscriptionEntityManager()
                    .findEventSubscriptionsByExecution(getId());
            if (eventSubscriptions == null) {
                eventSubscriptions = new ArrayList<EventSubscriptionEntity>(0);
            }
        }
    }

    @Override
    public List<JobEntity> getJobs() {
        ensureJobsInitialized();
        return jobs;
    }

    protected void ensureJobsInitialized() {
        if (jobs == null) {
            jobs = Context.getCommandContext().getJobEntityManager().findJobsByExecutionId(getId());
            if (jobs == null) {
                jobs = new ArrayList<JobEntity>(0);
            }
        }
    }

    @Override
    public List<TimerJobEntity> getTimerJobs() {
        ensureTimerJobsInitialized();
        return timerJobs;
    }

    protected void ensureTimerJobsInitialized() {
        if (timerJobs == null) {
            timerJobs = Context.getCommandContext().getTimerJobEntityManager().findJobsByExecutionId(getId());
            if (timerJobs == null) {
                timerJobs = new ArrayList<TimerJobEntity>(0);
            }
        }
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinks() {
        ensureIdentityLinksInitialized();
        return identityLinks;
    }

    protected void ensureIdentityLinksInitialized() {
        if (identityLinks == null) {
            // The query is by process instance id, with this execution's own id passed as that id.
            identityLinks = Context.getCommandContext().getIdentityLinkEntityManager()
                    .findIdentityLinksByProcessInstanceId(getId());
            if (identityLinks == null) {
                identityLinks = new ArrayList<IdentityLinkEntity>(0);
            }
        }
    }

    // variables ////////////////////////////////////////////////////////////

    @Override
    protected Collection<VariableInstanceEntity> loadVariableInstances() {
        // Variables are loaded by this execution's id only; those of other executions are reached
        // through the parent scope.
        return Context.getCommandContext().getVariableInstanceEntityManager().findVariableInstancesByExecutionId(getId());
    }

    @Override
    protected VariableScopeImpl getParentVariableScope() {
        // The parent execution is the enclosing variable scope; a process instance has none.
        return getParent();
    }

    /**
     * 流程实例自身没有流程实例 id，此时用自己的 id
     */
    @Override
    protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
        // A process instance may store no process instance id of its own, so its own id is
        // recorded on the variable instead.
        if (WfUtils.isNotEmpty(getProcessInstanceId())) {
            variableInstance.setProcessInstanceId(getProcessInstanceId());
        } else {
            variableInstance.setProcessInstanceId(getId());
        }
        variableInstance.setExecutionId(getId());
        // The variable also records the current activity instance, as set through
        // setCurrentActInstId.
        variableInstance.setActInstId(getCurrentActInstId());
    }

    @Override
    protected VariableInstanceEntity getSpecificVariable(String variableName) {
        CommandContext commandContext = Context.getCommandContext();
        // Lookups need the command context; without one a WFEngineException is thrown instead of
        // failing inside the manager call.
        if (commandContext == null) {
            throw new WFEngineException("lazy loading outside command context");
        }
        return commandContext.getVariableInstanceEntityManager().findVariableInstanceByExecutionAndName(getId(),
                variableName);
    }

    @Override
    protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            throw new WFEngineException("lazy loading outside command context");
        }
        return commandContext.getVariableInstanceEntityManager().findVariableInstancesByExecutionAndNames(getId(),
                variableNames);
    }

    @Override
    protected ExecutionEntity getSourceActivityExecution() {
        // Each execution is the source activity execution of its own variables.
        return this;
    }

    @Override
    public String toString() {
        if (isProcessInstanceType()) {
            return "ProcessInstance[" + getId() + "]";
        }
        // For example, a scope child gives "Scope Execution[ 12 ] - activity 'usertask1' - parent
        // '7'".
        return (isScope() ? "Scope Execution[ " : "Execution[ ") + getId() + " ] - activity '" + getActivityId()
                + "' - parent '" + getParentId() + "'";
    }
}
