/*
 * Holds a working copy of a workflow execution's stored columns in the "pre" fields and answers
 * the execution interfaces from them, so precomputation can read and change an execution in
 * memory. A copy is built either from another instance or from the DynamicObject of an
 * ExecutionEntityImpl. Related executions, tasks, jobs, event subscriptions and identity links are
 * loaded lazily through the current CommandContext on first access. Executions found this way are
 * wrapped in new instances of this class, and stored variables are re-created as new instances, so
 * setters and variable updates here change only these copies. A per-node map of NodeTempVariable
 * supplies approvers and task results when no variable holds them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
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
import kd.bos.workflow.engine.impl.variable.VariableType;
import kd.bos.workflow.engine.impl.variable.VariableTypes;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Implements ExecutionEntity, CountingExecutionEntity and AgentExecution over plain fields, and
 * inherits variable handling from VariableScopeImpl, whose loading and storage hooks are
 * overridden near the end.
 */
public class PreComputatorExecutionEntityImpl extends VariableScopeImpl implements ExecutionEntity,
		CountingExecutionEntity, AgentExecution {

	/**
	 * Used only to log, at info level, exceptions caught while resolving approvers, task results
	 * or the runtime current task.
	 */
	private Log logger = LogFactory.getLog(getClass());
    private static final long serialVersionUID = 9031496337389418908L;
    /**
     * Cache filled on demand by getCurrentFlowElement. setActivityId does not clear it, so only
     * setCurrentFlowElement keeps it and the activity id in step.
     */
    protected FlowElement currentFlowElement;

    protected ActivitiListener currentActivitiListener;
    
    /**
     * The plugin name and its parameters live only in memory: neither constructor reads or copies
     * them.
     */
    private String wfPlugin;
    
    private Map<String, Object> wfPluginParams;

    /**
     * Cache for getCurrentTask. setCurrentTask also updates preCurrentTaskId, while
     * setCurrentTaskOnly leaves the id alone.
     */
    protected TaskEntity currentTask;

    // PERSISTENT STATE ///////////////////////////
    protected PreComputatorExecutionEntityImpl processInstance;

    protected PreComputatorExecutionEntityImpl parent;

    protected PreComputatorExecutionEntityImpl superExecution;

    protected PreComputatorExecutionEntityImpl subProcessInstance;

    protected PreComputatorExecutionEntityImpl rootProcessInstance;

    protected List<PreComputatorExecutionEntityImpl> executions;

    protected List<EventSubscriptionEntity> eventSubscriptions;

    protected List<JobEntity> jobs;

    protected List<TimerJobEntity> timerJobs;

    protected List<TaskEntity> tasks;

    protected List<IdentityLinkEntity> identityLinks;

    // CACHED ENTITY-STATE RELATED////////

    protected List<VariableInstanceEntity> queryVariables;

    /**
     * Key, name, version and deployment id are plain in-memory values: neither constructor fills
     * them, so they stay null until a setter runs.
     */
    protected String processDefinitionKey;

    protected String processDefinitionName;

    protected Integer processDefinitionVersion;

    protected Long deploymentId;

    protected boolean forcedUpdate;

    /**
     * eventName, deleteReason and ended are not copied by either constructor, so a fresh copy
     * starts with null, null and false.
     */
    protected String eventName;

    protected String deleteReason;

    protected boolean ended;

    /**
     * The pre fields are the copied column values that the constructors fill and the getters and
     * setters read and write; ids are boxed Longs and may be null.
     */
    private Long preId;

    private Long preProcessInstanceId;

    private Long preRootProcessInstanceId;

    private Long preProcessDefinitionId;

    private Long preParentId;

    private Long preSuperExecutionId;

    private String preActivityId;

    private boolean preActive;

    private boolean preBillExecution;

    private boolean preScope;

    private Long preCurrentActinstId;

    private String preSuspensionState;

    private ILocaleString preName;

    /**
     * The DynamicObject constructor does not read a description, so this stays null there; only
     * the copy constructor or setDescription fills it.
     */
    private ILocaleString preDescription;

    private String preBusinessKey;

    private Long preCurrentTaskId;

    private String preEntityNumber;

    private boolean preCountEnabled;

    private int preEventSubscriptionCount;

    private int preTaskCount;

    private int preJobCount;

    private int preTimerJobCount;

    private int preSuspendedJobCount;

    private int preDeadLetterJobCount;

    private int preVariableCount;

    private int preIdentityLinkCount;

    private boolean preEventScope;

    private boolean preMultiInstanceRoot;

    /**
     * Not read by the DynamicObject constructor, so it is null until setLockTime is called or it
     * is copied from another instance.
     */
    private Date preLockTime;

    private Long preStartUserId;

    private String preBillno;

    private ILocaleString preActivityName;

    private ILocaleString preSubject;

    private ILocaleString preEntraBillName;

    private String preBillType;

    private Long preSchemeId;

    private Long preMainOrgId;

    private String preOrgViewId;

    private Long preTestingPlanId;

    /**
     * Modifier and creator ids are also left null by the DynamicObject constructor and come only
     * from the copy constructor or the setters.
     */
    private Long preModifierId;

    private Long preCreatorId;

    private Date preCreateDate;

    private String preBusinessId;

    /**
     * The bill handed in by the caller through setTransientBill; neither constructor copies it.
     */
    private DynamicObject transientBill;

    /**
     * NodeTempVariable entries keyed by flow element id; getCurrentApprover and
     * getCurrentTaskResult read the entry for the current node. The copy constructor shares this
     * map object, so an entry put through one copy is visible through the other.
     */
    private Map<String, NodeTempVariable> tempVariableMap = new HashMap<String, NodeTempVariable>();

    /**
     * Re-creating the map here gives the same result as the field initializer: an empty map that
     * belongs to this instance.
     */
    public PreComputatorExecutionEntityImpl() {
        this.tempVariableMap = new HashMap<String, NodeTempVariable>();
    }

    /**
     * Copies every pre field; Long, String and boolean values are immutable or primitive, while
     * ILocaleString and Date values are shared by reference. Flow element, current task, parent,
     * super, sub and root executions, the lazy lists, plugin data and transient bill are not
     * copied and are reloaded or left null.
     */
    public PreComputatorExecutionEntityImpl(PreComputatorExecutionEntityImpl execution) {
        this.preId = execution.preId;
        this.preProcessInstanceId = execution.preProcessInstanceId;
        this.preRootProcessInstanceId = execution.preRootProcessInstanceId;
        this.preProcessDefinitionId = execution.preProcessDefinitionId;
        this.preParentId = execution.preParentId;
        this.preSuperExecutionId = execution.preSuperExecutionId;
        this.preActivityId = execution.preActivityId;
        this.preActive = execution.preActive;
        this.preBillExecution = execution.preBillExecution;
        this.preScope = execution.preScope;
        this.preCurrentActinstId = execution.preCurrentActinstId;
        this.preSuspensionState = execution.preSuspensionState;
        this.preName = execution.preName;
        this.preDescription = execution.preDescription;
        this.preBusinessKey = execution.preBusinessKey;
        this.preCurrentTaskId = execution.preCurrentTaskId;
        this.preEntityNumber = execution.preEntityNumber;
        this.preCountEnabled = execution.preCountEnabled;
        this.preEventSubscriptionCount = execution.preEventSubscriptionCount;
        this.preTaskCount = execution.preTaskCount;
        this.preJobCount = execution.preJobCount;
        this.preTimerJobCount = execution.preTimerJobCount;
        this.preSuspendedJobCount = execution.preSuspendedJobCount;
        this.preDeadLetterJobCount = execution.preDeadLetterJobCount;
        this.preVariableCount = execution.preVariableCount;
        this.preIdentityLinkCount = execution.preIdentityLinkCount;
        this.preEventScope = execution.preEventScope;
        this.preMultiInstanceRoot = execution.preMultiInstanceRoot;
        this.preLockTime = execution.preLockTime;
        this.preStartUserId = execution.preStartUserId;
        this.preBillno = execution.preBillno;
        this.preActivityName = execution.preActivityName;
        this.preSubject = execution.preSubject;
        this.preEntraBillName = execution.preEntraBillName;
        this.preSchemeId = execution.preSchemeId;
        this.preMainOrgId = execution.preMainOrgId;
        this.preOrgViewId = execution.preOrgViewId;
        this.preTestingPlanId = execution.preTestingPlanId;
        this.preModifierId = execution.preModifierId;
        this.preCreatorId = execution.preCreatorId;
        this.preCreateDate = execution.preCreateDate;
        this.preBusinessId = execution.preBusinessId;
        this.preBillType = execution.preBillType;
        // Calling getProcessInstance on the source may first load it through the command context.
        // The cast requires that the source's process instance is an instance of this class.
        this.processInstance = (PreComputatorExecutionEntityImpl) execution.getProcessInstance();
        // The map is shared rather than copied, so temporary node values stay common to both
        // objects.
        this.tempVariableMap = execution.tempVariableMap;
    }

    /**
     * Reads each column of the execution's DynamicObject into its pre field, passing id columns
     * through normalizeId. No relation objects are set: the process instance, parent and others
     * are loaded later from the ids copied here.
     */
    public PreComputatorExecutionEntityImpl(ExecutionEntityImpl execution) {
        DynamicObject dym = execution.getDynamicObject();
        this.preId = normalizeId(dym.getLong("id"));
        this.preProcessInstanceId = normalizeId(dym.getLong("processInstanceId"));
        this.preRootProcessInstanceId = normalizeId(dym.getLong("rootProcessInstanceId"));
        this.preProcessDefinitionId = normalizeId(dym.getLong("processDefinitionId"));
        this.preParentId = normalizeId(dym.getLong("parentId"));
        this.preSuperExecutionId = normalizeId(dym.getLong("superExecutionId"));
        this.preActivityId = dym.getString("activityId");
        this.preActive = dym.getBoolean("active");
        this.preBillExecution = dym.getBoolean("billexecution");
        this.preScope = dym.getBoolean("scope");
        this.preCurrentActinstId = normalizeId(dym.getLong("currentActInstId"));
        this.preSuspensionState = dym.getString("suspensionState");
        this.preName = dym.getLocaleString("name");
        this.preBusinessKey = dym.getString("businessKey");
        this.preCurrentTaskId = normalizeId(dym.getLong("currentTaskId"));
        this.preEntityNumber = dym.getString("entityNumber");
        this.preCountEnabled = dym.getBoolean("countEnabled");
        this.preEventSubscriptionCount = dym.getInt("eventSubscriptionCount");
        this.preTaskCount = dym.getInt("taskCount");
        this.preJobCount = dym.getInt("jobCount");
        this.preTimerJobCount = dym.getInt("timerJobCount");
        this.preSuspendedJobCount = dym.getInt("suspendedJobCount");
        this.preDeadLetterJobCount = dym.getInt("deadLetterJobCount");
        this.preVariableCount = dym.getInt("variableCount");
        this.preIdentityLinkCount = dym.getInt("identityLinkCount");
        this.preEventScope = dym.getBoolean("eventScope");
        this.preMultiInstanceRoot = dym.getBoolean("multiInstanceRoot");
        this.preStartUserId = normalizeId(dym.getLong("startUserId"));
        this.preBillno = dym.getString("billno");
        this.preActivityName = dym.getLocaleString("activityName");
        this.preSubject = dym.getLocaleString("subject");
        this.preEntraBillName = dym.getLocaleString("entraBillName");
        this.preSchemeId = normalizeId(dym.getLong("schemeId"));
        this.preMainOrgId = normalizeId(dym.getLong("mainOrgId"));
        this.preOrgViewId = dym.getString("orgviewid");
        this.preTestingPlanId = normalizeId(dym.getLong("testingPlanId"));
        this.preCreateDate = dym.getDate("createDate");
        this.preBusinessId = dym.getString("businessid");
        this.preBillType = dym.getString("billType");
    }

    public void setTransientBill(DynamicObject transientBill) {
        this.transientBill = transientBill;
    }

    @Override
    public Long getId() {
        return preId;
    }

    @Override
    public void setId(Long id) {
        this.preId = id;
    }

    @Override
    public Long getProcessInstanceId() {
        return this.preProcessInstanceId;
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        this.preProcessInstanceId = processInstanceId;
    }

    @Override
    public Long getRootProcessInstanceId() {
        return preRootProcessInstanceId;
    }

    @Override
    public void setRootProcessInstanceId(Long rootProcessInstanceId) {
        this.preRootProcessInstanceId = rootProcessInstanceId;
    }

    @Override
    public Long getProcessDefinitionId() {
        return preProcessDefinitionId;
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        this.preProcessDefinitionId = processDefinitionId;
    }

    @Override
    public Long getParentId() {
        return preParentId;
    }

    @Override
    public void setParentId(Long parentId) {
        this.preParentId = parentId;
    }

    @Override
    public Long getSuperExecutionId() {
        return preSuperExecutionId;
    }

    @Override
    public void setSuperExecutionId(Long superExecutionId) {
        this.preSuperExecutionId = superExecutionId;
    }

    @Override
    public String getActivityId() {
        return preActivityId;
    }

    @Override
    public void setActivityId(String activityId) {
        this.preActivityId = activityId;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Needs a process instance that getProcessInstance can return; with no cached instance and an
     * empty process instance id, the call fails on the null result.
     */
    @Override
    public String getProcessInstanceBusinessKey() {
        return getProcessInstance().getBusinessKey();
    }

    @Override
    public String getCurrentActivityId() {
        return getActivityId();
    }

    /**
     * The definition id is taken from the process instance when one can be resolved, and only
     * otherwise from this execution. The element is then looked up by the current activity id and
     * cached. With neither id present nothing is cached, so every call repeats this check.
     */
    @Override
    public FlowElement getCurrentFlowElement() {
        if (currentFlowElement == null) {
            Long processDefinitionId = null;
            // This call may load the process instance through the command context the first time.
            if (getProcessInstance() != null) {
                processDefinitionId = getProcessInstance().getProcessDefinitionId();
            } else if (getProcessDefinitionId() != null) {
                processDefinitionId = getProcessDefinitionId();
            }

            if (processDefinitionId != null) {
                // The process instance id is passed along with the definition id to select the
                // process model.
                kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(processDefinitionId,
                        getProcessInstanceId());
                currentFlowElement = process.getFlowElement(getCurrentActivityId(), true);
            }
        }
        return currentFlowElement;
    }

    /**
     * Setting the element also sets the activity id to its id, and clearing it clears the activity
     * id, so getCurrentActivityId matches the element.
     */
    @Override
    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
        if (this.currentFlowElement != null) {
            this.setActivityId(currentFlowElement.getId());
        } else {
            this.setActivityId(null);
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
    public boolean isActive() {
        return preActive;
    }

    @Override
    public void setActive(boolean isActive) {
        this.preActive = isActive;
    }

    @Override
    public void inactivate() {
        // Boolean.FALSE is unboxed, so this has the same effect as setActive(false).
        this.preActive = Boolean.FALSE;
    }

    @Override
    public boolean isEnded() {
        return ended;
    }

    @Override
    public void setEnded(boolean isEnded) {
        this.ended = isEnded;
    }

    @Override
    public boolean isBillExecution() {
        return preBillExecution;
    }

    @Override
    public void setBillExecution(boolean isConcurrent) {
        this.preBillExecution = isConcurrent;
    }

    @Override
    public boolean isProcessInstanceType() {
        // An execution counts as a process instance exactly when its parent id is empty according
        // to WfUtils.isEmpty.
        return WfUtils.isEmpty(this.getParentId());
    }

    @Override
    public boolean isScope() {
        return preScope;
    }

    @Override
    public void setScope(boolean isScope) {
        this.preScope = isScope;
    }

    @Override
    public Long getCurrentActInstId() {
        return preCurrentActinstId;
    }

    @Override
    public void setCurrentActInstId(Long lastActInstId) {
        this.preCurrentActinstId = lastActInstId;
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
    public void setCurrentWFPluginParams(Map<String, Object> wfPluginParam) {
        this.wfPluginParams = wfPluginParam;
    }

    @Override
    public String getSuspensionState() {
        return preSuspensionState;
    }

    @Override
    public void setSuspensionState(String suspensionState) {
        this.preSuspensionState = suspensionState;
    }

    @Override
    public boolean isSuspended() {
        // Compares the stored state code with the SUSPENDED constant's code, so the suspension
        // state must be non-null before this is called; any other code gives false.
        return preSuspensionState.equals(ManagementConstants.SUSPENDED.getStateCode());
    }

    @Override
    public ILocaleString getName() {
        return preName;
    }

    @Override
    public void setName(ILocaleString name) {
        this.preName = name;
    }

    @Override
    public ILocaleString getDescription() {
        return preDescription;
    }

    @Override
    public void setDescription(ILocaleString description) {
        this.preDescription = description;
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
    public String getProcessDefinitionKey() {
        return processDefinitionKey;
    }

    @Override
    public void setProcessDefinitionKey(String processDefinitionKey) {
        this.processDefinitionKey = processDefinitionKey;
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
    public Map<String, Object> getProcessVariables() {
        // Built only from queryVariables, not from the variable instances the scope loads. Entries
        // with a null id or a non-null task id are skipped, a later entry with the same name
        // replaces an earlier one, and a null list gives an empty map.
        Map<String, Object> variables = new HashMap<String, Object>();
        if (queryVariables != null) {
            for (VariableInstanceEntity variableInstance : queryVariables) {
                if ((variableInstance.getId() != null) && (variableInstance.getTaskId() == null)) {
                    variables.put(variableInstance.getName_2(), variableInstance.getValue());
                }
            }
        }
        return variables;
    }

    @Override
    public String getBusinessKey() {
        return preBusinessKey;
    }

    @Override
    public void setBusinessKey(String businessKey) {
        this.preBusinessKey = businessKey;
    }

    /**
     * Tries three sources in order: a List stored in the currentApprover variable, then the
     * assignees in the temp entry for the current node, then the current task's participants. A
     * non-List variable value is ignored, and the unchecked cast does not check the element types.
     */
    public List<Long> getCurrentApprover() {
        try {
            Object approvaler = this.getVariable("currentApprover");
            if (approvaler instanceof List) {
                return (List<Long>) approvaler;
            }
            FlowElement node = this.getCurrentFlowElement();
            // The temp entry is used only when a current flow element resolves and the map has an
            // entry under that element's id.
            if (node != null && this.tempVariableMap.get(node.getId()) != null) {
                return this.tempVariableMap.get(node.getId()).getAssigneeId();
            }
            List<Long> approverIds = new ArrayList<Long>();
            TaskEntity task = getCurrentTask();
            if (task != null) {
                // Participants are copied into a new list, so the caller can change the result
                // without touching the task's collection; with no current task the result is a new
                // empty list.
                approverIds = new ArrayList<Long>(task.getParticipants());
            }
            return approverIds;
        } catch (Exception e) {
            // Any failure while resolving, such as a lookup outside a command context, is logged
            // with its stack trace and the method returns an empty list.
            logger.info(WfUtils.getExceptionStacktrace(e));
            // Unlike the empty list built above, this one cannot be changed, so callers that add
            // to the result fail only on this path.
            return Collections.emptyList();
        }
    }

    @Override
    public Long getCurrentTaskId() {
        return preCurrentTaskId;
    }

    @Override
    public void setCurrentTaskId(Long currentTaskId) {
        this.preCurrentTaskId = currentTaskId;
    }

    /**
     * Resolution order: a variable named after the enum constant, then the temp entry for the
     * current node, then the current task's variable of the same name. Null is returned when none
     * of these apply, and also when any exception is caught and logged.
     */
    public Object getCurrentTaskResult(WFTaskResultEnum result) {
        try {
            Object o = this.getVariable(result.name());
            if (o != null)
                return o;
            NodeTempVariable v;
            FlowElement node = this.getCurrentFlowElement();
            if (node != null && this.tempVariableMap.get(node.getId()) != null) {
                v = this.tempVariableMap.get(node.getId());
                // For auditNumber and auditType the temp values are returned as stored; every
                // other result is mapped through the node's decision options.
                if (WFTaskResultEnum.auditNumber.equals(result))
                    return v.getAuditNumber();
                if (WFTaskResultEnum.auditType.equals(result))
                    return v.getAuditType();
                // Returns the name of the first option whose number equals the temp audit number.
                // If none matches, control falls through to the task variable below. A null option
                // list or option number raises an exception, which the catch block turns into
                // null.
                for (DecisionOption option : node.getDecisionOptions()) {
                    if (option.getNumber().equals(v.getAuditNumber())) {
                        return option.getName();
                    }
                }
            }
            // getCurrentTask may load the runtime task, or rebuild it from history, on this call.
            if (this.getCurrentTask() == null) {
                return null;
            } else {
                return this.getCurrentTask().getVariable(result.name());
            }
            
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    @Override
    public String getEntityNumber() {
        // The execution's own entity number is preferred; an empty one is replaced by the process
        // instance's value, which needs a resolvable process instance.
        String entityNumber = preEntityNumber;
        if (WfUtils.isEmpty(entityNumber)) {
            entityNumber = getProcessInstance().getEntityNumber();
        }
        return entityNumber;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        this.preEntityNumber = entityNumber;
    }

    @Override
    public boolean isCountEnabled() {
        return preCountEnabled;
    }

    @Override
    public void setCountEnabled(boolean isCountEnabled) {
        this.preCountEnabled = isCountEnabled;
    }

    @Override
    public int getEventSubscriptionCount() {
        return preEventSubscriptionCount;
    }

    @Override
    public void setEventSubscriptionCount(int eventSubscriptionCount) {
        this.preEventSubscriptionCount = eventSubscriptionCount;
    }

    @Override
    public int getTaskCount() {
        return preTaskCount;
    }

    @Override
    public void setTaskCount(int taskCount) {
        this.preTaskCount = taskCount;
    }

    @Override
    public int getJobCount() {
        return preJobCount;
    }

    @Override
    public void setJobCount(int jobCount) {
        this.preJobCount = jobCount;
    }

    @Override
    public int getTimerJobCount() {
        return preTimerJobCount;
    }

    @Override
    public void setTimerJobCount(int timerJobCount) {
        this.preTimerJobCount = timerJobCount;
    }

    @Override
    public int getSuspendedJobCount() {
        return preSuspendedJobCount;
    }

    @Override
    public void setSuspendedJobCount(int suspendedJobCount) {
        this.preSuspendedJobCount = suspendedJobCount;
    }

    @Override
    public int getDeadLetterJobCount() {
        return preDeadLetterJobCount;
    }

    @Override
    public void setDeadLetterJobCount(int deadLetterJobCount) {
        this.preDeadLetterJobCount = deadLetterJobCount;
    }

    @Override
    public int getVariableCount() {
        return preVariableCount;
    }

    @Override
    public void setVariableCount(int variableCount) {
        this.preVariableCount = variableCount;
    }

    @Override
    public int getIdentityLinkCount() {
        return preIdentityLinkCount;
    }

    @Override
    public void setIdentityLinkCount(int identityLinkCount) {
        this.preIdentityLinkCount = identityLinkCount;
    }

    @Override
    public ExecutionEntity getProcessInstance() {
        // The process instance is loaded from preProcessInstanceId on first access and cached from
        // then on.
        ensureProcessInstanceInitialized();
        return processInstance;
    }

    protected void ensureProcessInstanceInitialized() {
        // Loads only when nothing is cached and the id is not empty. The found ExecutionEntityImpl
        // is wrapped in a new copy, so changes made through the cached object do not reach the
        // manager's entity. A command context is required, and an id with no stored execution
        // makes the wrapping constructor fail.
        if ((processInstance == null) && (WfUtils.isNotEmpty(getProcessInstanceId()))) {
            processInstance = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) Context.getCommandContext()
                    .getExecutionEntityManager().findById(getProcessInstanceId()));
        }

    }

    @Override
    public void setProcessInstance(ExecutionEntity processInstance) {
        // The argument must be an instance of this class. The id is updated only for a non-null
        // argument, so clearing the object keeps the old id and the next getProcessInstance loads
        // it again.
        this.processInstance = (PreComputatorExecutionEntityImpl) processInstance;
        if (processInstance != null) {
            this.preProcessInstanceId = this.processInstance.getId();
        }
    }

    @Override
    public PreComputatorExecutionEntityImpl getParent() {
        // Also serves as the parent variable scope, so variable lookups that go to the parent can
        // trigger this load.
        ensureParentInitialized();
        return parent;
    }

    protected void ensureParentInitialized() {
        // Same pattern as the process instance: load by parent id through the execution entity
        // manager only when nothing is cached, and wrap the result in a new copy.
        if ((parent == null) && (WfUtils.isNotEmpty(getParentId()))) {
            parent = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) Context.getCommandContext()
                    .getExecutionEntityManager().findById(getParentId()));
        }
    }

    @Override
    public void setParent(ExecutionEntity parent) {
        // Unlike setProcessInstance, a null parent also clears the parent id, so getParent will
        // not load it again.
        this.parent = (PreComputatorExecutionEntityImpl) parent;
        if (parent != null) {
            this.preParentId = parent.getId();
        } else {
            this.preParentId = null;
        }
    }

    @Override
    public ExecutionEntity getSuperExecution() {
        ensureSuperExecutionInitialized();
        return superExecution;
    }

    protected void ensureSuperExecutionInitialized() {
        // Loads and wraps the super execution by id only when it is not cached and the id is not
        // empty.
        if ((superExecution == null) && (WfUtils.isNotEmpty(getSuperExecutionId()))) {
            superExecution = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) Context.getCommandContext()
                    .getExecutionEntityManager().findById(getSuperExecutionId()));
        }
    }

    @Override
    public void setSuperExecution(ExecutionEntity superExecution) {
        this.superExecution = (PreComputatorExecutionEntityImpl) superExecution;
        if (superExecution != null) {
            // The new super execution's cached sub process instance is cleared, so its next
            // getSubProcessInstance looks it up again through the manager.
            superExecution.setSubProcessInstance(null);
        }
        if (superExecution != null) {
            this.preSuperExecutionId = superExecution.getId();
        } else {
            this.preSuperExecutionId = null;
        }
    }

    @Override
    public ExecutionEntity getSubProcessInstance() {
        ensureSubProcessInstanceInitialized();
        return subProcessInstance;
    }

    /**
     * Unlike the other loaders, there is no id guard here. The lookup runs whenever the field is
     * null and wraps the result only when one is found.
     */
    protected void ensureSubProcessInstanceInitialized() {
        // When the lookup by this execution's id finds nothing, the field stays null, so every
        // later call queries again.
        if (subProcessInstance == null) {
            ExecutionEntity found = Context.getCommandContext().getExecutionEntityManager()
                    .findSubProcessInstanceBySuperExecutionId(getId());
            if (found != null) {
                subProcessInstance = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) found);
            }
        }
    }

    @Override
    public void setSubProcessInstance(ExecutionEntity subProcessInstance) {
        this.subProcessInstance = (PreComputatorExecutionEntityImpl) subProcessInstance;
    }

    @Override
    public ExecutionEntity getRootProcessInstance() {
        ensureRootProcessInstanceInitialized();
        return rootProcessInstance;
    }

    protected void ensureRootProcessInstanceInitialized() {
        // Loads and wraps the root process instance by id only when it is not cached and the id is
        // not empty.
        if ((rootProcessInstance == null) && (WfUtils.isNotEmpty(getRootProcessInstanceId()))) {
            rootProcessInstance = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) Context.getCommandContext()
                    .getExecutionEntityManager().findById(getRootProcessInstanceId()));
        }
    }

    @Override
    public void setRootProcessInstance(ExecutionEntity rootProcessInstance) {
        // The cast requires an instance of this class; a null argument also clears the root id.
        this.rootProcessInstance = (PreComputatorExecutionEntityImpl) rootProcessInstance;
        if (rootProcessInstance != null) {
            this.preRootProcessInstanceId = rootProcessInstance.getId();
        } else {
            this.preRootProcessInstanceId = null;
        }
    }

    @Override
    public List<? extends ExecutionEntity> getExecutions() {
        ensureExecutionsInitialized();
        return executions;
    }

    protected void ensureExecutionsInitialized() {
    }

    @Override
    public void addChildExecution(ExecutionEntity executionEntity) {
        ensureExecutionsInitialized();
        this.executions.add((PreComputatorExecutionEntityImpl) executionEntity);
    }

    @Override
    public List<TaskEntity> getTasks() {
        // Tasks come back as the task manager returns them and are not wrapped or copied.
        ensureTasksInitialized();
        return tasks;
    }

    protected void ensureTasksInitialized() {
        // Loaded once by this execution's id; a null result is replaced by an empty list so later
        // calls do not query again.
        if (tasks == null) {
            tasks = Context.getCommandContext().getTaskEntityManager().findTasksByExecutionId(getId());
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
        // Loaded once by this execution's id, with a null result turned into an empty list that
        // also ends further lookups.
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
    	// Unlike the other loaders this one also reloads when the cached list is empty, so an
    	// execution with no jobs queries on every getJobs call.
    	if(jobs == null || jobs.isEmpty()){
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
        // Timer jobs use the separate timer job manager; they are loaded once and a null result
        // becomes an empty list.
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
        // The query passes this execution's own id as the process instance id; a null result
        // becomes an empty list and stops further lookups.
        if (identityLinks == null) {
            identityLinks = Context.getCommandContext().getIdentityLinkEntityManager()
                    .findIdentityLinksByProcessInstanceId(getId());
            if (identityLinks == null) {
                identityLinks = new ArrayList<IdentityLinkEntity>(0);
            }
        }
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
    public boolean isEventScope() {
        return preEventScope;
    }

    @Override
    public void setEventScope(boolean isEventScope) {
        this.preEventScope = isEventScope;
    }

    @Override
    public boolean isMultiInstanceRoot() {
        return preMultiInstanceRoot;
    }

    @Override
    public void setMultiInstanceRoot(boolean isMultiInstanceRoot) {
        this.preMultiInstanceRoot = isMultiInstanceRoot;
    }

    @Override
    public Date getLockTime() {
        return preLockTime;
    }

    @Override
    public void setLockTime(Date lockTime) {
        this.preLockTime = lockTime;
    }

    @Override
    public void forceUpdate() {
        forcedUpdate = true;
    }

    @Override
    public Long getStartUserId() {
        return preStartUserId;
    }

    @Override
    public void setStartUserId(Long startUserId) {
        this.preStartUserId = startUserId;
    }

    @Override
    public String getBillNo() {
        return preBillno;
    }

    @Override
    public void setBillNo(String billNo) {
        this.preBillno = billNo;
    }

    @Override
    public TaskEntity getCurrentTask() {
        ensureCurrentTaskInitialized();
        return currentTask;
    }

    protected void ensureCurrentTaskInitialized() {
        // Loads only when no task is cached and the current task id is not empty. The runtime task
        // is tried first, and the historic record is used when that fails or finds nothing.
        if (currentTask == null && WfUtils.isNotEmpty(getCurrentTaskId())) {
            try {
                this.currentTask = Context.getCommandContext().getTaskEntityManager().findById(getCurrentTaskId());
            } catch (Exception e) {
                // Only the message is logged, and the exception is not rethrown, so the historic
                // fallback below still runs.
                logger.info(e.getMessage());
            }
            // fall back to the historic task and rebuild its variables
            if (currentTask == null) {
                HistoricTaskInstanceEntity hiTask = Context.getCommandContext()
                        .getHistoricTaskInstanceEntityManager().findById(getCurrentTaskId());
                if (hiTask != null) {
                    // The historic task is converted into a TaskEntityImpl bound to this
                    // execution, so task code that reads its execution sees this copy.
                    this.currentTask = new TaskEntityImpl(hiTask);
                    currentTask.setExecution(this);
                    // The element is looked up with this execution's activity id, not the historic
                    // task's, so it must still point at the task's node.
                    BpmnModel model = ProcessDefinitionUtil.getBpmnModel(getProcessDefinitionId(), getProcessInstanceId());
                    FlowElement elem = model.getFlowElement(this.getActivityId());
                    // The task's historic variables are used as returned; the map must not be null
                    // because its size is read below.
                    Map<String, Object> tmp = Context.getCommandContext()
                            .getHistoricVariableInstanceEntityManager().findVariablesByTaskId(this.getCurrentTaskId());
                    Map<String, Object> variables = new HashMap<String, Object>(tmp.size());
                    // For a UserTask the declared variables, processed by TaskBehaviorUtil, form
                    // the base map. Other element types start from an empty map.
                    if (elem instanceof UserTask) {
                        variables = TaskBehaviorUtil.processVariables(((UserTask) elem).getVariables(), elem);
                    }
                    // Historic values are put last, so they override declared ones: if both define
                    // a variable named a, the historic value of a is kept.
                    for (Map.Entry<String, Object> entry : tmp.entrySet()) {
                        variables.put(entry.getKey(), entry.getValue());
                    }
                    // The merged values are set as transient local variables on the rebuilt task.
                    // If no historic task exists either, currentTask stays null and both lookups
                    // repeat on the next call.
                    currentTask.setTransientVariablesLocal(variables);
                }
            }
        }
    }

    @Override
    public void setCurrentTask(TaskEntity currentTask) {
        this.currentTask = currentTask;
        // The id is copied only when the task has a non-empty id; a null task or one without an id
        // clears preCurrentTaskId.
        if (this.currentTask != null && WfUtils.isNotEmpty(this.currentTask.getId())) {
            this.preCurrentTaskId = this.currentTask.getId();
        } else {
            this.preCurrentTaskId = null;
        }
    }

    @Override
    public void setCurrentTaskOnly(TaskEntity currentTask) {
        // Leaves preCurrentTaskId unchanged, so getCurrentTaskId can refer to a different task
        // than getCurrentTask returns.
        this.currentTask = currentTask;
    }

    @Override
    public ILocaleString getActivityName() {
        return preActivityName;
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        this.preActivityName = activityName;
    }

    @Override
    public ILocaleString getSubject() {
        return preSubject;
    }

    @Override
    public void setSubject(ILocaleString subject) {
        this.preSubject = subject;
    }

    @Override
    public ILocaleString getEntraBillName() {
        return preEntraBillName;
    }

    @Override
    public void setEntraBillName(ILocaleString entraBillName) {
        this.preEntraBillName = entraBillName;
    }

    @Override
    public String getBillType() {
        return preBillType;
    }

    @Override
    public void setBillType(String billType) {
        this.preBillType = billType;
    }

    @Override
    public Long getSchemeId() {
        return preSchemeId;
    }

    @Override
    public void setSchemeId(Long schemeId) {
        this.preSchemeId = schemeId;
    }

    @Override
    public Long getMainOrgId() {
        return preMainOrgId;
    }

    @Override
    public void setMainOrgId(Long mainOrgId) {
        this.preMainOrgId = mainOrgId;
    }

    @Override
    public String getOrgViewId() {
        return preOrgViewId;
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        this.preOrgViewId = orgViewId;
    }

    @Override
    public Long getTestingPlanId() {
        return preTestingPlanId;
    }

    @Override
    public void setTestingPlanId(Long testingPlanId) {
        this.preTestingPlanId = testingPlanId;
    }

    @Override
    public Long getModifierId() {
        return preModifierId;
    }

    @Override
    public void setModifierId(Long modifierId) {
        this.preModifierId = modifierId;
    }

    @Override
    public Long getCreatorId() {
        return preCreatorId;
    }

    @Override
    public void setCreatorId(Long creatorId) {
        this.preCreatorId = creatorId;

    }

    @Override
    public Date getCreateDate() {
        return preCreateDate;
    }

    @Override
    public void setCreateDate(Date date) {
        this.preCreateDate = date;
    }

    @Override
    protected Collection<VariableInstanceEntity> loadVariableInstances() {
        // With an empty id no query runs and an empty list is returned.
        if (WfUtils.isNotEmpty(getId())) {
            List<VariableInstanceEntity> variables = Context.getCommandContext()
                    .getVariableInstanceEntityManager().findVariableInstancesByExecutionId(getId());
            List<VariableInstanceEntity> copyVariables = new ArrayList<VariableInstanceEntity>();
            if (variables != null) {
                // Each stored variable is re-created through the manager's create with the same
                // name, type and value. Later updates then change these copies, not the stored
                // instances, and the copies get no execution or process instance back-pointer
                // here.
                for (VariableInstanceEntity v : variables) {
                    copyVariables.add(Context.getCommandContext().getVariableInstanceEntityManager().create(v.getName_2(),
                            v.getType(), v.getValue()));
                }
            }
            return copyVariables;
        }
        return new ArrayList<VariableInstanceEntity>();
    }

    @Override
    protected VariableScopeImpl getParentVariableScope() {
        // The parent scope is the lazily loaded parent wrapper; it is null when the parent id is
        // empty.
        return getParent();
    }

    @Override
    protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
        // The execution's own id is used as the process instance id when that id is empty; the
        // execution id is always this execution's id.
        if (WfUtils.isNotEmpty(getProcessInstanceId())) {
            variableInstance.setProcessInstanceId(getProcessInstanceId());
        } else {
            variableInstance.setProcessInstanceId(getId());
        }
        variableInstance.setExecutionId(getId());
    }

    @Override
    protected VariableInstanceEntity getSpecificVariable(String variableName) {

        // Unlike loadVariableInstances, this returns the manager's stored instance as found,
        // without copying it.
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            // Looking up a single variable requires an active command context; without one this
            // throws instead of returning null.
            throw new WFEngineException("lazy loading outside command context");
        }
        return commandContext.getVariableInstanceEntityManager()
                .findVariableInstanceByExecutionAndName(getId(), variableName);
    }

    @Override
    protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
        // The same command context requirement applies when several names are looked up in one
        // query by execution id.
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            throw new WFEngineException("lazy loading outside command context");
        }
        return commandContext.getVariableInstanceEntityManager()
                .findVariableInstancesByExecutionAndNames(getId(), variableNames);
    }

    public Map<String, NodeTempVariable> getTempVariableMap() {
        // Returns the live map, which is shared with any copies made from this instance.
        return tempVariableMap;
    }

    public void setTempVariableMap(Map<String, NodeTempVariable> tempVariableMap) {
        // Replaces the map only for this instance; copies made earlier keep the previous map.
        this.tempVariableMap = tempVariableMap;
    }

    @Override
    public void setBusinessId(String businessId) {
        this.preBusinessId = businessId;
    }

    @Override
    public String getBusinessId() {
        return this.preBusinessId;
    }

    @Override
    public DynamicObject getTransientBill() {
        return this.transientBill;
    }

    @Override
    public String getDynObjTypeName() {
        return null;
    }

    /**
     * override function to make sure variable update with right datatype
     */

    @Override
    protected void updateVariableInstance(VariableInstanceEntity variableInstance, Object value, ExecutionEntity sourceActivityExecution) { 
        // A null instance is ignored. The variable type is chosen again from the new value, and
        // the stored type is compared with it.
        if (variableInstance != null) {
            VariableTypes variableTypes = Context.getProcessEngineConfiguration().getVariableTypes();
            VariableType newType = variableTypes.findVariableType(value);
            // When the type changes, for example text replaced by a number, the old value is
            // cleared under the old type. The type is then switched, the instance is marked for
            // update, and the value is set under the new type.
            if (!variableInstance.getType().equals(newType)) {
                variableInstance.setValue(null);
                variableInstance.setType(newType);
                variableInstance.forceUpdate();
                variableInstance.setValue(value);
            } else {
                variableInstance.setValue(value);
            }
        }
    }
    /**
     * creates a variable instance and registers it in the local variable instances
     */

    @Override
    protected VariableInstanceEntity createVariableInstance(String variableName, Object value, ExecutionEntity sourceActivityExecution) { 
        // The variable type is found from the value, and the new instance is created by the
        // manager with that type.
        VariableTypes variableTypes = Context.getProcessEngineConfiguration().getVariableTypes();
        VariableType type = variableTypes.findVariableType(value);
        VariableInstanceEntity variableInstance = Context.getCommandContext().getVariableInstanceEntityManager()
                .create(variableName, type, value);

        // Back-pointers are set before the instance is registered, so it carries its process
        // instance and execution ids from the start.
        initializeVariableInstanceBackPointer(variableInstance);

        // When the scope's instance map has not been built yet, it is built first and then the new
        // instance is added.
        if (variableInstances != null) {
            variableInstances.put(variableName, variableInstance);
        } else {
            ensureVariableInstancesInitialized();
            variableInstances.put(variableName, variableInstance);
        }
        return variableInstance;
    }

    @Override
    protected void deleteVariableInstanceForExplicitUserCall(VariableInstanceEntity variableInstance, ExecutionEntity sourceActivityExecution) {
        // Deleting only sets the value to null; the instance is not removed here, so the variable
        // name remains in the scope with a null value.
        variableInstance.setValue(null);
    }

}
