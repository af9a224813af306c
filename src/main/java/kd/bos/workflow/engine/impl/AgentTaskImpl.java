/*
 * Holds a serializable snapshot of an AgentTask. initTask copies ids, keys, states and plugin
 * data, turns each localized text into a plain HashMap, and copies variables only when the source
 * is a TaskEntity. Getters rebuild localized text from those maps on each call through
 * LocaleString.fromMap. The one-argument constructor also snapshots the task's execution when it
 * is a DelegateExecution; AgentExecutionImpl instead uses the empty constructor plus initTask.
 * getParticipants alone goes beyond stored state, loading participant user ids from the workflow
 * task service and caching them.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariablesUtil;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AgentTaskImpl implements AgentTask, Serializable {

    private static final long serialVersionUID = 5404580343128489106L;

    private Long id;

    /**
     * Localized texts are held as plain maps and turned back into ILocaleString on each read.
     */
    private Map<String, String> name;

    private Map<String, String> description;

    private Long processInstanceId;

    private Long processDefinitionId;

    private String taskDefinitionKey;

    private AgentExecutionImpl execution;

    private Long ownerId;

    private Long assigneeId;

    private String eventName;

    private String currentWFPlugin;

    private Map<String, Object> wfPluginParams;

    private Map<String, String> entityName;

    private Map<String, String> subject;

    private Map<String, String> startName;

    private String entityNumber;

    private String businessKey;

    private Map<String, String> senderName;

    private String handleState;

    private String billNo;

    private Long starterId;

    /**
     * Filled lazily by getParticipants; stays null while the lookup finds no identity links.
     */
    private Set<Long> participants;
    /**
     * Stays empty unless the source task is a TaskEntity, so getVariable then returns null for
     * every name.
     */
    private Map<String, Object> variables = new HashMap<String, Object>();

	/**
	 * Leaves every field null and variables empty until initTask is called.
	 */
	public AgentTaskImpl() {
	}

    public AgentTaskImpl(AgentTask agentTask) {
        if (agentTask == null) {
            return;
        }
        initTask(agentTask);
        // Only a DelegateExecution gets an execution snapshot; any other execution leaves
        // getExecution returning null.
        if (agentTask.getExecution() instanceof DelegateExecution) {
            this.execution = new AgentExecutionImpl((DelegateExecution) agentTask.getExecution());
        }
    }

    /**
     * A null task returns at once and keeps whatever values the fields already had.
     */
    protected final void initTask(AgentTask agentTask) {
        if (agentTask == null) {
            return;
        }
        this.id = agentTask.getId();
        this.name = localeStringToMap(agentTask.getName());
        this.description = localeStringToMap(agentTask.getDescription());
        this.processInstanceId = agentTask.getProcessInstanceId();
        this.processDefinitionId = agentTask.getProcessDefinitionId();
        this.taskDefinitionKey = agentTask.getTaskDefinitionKey();
        this.ownerId = agentTask.getOwnerId();
        this.assigneeId = agentTask.getAssigneeId();
        this.eventName = agentTask.getEventName();
        this.currentWFPlugin = agentTask.getCurrentWFPlugin();
        this.wfPluginParams = WfUtils.shallowCopyMap(agentTask.getCurrentWFPluginParams());
        this.entityName = localeStringToMap(agentTask.getEntityName());
        this.subject = localeStringToMap(agentTask.getSubject());
        this.startName = localeStringToMap(agentTask.getStartName());
        this.entityNumber = agentTask.getEntityNumber();
        this.businessKey = agentTask.getBusinessKey();
        this.senderName = localeStringToMap(agentTask.getSenderName());
        this.handleState = agentTask.getHandleState();
        this.billNo = agentTask.getBillNo();
        this.starterId = agentTask.getStarterId();
        // Only a TaskEntity source exposes variables here; for any other source the empty default
        // map is kept.
        if(agentTask instanceof TaskEntity) {
        	this.variables = VariablesUtil.initVaribles(((TaskEntity)agentTask).getVariables());
        }
    }

    /**
     * 把ILocaleString转成map
     */

    private Map<String, String> localeStringToMap(ILocaleString localeString) {
        if (localeString == null) {
            return null;
        }
        // Copies every locale entry into a new map, e.g. a text with two language entries gives a
        // two-entry map.
        Map<String, String> map = new HashMap<String, String>();
        map.putAll(localeString);

        return map;
    }

    /**
     * 把map转成ILocaleString
     */
    private ILocaleString mapToLocaleString(Map<String, String> map) {
        // A field that was never set, or came from a null text, reads back as null instead of an
        // empty text.
        if (map == null) {
            return null;
        }
        return LocaleString.fromMap(map);
    }

    public Long getId() {
        return this.id;
    }

    public ILocaleString getName() {
        return mapToLocaleString(this.name);
    }

    public ILocaleString getDescription() {
        return mapToLocaleString(this.description);
    }

    public Long getProcessInstanceId() {
        return this.processInstanceId;
    }

    public Long getProcessDefinitionId() {
        return this.processDefinitionId;
    }

    public String getTaskDefinitionKey() {
        return this.taskDefinitionKey;
    }

    public AgentExecution getExecution() {
        return this.execution;
    }

    public Long getOwnerId() {
        return this.ownerId;
    }

    public Long getAssigneeId() {
        return this.assigneeId;
    }

    public Set<Long> getParticipants() {
        // A cached set is returned as the same instance each time, so a caller that changes it
        // changes the cache.
        if (this.participants != null) {
            return this.participants;
        }

        Set<Long> userIds = null;
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        // An empty or null result is not cached, so each call repeats this query until some
        // participant is found.
        List<HistoricIdentityLinkEntity> identityLinks =
            wfService.getTaskService().getHiParticipantByTaskId(getId());
        if (identityLinks != null && !identityLinks.isEmpty()) {
            userIds = new HashSet<Long>(identityLinks.size());
            for (HistoricIdentityLinkEntity identityLink : identityLinks) {
                // Duplicate user ids across links collapse into one entry, e.g. links for users 7,
                // 7 and 9 give the set {7, 9}.
                userIds.add(identityLink.getUserId());
            }
            this.participants = userIds;
        }

        // Null when no identity links were found.
        return this.participants;
    }

    public String getEventName() {
        return this.eventName;
    }

    public String getCurrentWFPlugin() {
        return this.currentWFPlugin;
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return this.wfPluginParams;
    }

    @Override
    public ILocaleString getEntityName() {
        return mapToLocaleString(entityName);
    }

    @Override
    public ILocaleString getSubject() {
        return mapToLocaleString(subject);
    }

    @Override
    public ILocaleString getStartName() {
        return mapToLocaleString(startName);
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    @Override
    public ILocaleString getSenderName() {
        return mapToLocaleString(senderName);
    }

    @Override
    public String getHandleState() {
        return handleState;
    }

    @Override
    public String getBillNo() {
        return billNo;
    }

    @Override
	public Long getStarterId() {
		return starterId;
	}

    /**
     * Reads only the map built in initTask, never the source task.
     */
    public Object getVariable(String variableName) {
        return variables.get(variableName);
    }

}
