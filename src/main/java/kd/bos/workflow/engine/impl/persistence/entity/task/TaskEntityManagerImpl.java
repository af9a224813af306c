/*
 * Persists workflow tasks and answers the task-center list and count queries. The insert, update
 * and delete paths keep several things in step with each task: a derived taskState, the owner and
 * assignee identity links, the history records and the owning execution's task counter. deleteTask
 * also removes sub-tasks, links, variables, audit points and, once empty, the task's to-do group,
 * while recoverTask rebuilds a live task and its participant links from history. The list methods
 * build parameterised SQL or QFilter arrays from the request language and user, and the SQL ones
 * fetch TOP start+limit rows and then cut out one page. Each row is then rewritten: freeze and
 * suspension override handlestate, mark numbers become priorityshow, and formatted names or
 * current subjects replace plain ones.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.format.FormatObject;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.TasksByExecutionIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.task.IdentityLinkType;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.feature.taskfield.TaskExtendFieldHelper;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

import org.apache.commons.lang.StringUtils;

/**
 * Entity manager for TaskEntity. The insert, update and delete overrides keep taskState, identity
 * links and the execution's task count in step with each write. The list and count queries return
 * plain DynamicObjectCollection rows shaped for display rather than TaskEntity objects.
 */
public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

    private static final String USER_ID = "userId";

    private static final String WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA = "WfTaskCenterCustom.queryGridData";

    private static final String WHERE = "WHERE ";

    private static final String T_WF_TASK_A = "t_wf_task a ";

    private static final String FROM = "FROM ";

    private static final String SELECT_TOP = "SELECT top ";

    private static final String COUNT = "count";

    private static final String CREATEDATE = "createdate";

    private static final String B_FNUMBER_NAME = "b.fnumber name ";

    private static final String WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA = "WfTaskCenter.wf_task.queryGridData";

    private static final String FROM_T_WF_TASK_A = " from t_wf_task a";

    /**
     * SQL select fragments that end with a comma, so they can be appended back to back before the
     * next column expression.
     */
    private static final String A_FISACTIVE_ACTIVE = "a.FISACTIVE active,";

    private static final String A_FSUSPENSIONSTATE_SUSPENSIONSTATE = "a.FSUSPENSIONSTATE suspensionstate,";

    private static final String A_FHANDLESTATE_HANDLESTATE = "a.FHANDLESTATE handlestate,";

    /**
     * Starts with a space because it follows the numeric TOP count directly, giving for example
     * 'SELECT top 30 a.fid id,'.
     */
    private static final String A_FID_ID = " a.fid id,";

    private static final String BOS_WF_ENGINE = "bos-wf-engine";

    private static final String SUSPENSIONSTATE = "suspensionstate";

    private static final String FREEZE = "freeze";

    private static final String HANDLESTATE = "handlestate";

    private static final String ACTIVE = "active";

    private static final String TASKID = "taskid";

    private static final String FROM_T_WF_RTRELATION_A = "from t_wf_rtrelation a ";

    private static final String MOBILE = "mobile";

    private static final String PRIORITYSHOW = "priorityshow";

    private static final String SENDERNAME = "sendername";

    private static final String FSENDERNAME = "fsendername";

    private static final String FNAME = "fname";

    private static final String NAME = "name";

    private static final String SUBJECT = "subject";

    private static final String FSUBJECT = "fsubject";

    private static final String FSTARTNAME = "FSTARTNAME";

    private static final String STARTNAME = "startname";

    private static final String ENTITYNAME = "entityname";

    private static final String FENTITY_NAME = "fentityName";

    private static final String USERID = "userid";

    private static final String SENDERNAMEFORMAT = "sendernameformat";

    private static final String FSENDERNAMEFORMAT = "fsendernameformat";

    private static final String FSTARTNAMEFORMAT = "fstartnameformat";

    private static final String STARTNAMEFORMAT = "startnameformat";

    private static final String AND = " and ";

    private static final String DELEGATEID = "delegateid";

    private static final String FCURRENTSUBJECT = "fcurrentsubject";

    private static final String CURRENTSUBJECT = "currentsubject";

    /**
     * Category value checked by the delete-listener rule for sub-tasks and by both team-member
     * name methods, which return at once for any other category.
     */
    private static final String YUNZHIJIATASK = "YunzhijiaTask";

    protected CachedEntityMatcher<TaskEntity> tasksByExecutionIdMatcher = new TasksByExecutionIdMatcher();

    public TaskEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    public Class<? extends TaskEntity> getManagedEntityClass() {
        return TaskEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // The extension field names for this entity are concatenated straight after biz_strmul2
        // with no separator added here, so the returned string decides whether a leading comma is
        // present.
        String extBusinessFieldBy = TaskExtendFieldUtil.getExtBusinessFieldByEntityNumber(getEntityName());
        return "id,name,parentTaskId,description,billNo,priority,owner,assignee,delegationState,executionId,processInstanceId,"
                + "processDefinitionId,taskDefinitionKey,dueDate,category,suspensionState,formKey,mobileFormKey,claimTime,display,starterId,startName,"
                + "senderId,senderName,entityName,subject,assigneeId,ownerId,executionType,entityNumber,businessKey,yzjgroupid,"
                + "processingPage,processingMobilePage,handleState,active,createDate,modifyDate,subactivityname,endtype,source,sourcename,participantName,"
                + "validateoperation,groupnumber,batchOp,billtype,orgunitid,orgviewid,biztraceno,sendernameformat,startnameformat,processtype,control,"
                + "taskstate,resourceid,url,mobileurl,biz_date,biz_number,bizformat,biz_str1,biz_str2,captionpc,captionmob,biz_date2,biz_number2,biz_strmul1,biz_strmul2"
                + extBusinessFieldBy;
    }

    @Override
    public void insert(TaskEntity taskEntity, boolean fireCreateEvent) {
        if (taskEntity.getOwnerId() != null)
            addOwnerIdentityLink(taskEntity);
        if (taskEntity.getAssigneeId() != null) {
            addAssigneeIdentityLinks(taskEntity);
        }
        setTaskState(taskEntity);
        super.insert(taskEntity, fireCreateEvent);
    }

    /**
     * Derives taskState by precedence: suspension beats freeze, and freeze beats the handle state.
     * Example: handleState willApproval with active false and the ACTIVE suspension code gives
     * freeze; the same task with any other suspension state gives manualSuspended.
     */
    private void setTaskState(TaskEntity taskEntity) {
        String taskState = taskEntity.getHandleState();
        if (!taskEntity.isActive()) {
            taskState = FREEZE;
        }
        if (!ManagementConstants.ACTIVE.getStateCode().equals(taskEntity.getSuspensionState())) {
            taskState = "manualSuspended";
        }
        taskEntity.setTaskState(taskState);
    }

    /**
     * Attaches a new task to its execution, copying execution, instance, definition, group and org
     * ids. It then fills mapped business fields, persists the task with a create event, raises the
     * execution's task counter and records history. A null execution skips the copying and the
     * counter, so the caller must already have set those ids.
     */
    public void insert(TaskEntity taskEntity, ExecutionEntity execution) {
        if (execution != null) {
            execution.getTasks().add(taskEntity);
            taskEntity.setExecutionId(execution.getId());
            taskEntity.setProcessInstanceId(execution.getProcessInstanceId());
            taskEntity.setProcessDefinitionId(execution.getProcessDefinitionId());
            // TaskHelper returns the group id that becomes the task's group number; deleteTask
            // later uses that number to decide whether the to-do group can be removed.
            Long id =TaskHelper.addGroupInfo(taskEntity, execution);
            taskEntity.setGroupNumber(id);
            taskEntity.setOrgUnitId(execution.getMainOrgId());
            taskEntity.setOrgViewId(execution.getOrgViewId());
            // Records the execution link against the task's current id before the row itself is
            // inserted.
            getHistoryManager().recordTaskExecutionIdChange(taskEntity.getId(), taskEntity.getExecutionId());
        }
        // 任务扩展字段：按单据主题模型的映射从单据取值
        TaskExtendFieldHelper.setTaskBizField(taskEntity);
        // Goes to insert(TaskEntity, boolean), which adds identity links and sets taskState before
        // the base insert.
        insert(taskEntity, true);
        // The counter changes only when counting is enabled for this execution; the cast assumes
        // such executions implement CountingExecutionEntity.
        if (execution != null && isExecutionRelatedEntityCountEnabled(execution)) {
            CountingExecutionEntity countingExecutionEntity = (CountingExecutionEntity) execution;
            countingExecutionEntity.setTaskCount(countingExecutionEntity.getTaskCount() + 1);
        }
        getHistoryManager().recordTaskCreated(taskEntity, execution);
        // Runs after recordTaskCreated because it loads the historic task by the same id to copy
        // the URLs onto it.
        setTaskProperties(taskEntity);
    }

    /**
     * Acts on biz tasks only. A missing web URL is built by MessageServiceUtil, a missing mobile
     * URL takes the web URL (possibly just built), and both are then mirrored onto the historic
     * task. Example: with both empty, both get the built URL; with url preset and mobileUrl empty,
     * mobileUrl becomes the preset url.
     */
    private void setTaskProperties(TaskEntity taskEntity) {
        if (TaskUtils.isBizTask(taskEntity.getSource())) {
            String url = taskEntity.getUrl();
            if (WfUtils.isEmpty(url)) {
                url = MessageServiceUtil.buildWebPageUrlForTaskEntity(taskEntity);
                taskEntity.setUrl(url);
            }
            String mobileUrl = taskEntity.getMobileUrl();
            if (WfUtils.isEmpty(mobileUrl)) {
                taskEntity.setMobileUrl(taskEntity.getUrl());
            }
            HistoricTaskInstanceEntity historicTaskInstance = getHistoricTaskInstanceEntityManager()
                    .findById(taskEntity.getId());
            historicTaskInstance.setUrl(taskEntity.getUrl());
            historicTaskInstance.setMobileUrl(taskEntity.getMobileUrl());
        }
    }

    /**
     * Changes the assignee when the task has none, when the id differs, or when a name comes with
     * a null or non-positive id. Example: current 100 and new 100 leaves the task alone; current
     * 100 and new 0 with a name sets id 0 and that name. A missing name is looked up from a
     * non-null id.
     */
    public void changeTaskAssignee(TaskEntity taskEntity, Long assigneeId, ILocaleString assignName) {
        if (taskEntity.getAssigneeId() == null
                || (taskEntity.getAssigneeId() != null && !taskEntity.getAssigneeId().equals(assigneeId))
                || (assigneeId == null || assigneeId <= 0) && assignName != null) {
            if (assigneeId != null && assignName == null) {
                assignName = WfUtils.findUserName(assigneeId);
            }

            taskEntity.setAssigneeId(assigneeId);
            taskEntity.setAssignee(assignName);

            // Listeners and the assignment history record see the new assignee because the fields
            // are set first.
            fireAssignmentEvents(taskEntity);

            // A task without an id is not yet persisted, so only its in-memory fields change; a
            // persisted one also gets a history entry and an update.
            if (taskEntity.getId() != null) {
                getHistoryManager().recordTaskAssigneeChange(taskEntity.getId(), taskEntity.getAssigneeId(), assignName);
                update(taskEntity);
            }
        }
    }

    @Override
    public TaskEntity update(TaskEntity entity, boolean fireUpdateEvent) {
        setTaskState(entity);
        super.update(entity, true);
        entity.clearAttributesModifyRecords();
        return entity;
    }

    @Override
    public TaskEntity update(TaskEntity entity) {
        return super.update(entity);
    }

    /**
     * Compares owners by name, not by id. Current owner 'A' and a new ownerName 'A' with a
     * different id changes nothing, and a null current owner with a null ownerName changes nothing
     * even if ownerId is set. When the condition passes and only an id is given, the name is read
     * from the user record.
     */
    public void changeTaskOwner(TaskEntity taskEntity, Long ownerId, String ownerName) {
        if ((taskEntity.getOwner() != null && !taskEntity.getOwner().equals(ownerName))
                || (taskEntity.getOwner() == null && ownerName != null)) {
            if (ownerId != null && ownerName == null) {
                User obj = WfUtils.findUserById(ownerId);
                if (obj != null) {
                    if (obj.getName() != null) {
                        ownerName = obj.getName().toString();
                    }
                }
            }

            taskEntity.setOwner(ownerName);
            taskEntity.setOwnerId(ownerId);

            // An unsaved task only gets its fields set; a saved one also gets a history entry, a
            // DYNPARTICIPANT link for the owner and an update.
            if (taskEntity.getId() != null) {
                getHistoryManager().recordTaskOwnerChange(taskEntity.getId(), ownerId, taskEntity.getOwner());
                addOwnerIdentityLink(taskEntity);
                update(taskEntity);
            }
        }
    }

    /**
     * Runs task listeners for the 'assignment' event and then writes the assignment to history;
     * changeTaskAssignee calls this after setting the new fields.
     */
    protected void fireAssignmentEvents(TaskEntity taskEntity) {
        getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(taskEntity,
                "assignment");
        getHistoryManager().recordTaskAssignment(taskEntity);
    }

    /**
     * Links the assignee to the process instance as a dynamic participant; this is skipped when
     * the task has no loaded process instance.
     */
    private void addAssigneeIdentityLinks(TaskEntity taskEntity) {
        if (taskEntity.getAssigneeId() != null && taskEntity.getProcessInstance() != null) {
            getIdentityLinkEntityManager().involveUser(taskEntity.getProcessInstance(), taskEntity.getAssigneeId(),
                    IdentityLinkType.DYNPARTICIPANT);
        }
    }

    /**
     * Works like the assignee link, but the guard checks the process instance id while the loaded
     * instance object is what gets passed to involveUser.
     */
    protected void addOwnerIdentityLink(TaskEntity taskEntity) {
        if (taskEntity.getOwnerId() != null && taskEntity.getProcessInstanceId() != null) {
            getIdentityLinkEntityManager().involveUser(taskEntity.getProcessInstance(), taskEntity.getOwnerId(),
                    IdentityLinkType.DYNPARTICIPANT);
        }
    }

    /**
     * Cancels every task of a process instance. While the dispatcher is enabled, an
     * activity-cancelled event is sent for each task before the deletion is handed to the command
     * context's TaskHelper with false as its last argument.
     */
    public void deleteTasksByProcessInstanceId(Long processInstanceId, String deleteReason, boolean cascade) {
        List<TaskEntity> tasks = findTasksByProcessInstanceId(processInstanceId);

        for (TaskEntity task : tasks) {

            if (getEventDispatcher().isEnabled()) {
                getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createActivityCancelledEvent(
                        task.getExecution().getActivityId(), task.getName().getLocaleValue(), task.getExecutionId(),
                        task.getProcessInstanceId(), task.getProcessDefinitionId(), "userTask", deleteReason));
            }

            Context.getCommandContext().getTaskHelper().deleteTaskEntity(task, deleteReason, cascade, false);
        }
    }

    /**
     * Deletes a task once. It runs the delete listeners when allowed, flags the task deleted,
     * optionally deletes sub-tasks, removes links and variables, ends or removes history, deletes
     * the row, clears audit points of unassigned manual tasks and dispatches events. Finally it
     * removes the to-do group if nothing else in it remains. A task already flagged deleted is
     * skipped entirely.
     */
    public void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean cancel, boolean subs) {
        if (!task.isDeleted()) {
            // Listeners run for biz tasks; for a non-empty reason starting with
            // TERMINATE_END_EVENT or YUNZHIJIATASK_REMOVEINSTANCE; for FORK_JUMPORREJECT on a
            // YunzhijiaTask sub-task; and otherwise unless the reason is 'task withdraw' or the
            // current flow element is a YunzhijiaTask. Example: a non-biz task with reason 'task
            // withdraw' runs no delete listeners.
            boolean canExecuteListener = task.isBizTask()
                    || WfUtils.isNotEmpty(deleteReason)
                    && ((deleteReason.startsWith(DeleteReason.TERMINATE_END_EVENT)
                    || deleteReason.startsWith(DeleteReason.YUNZHIJIATASK_REMOVEINSTANCE))
                    || (DeleteReason.FORK_JUMPORREJECT.equals(deleteReason)
                    && YUNZHIJIATASK.equals(task.getCategory()) && WfUtils.isNotEmpty(task.getParentTaskId())))
                    || !("task withdraw".equals(deleteReason)
                    || task.getExecution().getCurrentFlowElement() instanceof YunzhijiaTask);
            if (canExecuteListener) {
                try {
                    // The reason reaches listeners as a transient local variable and is removed in
                    // finally, so it never outlives the listener call, even if a listener throws.
                    task.setTransientVariableLocal("deleteReason", deleteReason);
                    getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(task,
                            "delete");
                } finally {
                    task.removeTransientVariableLocal("deleteReason");
                }
            }
            // The flag is set before sub-tasks and links are touched, so any re-entrant deleteTask
            // on this same task stops at the isDeleted check.
            task.setDeleted(true);
            Long taskId = task.getId();
            if (subs) {
                // Each sub-task first takes the parent's execution type, which is written to
                // history and persisted. It is then deleted through TaskHelper with the same
                // reason, cascade and cancel flags.
                List<TaskEntity> subTasks = findTasksByParentTaskId(taskId);
                for (TaskEntity subTask : subTasks) {
                    changeTaskExecutionType(subTask, task.getExecutionType());
                    Context.getCommandContext().getTaskHelper().deleteTaskEntity(subTask, deleteReason, cascade,
                            cancel);
                }
            }

            getIdentityLinkEntityManager().deleteIdentityLinksByTask(task);
            getVariableInstanceEntityManager().deleteVariableInstanceByTask(task);

            // cascade removes the historic task outright; otherwise history keeps it and records
            // its end with the delete reason.
            if (cascade) {
                getHistoricTaskInstanceEntityManager().delete(taskId);
            } else {
                getHistoryManager().recordTaskEnd(taskId, deleteReason);
            }
            // false suppresses the base delete event; ENTITY_DELETED is dispatched explicitly
            // further down when the dispatcher is enabled.
            delete(task, false);
            // Audit point instances are cleared only for manual (byHand) tasks that have no
            // assignee.
            if (WfUtils.isEmpty(task.getAssigneeId())
                    && "byHand".equals(task.getExecutionType())) {
                List<AuditPointInstanceEntity> auditPointInstances = getAuditPointInstanceEntityManager()
                        .findAuditPointInstancesByTaskId(taskId);

                for (AuditPointInstanceEntity auditPointInstanceEntity : auditPointInstances) {
                    getAuditPointInstanceEntityManager().delete(auditPointInstanceEntity);
                }
            }
            if (getEventDispatcher().isEnabled()) {
                // cancel adds an activity-cancelled event ahead of the entity-deleted one; the
                // activity id is null when the task has no execution.
                if (cancel) {
                    getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createActivityCancelledEvent(
                            task.getExecution() != null ? task.getExecution().getActivityId() : null,
                            task.getName().getLocaleValue(), task.getExecutionId(), task.getProcessInstanceId(),
                            task.getProcessDefinitionId(), "userTask", deleteReason));
                }
                getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, task));
            }
            // To-do group cleanup applies only to top-level tasks that were not removed by
            // withdrawal.
            if (!"task withdraw".equals(deleteReason) && WfUtils.isEmpty(task.getParentTaskId())) {
                Long taskGroupNumber = 0L;
                // The group number may be loaded as a reference object; its 'number' is then read
                // and written back onto the task, otherwise the plain field is used. Zero or null
                // means no group.
                if (task.getDynamicObject().get("groupnumber") instanceof DynamicObject) {
                    taskGroupNumber = ((DynamicObject) task.getDynamicObject().get("groupnumber")).getLong("number");
                    task.setGroupNumber(taskGroupNumber);
                } else {
                    taskGroupNumber = task.getGroupNumber();
                }
                if (taskGroupNumber != null && taskGroupNumber != 0) {
                    QFilter[] filters = new QFilter[] { new QFilter("groupnumber", "=", taskGroupNumber) };
                    boolean isDelete = true;
                    // 该任务ID组下是否都有完成的任务
                    List<TaskEntity> tasks = findByQueryFilters(filters);
                    // The group is removed only if every other task in it is a direct sub-task of
                    // this one. Example: group 7 holds this task 10 and task 11 whose parent is
                    // 10, so it is deleted; adding task 12 with no parent keeps the group.
                    for (int i = 0; i < tasks.size(); i++) {
                        TaskEntity taskEntity = tasks.get(i);
                        if (!taskId.equals(taskEntity.getId())) {
                            if (WfUtils.isEmpty(taskEntity.getParentTaskId())
                                    || !taskId.equals(taskEntity.getParentTaskId())) {
                                isDelete = false;
                            }
                        }
                    }
                    // The configuration switch can keep the group even when no other task remains
                    // in it.
                    if (isDelete && !WfConfigurationUtil.isNotDeleteToHandleGroup()) {
                        TaskToDoGroupEntityManager groupManager = Context.getCommandContext()
                                .getTaskToDoGroupEntityManager();
                        TaskToDoGroupEntity taskToDoGroupEntity = groupManager.findById(taskGroupNumber);
                        if (taskToDoGroupEntity != null) {
                            groupManager.delete(taskToDoGroupEntity);
                        }

                    }

                }
            }
        }
    }

    /**
     * Convenience overload that always includes sub-tasks.
     */
    public void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean cancel) {
        deleteTask(task, deleteReason, cascade, cancel, true);
    }

    /**
     * Deletes the row, then lowers the owning execution's task counter. This needs an execution id
     * and counting enabled both globally and for that execution; the cast assumes the execution is
     * a CountingExecutionEntity.
     */
    public void delete(TaskEntity entity, boolean fireDeleteEvent) {
        super.delete(entity, fireDeleteEvent);
        if (entity.getExecutionId() == null || !isExecutionRelatedEntityCountEnabledGlobally()) {
            return;
        }
        CountingExecutionEntity countingExecutionEntity = (CountingExecutionEntity) entity.getExecution();
        if (isExecutionRelatedEntityCountEnabled(countingExecutionEntity)) {
            countingExecutionEntity.setTaskCount(countingExecutionEntity.getTaskCount() - 1);
        }
    }

    /**
     * Tasks of one execution through a single equality filter; the two finders below follow the
     * same pattern for process instance and parent task.
     */
    public List<TaskEntity> findTasksByExecutionId(Long executionId) {
        EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("executionId", executionId);
        return findByQueryBuilder(eb);
    }

    public List<TaskEntity> findTasksByProcessInstanceId(Long processInstanceId) {
        EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("processInstanceId", processInstanceId);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<TaskEntity> findTasksByParentTaskId(Long parentTaskId) {
        EntityQueryBuilder<TaskEntity> eb = createQueryBuilder().addFilter("parentTaskId", parentTaskId);
        return findByQueryBuilder(eb);
    }

    /**
     * Deletes by id, sub-tasks included.
     */
    public void deleteTask(Long taskId, String deleteReason, boolean cascade) {
        deleteTask(taskId, deleteReason, cascade, true);
    }

    /**
     * Looks the task up first; when it no longer exists and cascade is set, the historic task with
     * this id is still removed. The cancel flag is always false here.
     */
    public void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean sub) {
        TaskEntity task = findById(taskId);
        if (task != null) {
            deleteTask(task, deleteReason, cascade, false, sub);
        } else if (cascade) {
            getHistoricTaskInstanceEntityManager().delete(taskId);
        }
    }

    @SuppressWarnings("unchecked")
    public List<TaskEntity> findTasksByBusinessKey(String businessKey) {
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", businessKey).addFilter("executionType",
                "byHand");
        return findByQueryBuilder(eb);
    }

    /**
     * Uses the same manual-task filter as findTasksByBusinessKey, but in raw SQL, so rows can be
     * ordered by the super-execution id of each task's execution. The left join keeps tasks whose
     * execution row is missing; they sort with a null key.
     */
    public List<TaskEntity> findTasksByBusinessKeyOrderBySuperExec(String businessKey) {
        String fields = "a.fid,a.fname,a.fparentTaskId,a.fdescription,a.fbillNo,a.fpriority,a.fowner,a.fassignee,a.FDELEGATION,a.fexecutionId,a.FPROCINSTID,a.FPROCDEFID,"
                + "a.FTASKDEFID,a.fdueDate,a.fcategory,a.fsuspensionState,a.fformKey,a.fmobileFormKey,a.fclaimTime,a.FISDISPLAY,a.fstarterId,a.fstartName,"
                + "a.fsenderId,a.fsenderName,a.fentityName,a.fsubject,a.fassigneeId,a.fownerId,a.fexecutionType,a.fentityNumber,a.fbusinessKey,"
                + "a.fyzjgroupid,a.fprocessingPage,a.fprocessingMobilePage,a.fhandleState,a.FISACTIVE,a.fcreateDate,a.fmodifyDate,a.fsubactivityname,a.fendtype,"
                + "a.fsource,a.fparticipantName,a.fvalidateoperation,a.fgroupnumber,a.fbatchOp,a.fbilltype,a.forgunitid,a.forgviewid,a.fbiztraceno,"
                + "a.fsendernameformat,a.fstartnameformat,a.fprocesstype,a.fcontrol,a.fextendnumber,a.fextendformat,a.fextendstr1,a.fextendstr2";
        String sql = "select " + fields
                + " from t_wf_task a left join t_wf_execution b on a.fexecutionid = b.fid where  a.fbusinesskey =? and a.fexecutionType ='byHand' order by b.fsuperexec";
        return findEntityBySQLFilter(sql, new Object[] { businessKey });
    }

    /**
     * The new execution type is always set in memory; history and the database are written only
     * for tasks that already have an id.
     */
    public void changeTaskExecutionType(TaskEntity taskEntity, String executionType) {
        taskEntity.setExecutionType(executionType);
        if (taskEntity != null && taskEntity.getId() != null) {
            getHistoryManager().recordTaskExecutionTypeChange(taskEntity.getId(), executionType);
            update(taskEntity);
        }
    }

    @Override
    public TaskEntity recoverTask(HistoricTaskInstanceEntity historicTask) {
        // 根据历史任务对象创建任务对象
        TaskEntity task = new TaskEntityImpl(historicTask);

        // The category checks run in this order and the first match wins; a category matching none
        // keeps the state copied from history. Any of the three states can then become dismissed
        // when the node was reached by rejection.
        if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
            task.setHandleState("willApproval");
            resetTaskHandleState(historicTask, task);
        } else if (BpmnModelUtil.instanceofBillTask(task.getCategory())) {
            // Bill tasks restart as "unConverted".
            task.setHandleState("unConverted");
            resetTaskHandleState(historicTask, task);
        } else if (BpmnModelUtil.instanceofUserTask(task.getCategory())) {
            // 处理状态
            task.setHandleState("willHandled");
            resetTaskHandleState(historicTask, task);
        }

        // 设置配置任务分组配置
        Long groupNumber = TaskHelper.addGroupInfo(task, task.getExecution());
        // The group id from TaskHelper replaces the group number copied from history; deleteTask
        // may have removed that old group when the task ended.
        task.setGroupNumber(groupNumber);

        // 将任务信息插入活动任务信息表
        insert(task, true);
        // 记录历史节点实例信息
        getHistoryManager().recordTaskId(task);
        // 清空删除理由
        historicTask.setDeleteReason(null);
        // 将历史节点实例信息表中的人员关联数据设置到运行态中的人员关联关系表中，将人员关联关系表中的数据删除
        QFilter qFilter1 = new QFilter("taskid", "=", historicTask.getId());
        // Only PARTICIPANT links of this historic task are restored; other link types stay in
        // history.
        QFilter qFilter3 = new QFilter("type", "=", IdentityLinkType.PARTICIPANT);
        QFilter[] filters = { qFilter1, qFilter3 };
        List<HistoricIdentityLinkEntity> list = getHistoricIdentityLinkEntityManager().findByQueryFilters(filters);
        // The participant name copied from history is cleared, and nothing later in this method
        // sets it again.
        task.setParticipantName(null);

        // 根据委托关系判断当前人员是否为代办人，则被代办人的人员信息需要放到变量中
        Long assigneeId = historicTask.getAssigneeId();
        boolean isDelegate = false;
        // The task counts as delegated when any of these links belongs to the historic assignee
        // and carries a delegate id. Example: assignee 5 with a link for user 5 and delegate id 8
        // sets isDelegate.
        for (HistoricIdentityLinkEntity hisParticipant : list) {
            Long userId = hisParticipant.getUserId();
            if (assigneeId.equals(userId) && WfUtils.isNotEmpty(hisParticipant.getDelegateId())) {
                isDelegate = true;
                break;
            }
        }
        if (isDelegate) {// 判断被驳回的任务人员集是否是委托人，若是委托人，则需要将该委托关系修复
            // In the delegated case every link is restored unchanged, delegate ids and trust names
            // included, and the execution gets the transient variable isDelegate=true.
            for (HistoricIdentityLinkEntity hisParticipant : list) {
                getHistoricIdentityLinkEntityManager().delete(hisParticipant);
                addUserIdentityLink(hisParticipant, task);
            }
            task.getExecution().setTransientVariable("isDelegate", true);
        } else {
            // 将历史节点实例信息表中的人员关联数据设置到运行态中的人员关联关系表中，将人员关联关系表中的数据删除
            for (HistoricIdentityLinkEntity hisParticipant : list) {
                // 删除历史节点实例信息表中的人员关联数据
                getHistoricIdentityLinkEntityManager().delete(hisParticipant);
                // Without delegation, links that carry a delegate id are removed from history and
                // not restored. Top-level links (composite task id 0) are made visible again and
                // have their trust names cleared before they are restored.
                if (hisParticipant.getDelegateId() == 0) {
                    // 同时需要重置任务的 是否是复活， 被代理人的变量， 当前用户的名称
                    if (hisParticipant.getCompositeTaskId() == 0) {
                        hisParticipant.setDisplay(Boolean.TRUE);
                        hisParticipant.setTrustName(null);
                        hisParticipant.setTrustNameFormat(null);
                    }
                    addUserIdentityLink(hisParticipant, task);
                }
            }
        }
        // 设置当前任务的可返回页面
        FlowElement flowElement = ParticipantRangeUtil.getFlowElement(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), task.getTaskDefinitionKey(), null);
        // The cast requires the task's definition key to resolve to a UserTask or a subclass of
        // it.
        UserTask userTask = (UserTask) flowElement;
        TaskHelper.planSavePageParameter(userTask, task);
        return task;
    }

    /**
     * Sets dismissed only when the historic task recorded a current activity instance and
     * TaskHelper reports that instance, for this node, as a rejection; otherwise the
     * category-based state stays.
     */
    private void resetTaskHandleState(HistoricTaskInstanceEntity historicTask, TaskEntity task) {
        Long curActInst = ((HistoricTaskInstanceEntityImpl) historicTask).getCurrentActInst();
        if (WfUtils.isNotEmpty(curActInst)) {
            TaskHelper helper = Context.getProcessEngineConfiguration().getTaskHelper();
            boolean isReject = helper.isRejectTask(task.getProcessInstanceId(), curActInst,
                    task.getTaskDefinitionKey());
            if (isReject) {
                task.setHandleState("dismissed");
            }
        }

    }

    /**
     * Creates a live PARTICIPANT link for the historic link's user, after judgeTransferUser may
     * swap that user for a transfer target. It copies owner, delegate, display and any non-empty
     * trust names and saves the link. The same values are then mirrored onto the historic link
     * with the new link's id, if one exists.
     */
    private void addUserIdentityLink(HistoricIdentityLinkEntity hiIdentityLink, TaskEntity task) {
        Long userId = hiIdentityLink.getUserId();
        userId = judgeTransferUser(userId, task);
        IdentityLinkEntity identityLink = null;
        if (task != null) {
            identityLink = task.addUserIdentityLink(userId, IdentityLinkType.PARTICIPANT);
        }
        if (identityLink != null) {
            identityLink.setOwnerId(hiIdentityLink.getOwnerId());
            identityLink.setDelegateId(hiIdentityLink.getDelegateId());
            identityLink.setDisplay(hiIdentityLink.isDisplay());
            ILocaleString trustName = hiIdentityLink.getTrustName();
            if (!WfUtils.isEmpty(trustName)) {
                identityLink.setTrustName(trustName);
            }
            ILocaleString trustNameFormat = hiIdentityLink.getTrustNameFormat();
            if (!WfUtils.isEmpty(trustNameFormat)) {
                identityLink.setTrustNameFormat(trustNameFormat);
            }
            getIdentityLinkEntityManager().update(identityLink);
            HistoricIdentityLinkEntity hiIdentityLinkEntity = getHistoricIdentityLinkEntityManager()
                    .findById(identityLink.getId());
            if (hiIdentityLinkEntity != null) {
                hiIdentityLinkEntity.setOwnerId(identityLink.getOwnerId());
                hiIdentityLinkEntity.setDelegateId(identityLink.getDelegateId());
                hiIdentityLinkEntity.setDisplay(identityLink.isDisplay());
                ILocaleString hiTrustName = identityLink.getTrustName();
                if (!WfUtils.isEmpty(hiTrustName)) {
                    hiIdentityLinkEntity.setTrustName(hiTrustName);
                }
                ILocaleString hiTrustNameFormat = identityLink.getTrustNameFormat();
                if (!WfUtils.isEmpty(hiTrustNameFormat)) {
                    hiIdentityLinkEntity.setTrustNameFormat(hiTrustNameFormat);
                }
                getHistoricIdentityLinkEntityManager().update(hiIdentityLinkEntity);
            }
        }
    }

    /**
     * Returns a replacement auditor only at the process's first node when that node is a UserTask.
     * The root instance's work-transfer log is scanned, and the first entry whose original auditor
     * is the user supplies the new id. Example: entries 5→9 and 7→3 turn user 5 into 9 and leave
     * user 4 as 4. Without a command context, execution or flow element, the id is returned
     * unchanged.
     */
    private Long judgeTransferUser(Long userId, TaskEntity task) {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext != null && task != null) {
            // 驳回判断
            ExecutionEntity execution = task.getExecution();
            if (execution == null) {
                return userId;
            }
            FlowElement flowElement = execution.getCurrentFlowElement();
            if (flowElement != null) {
                // The cast assumes the current flow element is a FlowNode.
                if (BpmnModelUtil.isFirstNodeByModel((FlowNode) flowElement)
                        && "UserTask".equalsIgnoreCase(flowElement.getType())) {
                    // 发生了驳回，是第一个节点，查看历史表，看被驳回人是否有调岗操作
                    ExecutionEntity executionEntity = task.getExecution();
                    if (executionEntity == null) {
                        return userId;
                    }
                    List<WorksTransferLogEntity> entities = commandContext.getWorksTransferLogEntityManager()
                            .getWorksTransferLog(executionEntity.getRootProcessInstanceId());
                    if (WfUtils.isEmptyForCollection(entities)) {
                        return userId;
                    }
                    for (WorksTransferLogEntity entity : entities) {
                        if (userId.equals(entity.getOrigAuditorId())) {
                            // The new auditor id is held as a string in the log and must parse as
                            // a long.
                            userId = Long.parseLong(entity.getNewAuditorId());
                            break;
                        }
                    }
                }
            }
        }
        return userId;
    }

    @Override
    public DynamicObjectCollection getToHandleTasksByParticipantIdForMC(String uid, String billType, String entityNumber, int start,
            int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy) {
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String participantTableAlias = "c";
        String spiltTableAlias = "d";
        String participantMultiLangTableAlias = "cl";
        // Each localized column expression comes from WfMultiLangUtils for the given table,
        // aliases and output name; the aliases must match the joins below: a and b for the task, c
        // and cl for the participant.
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, ENTITYNAME, ENTITYNAME);
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAME, STARTNAME, STARTNAME);
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSUBJECT, SUBJECT, SUBJECT);
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FNAME, NAME, NAME);
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSENDERNAME, SENDERNAME, SENDERNAME);
        // priorityshow is selected from the entity name column only to create the output field;
        // the real mark text is written for each row further down.
        String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, PRIORITYSHOW, ENTITYNAME);
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSENDERNAMEFORMAT, SENDERNAMEFORMAT, SENDERNAMEFORMAT);
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAMEFORMAT, STARTNAMEFORMAT, STARTNAMEFORMAT);
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant",
                participantTableAlias, participantMultiLangTableAlias, FCURRENTSUBJECT, CURRENTSUBJECT, CURRENTSUBJECT);
        String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, "fsourcename", "sourcename", "sourcename");
        String endType = "";
        // showType mobile excludes tasks whose end type is pc, any other non-empty showType
        // excludes mobile, and empty applies no end-type filter. The value is inlined, but it can
        // only be one of these two constants.
        if (WfUtils.isNotEmpty(showType)) {
            endType = MOBILE.equals(showType) ? "pc" : MOBILE;
        }
        String s1 = WfUtils.isEmpty(endType) ? " " : " AND a.fendtype != '" + endType + "' ";

        String s2 = WfUtils.isEmpty(entityNumber) ? " " : "and a.fentitynumber = ? ";

        String s4 = WfUtils.isEmpty(billType) ? " " : "and a.fbilltype = ? ";

        String s3 = WfUtils.isEmpty(fiterSql) ? " " : fiterSql;

        // Extension fields come from the entity number when given, else from the bill type. The
        // JSON carries the extra select text and a map from each raw field to its formatted field.
        String billEntityNumber = WfUtils.isNotEmpty(entityNumber) ? entityNumber : billType;
        JSONObject json = TaskExtendFieldUtil.getTaskBusinessSelectFields(getEntityName(), billEntityNumber, masterTableAlias,
                multiLangTableAlias, spiltTableAlias);
        StringBuilder sql = new StringBuilder();
        // TOP start+limit rows are fetched and the page is cut out afterwards. Example: start 20
        // and limit 10 select the top 30 and keep rows 20 to 29.
        sql.append("select top ").append(start + limit).append(" ");
        sql.append("a.fid id").append(", ");
        sql.append("a.FHANDLESTATE handlestate").append(", ");
        sql.append("a.FSUSPENSIONSTATE suspensionstate").append(", ");
        sql.append(nameSQL).append(", ");
        sql.append(senderNameSQL).append(", ");
        sql.append(senderNameFormatSQL).append(", "); //  加上nameformat字段
        sql.append(entityNameSQL).append(", ");
        sql.append(startNameSQL).append(", ");
        sql.append(startNameFormatSQL).append(","); //  加上nameformat字段
        sql.append(subjectSQL).append(", ");
        sql.append(priorityShowSQL).append(", ");
        sql.append(currentSubjectSQL).append(", ");
        sql.append(sourceNameSQL).append(", ");
        sql.append("a.FISACTIVE active").append(", ");//活动状态
        sql.append("a.fbillno billno").append(", ");
        sql.append("a.fprocesstype processtype").append(", ");
        sql.append("a.FBIZTRACENO biztraceno").append(", ");
        sql.append("c.FPRIORITY priority").append(", ");
        sql.append("c.ftype \"type\"").append(", ");
        // The extension select text sits between fixed columns, so it must end with a comma or be
        // empty.
        sql.append(json.getString("taskBusinessFieldStr")); // 单据动态字段
        sql.append("a.fextendformat bizformat").append(", ");
        sql.append("c.FCREATEDATE createdate").append(" "); // 任务创建时间
        sql.append("from t_wf_participant c").append(" ");
        sql.append("left join t_wf_participant_l cl on c.fid=cl.fid and cl.flocaleid = ?").append(" ");
        // The participant table drives the query; user, composite and display conditions repeat in
        // the join and in the where clause, and a.FISDISPLAY in the where clause drops rows with
        // no matching task.
        sql.append("left join t_wf_task a on c.ftaskid = a.fid and c.ftaskid>0 and c.fuserid = ? and c.fcompositetaskid = 0 and c.fisdisplay = '1'").append(" ");
        sql.append("left join t_wf_task_A d on a.fid = d.fid ");
        sql.append("left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ?").append(" ");
        sql.append("where c.ftaskid>0 and c.fuserid = ? and c.fcompositetaskid = 0 and a.FISDISPLAY = '1' and c.fisdisplay = '1' ");
        sql.append(s1);
        sql.append(s2);
        sql.append(s4);
        sql.append(s3).append(" ");
        // A caller order comes first. priority desc is always appended, and createdate desc is
        // added only when the caller order does not already mention fcreatedate.
        sql.append("order by ");
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append(orderBy).append(",");
            if (orderBy.contains("fcreatedate")) {
                sql.append(" c.FPRIORITY desc;");
            } else {
                sql.append(" c.FPRIORITY desc, c.FCREATEDATE desc;");
            }
        } else {
            sql.append(" c.FPRIORITY desc, c.FCREATEDATE desc;");
        }
        // Parameters follow placeholder order: language for cl, user in the task join, language
        // for b, user in the where clause, then entity number, bill type and the filter's own
        // values.
        List<Object> sqlParams = new ArrayList<>();
        String lang = RequestContext.get().getLang().toString();
        if (WfUtils.isEmpty(entityNumber)) {
            sqlParams.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid)));
        } else {
            sqlParams.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid), entityNumber));
        }
        if (WfUtils.isNotEmpty(billType)) {
            sqlParams.add(billType);
        }
        if (paramsList != null && paramsList.size() > 0) {
            sqlParams.addAll(paramsList);
        }
        try (DataSet ds = DB.queryDataSet("WfTaskCenter.wf_task.queryMCGridData", DBRoute.workflow, sql.toString(),
                sqlParams.toArray())) {
            DynamicObjectCollection taskDataResultCollection = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            StringBuilder markSql = new StringBuilder();
            // Marks of this user on all tasks, excluding folder rules, in rule priority order; the
            // LinkedHashSet kept for each task preserves that order. A failure is logged and the
            // list is still returned, just without explicit marks.
            markSql.append("select a.ftaskid taskid, b.fnumber name from t_wf_taskmark b inner join t_wf_rtrelation a on b.fid = a.fmarkid ");
            markSql.append("where a.fuserid = ? and a.fruletype != 'folder' order by a.fpriority desc;");
            Map<Long, Set<String>> markMap = new HashMap<>();
            try (DataSet markDs = DB.queryDataSet("WfTaskCenter." + "wf_taskmark" + ".queryGridData", DBRoute.workflow, markSql.toString(),
                    new Object[] { Long.valueOf(uid) })) {
                Iterator<Row> iter = markDs.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Long taskid = row.getLong(TASKID);
                    String value = row.getString("name");
                    if (WfUtils.isNotEmpty(value)) {
                        if (markMap.containsKey(taskid)) {
                            Set<String> values = markMap.get(taskid);
                            values.add(value);
                        } else {
                            Set<String> values = new LinkedHashSet<>();
                            values.add(value);
                            markMap.put(taskid, values);
                        }
                    }
                }
            } catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
            }
            // Fallback map from a participant's priority value to a priority mark number, used for
            // tasks with no explicit mark.
            Map<Long, Set<String>> markValueMap = getMarkValueMap();

            // When display setting is on, non-empty formatted start and sender names replace the
            // plain ones.
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            FormatObject formatObject = null;
            for (DynamicObject taskData : taskDataResultCollection) {
                Long taskid = taskData.getLong("id");
                if (isDisplaySetting && WfUtils.isNotEmpty(taskData.getString(STARTNAMEFORMAT))) {
                    taskData.set(STARTNAME, taskData.get(STARTNAMEFORMAT));
                }
                if (isDisplaySetting && WfUtils.isNotEmpty(taskData.getString(SENDERNAMEFORMAT))) {
                    taskData.set(SENDERNAME, taskData.get(SENDERNAMEFORMAT));
                }
                if (markMap.get(taskid) != null) {
                    Set<String> set = markMap.get(taskid);
                    // 若有urgency标记，则去除important标记
                    if (set.contains(TaskMarkEntityImpl.NUMBER_URGENCY)) {
                        set.remove(TaskMarkEntityImpl.NUMBER_IMPORTANT);
                    }
                    // Remaining marks are joined with commas and the trailing comma is cut.
                    // Example: a set holding the urgency number and one other mark becomes those
                    // two numbers joined by a comma, since important was already dropped.
                    Iterator it = set.iterator();
                    StringBuilder str = new StringBuilder();
                    while (it.hasNext()) {
                        str.append(String.valueOf(it.next())).append(",");
                    }
                    String value = str.toString();
                    value = value.length() != 0 ? value.substring(0, value.length() - 1) : "";
                    taskData.set(PRIORITYSHOW, value);
                } else {
                    // Without explicit marks, the participant priority is looked up in the
                    // fallback map; a hit stores that number set, a miss stores an empty string.
                    Long priority = taskData.getLong("priority");
                    if (null != priority && null != markValueMap && !markValueMap.isEmpty() && markValueMap.get(priority) != null) {
                        taskData.set(PRIORITYSHOW, markValueMap.get(priority));
                    } else {
                        taskData.set(PRIORITYSHOW, "");
                    }
                }

                // 冻结
                Object active = taskData.get(ACTIVE);
                // A frozen task (active '0') shows freeze, and any suspension state other than the
                // ACTIVE code then overrides it with manualSuspended, the same order setTaskState
                // uses.
                if (active != null) {
                    String isActive = (String) active;
                    if ("0".equals(isActive)) {
                        taskData.set(HANDLESTATE, FREEZE);
                    }
                }
                String suspensionstate = taskData.getString(SUSPENSIONSTATE);
                if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
                    taskData.set(HANDLESTATE, "manualSuspended");
                }
                // A participant-specific current subject, when not blank, replaces the task
                // subject.
                if (StringUtils.isNotBlank(taskData.getString(CURRENTSUBJECT))) {
                    taskData.set(SUBJECT, taskData.getString(CURRENTSUBJECT));
                }
                // Extension values are copied to their format fields and formatted only when an
                // entity number or bill type was given.
                if (WfUtils.isNotEmpty(entityNumber) || WfUtils.isNotEmpty(billType)) {
                    if (!json.getJSONObject("fieldRelateFormatField").isEmpty()) {
                        // 格式化显示字段映射
                        for (Map.Entry<String, Object> property : json.getJSONObject(
                                "fieldRelateFormatField").entrySet()) {
                            taskData.set((String) property.getValue(), taskData.get(property.getKey()));
                        }
                    }
                    if (StringUtils.isNotBlank(taskData.getString("bizformat"))) {
                        // The user's format settings are fetched once, lazily, on the first row
                        // that has a biz format.
                        if (formatObject == null) {
                            formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                        }
                        TaskExtendFieldUtil.formatTaskBusinessFieldVlue(taskData,
                                json.getJSONObject("fieldRelateFormatField"), formatObject);
                    }
                }
            }
            return taskDataResultCollection;
        }

    }

    /**
     * Maps each cached priority-category mark's numeric value to a one-element set holding its
     * number; marks with an empty value or number are skipped. Example: value '2' with number N
     * gives 2 → {N}. A later mark with the same value replaces an earlier one, and a value that is
     * not a long throws NumberFormatException.
     */
    private Map<Long, Set<String>> getMarkValueMap() {
        QFilter[] filters = new QFilter[] { new QFilter("categorynumber", "=", "priority") };
        Map<Object, DynamicObject> taskMarkMap = BusinessDataServiceHelper.loadFromCache("wf_taskmark", "number,value", filters);
        if (null == taskMarkMap || taskMarkMap.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        Map<Long, Set<String>> markValueMap = new HashMap<>(taskMarkMap.size());
        DynamicObject dynObj = null;
        Object value = null;
        Object number = null;
        Set<String> numbers = null;
        for (Map.Entry<Object, DynamicObject> entry : taskMarkMap.entrySet()) {
            if (null == entry) {
                continue;
            }
            dynObj = entry.getValue();
            if (null == dynObj) {
                continue;
            }
            value = dynObj.get("value");
            if (null == value || WfUtils.isEmptyString(value)) {
                continue;
            }
            number = dynObj.get("number");
            if (null == number || WfUtils.isEmptyString(number)) {
                continue;
            }
            numbers = new HashSet<>();
            numbers.add(number.toString());
            markValueMap.put(Long.valueOf(value.toString()), numbers);
        }

        return markValueMap;
    }

    @Override
    public DynamicObjectCollection getToHandleTasksByParticipantId(String uid, String billType, String entityNumber, int start,
            int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy) {
        // Only these four handle states get display text; freeze is set from the active flag
        // below, while manualSuspended has no entry and so shows empty text.
        Map<String, String> stateMap = new HashMap<>();
        stateMap.put("dismissed", ResManager.loadKDString("被驳回", "TaskEntityManagerImpl_1", BOS_WF_ENGINE));
        stateMap.put("willApproval", ResManager.loadKDString("待审批", "TaskEntityManagerImpl_2", BOS_WF_ENGINE));
        stateMap.put("freeze", ResManager.loadKDString("已冻结", "TaskEntityManagerImpl_3", BOS_WF_ENGINE));
        stateMap.put("willHandled", ResManager.loadKDString("待处理", "TaskEntityManagerImpl_4", BOS_WF_ENGINE));
        String endType = "";
        String lang = RequestContext.get().getLang().toString();
        // Unlike the mobile-center query, only the exact values mobile and pc set an end-type
        // filter; any other show type filters nothing.
        if (MOBILE.equals(showType)) {
            endType = "pc";
        } else if ("pc".equals(showType)) {
            endType = MOBILE;
        }
        // A non-empty thread-local value restricts the list to that process type.
        String noCodeFlow = ThreadLocalVariables.get();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String participantTableAlias = "c";
        String participantMultiLangTableAlias = "cl";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, ENTITYNAME, ENTITYNAME);
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAME, STARTNAME, STARTNAME);
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSUBJECT, SUBJECT, SUBJECT);
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
                FNAME, NAME, NAME);
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSENDERNAME, SENDERNAME, SENDERNAME);
        String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, PRIORITYSHOW, ENTITYNAME);
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSENDERNAMEFORMAT, SENDERNAMEFORMAT, SENDERNAMEFORMAT);
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAMEFORMAT, STARTNAMEFORMAT, STARTNAMEFORMAT);
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant",
                participantTableAlias, participantMultiLangTableAlias, FCURRENTSUBJECT, CURRENTSUBJECT, CURRENTSUBJECT);
        // Several columns alias fbusinesskey only to create the url, billName, userImgUrl, openId
        // and text fields in each row; all are overwritten below. c_createdate keeps the
        // participant row's own creation date.
        String sql = new StringBuilder().append("select top ").append(start + limit).append(A_FID_ID).append(entityNameSQL).append(",")
                .append(startNameSQL).append(",").append("a.FSTARTERID initiatorId,").append(subjectSQL).append(",")
                .append(A_FHANDLESTATE_HANDLESTATE).append(A_FSUSPENSIONSTATE_SUSPENSIONSTATE).append(nameSQL).append(",")
                .append(senderNameSQL).append(",").append(senderNameFormatSQL).append(",").append(startNameFormatSQL)
                .append(",a.FCREATEDATE createdate,").append(A_FISACTIVE_ACTIVE).append(priorityShowSQL)
                .append(",a.fbillno billno,a.FMOBILEFORMKEY mobileformkey,a.fprocessingmobilepage processingmobilepage,"
                        + "a.FPROCESSINGPAGE processingpage,a.FCATEGORY category,c.FPRIORITY priority,a.FBUSINESSKEY businesskey,"
                        + "a.FBUSINESSKEY url,a.FBUSINESSKEY billName,a.FBUSINESSKEY userImgUrl,a.FBUSINESSKEY openId,a.FGROUPNUMBER groupNumber,a.FBUSINESSKEY \"text\","
                        + "c.ftype \"type\",")
                .append(currentSubjectSQL).append(",c.FCREATEDATE c_createdate ")//判断是否是协助处理的查询
                .append(" from t_wf_participant c ").append(" left join t_wf_participant_l cl on c.fid=cl.fid and cl.flocaleid = ? ")
                .append(" left join t_wf_task a on c.ftaskid = a.fid and c.fuserid = ? "
                        + "and c.ftaskid>0 and c.fcompositetaskid = 0 ")
                .append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ? ").append(" where c.ftaskid>0 and c.fuserid = ? "
                        + "and c.fcompositetaskid = 0 and a.FISDISPLAY = ? ").append(WfUtils.isEmpty(endType) ? "" : "AND a.fendtype != ? ")
                .append(" ").append(WfUtils.isEmpty(billType) ? "" : "and a.fbilltype = ? ").append(" ")
                .append(WfUtils.isEmpty(entityNumber) ? "" : "and a.fentitynumber = ?").append(" ")
                .append(WfUtils.isEmpty(noCodeFlow) ? "" : "and a.fprocesstype = ?").append(" ")
                .append(WfUtils.isEmpty(fiterSql) ? "" : fiterSql).append(" order by ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",")
                .append(" c.FPRIORITY DESC, c.FCREATEDATE DESC ").toString();
        List<Object> params = new ArrayList<>();
        // The fixed values match the first five placeholders: language for cl, user in the task
        // join, language for b, user in the where clause, and '1' for FISDISPLAY. Optional values
        // follow in SQL order, and paramsList must not be null.
        params.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid), "1"));
        if (WfUtils.isNotEmpty(endType)) {
            params.add(endType);
        }
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            params.add(entityNumber);
        }
        if (WfUtils.isNotEmpty(noCodeFlow)) {
            params.add(noCodeFlow);
        }

        params.addAll(paramsList);
        try (DataSet ds = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, sql, params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            StringBuilder markSql = new StringBuilder();
            // Unlike the mobile-center variant, marks here go into unordered HashSets, and the set
            // object itself is stored as priorityshow.
            markSql.append(
                    "select a.ftaskid taskid, b.fnumber name from t_wf_taskmark b inner join t_wf_rtrelation a on b.fid = a.fmarkid ")
                    .append("where a.fuserid = ? and a.fruletype != 'folder';");
            Object[] markSqlParams = { Long.valueOf(uid) };
            Map<Long, Set<String>> markMap = new HashMap<>();
            try (DataSet markDs = DB.queryDataSet("WfTaskCenter." + "wf_taskmark" + ".queryGridData", DBRoute.workflow, markSql.toString(),
                    markSqlParams)) {
                Iterator<Row> iter = markDs.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Long taskid = row.getLong(TASKID);
                    String value = row.getString("name");
                    if (WfUtils.isNotEmpty(value)) {
                        if (markMap.containsKey(taskid)) {
                            Set<String> values = markMap.get(taskid);
                            values.add(value);
                        } else {
                            Set<String> values = new HashSet<>();
                            values.add(value);
                            markMap.put(taskid, values);
                        }
                    }
                }
            } catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
            }
            Set<Long> user = new HashSet<>();
            // Starters are collected first so user info is fetched in one call; ids that WfUtils
            // treats as empty are skipped.
            for (DynamicObject obc : ret) {
                if (WfUtils.isNotEmpty(Long.valueOf(obc.getLong("initiatorId")))) {
                    user.add(obc.getLong("initiatorId"));
                }
            }
            Map<String, Map<String, Object>> userInfoMap = ProcessAssistantUtil.queryUserInfo(user, null);
            for (DynamicObject dyObject : ret) {
                Long taskid = dyObject.getLong("id");
                if (markMap.get(taskid) != null) {

                    dyObject.set(PRIORITYSHOW, markMap.get(taskid));
                } else {
                    dyObject.set(PRIORITYSHOW, "");
                }
                String category = dyObject.getString("category");
                // The URL is built from the processing pages, the task id, the 'toHandle' mode and
                // the business key, with captions from the start and entity names; the boolean
                // says whether the category is a plain user task.
                String pCaption = MessageServiceUtil.getPCCaption(dyObject.getString(STARTNAME), dyObject.getString(ENTITYNAME));
                String mCaption = MessageServiceUtil.getMBCaption(dyObject.getString(ENTITYNAME));
                String url = MessageServiceUtil.buildWebPageForTaskUrl(dyObject.getString("processingpage"),
                        dyObject.getString("processingmobilepage"), dyObject.getLong("id"),
                        "toHandle", dyObject.getString("businesskey"),
                        WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category), pCaption, mCaption);
                dyObject.set("url", url);

                // 冻结
                Object obj = dyObject.get(ACTIVE);
                if (obj != null) {
                    String isActive = (String) obj;
                    if ("0".equals(isActive)) {
                        dyObject.set(HANDLESTATE, FREEZE);
                    }
                }
                //是否挂起
                String suspensionstate = dyObject.getString(SUSPENSIONSTATE);
                if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
                    dyObject.set(HANDLESTATE, "manualSuspended");
                }
                // billName combines start name and entity name through a localized two-argument
                // pattern.
                dyObject.set("billName", String.format(
                        ResManager.loadKDString("%1$s发起的%2$s", "TaskEntityManagerImpl_5", BOS_WF_ENGINE, new Object[0]),
                        dyObject.getString(STARTNAME), dyObject.getString(ENTITYNAME)));

                Long startUserId = dyObject.getLong("initiatorId");
                // Starter image and open id fall back to empty strings when the starter is missing
                // from the user info.
                if (WfUtils.isNotEmptyForMap(userInfoMap) && WfUtils.isNotEmpty(startUserId)) {
                    Map<String, Object> userInfo = userInfoMap.get(startUserId.toString());
                    dyObject.set("userImgUrl", userInfo != null ? userInfo.get("imgUrl") : "");
                    dyObject.set("openId", userInfo != null ? userInfo.get("openId") : "");
                } else {
                    dyObject.set("userImgUrl", "");
                    dyObject.set("openId", "");
                }
                // Text is looked up after the freeze and suspension overrides, so a frozen task
                // shows the freeze text and a suspended one shows empty text.
                String state = dyObject.getString(HANDLESTATE);
                if (WfUtils.isNotEmpty(state) && WfUtils.isNotEmpty(stateMap.get(state))) {
                    dyObject.set("text", stateMap.get(state));
                } else {
                    dyObject.set("text", "");
                }
                // 判断是否是我协助处理的任务
                if (IdentityLinkType.COORDINATE.equals(dyObject.getString("type"))) {
                    // For coordination rows the participant row's creation date replaces the
                    // task's, so the sort below uses that date.
                    dyObject.set(CREATEDATE, dyObject.get("c_createdate"));
                }
                if (StringUtils.isNotBlank(dyObject.getString(CURRENTSUBJECT))) {
                    dyObject.set(SUBJECT, dyObject.getString(CURRENTSUBJECT));
                }
            }

            //  按优先级、创建时间正序降序排序
            if (WfUtils.isEmpty(orderBy)) {
                // Runs only without a caller order, and it sorts just this page, not the whole
                // result.
                Collections.sort(ret, new Comparator<DynamicObject>() {
                    //按priority降序排序
                    private static final String KEY1 = "priority";

                    //按createdate降序排序
                    private static final String KEY2 = "createdate";

                    // Priority descending, then createdate descending; a missing date on either
                    // side counts as equal. Example: priorities 3 and 1 put 3 first; equal
                    // priorities dated 09:00 and 10:00 put 10:00 first.
                    @Override
                    public int compare(DynamicObject a, DynamicObject b) {
                        // priority降序
                        int pA = a.getInt(KEY1);
                        int pB = b.getInt(KEY1);
                        if (pA > pB) {
                            return -1;
                        } else if (pA < pB) {
                            return 1;
                        }
                        //  pA和pB值一样大时，按createdate降序排序
                        Date valA = a.getDate(KEY2);
                        Date valB = b.getDate(KEY2);
                        if (valA != null && valB != null) {
                            return valB.compareTo(valA);
                        } else {
                            return 0;
                        }
                    }
                });
            }
            return ret;
        }
    }

    /**
     * Counts one user's visible, non-mobile to-do participant rows, with optional bill type,
     * entity number and extra filter; a thread-local process type adds a process-type condition.
     */
    public long getToHandleTasksCountByParticipantId(String uid, String billType, String entityNumber, String filterSql,
            List<Object> paramsList) {
        String sql = null;
        String entityFilter = "";
        String billFilter = "";
        List<Object> params = new ArrayList<>();
        // 增加无代码流程判断
        String noCodeFlow = ThreadLocalVariables.get();
        StringBuilder sb = new StringBuilder();

        // Without an extra filter no language join is needed. With one, the extension table d and
        // the language table b are joined so the filter can refer to them, which adds a leading
        // language parameter.
        if (WfUtils.isEmpty(filterSql)) {
            sb.append("SELECT COUNT(1) count FROM T_WF_TASK A ");
            sb.append("LEFT JOIN T_WF_PARTICIPANT c ON c.FTASKID = A.FID ");
            sb.append(
                    "WHERE c.FTASKID>0 AND c.FUSERID = ? and c.fcompositetaskid = 0 AND A.FENDTYPE != 'mobile' AND A.FISDISPLAY = '1' AND c.FISDISPLAY = '1' ");
            if (WfUtils.isNotEmpty(noCodeFlow)) {
                sb.append("and a.fprocesstype = ?");
            }
            // The %s slots take the bill filter and then the entity filter, the same order in
            // which their parameters are added.
            sb.append(" %s %s ");
            params.add(Long.valueOf(uid));
            if (WfUtils.isNotEmpty(noCodeFlow)) {
                // The bound value is the NoCodeFlow type name whenever the thread-local value is
                // non-empty.
                params.add(ModelType.NoCodeFlow.name());
            }
            if (WfUtils.isNotEmpty(billType)) {
                billFilter = AND + "a.fbilltype = ?";
                params.add(billType);
            }
            if (WfUtils.isNotEmpty(entityNumber)) {
                entityFilter = AND + "a.FENTITYNUMBER = ?";
                params.add(entityNumber);
            }
            sql = String.format(sb.toString(), billFilter, entityFilter);
        } else {
            sb.append("SELECT COUNT(1) count FROM T_WF_TASK A ");
            sb.append("LEFT JOIN T_WF_TASK_A d on A.fid = d.fid ");
            sb.append("LEFT JOIN T_WF_PARTICIPANT c ON c.FTASKID = A.FID ");
            sb.append("LEFT JOIN T_WF_TASK_L B ON B.FID = A.FID AND B.FLOCALEID = ? ");
            sb.append(
                    "WHERE c.FTASKID>0 AND c.FUSERID = ? and c.fcompositetaskid = 0 AND A.FENDTYPE != 'mobile' AND A.FISDISPLAY = '1' AND c.FISDISPLAY = '1' ");
            if (WfUtils.isNotEmpty(noCodeFlow)) {
                sb.append("and a.fprocesstype = ?");
            }
            // The third slot takes the caller's filter text after the bill and entity filters,
            // whose values are added in that same order.
            sb.append(" %s %s %s ");
            params.add(RequestContext.get().getLang().toString());
            params.add(Long.valueOf(uid));
            if (WfUtils.isNotEmpty(noCodeFlow)) {
                params.add(ModelType.NoCodeFlow.name());
            }
            if (WfUtils.isNotEmpty(billType)) {
                billFilter = AND + "a.fbilltype = ?";
                params.add(billType);
            }
            if (WfUtils.isNotEmpty(entityNumber)) {
                entityFilter = AND + "a.FENTITYNUMBER = ?";
                params.add(entityNumber);
            }
            sql = String.format(sb.toString(), billFilter, entityFilter, filterSql);
        }
        // Filter values come last, matching the filter text's position at the end of the SQL.
        if (paramsList != null && paramsList.size() > 0) {
            params.addAll(paramsList);
        }
        long count = 0;
        try (DataSet ds = DB.queryDataSet("WFTASK.TasksCount", DBRoute.workflow, sql, params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getLong(COUNT);
            }
        }
        return count;
    }

    /**
     * Lists one page of the current user's visible, non-mobile tasks placed in folder rule
     * folderid, with localized columns, priority rule names and mark text.
     */
    public DynamicObjectCollection getToHandleTaskByFolderId(long folderid, int start, int limit, String filterSql,
            List<Object> paramsList, String orderBy) {
        // Filters written against c.fpriority are moved to e.fpriority, because here c is the
        // folder relation and e is the user's priority relation.
        filterSql = handleFilterSql(filterSql, "e.fpriority");
        String lang = RequestContext.get().getLang().toString();
        // The user comes from the request context, not a parameter, and must parse as a long.
        Long userid = Long.parseLong(RequestContext.get().getUserId());
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String participantTableAlias = "c";
        String participantMultiLangTableAlias = "cl";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, ENTITYNAME, ENTITYNAME);
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAME, STARTNAME, STARTNAME);
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSUBJECT, "SUBJECT", SUBJECT);
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FNAME, "NAME", NAME);
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSENDERNAME, SENDERNAME, SENDERNAME);
        String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, PRIORITYSHOW, ENTITYNAME);
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSENDERNAMEFORMAT, SENDERNAMEFORMAT, SENDERNAMEFORMAT);
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAMEFORMAT, STARTNAMEFORMAT, STARTNAMEFORMAT);
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_ruletaskrelation",
                participantTableAlias, participantMultiLangTableAlias, FCURRENTSUBJECT, CURRENTSUBJECT, CURRENTSUBJECT);
        String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, "fsourcename", "sourcename", "sourcename");
        // The join order fixes the parameter order: language for b, user for priority relation e,
        // language for cl, folder id for c, user for participant p.
        String sql = new StringBuilder().append(SELECT_TOP).append(start + limit).append(A_FID_ID).append(entityNameSQL).append(",")
                .append(startNameSQL).append(",").append(subjectSQL).append(",").append(A_FHANDLESTATE_HANDLESTATE)
                .append(A_FSUSPENSIONSTATE_SUSPENSIONSTATE).append(nameSQL).append(",").append(senderNameSQL)
                .append(",").append(senderNameFormatSQL).append(",").append(startNameFormatSQL).append(",a.FcreateDate createdate,")
                .append(A_FISACTIVE_ACTIVE).append("e.FPRIORITY,").append(priorityShowSQL)
                .append(",a.fbillno billno, a.fprocesstype processtype, ").append(sourceNameSQL).append(", ").append(currentSubjectSQL)
                .append(" ").append(FROM).append(T_WF_TASK_A)
                .append(
                        "LEFT JOIN t_wf_task_l b ON a.fid = b.fid AND a.FISDISPLAY = '1' AND a.fendtype != 'mobile' ")
                .append("and b.FLOCALEID = ? INNER JOIN t_wf_rtrelation c ON a.fid = c.ftaskid ")
                .append("LEFT JOIN t_wf_rtrelation e ON a.fid = e.ftaskid And ")
                .append("e.FRULETYPE = 'priority' AND e.FUSERID = ? LEFT JOIN t_wf_rtrelation_l cl on e.fid = cl.fid "
                        + "and cl.FLOCALEID = ? LEFT JOIN t_wf_participant p ON a.FID = p.FTASKID ")
                .append("WHERE ")
                .append("a.FISDISPLAY = '1' and a.fendtype != 'mobile' and c.FRULEID = ? AND p.ftaskid>0 AND "
                        + "p.fuserid= ? AND p.fcompositetaskid = 0 AND p.fisdisplay = '1' ")
                .append(WfUtils.isEmpty(filterSql) ? " " : filterSql).append("ORDER BY ")
                .append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",").append("p.FPRIORITY DESC,a.FcreateDate DESC").toString();
        List<Object> params = new ArrayList<>();
        params.addAll(Arrays.asList(lang, userid, lang, Long.valueOf(folderid), userid));
        params.addAll(paramsList);
        try (DataSet ds = DB.queryDataSet(WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA, DBRoute.workflow, sql, params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            // Marks of this user on tasks in the folder, excluding folder rules, ordered by rule
            // priority.
            String markSql = "select a.ftaskid taskid,b.fnumber name from t_wf_rtrelation a "
                    + "INNER JOIN t_wf_taskmark b ON a.FMARKID = b.fid and a.fruletype != 'folder'" + "where a.ftaskid in (select distinct "
                    + "ftaskid taskid from t_wf_rtrelation c where c.FRULEID = ?) "
                    + "and a.fuserid = ? order by a.fpriority desc;";
            Object[] markSqlParams = { folderid, userid };
            Map<Long, Set<String>> markMap = new HashMap<>();
            try (DataSet markSqlDs = DB.queryDataSet(WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA, DBRoute.workflow, markSql, markSqlParams)) {
                Iterator<Row> iter = markSqlDs.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Long taskid = row.getLong(TASKID);

                    // Each row's mark name goes into the task's LinkedHashSet, which keeps the
                    // priority order.
                    if (markMap.containsKey(taskid)) {
                        Set<String> values = markMap.get(taskid);
                        values.add(row.getString("name"));
                    } else {
                        Set<String> values = new LinkedHashSet<>();
                        values.add(row.getString("name"));
                        markMap.put(taskid, values);
                    }
                    String value = row.getString("name");
                    if (WfUtils.isNotEmpty(value)) {
                        // 协调任务
                        if (IdentityLinkType.COORDINATE.equals(value)) {
                            boolean participant = CoordinateRecordUtil.isParticipant(taskid,
                                    RequestContext.get().getUserId(), IdentityLinkType.COORDINATE);
                            if (!participant) {
                                continue;
                            }
                        }

                        if (CollectionUtils.isEmpty(markMap.get(taskid))) {
                            Set<String> values = new HashSet<>();
                            values.add(value);
                            markMap.put(taskid, values);
                        } else {
                            Set<String> values = markMap.get(taskid);
                            values.add(value);
                        }
                    }
                }
            } catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
            }
            // Applies the shared post-processing with the folder rules: marks, freeze, formatted
            // start and sender names, suspension and current subject.
            specialHandleProperties(ret, markMap, "folder");
            return ret;
        }
    }

    @Override
    public long getToHandleTaskCountByFolderId(long folderid, String filterSql, List<Object> paramsList) {
        String lang = RequestContext.get().getLang().toString();
        String userId = RequestContext.get().getUserId();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) count FROM t_wf_task a ");
        sql.append("LEFT JOIN t_wf_task_l b ON a.fid = b.FID and b.FLOCALEID = ? ");
        sql.append("LEFT JOIN t_wf_participant p ON a.FID = p.FTASKID ");
        sql.append("INNER JOIN t_wf_rtrelation c ON a.fid = c.FTASKID and p.fuserid = c.fuserid ");
        sql.append("WHERE c.FRULEID = ? AND a.fendtype != 'mobile' AND a.FISDISPLAY = '1' ");
        sql.append("AND p.ftaskid>0 AND p.fuserid= ? AND p.fcompositetaskid = 0 AND p.fisdisplay = '1' ");
        sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);
        List<Object> params = new ArrayList<>();
        // Parameters: language, folder id, current user, then the filter's own values.
        params.addAll(Arrays.asList(lang, Long.valueOf(folderid), Long.valueOf(userId)));
        params.addAll(paramsList);
        long count = 0;
        try (DataSet ds = DB.queryDataSet(WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA, DBRoute.workflow, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getLong(COUNT);
            }
        }
        return count;
    }

    @Override
    public DynamicObjectCollection getTransferToHandleTask(String uid, int start, int limit, String filterSql, List<Object> paramsList,
            String orderBy) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, ENTITYNAME, ENTITYNAME);
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAME, STARTNAME, STARTNAME);
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSUBJECT, "SUBJECT", SUBJECT);
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FNAME, "NAME", NAME);
        // The sender columns read the handle log's assignee, so each row names who received the
        // transfer.
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c", "cl",
                "fassignee", SENDERNAME, "assignee");
        String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, PRIORITYSHOW, ENTITYNAME);
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_taskhandlelog", "c", "cl",
                "fassigneeformat", SENDERNAMEFORMAT, SENDERNAMEFORMAT);
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAMEFORMAT, STARTNAMEFORMAT, STARTNAMEFORMAT);
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "cl",
                FCURRENTSUBJECT, CURRENTSUBJECT, CURRENTSUBJECT);
        String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, "fsourcename", "sourcename", "sourcename");
        String sql = new StringBuilder().append(SELECT_TOP).append(start + limit).append(A_FID_ID).append(entityNameSQL).append(",")
                .append(startNameSQL).append(",").append(subjectSQL).append(",").append(A_FHANDLESTATE_HANDLESTATE)
                .append(A_FSUSPENSIONSTATE_SUSPENSIONSTATE).append(nameSQL).append(",").append(senderNameSQL)
                .append(",").append(senderNameFormatSQL).append(",").append(startNameFormatSQL)
                .append(",c.FcreateDate createdate,p.FPRIORITY,").append("a.FISACTIVE active,").append(priorityShowSQL)
                .append(",a.fbillno billno, ").append(sourceNameSQL).append(",").append(currentSubjectSQL).append(",a.fcreatedate ")
                .append(FROM).append(T_WF_TASK_A).append(
                        "LEFT JOIN t_wf_task_l b ON a.fid = b.fid and b.FLOCALEID = ? LEFT JOIN t_wf_taskhandlelog c ON "
                                + "a.fid = c.ftaskid AND c.ftype = 'transfer' AND c.fisadminforward = '0' LEFT JOIN t_wf_taskhandlelog_l cl ON "
                                + "c.fid = cl.fid AND cl.FLOCALEID = ?  LEFT JOIN t_wf_rtrelation d ON a.fid = d.ftaskid "
                                + "And d.FRULETYPE = 'priority' AND d.FUSERID = ? LEFT JOIN t_wf_participant p on a.FID = p.FTASKID ")
                .append("WHERE ")
                .append(
                        "c.FOWNERID = ? and p.ftaskid>0 and p.fcompositetaskid = 0 and a.FISDISPLAY = '1' and a.fendtype != 'mobile' and a"
                                + ".fprocesstype != ? ")
                .append(WfUtils.isEmpty(filterSql) ? " " : filterSql).append(" ORDER BY ").toString();
        // Default order is newest task id first. A caller order that already names fid is used
        // alone; any other gets a.fid desc appended.
        if (WfUtils.isEmpty(orderBy)) {
            sql += " a.fid desc;";
        } else if (orderBy.contains("fid")) {
            sql = sql + orderBy + ";";
        } else {
            sql = sql + orderBy + ", a.fid desc;";
        }
        List<Object> params = new ArrayList<>();
        // Parameters: language for b, language for cl, user for priority relation d, user as log
        // owner, the excluded NoCodeFlow type, then the filter's values.
        params.addAll(Arrays.asList(lang, lang, Long.parseLong(uid), Long.parseLong(uid)));
        params.add(ModelType.NoCodeFlow.name());
        params.addAll(paramsList);

        try (DataSet ds = DB.queryDataSet(WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA, DBRoute.workflow, sql, params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            // Marks on tasks this user has transferred, excluding folder, pass and priority rule
            // types.
            String markSql =
                    "select a.ftaskid taskid,b.fnumber name from t_wf_rtrelation a "
                            + "INNER JOIN t_wf_taskmark b ON a.FMARKID = b.fid and a.fruletype != 'folder' and a.fruletype != 'pass' and "
                            + "a.fruletype != 'priority' where a.ftaskid in "
                            + "(select distinct ftaskid taskid from t_wf_taskhandlelog c where c.FOWNERID = ?  AND c.fisadminforward = '0') "
                            + "and a.FUSERID = ? order by a.fpriority desc;";
            Object[] markSqlParams = { Long.parseLong(uid), Long.parseLong(uid) };
            Map<Long, Set<String>> markMap = new HashMap<>();
            try (DataSet markSqlDs = DB.queryDataSet(WF_TASK_CENTER_CUSTOM_QUERY_GRID_DATA, DBRoute.workflow, markSql, markSqlParams)) {
                Iterator<Row> iter = markSqlDs.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    Long taskid = row.getLong(TASKID);

                    if (markMap.containsKey(taskid)) {
                        Set<String> values = markMap.get(taskid);
                        values.add(row.getString("name"));
                    } else {
                        Set<String> values = new LinkedHashSet<>();
                        values.add(row.getString("name"));
                        markMap.put(taskid, values);
                    }
                    String value = row.getString("name");
                    if (WfUtils.isNotEmpty(value)) {
                        if (markMap.containsKey(taskid)) {
                            Set<String> values = markMap.get(taskid);
                            values.add(value);
                        } else {
                            Set<String> values = new HashSet<>();
                            values.add(value);
                            markMap.put(taskid, values);
                        }
                    }
                }
            } catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
            }
            // The 'transfer' key adds the sender-format replacement to the shared mark, freeze and
            // suspension handling.
            specialHandleProperties(ret, markMap, "transfer");
            if (ret == null || ret.size() == 0) {
                return ret;
            }
            // A task transferred several times yields one row per log entry. col keeps one row per
            // task at its first position, and p maps task id to that index. Example: rows for task
            // 5 at 10:00 and then 11:00 leave the 11:00 row in task 5's first slot.
            DynamicObjectCollection col = new DynamicObjectCollection();
            Map<Long, Object> p = new HashMap<>();
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (int i = 0; i < ret.size(); i++) {
                DynamicObject dyObject = ret.get(i);
                Long taskId = dyObject.getLong("id");
                String senderNameFormat = dyObject.getString(SENDERNAMEFORMAT);
                String startNameFormat = dyObject.getString(STARTNAMEFORMAT);

                if (isDisplaySetting && WfUtils.isNotEmpty(senderNameFormat)) {
                    dyObject.set(SENDERNAME, senderNameFormat);
                }
                if (isDisplaySetting && WfUtils.isNotEmpty(startNameFormat)) {
                    dyObject.set(STARTNAME, startNameFormat);
                }

                if (p.containsKey(taskId)) {
                    Date dateOfCurrent = dyObject.getDate(CREATEDATE);
                    int index = (Integer) p.get(taskId);
                    Date dateInMap = col.get(index).getDate(CREATEDATE);
                    // Only a strictly later date replaces the kept row, and both dates must be
                    // present.
                    if (dateOfCurrent.after(dateInMap)) {
                        // The newer row replaces the kept row at its recorded index.
                        col.set(index, dyObject);
                    }
                } else {
                    col.add(dyObject);
                    p.put(taskId, col.size() - 1);
                }
                if (StringUtils.isNotBlank(dyObject.getString(CURRENTSUBJECT))) {
                    dyObject.set(SUBJECT, dyObject.getString(CURRENTSUBJECT));
                }
            }
            return col;
        }

    }

    @Override
    public int getTransferToHandleTaskCount(String uid, String filterSql, List<Object> paramsList) {
        // c is the handle log here, so priority filters are moved onto participant p.
        filterSql = handleFilterSql(filterSql, "p.fpriority");
        String lang = RequestContext.get().getLang().toString();
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid id from t_wf_task a ");
        sql.append("left join t_wf_task_l b on a.fid= b.fid and b.FLOCALEID = ?");
        sql.append(
                "left join t_wf_taskhandlelog c ON a.fid = c.ftaskid AND c.ftype = 'transfer' AND c.fisadminforward = '0' ");
        sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
        sql.append("WHERE c.FOWNERID = ? ");
        sql.append("and a.fendtype != 'mobile' AND p.ftaskid>0 and p.fcompositetaskid = 0 AND a.FISDISPLAY = '1' and a.fprocesstype != ? ");
        sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);
        List<Object> params = new ArrayList<>();
        // Parameters: language, user as log owner, the excluded NoCodeFlow type, then the filter's
        // values.
        params.addAll(Arrays.asList(lang, Long.valueOf(uid)));
        params.add(ModelType.NoCodeFlow.name());
        params.addAll(paramsList);
        Set<Long> idSet = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("wf_toHandle_transfer_count", DBRoute.workflow, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                idSet.add(row.getLong("id"));
            }
        }
        return idSet.size();
    }

    /**
     * Lists tasks the user delegated: participant rows where the user is owner and a delegate id
     * is set, excluding no-code flows. trustee is the delegate's user name; delegatetime and
     * createdate both come from the participant row.
     */
    public DynamicObjectCollection getDelegateToHandleTask(String userId, int start, int limit, String filterSql,
            List<Object> paramsList, String orderBy) {
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, ENTITYNAME, ENTITYNAME);
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAME, STARTNAME, STARTNAME);
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSUBJECT, SUBJECT, SUBJECT);
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FNAME, NAME, NAME);
        String trusteeNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl",
                "fusername", "trustee", "username");
        String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, PRIORITYSHOW, ENTITYNAME);
        String userNameFormatSql = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl",
                "fusernameformatter", "usernameformatter", "usernameformatter");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAMEFORMAT, STARTNAMEFORMAT, STARTNAMEFORMAT);
        String sourceNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, "fsourcename", "sourcename", "sourcename");
        StringBuilder sql = new StringBuilder();
        sql.append("select top ").append(start + limit).append(" a.fid id,a.fbillno billno,").append(entityNameSQL).append(",")
                .append(startNameSQL).append(",");
        sql.append(subjectSQL).append(",").append(startNameFormatSQL).append(",").append(userNameFormatSql).append(",")
                .append("a.fhandlestate handlestate,a.fsuspensionstate suspensionstate,").append(nameSQL).append(",");
        sql.append(trusteeNameSQL).append(",").append(sourceNameSQL).append(",")
                .append("p.fcreatedate delegatetime,p.fcreatedate createdate,a.fisactive active,").append(priorityShowSQL);
        sql.append(" from t_wf_task a left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
        sql.append("left join t_wf_participant_l pl on pl.fid = p.fid and pl.flocaleid = ? ");
        // The locale conditions repeat in the where clause, so rows without a localized task or
        // participant record are dropped.
        sql.append("where a.fisdisplay = '1' and a.fendtype != 'mobile' and b.flocaleid = ? and pl.flocaleid = ? ");
        sql.append("and p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 and a.fprocesstype != ? ");
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql);
        }
        if (!WfUtils.isEmpty(orderBy)) {
            sql.append(" order by ").append(orderBy);
        } else {
            sql.append(" order by ").append(" p.fcreatedate desc ");
        }
        List<Object> params = new ArrayList<>();
        String lang = RequestContext.get().getLang().toString();
        Long userid = Long.valueOf(userId);
        // Four language values fill the b join, the pl join, the b where and the pl where,
        // followed by the owner and the excluded NoCodeFlow type.
        params.add(lang);
        params.add(lang);
        params.add(lang);
        params.add(lang);
        params.add(userid);
        params.add(ModelType.NoCodeFlow.name());
        params.addAll(paramsList);

        try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            Map<Long, Set<String>> markMap = new HashMap<>();
            handleTaskMarkForDelegate(userid, markMap);
            specialHandleProperties(ret, markMap, "delegate");
            return ret;
        }
    }

    /**
     * Fills markMap with this user's mark names for each task, excluding folder, delegate and
     * priority rules, in rule priority order. An error is logged and leaves the map as filled so
     * far.
     */
    private void handleTaskMarkForDelegate(Long userid, Map<Long, Set<String>> markMap) {
        StringBuilder markSql = new StringBuilder();
        markSql.append("select a.ftaskid taskid, b.fnumber name from t_wf_rtrelation a ");
        markSql.append("inner join t_wf_taskmark b on a.fmarkid = b.fid ");
        markSql.append(
                "where a.fuserid = ? and a.fruletype != 'folder' and a.fruletype != 'delegate' and a.fruletype != 'priority' order by a"
                        + ".fpriority desc;");
        try (DataSet markDs = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, markSql.toString(), new Object[] { userid })) {
            Iterator<Row> iter = markDs.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long taskid = row.getLong(TASKID);
                String value = row.getString("name");
                if (WfUtils.isNotEmpty(value)) {
                    if (markMap.containsKey(taskid)) {
                        Set<String> values = markMap.get(taskid);
                        values.add(value);
                    } else {
                        Set<String> values = new LinkedHashSet<>();
                        values.add(value);
                        markMap.put(taskid, values);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Post-processes folder, transfer and delegate rows in place, with key choosing which name
     * replacement applies; a formatted name equal to 'false' is ignored.
     */
    private void specialHandleProperties(DynamicObjectCollection ret, Map<Long, Set<String>> markMap, String key) {
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (DynamicObject dyObject : ret) {
            Long taskid = dyObject.getLong("id");
            // urgency suppresses important, and the remaining marks are joined with commas; a task
            // with no marks gets an empty string.
            if (CollectionUtils.isNotEmpty(markMap.get(taskid))) {
                Set<String> values = markMap.get(taskid);
                if (values.contains(TaskMarkEntityImpl.NUMBER_URGENCY)) {
                    values.remove(TaskMarkEntityImpl.NUMBER_IMPORTANT);
                }
                String valueStr = StringUtils.join(values, ",");
                dyObject.set(PRIORITYSHOW, valueStr);
            } else {
                dyObject.set(PRIORITYSHOW, "");
            }

            // freeze is set first and manualSuspended then overrides it. Example: active '0' with
            // a non-ACTIVE suspension state ends as manualSuspended.
            Object obj = dyObject.get(ACTIVE);
            if (obj != null) {
                String isActive = (String) obj;
                if ("0".equals(isActive)) {
                    dyObject.set(HANDLESTATE, FREEZE);
                }
            }

            if (dyObject != null && isDisplaySetting && WfUtils.isNotEmpty(dyObject.getString(STARTNAMEFORMAT))) {
                dyObject.set(STARTNAME, dyObject.getString(STARTNAMEFORMAT));
            }

            // For delegate rows, the formatted delegate name replaces trustee.
            if ("delegate".equals(key)
                    && isDisplaySetting && WfUtils.isNotEmpty(dyObject.getString("usernameformatter"))
                    && !"false".equals(dyObject.getString("usernameformatter"))) {
                dyObject.set("trustee", dyObject.getString("usernameformatter"));
            }

            if (("folder".equals(key) || "transfer".equals(key))
                    && isDisplaySetting && WfUtils.isNotEmpty(dyObject.getString(SENDERNAMEFORMAT))
                    && !"false".equals(dyObject.getString(SENDERNAMEFORMAT))) {
                dyObject.set(SENDERNAME, dyObject.getString(SENDERNAMEFORMAT));
            }

            String suspensionstate = dyObject.getString(SUSPENSIONSTATE);
            if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
                dyObject.set(HANDLESTATE, "manualSuspended");
            }

            if ("folder".equals(key) && StringUtils.isNotBlank(dyObject.getString(CURRENTSUBJECT))) {
                dyObject.set(SUBJECT, dyObject.getString(CURRENTSUBJECT));
            }
        }
    }

    @Override
    public int getDelegateToHandleTaskCount(String userId, String filterSql, List<Object> paramsList) {
        // p is the participant alias here, so priority filters written against c are moved to it.
        filterSql = handleFilterSql(filterSql, "p.fpriority");
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count from t_wf_task a ");
        sql.append("left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
        sql.append("left join t_wf_participant_l pl on pl.fid = p.fid  and pl.flocaleid = ? ");
        sql.append("where a.fisdisplay = '1' and a.fendtype != 'mobile' and b.flocaleid = ? and pl.flocaleid = ? ");
        sql.append("and p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 and a.fprocesstype != ? ");
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql);
        }
        List<Object> params = new ArrayList<>();
        String lang = RequestContext.get().getLang().toString();
        params.add(lang);
        params.add(lang);
        params.add(lang);
        params.add(lang);
        params.add(Long.valueOf(userId));
        params.add(ModelType.NoCodeFlow.name());
        params.addAll(paramsList);
        int count = 0;
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getInteger(COUNT);
            }
        }
        return count;
    }

    @Override
    public Long findTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        String taskSql = "select fid from t_wf_task where fbusinesskey = ? ";

        StringBuilder sb = new StringBuilder("(");
        Object[] taskParams = { businessKey };
        try (DataSet ds = DB.queryDataSet("WFTASK.findTaskIdByBusinessKeyAndUserId", DBRoute.workflow, taskSql, taskParams)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                sb.append(iter.next().get("fid")).append(",");
            }
        }

        if (sb.length() > 1) {
            // The trailing comma becomes the closing bracket. Example: ids 11 and 12 build
            // '(11,12,', which becomes '(11,12)'. The ids are read from the database, so the
            // inlined list is numeric.
            sb.setCharAt(sb.length() - 1, ')');

            StringBuilder participantSql = new StringBuilder();
            participantSql.append("select ftaskid from t_wf_participant where ftaskid in ").append(sb).append(" and fuserid = ? ");

            Object[] participantParams = { userId };
            try (DataSet ds = DB.queryDataSet("WFTASK.findTaskIdByBusinessKeyAndUserId", DBRoute.workflow, participantSql.toString(),
                    participantParams)) {
                Iterator<Row> iter = ds.iterator();
                if (iter.hasNext()) {
                    return iter.next().getLong("ftaskid");
                }
            }
        }

        return 0l;
    }

    @Override
    public Long findTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId, Long userId) {
        Long taskId = 0l;
        String sql = "select t.fid from t_wf_task t left join t_wf_participant p on t.fid = p.ftaskid where t.fprocinstid = ? and t" +
                ".ftaskdefid = ? and t.fisdisplay = '1' and p.fuserid = ? ";
        Object[] params = { processInstanceId, activityId, userId };
        try (DataSet ds = DB.queryDataSet(WfUtils.createAlgoKey("TaskEntityManagerImpl"), DBRoute.workflow, sql, params)) {
            Iterator<Row> iterator = ds.iterator();
            if (iterator.hasNext()) {
                taskId = iterator.next().getLong("fid");
            }
            return taskId;
        }
    }

    @Override
    public DynamicObjectCollection getTasksForMsgByUid(Long uid, Integer count) {
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String participantTableAlias = "c";
        String participantMultiLangTableAlias = "d";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, ENTITYNAME, ENTITYNAME);
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAME, STARTNAME, STARTNAME);
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, "FSUBJECT", SUBJECT, SUBJECT);
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant",
                participantTableAlias, participantMultiLangTableAlias, FCURRENTSUBJECT, CURRENTSUBJECT, CURRENTSUBJECT);
        // The task language table is filtered in the where clause, so only tasks with a row in the
        // request language appear.
        String sql = new StringBuilder().append(SELECT_TOP).append(count).append(" a.fid id,") //任务id
                .append(entityNameSQL).append(",")//单据标识
                .append(startNameSQL).append(",")   //创建者
                .append("a.FHANDLESTATE handlestate,") //审批状态
                .append("a.FcreateDate createdate,") //创建时间
                .append(subjectSQL).append(",") //标题
                .append(currentSubjectSQL).append(" ").append(FROM).append(T_WF_TASK_A).append(
                        "LEFT JOIN t_wf_task_l b ON a.fid = b.fid INNER JOIN t_wf_participant c ON a.fid = c.ftaskid INNER JOIN t_wf_participant_l d on c.fid=d.fid and d.FLOCALEID = ? ")

                .append(WHERE).append("c.fuserid = ? AND a.FISDISPLAY = '1' AND b.FLOCALEID = ? AND a.fendtype != 'mobile' "
                        + "ORDER BY a.FCREATEDATE DESC").toString();
        try (DataSet ds = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, sql,
                new Object[] { RequestContext.get().getLang().toString(), uid, RequestContext.get().getLang().toString() })) {
            DynamicObjectCollection taskResultCollection = null;
            if (ds == null) {
                return taskResultCollection;
            } else {
                taskResultCollection = ORM.create().toPlainDynamicObjectCollection(ds);
            }
            for (DynamicObject dyObject : taskResultCollection) {
                if (StringUtils.isNotBlank(dyObject.getString(CURRENTSUBJECT))) {
                    dyObject.set(SUBJECT, dyObject.getString(CURRENTSUBJECT));
                }
            }
            return taskResultCollection;
        }
    }

    @Override
    public DynamicObjectCollection getToHandleTasks(int start, int limit, String filterSql, List<Object> paramsList, String orderBy,
            boolean isAuditFlow) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, ENTITYNAME, ENTITYNAME);
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, "fstartname", STARTNAME, STARTNAME);
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSUBJECT, SUBJECT, SUBJECT);
        String nameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias, multiLangTableAlias,
                FNAME, NAME, NAME);
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSENDERNAME, SENDERNAME, SENDERNAME);
        String priorityShowSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, PRIORITYSHOW, ENTITYNAME);
        String participantNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, "fparticipantname", "participantname", "participantname");
        String startNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAMEFORMAT, STARTNAMEFORMAT, STARTNAMEFORMAT);
        String senderNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSENDERNAMEFORMAT, SENDERNAMEFORMAT, SENDERNAMEFORMAT);
        StringBuilder sql = new StringBuilder("select distinct top ").append(start + limit);
        sql.append(" a.fid id,").append(entityNameSQL).append(',').append(startNameSQL).append(',').append(startNameFormatSQL).append(',')
                .append(senderNameFormatSQL).append(',').append(subjectSQL).append(',');
        sql.append("a.fhandlestate handlestate,");
        sql.append("a.fsuspensionstate suspensionstate,").append(nameSQL).append(',')
                .append(senderNameSQL);
        sql.append(",a.fcreatedate createdate,a.fisactive active,");
        sql.append(priorityShowSQL)
                .append(",a.fbillno billno,a.fmobileformkey mobileformkey,a.fprocessingmobilepage processingmobilepage,");
        sql.append("a.fprocessingpage processingpage,a.ftaskdefid taskdefinitionkey,a.fbusinesskey businesskey,a.fbusinesskey url,");
        // With SELECT DISTINCT the sort column must be in the select list, so a caller order on
        // c.fcreatedate switches the createdate column from the task to the participant.
        if (WfUtils.isNotEmpty(orderBy) && orderBy.contains("c.fcreatedate")) {
            sql = new StringBuilder(sql.toString().replace("a.fcreatedate", "c.fcreatedate"));
        }
        sql.append(participantNameSQL);
        sql.append(" from t_wf_task a");
        sql.append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ?");
        sql.append(" left join t_wf_participant c on a.fid=c.ftaskid");
        sql.append(" where  c.ftype = 'participant' ");
        // filterSql must not be null here. Audit flows select only AuditFlow; all others exclude
        // NoCodeFlow and a blank process type.
        if (!filterSql.contains("a.fprocesstype")) {
            if (isAuditFlow) {
                sql.append(String.format("and a.fprocessType = '%s' ", ModelType.AuditFlow.name()));
            } else {
                sql.append(String.format("and a.fprocessType != '%s' and a.fprocessType != ' ' ", ModelType.NoCodeFlow.name()));
            }
        }
        sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);
        if (orderBy != null && !orderBy.equals("")) {
            sql.append(" order by ").append(orderBy);
        } else {
            sql.append(" order by a.fcreatedate desc ");
        }
        // Only the task language precedes the filter's values.
        List<Object> params = new ArrayList<>();
        params.add(lang);
        params.addAll(paramsList);
        try (DataSet ds = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, sql.toString(), params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
            for (DynamicObject object : ret) {
                Object obj = object.get(ACTIVE);
                if (obj != null) {
                    String isActive = (String) obj;
                    if ("0".equals(isActive)) {
                        object.set(HANDLESTATE, FREEZE);
                    }
                }

                String suspensionstate = object.getString(SUSPENSIONSTATE);
                if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
                    object.set(HANDLESTATE, "manualSuspended");
                }
                if (object != null && isDisplaySetting && WfUtils.isNotEmpty(object.getString(SENDERNAMEFORMAT))) {
                    object.set(SENDERNAME, object.getString(SENDERNAMEFORMAT));
                }
                if (object != null && isDisplaySetting && WfUtils.isNotEmpty(object.getString(STARTNAMEFORMAT))) {
                    object.set(STARTNAME, object.getString(STARTNAMEFORMAT));
                }
            }
            return ret;
        }
    }

    @Override
    public long getToHandleTasksCount(String filterSql, List<Object> paramsList, boolean isAuditFlow) {
        long count = 0;
        String lang = RequestContext.get().getLang().toString();
        StringBuilder sql = new StringBuilder("select count(DISTINCT a.fid)  as num ");
        sql.append(" from t_wf_task a");
        sql.append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ?");
        sql.append(" left join t_wf_participant c on a.fid=c.ftaskid");
        sql.append(" where  a.fendtype != 'mobile' and c.ftype = 'participant' ");
        if (!filterSql.contains("a.fprocesstype")) {
            if (isAuditFlow) {
                sql.append(String.format("and a.fprocessType = '%s' ", ModelType.AuditFlow.name()));
            } else {
                sql.append(String.format("and a.fprocessType != '%s' and a.fprocessType != ' ' ", ModelType.NoCodeFlow.name()));
            }
        }
        sql.append(WfUtils.isEmpty(filterSql) ? " " : filterSql);
        List<Object> params = new ArrayList<>();
        params.add(lang);
        params.addAll(paramsList);
        try (
                DataSet ds = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, sql.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                count = iter.next().getLong("num");
            }
        }
        return count;
    }

    @Override
    public DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds) {
        return QueryServiceHelper.query("wf_task", "id, category, executionType, taskdefinitionkey, "
                        + "processinstanceid, processingpage", new QFilter[] { new QFilter("id", "in", taskIds) });
    }

    @Override
    public List<Map<String, Object>> getEntityByUser(Long uid) {
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", "a", "b",
                FENTITY_NAME, ENTITYNAME, ENTITYNAME);
        String sql = "select distinct " + entityNameSQL + ",a.fbilltype billtype, a.FENTITYNUMBER entitynumber, "
                + "a.fbusinesskey businesskey from t_wf_task a  "
                + "INNER JOIN t_wf_task_l b on a.fid=b.fid  INNER JOIN t_wf_participant on a.fid=t_wf_participant.ftaskid "
                + "where t_wf_participant.fuserid = ? and a.FISDISPLAY = ? AND a.fendtype != 'pc' AND b.FLOCALEID =? ";
        Object[] params = { uid, "1", RequestContext.get().getLang().toString() };
        return WfUtils.getEntityProperties(sql, params);
    }

    @Override
    public Map<String, Map<String, Object>> findTasksByProInstIdAndUserId(Long procInstId, String userIds) {

        Map<String, Map<String, Object>> result = new HashMap<>();

        if (WfUtils.isEmpty(userIds)) {
            return result;
        }

        List<Long> userIdList = parseUserIds(userIds);
        if (userIdList.isEmpty()) {
            return result;
        }
        // One placeholder per id. Example: three ids give '(?,?,?)', and the values are the
        // instance id followed by the ids.
        StringBuilder placeholders = new StringBuilder("(");
        for (int i = 0; i < userIdList.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        placeholders.append(")");

        String sql = "select t.FID taskId, t.FTASKDEFID actId, p.FID partId, p.FUSERID userId from t_wf_task t LEFT JOIN t_wf_participant p ON"
                + " t.fid = p.FTASKID where t.FPROCINSTID = ? and t.FISDISPLAY = '1' " + "AND p.FUSERID in " + placeholders
                + " AND p.fcompositetaskid = 0 AND t.fcategory = 'AuditTask' " + "AND p.fdelegateid = 0";
        List<Object> paramList = new ArrayList<>(userIdList.size() + 1);
        paramList.add(procInstId);
        paramList.addAll(userIdList);
        Object[] params = paramList.toArray();

        try (DataSet ds = DB.queryDataSet("wf_task.XXX", DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                Map<String, Object> tmp = new HashMap<>();
                tmp.put("taskId", r.get("taskId"));
                tmp.put("actId", r.get("actId"));
                tmp.put("partId", r.get("partId"));
                tmp.put("userId", r.get("userId"));
                result.put(String.valueOf(r.get("userId")), tmp);
            }
        }
        return result;
    }

    /**
     * Accepts forms such as '(1,2)' or "('1','2')". It strips one pair of outer brackets, splits
     * on commas, trims, strips single quotes and skips blanks. Example: " ( '7', 8 ,) " gives [7,
     * 8]. A non-numeric item throws NumberFormatException.
     */
    private static List<Long> parseUserIds(String userIds) {
        List<Long> ids = new ArrayList<>();
        String content = userIds.trim();
        if (content.startsWith("(") && content.endsWith(")")) {
            content = content.substring(1, content.length() - 1);
        }
        for (String item : content.split(",")) {
            String value = item.trim();
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).trim();
            }
            if (!value.isEmpty()) {
                ids.add(Long.valueOf(value));
            }
        }
        return ids;
    }

    @Override
    public void updateYzjTaskMemberInfoVariables(CommandContext commandContext, TaskEntity task, Object ownerId, Object transferId) {
        if (!YUNZHIJIATASK.equals(task.getCategory())) {
            return;
        }
        List<ILocaleString> parentTaskParticipantName = new ArrayList<>(10);
        List<ILocaleString> parentTaskParticipantNameFormat = new ArrayList<>(10);

        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> parentTaskAllParticipants = identityLinkEntityManager.findIdentityLinksByParentTaskId(
                task.getParentTaskId(), task.getProcessInstanceId(), " ");
        Map<Long, IdentityLinkEntity> participantMap = new HashMap<>(16);
        //无委托关系的参与人
        List<IdentityLinkEntity> participantList = new ArrayList<>(10);
        //有委托关系的参与人
        List<IdentityLinkEntity> trusteeList = new ArrayList<>(10);
        for (IdentityLinkEntity parentTaskAllParticipant : parentTaskAllParticipants) {
            String type = parentTaskAllParticipant.getType();
            Long delegateId = parentTaskAllParticipant.getDelegateId();
            // Only PARTICIPANT links count; links without a delegate id are indexed by user so the
            // delegating owner can be found for each delegated link.
            if (!IdentityLinkType.PARTICIPANT.equals(type)) {
                continue;
            }
            if (WfUtils.isEmpty(delegateId)) {
                participantMap.put(parentTaskAllParticipant.getUserId(), parentTaskAllParticipant);
                participantList.add(parentTaskAllParticipant);
            } else {
                trusteeList.add(parentTaskAllParticipant);
            }
        }
        // 从有委托关系的中获取 ownerId(被委托人)
        List<Long> ownerIds = new ArrayList<>(10);
        ILocaleString delegate = WFMultiLangConstants.getDelegateLocaleString();
        for (IdentityLinkEntity trustee : trusteeList) {
            Long trusteeOwnerId = trustee.getOwnerId();
            ownerIds.add(trusteeOwnerId);
            // The owner of each delegated link must be among the undelegated participants, since
            // its names are read from that entry.
            IdentityLinkEntity participant = participantMap.get(trusteeOwnerId);

            ILocaleString trusteeName = trustee.getUserName();
            ILocaleString trusteeNameFormatter = trustee.getUserNameFormatter();

            ILocaleString participantName = participant.getUserName();
            ILocaleString participantNameFormatter = participant.getUserNameFormatter();
            // 组成 XXX 代 XXX 的信息
            ILocaleString wholeUerName = new LocaleString();
            ILocaleString wholeUerNameFormat = new LocaleString();
            // The pattern takes the owner's name first and the delegate's second, once for each
            // supported language.
            for (Lang supportLang : WfMultiLangUtils.getSupportLangs()) {
                String supportLangStr = supportLang.toString();
                wholeUerName.put(supportLangStr, String.format(delegate.get(supportLangStr),
                        participantName.get(supportLangStr), trusteeName.get(supportLangStr)));
                wholeUerNameFormat.put(supportLangStr, String.format(delegate.get(supportLangStr),
                        participantNameFormatter.get(supportLangStr), trusteeNameFormatter.get(supportLangStr)));
            }
            parentTaskParticipantName.add(wholeUerName);
            parentTaskParticipantNameFormat.add(wholeUerNameFormat);
        }

        // 所以Id中剔除有委托关系的id
        for (IdentityLinkEntity participant : participantList) {
            // Owners already shown inside a combined entry are not listed again.
            if (ownerIds.contains(participant.getUserId())) {
                continue;
            }
            parentTaskParticipantName.add(participant.getUserName());
            parentTaskParticipantNameFormat.add(participant.getUserNameFormatter());
        }
        TaskEntity parentTask = task.getParentTaskInstance();
        // Both variables hold the merged localized lists serialized as JSON.
        parentTask.setVariableLocal("teamMemberNames",
                SerializationUtils.toJsonString(WfMultiLangUtils.getFormatMergeValue(parentTaskParticipantName)));
        parentTask.setVariableLocal("teamMemberNamesFormat",
                SerializationUtils.toJsonString(WfMultiLangUtils.getFormatMergeValue(parentTaskParticipantNameFormat)));

    }

    @Override
    public void updateYzjTaskMemberInfoVariablesForAuto(CommandContext commandContext, TaskEntity task, Object ownerId,
            Object transferId) {
        if (!YUNZHIJIATASK.equals(task.getCategory())) {
            return;
        }
        Long fromId = null;
        Long toId = null;//目前暂时支持单个用户加签
        if (ownerId instanceof String) {
            fromId = Long.valueOf(ownerId.toString());
        } else {
            fromId = (Long) ownerId;
        }
        // A string transfer id keeps only its leading digits before the first comma. Example:
        // '123,456' gives 123.
        if (transferId instanceof String) {
            toId = Long.valueOf(transferId.toString().replaceFirst("(\\d+),?.*", "$1"));
        } else {
            toId = (Long) transferId;
        }

        TaskEntity parentTask = task.getParentTaskInstance();
        if (parentTask == null) {
            logger.debug("parentTask is null!" + task.getId());
            return;
        }
        int index = -1;
        String separator = ",";
        String merberIds = (String) parentTask.getVariableLocal("teamMembers");
        String merberNames = (String) parentTask.getVariableLocal("teamMemberNames");
        String merberNamesFormat = (String) parentTask.getVariableLocal("teamMemberNamesFormat");
        // The id list is updated by text replacement; index is the from-user's position in the
        // comma list, or -1 when it is absent or there is no list.
        if (WfUtils.isNotEmpty(merberIds)) {
            String fid = String.valueOf(fromId);
            parentTask.setVariableLocal("teamMembers", merberIds.replace(fid, String.valueOf(toId)));
            index = Arrays.asList(merberIds.split(separator)).indexOf(fid);
        }
        logger.info(String.format("transferTestLog merberIds[%s], merberNames[%s], merberNamesFormat[%s], index[%s]",
                merberIds, merberNames, merberNamesFormat, index));

        if (WfUtils.isNotEmpty(merberNames)) {
            User fromUser = WfUtils.findUserById(fromId);
            User toUser = WfUtils.findUserById(toId);
            ILocaleString teamMerberNames = (ILocaleString) SerializationUtils.fromJsonString(merberNames, LocaleString.class);
            if (fromUser != null && toUser != null) {
                ILocaleString fromName = WfUtils.findUserName(fromId);
                ILocaleString toName = WfUtils.findUserName(toId);

                for (Map.Entry<String, String> entry : teamMerberNames.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String fromValue = fromName.get(key);
                    String toValue = toName.get(key);
                    if (value != null && fromValue != null) {
                        String ret = getTeamMerberNames(value, fromValue, toValue);
                        // When the position is known, the name at that position is overwritten
                        // directly, and this takes precedence over the token replacement result.
                        if (index > -1) {
                            String[] names = value.split(separator);
                            if (index < names.length) {
                                names[index] = toValue;
                                ret = StringUtils.join(names, separator);
                            }
                        }
                        teamMerberNames.put(key, ret);
                    }
                }
                parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(teamMerberNames));
            }
        }

        if (WfUtils.isNotEmpty(merberNamesFormat)) {
            // The from-user's formatted name comes from the historic participant of this task and
            // the to-user's from participant display info; both must be non-empty for any
            // replacement.
            DynamicObject hiparticipant = ParticipantHelper.getUserNameFormatByDynamicObject(fromId, task.getId(),
                    EntityNumberConstant.getHiIdentityLinkEntityNumber(),
                    "usernameformatter", null);
            ILocaleString fromNameFormat = new LocaleString();
            if (hiparticipant != null) {
                fromNameFormat = hiparticipant.getLocaleString("usernameformatter");
            }
            ILocaleString toUserFormat = ParticipantHelper.getParticipantDisplayInfo(task,
                    Collections.singletonList(toId)).get(toId);
            ILocaleString teamMerberNamesFormat = (ILocaleString) SerializationUtils.fromJsonString(merberNamesFormat,
                    LocaleString.class);
            if (WfUtils.isNotEmpty(fromNameFormat) && WfUtils.isNotEmpty(toUserFormat)) {
                for (Map.Entry<String, String> entry : teamMerberNamesFormat.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String fromValue = fromNameFormat.get(key);
                    String toValue = toUserFormat.get(key);
                    if (value != null && fromValue != null) {
                        teamMerberNamesFormat.put(key, getTeamMerberNames(value, fromValue, toValue));
                    }
                }
                parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(teamMerberNamesFormat));
            }
        }
    }

    /**
     * Replaces fromUserName as a whole space-separated token inside each comma-separated entry.
     * Example: 'Ann,Bob Lee' with Bob→Tom gives 'Ann,Tom Lee'; 'Bobby' contains Bob but has no
     * equal token, so it stays unchanged.
     */
    private String getTeamMerberNames(String originalNameContent, String fromUserName, String toUserName) {
        String[] userValue = originalNameContent.split(",");
        List<String> newUserValue = new ArrayList<>(userValue.length);
        for (String uv : userValue) {
            if (uv.contains(fromUserName)) {
                String[] itemStr = uv.split(" ");
                List<String> newStr = Arrays.stream(itemStr).map(item -> item.equals(fromUserName) ? toUserName : item)
                        .collect(Collectors.toList());
                newUserValue.add(itemStr.length == 1 ? newStr.get(0) : StringUtils.join(newStr, " "));
            } else {
                newUserValue.add(uv);
            }
        }
        return userValue.length == 1 ? newUserValue.get(0) : StringUtils.join(newUserValue, ",");
    }

    @Override
    public void updateTaskParticipantName(Long taskId, Long src, Long dest) {
        ILocaleString srcUserName = WfUtils.findUserName(src);
        ILocaleString destUserName = WfUtils.findUserName(dest);
        TaskEntity info = findById(taskId);
        ILocaleString participantName = info.getParticipantName();
        if (WfUtils.isEmpty(participantName)) {
            info.setParticipantName(destUserName);
        } else {
            WfUtils.replaceFirstLocaleString(participantName, srcUserName, destUserName);
            info.setParticipantName(participantName);
        }


        Context.getCommandContext().getTaskEntityManager().update(info);

        HistoricTaskInstanceEntity his =
                Context.getCommandContext().getHistoricTaskInstanceEntityManager()
                        .findById(taskId);
        his.setParticipantName(info.getParticipantName());
        Context.getCommandContext().getHistoricTaskInstanceEntityManager()
                .update(his);
    }

    @Override
    public List<TaskEntity> findByTaskIds(Long[] taskids, boolean display) {
        EntityQueryBuilder eb =
                createQueryBuilder().addFilter("id", "in", taskids).addFilter("display", display);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<TaskEntity> findByTaskIds(List<Long> taskIds) {
        EntityQueryBuilder eb = createQueryBuilder().addFilter("id", "in", taskIds);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<TaskEntity> findCompositeTasksByTaskId(Long taskId, Long processInstanceId, Long userId) {
        CommandContext commandContext = Context.getCommandContext();
        QFilter procinstFilter = new QFilter("processinstanceid", "=", processInstanceId);
        QFilter userFilter = new QFilter(USERID, "=", userId);
        QFilter taskFilter = new QFilter(TASKID, ">", 0);
        QFilter comFilter = new QFilter("compositetaskid", "=", taskId);
        List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager()
                .findByQueryFilters(new QFilter[] { procinstFilter, userFilter, taskFilter, comFilter });
        if (CollectionUtils.isNotEmpty(identityLinkEntities)) {
            List<Long> taskIds = new ArrayList<>(identityLinkEntities.size());
            for (IdentityLinkEntity dentityLinkEntity : identityLinkEntities) {
                taskIds.add(dentityLinkEntity.getTaskId());
            }
            return commandContext.getTaskEntityManager().findByTaskIds(taskIds);
        }
        return new ArrayList<>();
    }

    @Override
    public List<Long> findComposedTaskIdsByCompositeTaskIdAndUserId(Long compositeTaskId, Long userId) {
        CommandContext commandContext = Context.getCommandContext();
        QFilter userFilter = new QFilter(USERID, "=", userId);
        QFilter taskFilter = new QFilter(TASKID, ">", 0);
        QFilter comFilter = new QFilter("compositetaskid", "=", compositeTaskId);
        List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager()
                .findByQueryFilters(new QFilter[] { userFilter, taskFilter, comFilter });
        if (CollectionUtils.isNotEmpty(identityLinkEntities)) {
            List<Long> taskIds = new ArrayList<>(identityLinkEntities.size());
            for (IdentityLinkEntity dentityLinkEntity : identityLinkEntities) {
                Long iTaskId = dentityLinkEntity.getTaskId();
                if (!taskIds.contains(iTaskId)) {
                    taskIds.add(iTaskId);
                }
            }
            return taskIds;
        }
        return new ArrayList<>();
    }

    @Override
    public List<TaskEntity> findTaskIdByBusinessKeyAndNodeId(String businesskey, String nodeId) {
        EntityQueryBuilder eb = createQueryBuilder().addFilter("businessKey", "=", businesskey).addFilter("taskDefinitionKey", nodeId)
                .addFilter("parentTaskId", "=", 0L);
        return findByQueryBuilder(eb);
    }

    @Override
    public DynamicObjectCollection getTaskInTransitsListData(int start, int limit, String filterSql, List<Object> params, String orderBy) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "b";
        String multiLangTableAlias = "bl";
        String participantTableAlias = "a";
        String participantMultiLangTableAlias = "al";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, ENTITYNAME, ENTITYNAME);
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAME, STARTNAME, STARTNAME);
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSUBJECT, SUBJECT, SUBJECT);
        String NameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FNAME, NAME, NAME);
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSENDERNAME, SENDERNAME, SENDERNAME);
        String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant",
                participantTableAlias, participantMultiLangTableAlias, FCURRENTSUBJECT, CURRENTSUBJECT, CURRENTSUBJECT);
        String userNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", participantTableAlias,
                participantMultiLangTableAlias, "fusername",
                "participantname", "username");
        StringBuilder sb = new StringBuilder();
        sb.append("select b.fid id,b.fbillno billno,b.fhandlestate handlestate,b.fcreatedate createdate,");
        sb.append(entityNameSQL).append(",");
        sb.append(startNameSQL).append(",");
        sb.append(subjectSQL).append(",");
        sb.append(NameSQL).append(",");
        sb.append(senderNameSQL).append(",");
        sb.append(currentSubjectSQL).append(",");
        sb.append(userNameSQL);
        sb.append(" from t_wf_participant a ");
        sb.append("left join t_wf_participant_l al on a.fid=al.fid and al.flocaleid = ? ");
        sb.append("left join t_wf_task b on a.ftaskid=b.fid ");
        sb.append("left join t_wf_task_l bl on b.fid=bl.fid and bl.flocaleid = ? ");
        sb.append("where a.fuserid > 0 ");
        sb.append(filterSql);
        if (WfUtils.isNotEmpty(orderBy)) {
            sb.append(" order by ").append(orderBy);
        }
        // Two language values are inserted at the front of the caller's list, which is changed in
        // place, to match the two locale joins that precede the filter.
        params.add(0, lang);
        params.add(1, lang);

        try (DataSet ds = DB.queryDataSet("TaskEntityManagerImpl.getTaskInTransitsListData", DBRoute.workflow, sb.toString(),
                params.toArray())) {
            return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
        }
    }

    @Override
    public Integer getTaskInTransitsListDataCount(String filterSql, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("select count(1) count from t_wf_participant a left join t_wf_task b on a.ftaskid=b.fid ");
        sb.append("where a.fuserid > 0 ");
        sb.append(filterSql);
        long count = 0;
        try (DataSet ds = DB.queryDataSet("WFTASK.TaskEntityManagerImpl", DBRoute.workflow, sb.toString(), params.toArray())) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getLong(COUNT);
            }
        }
        // The long count is narrowed through its string form, and Integer.parseInt throws if it
        // exceeds the int range.
        return Integer.parseInt(count + "");
    }

    @Override
    public List<TaskEntity> findTasksByEntityNumber(String entityNumber, Date createDate, String orderby, int limit) {
        EntityQueryBuilder<TaskEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("entitynumber", "=", entityNumber);
        queryBuilder.addFilter(CREATEDATE, "<=", createDate);
        queryBuilder.setLimit(limit).orderBy(orderby);
        return findByQueryBuilder(queryBuilder);
    }

    /**
     * Replaces every occurrence. Example: 'and c.fpriority = ?' with p.fpriority becomes 'and
     * p.fpriority = ?'.
     */
    private String handleFilterSql(String filterSql, String replaceStr) {
        if (WfUtils.isNotEmpty(filterSql) && filterSql.contains("c.fpriority")) {
            filterSql = filterSql.replace("c.fpriority", replaceStr);
        }
        return filterSql;
    }

    /**
     * Lists one user's no-code-flow to-do rows with process definition names and starter image
     * URLs. For UserTask nodes, the process's business key and entity number replace the task's
     * own.
     */
    public DynamicObjectCollection getNoCodeFlowToHandleTasksByParticipantId(String uid, String billType, String entityNumber, int start,
            int limit, String fiterSql, String showType, List<Object> paramsList, String orderBy) {
        String endType = "";
        String lang = RequestContext.get().getLang().toString();
        if (MOBILE.equals(showType)) {
            endType = "pc";
        } else if ("pc".equals(showType)) {
            endType = MOBILE;
        }
        // 查询任务参与者表
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FENTITY_NAME, ENTITYNAME, ENTITYNAME);
        String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSTARTNAME, "startName", STARTNAME);
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSUBJECT, SUBJECT, SUBJECT);
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FNAME, "activityName", NAME);
        String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_task", masterTableAlias,
                multiLangTableAlias, FSENDERNAME, SENDERNAME, SENDERNAME);
        // Empty literals create nodeBusinessKey and nodeEntityNumber, and fbusinesskey aliases
        // create startUserImgUrl and procDefName; all of them are filled below.
        String sql = new StringBuilder().append("select top ").append(start + limit)
                .append(" a.fid id,a.fbusinesskey businessKey,a.fstarterid startUserId,").append(startNameSQL).append(",")
                .append(subjectSQL).append(",a.fbusinesskey startUserImgUrl,a.fhandlestate handleState,").append(entityNameSQL)
                .append(",a.fentitynumber entityNumber,a.fprocinstid procInstId,a.fprocdefid procDefId,a.fbusinesskey procDefName,"
                + "a.fcreatedate createDate,a.ftaskdefid activityId,").append(activityNameSQL).append(",a.fsenderid senderid,")
                .append(senderNameSQL).append(",a.fcategory category,").append(A_FSUSPENSIONSTATE_SUSPENSIONSTATE)// 任务挂起状态
                .append(A_FISACTIVE_ACTIVE).append("c.ftype \"type\"").append(",c.FPRIORITY priority").append(",c.fcreatedate c_createdate ")
                .append(",a.fexecutionid executionId,'' nodeBusinessKey,'' nodeEntityNumber")
                // 判断是否是我协助处理的查询
                .append(" from t_wf_participant c ").append(" left join t_wf_participant_l cl on c.fid=cl.fid and cl.flocaleid = ? ")
                .append(" left join t_wf_task a on c.ftaskid = a.fid and c.fuserid = ? "
                        + "and c.ftaskid>0 and c.fcompositetaskid = 0 ")
                .append(" left join t_wf_task_l b on a.fid=b.fid and b.flocaleid = ? ").append(" where c.ftaskid>0 and c.fuserid = ? "
                        + "and c.fcompositetaskid = 0 and a.FISDISPLAY = ? ").append(WfUtils.isEmpty(endType) ? "" : "AND a.fendtype != ? ")
                .append(" ").append(WfUtils.isEmpty(billType) ? "" : "and a.fbilltype = ? ").append(" ")
                .append(WfUtils.isEmpty(entityNumber) ? "" : "and a.fentitynumber = ?").append(" ").append(" and a.fprocesstype = ? ")
                .append(WfUtils.isEmpty(fiterSql) ? "" : fiterSql).append(" order by ").append(WfUtils.isEmpty(orderBy) ? "" : orderBy + ",")
                .append(" c.FPRIORITY DESC, c.FCREATEDATE DESC ").toString();
        List<Object> params = new ArrayList<>();
        params.addAll(Arrays.asList(lang, Long.valueOf(uid), lang, Long.valueOf(uid), "1"));
        if (WfUtils.isNotEmpty(endType)) {
            params.add(endType);
        }
        if (WfUtils.isNotEmpty(billType)) {
            params.add(billType);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            params.add(entityNumber);
        }
        // The process type value is always NoCodeFlow here and follows the optional end type, bill
        // type and entity number.
        params.add(ModelType.NoCodeFlow.name());
        params.addAll(paramsList);
        try (DataSet ds = DB.queryDataSet(WF_TASK_CENTER_WF_TASK_QUERY_GRID_DATA, DBRoute.workflow, sql, params.toArray())) {
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            Set<Long> procDefIds = new HashSet<>(ret.size());
            Set<Long> startUserIds = new HashSet<>(ret.size());
            for (DynamicObject dyObject : ret) {
                procDefIds.add(dyObject.getLong("procDefId"));
                startUserIds.add(dyObject.getLong("startUserId"));
            }
            // Definition names and starter infos are fetched once for the whole page.
            Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procDefIds);
            Map<String, UserInfo> userInfoMap = ProcessAssistantUtil.queryUserInfos(startUserIds);
            for (DynamicObject dyObject : ret) {
                Object obj = dyObject.get(ACTIVE);
                if (obj != null) {
                    String isActive = (String) obj;
                    if ("0".equals(isActive)) {
                        dyObject.set(HANDLESTATE, FREEZE);
                    }
                }
                String suspensionstate = dyObject.getString(SUSPENSIONSTATE);
                if (!ManagementConstants.ACTIVE.getStateCode().equals(suspensionstate)) {
                    dyObject.set(HANDLESTATE, "manualSuspended");
                }
                if (IdentityLinkType.COORDINATE.equals(dyObject.getString("type"))) {
                    dyObject.set(CREATEDATE, dyObject.get("c_createdate"));
                }
                if (WfUtils.isNotEmptyForMap(procdefMap)) {
                    dyObject.set("procDefName", procdefMap.get(dyObject.getLong("procDefId")));
                }
                Long startUserId = dyObject.getLong("startUserId");
                if (WfUtils.isNotEmptyForMap(userInfoMap) && WfUtils.isNotEmpty(startUserId)) {
                    UserInfo userInfo = userInfoMap.get(startUserId.toString());
                    dyObject.set("startUserImgUrl", userInfo != null ? userInfo.getImgUrl() : "");
                }
                // For UserTask rows, the task's own business key and entity number move to the
                // node fields, and the process instance's values from history take their place.
                if ("UserTask".equalsIgnoreCase(dyObject.getString("category"))) {
                    // 节点的业务键
                    dyObject.set("nodeBusinessKey", dyObject.get("businessKey"));
                    dyObject.set("nodeEntityNumber", dyObject.get("entityNumber"));

                    HistoricProcessInstanceEntity hisProcInstEntity = getHistoricProcessInstanceEntityManager()
                            .findById(dyObject.getLong("procInstId"));
                    if (hisProcInstEntity != null) {
                        dyObject.set("businessKey", hisProcInstEntity.getBusinessKey());
                        dyObject.set("entityNumber", hisProcInstEntity.getEntitynumber());
                    }
                }

            }
            //  按优先级、创建时间正序降序排序
            if (WfUtils.isEmpty(orderBy)) {
                // Sorts in memory by the same priority-then-date rule as the PC to-do list, again
                // only within this page.
                Collections.sort(ret, new Comparator<DynamicObject>() {
                    //按priority降序排序
                    private static final String KEY1 = "priority";

                    //按createdate降序排序
                    private static final String KEY2 = "createdate";

                    @Override
                    public int compare(DynamicObject a, DynamicObject b) {
                        // priority降序
                        int pA = a.getInt(KEY1);
                        int pB = b.getInt(KEY1);
                        if (pA > pB) {
                            return -1;
                        } else if (pA < pB) {
                            return 1;
                        }
                        //  pA和pB值一样大时，按createdate降序排序
                        Date valA = a.getDate(KEY2);
                        Date valB = b.getDate(KEY2);
                        if (valA != null && valB != null) {
                            return valB.compareTo(valA);
                        } else {
                            return 0;
                        }
                    }
                });
            }
            return ret;
        }
    }

    @Override
    public DynamicObjectCollection getToHandleTasks(EntityQueryParams entityQueryParams) {
        String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
        QFilter[] qFilters = buildToHandleQfilter(entityQueryParams);
        StringBuilder order = new StringBuilder();
        String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
        if (WfUtils.isNotEmpty(orderby)) {
            order.append(orderby).append(",");
            if (orderby.contains(CREATEDATE)) {
                order.append("priority desc");
            } else {
                order.append("priority desc,createdate desc");
            }
        } else {
            order.append("priority desc,createdate desc");
        }

        try (
                DataSet ds = ORM.create().queryDataSet("algoKey", "wf_participant", queryFields, qFilters,
                        order.toString(), entityQueryParams.getStart(), entityQueryParams.getLimit())) {
            return ORM.create().toPlainDynamicObjectCollection(ds);
        }
    }

    @Override
    public Long getToHandleTaskCount(EntityQueryParams entityQueryParams) {
        QFilter[] qFilters = buildToHandleQfilter(entityQueryParams);
        return (long) ORM.create().count("algoKey-getToHandleTaskCount", "wf_participant", qFilters);
    }

    /**
     * Combines user, a positive task id, composite id 0 and both display flags, plus an end-type
     * exclusion for mobile or pc. The thread-local process type and the caller's filters are added
     * as separate entries.
     */
    private QFilter[] buildToHandleQfilter(EntityQueryParams entityQueryParams) {
        String endType = "";
        String showType = entityQueryParams.getEndType();
        if (MOBILE.equals(showType)) {
            endType = "pc";
        } else if ("pc".equals(showType)) {
            endType = MOBILE;
        }

        List<QFilter> qFilterList = new ArrayList<>();
        String noCodeFlow = ThreadLocalVariables.get();
        QFilter qFilter = new QFilter(TASKID, ">", 0)
                .and(new QFilter(USERID, "=", entityQueryParams.getUserId()))
                .and(new QFilter("compositetaskid", "=", 0))
                .and(new QFilter("display", "=", "1"))
                .and(new QFilter("taskdisplay", "=", "1"));
        if (WfUtils.isNotEmpty(endType)) {
            qFilter.and(new QFilter("endtype", "!=", endType));
        }
        qFilterList.add(qFilter);
        if (WfUtils.isNotEmpty(noCodeFlow)) {
            qFilterList.add(new QFilter("processtype", "=", noCodeFlow));
        }
        List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
        if (params != null && params.size() > 0) {
            qFilterList.addAll(params);
        }
        return qFilterList.stream().toArray(QFilter[]::new);
    }

    @Override
    public DynamicObjectCollection getTransferTasks(EntityQueryParams entityQueryParams) {
        String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
        QFilter[] qFilters = buildTransferQfilter(entityQueryParams);
        StringBuilder order = new StringBuilder();
        String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
        if (WfUtils.isNotEmpty(orderby)) {
            if (orderby.contains("id")) {
                order.append(orderby);
            } else {
                order.append(orderby).append(",id desc");
            }
        } else {
            order.append("id desc");
        }
        try (DataSet ds = ORM.create().queryDataSet("algoKey", "wf_taskhandlelog", queryFields, qFilters,
                order.toString(), entityQueryParams.getStart(), entityQueryParams.getLimit())) {
            return ORM.create().toPlainDynamicObjectCollection(ds);
        }
    }

    @Override
    public Long getTransferTaskCount(EntityQueryParams entityQueryParams) {
        QFilter[] qFilters = buildTransferQfilter(entityQueryParams);
        Set<Long> ids = new HashSet<>();
        try (DataSet ds = ORM.create().queryDataSet("getTransferTaskCount", "wf_taskhandlelog",
                TASKID, qFilters)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                ids.add(row.getLong(TASKID));
            }
        }
        return (long) ids.size();
    }

    /**
     * Selects open transfer log rows (no end time) owned by the user that are top-level,
     * displayed, not mobile, not no-code flow and not admin-forwarded.
     */
    private QFilter[] buildTransferQfilter(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilterList = new ArrayList<>();
        QFilter qFilter = new QFilter("ownerid", "=", entityQueryParams.getUserId())
                .and(new QFilter("type ", "=", "transfer"))
                .and(new QFilter("compositetaskid", "=", 0))
                .and(new QFilter("display", "=", "1"))
                .and(new QFilter("endtype", "!=", MOBILE))
                .and(new QFilter("processtype ", "!=", ModelType.NoCodeFlow.name()))
                .and(new QFilter("isadminforward ", "=", "0"))
                .and(new QFilter("endtime ", "is null", null));
        qFilterList.add(qFilter);
        List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
        if (params != null && params.size() > 0) {
            qFilterList.addAll(params);
        }
        return qFilterList.stream().toArray(QFilter[]::new);
    }

    @Override
    public DynamicObjectCollection getDelegateTasks(EntityQueryParams entityQueryParams) {
        String queryFields = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
        QFilter[] qFilters = buildDelegateQfilter(entityQueryParams);
        StringBuilder order = new StringBuilder();
        String orderby = entityQueryParams.getMainEntityQueryParams().getOrderBySql();
        if (WfUtils.isNotEmpty(orderby)) {
            order.append(orderby);
        } else {
            order.append(" createdate desc ");
        }
        try (DataSet ds = ORM.create().queryDataSet("algoKey-getDelegateTasks", "wf_participant",
                queryFields, qFilters, order.toString(), entityQueryParams.getStart(), entityQueryParams.getLimit())) {
            return ORM.create().toPlainDynamicObjectCollection(ds);
        }
    }

    @Override
    public Long getDelegateTaskCount(EntityQueryParams entityQueryParams) {
        QFilter[] qFilters = buildDelegateQfilter(entityQueryParams);
        return (long) ORM.create().count("algoKey-getDelegateTaskCount", "wf_participant", qFilters);
    }

    /**
     * Selects delegated participant rows, where the user is owner and the delegate id is non-zero,
     * with display, task display, end-type and process-type restrictions.
     */
    private QFilter[] buildDelegateQfilter(EntityQueryParams entityQueryParams) {
        List<QFilter> qFilterList = new ArrayList<>();
        QFilter qFilter = new QFilter("ownerid", "=", entityQueryParams.getUserId())
                .and(new QFilter("compositetaskid", "=", 0))
                .and(new QFilter(DELEGATEID, "!=", 0))
                .and(new QFilter("display", "=", "1"))
                .and(new QFilter("taskdisplay", "=", "1"))
                .and(new QFilter("endtype", "!=", MOBILE))
                .and(new QFilter("processtype ", "!=", ModelType.NoCodeFlow.name()));
        qFilterList.add(qFilter);
        List<QFilter> params = entityQueryParams.getMainEntityQueryParams().getQFilter();
        if (params != null && params.size() > 0) {
            qFilterList.addAll(params);
        }
        return qFilterList.stream().toArray(QFilter[]::new);
    }

}
