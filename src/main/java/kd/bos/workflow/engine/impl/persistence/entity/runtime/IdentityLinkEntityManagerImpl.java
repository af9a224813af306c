/*
 * Stores and maintains the participant (identity link) records of the workflow engine, which tie a
 * user to a task, a process instance or a process definition and are saved under the entity name
 * wf_participant. The add methods build an entity, attach it to the owner's identity-link
 * collection and pass it to insert, which copies the task's subject and many task fields onto the
 * row before the database write, then dispatches a create event, records history and bumps the
 * process instance's identity-link count. The delete methods run the other way: they remove the
 * row, strip the user from the task's participant name where the link is a participant, optionally
 * delete the history row and decrement the count. The finders build filtered queries; the task-id,
 * parent-task and free-filter finders also hand a cache matcher and its parameter to the base
 * class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.IdentityLinkByTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.IdentityLinksByFiltersMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.IdentityLinksByParentTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.task.AttributeModifyRecord;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * 参与者服务的实现JAVA文件
 */
public class IdentityLinkEntityManagerImpl extends AbstractEntityManager<IdentityLinkEntity> implements IdentityLinkEntityManager {

    /**
     * Three matchers, each passed together with its parameter to the base query methods: the
     * task-id one by findIdentityLinksByTaskId, the filters one by findIdentityLinksByFilters, and
     * the parent-task one by the three-argument findIdentityLinksByParentTaskId.
     */
    protected CachedEntityMatcher<IdentityLinkEntity> identityLinkByTaskIdMatcher = new IdentityLinkByTaskIdMatcher();
    protected CachedEntityMatcher<IdentityLinkEntity> identityLinkIdByFiltersMatcher = new IdentityLinksByFiltersMatcher();
    protected CachedEntityMatcher<IdentityLinkEntity> identityLinkByParentTaskIdMatcher = new IdentityLinksByParentTaskIdMatcher();

    public IdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public void insert(IdentityLinkEntity entity) {
        insert(entity, true);
    }

    /**
     * The order matters. The subject and task fields are filled in before
     * getDbSqlSession().insert, so the stored row carries them. Once the row is queued, the
     * ENTITY_CREATED event is dispatched whenever the dispatcher is enabled, and then history is
     * recorded.
     */
    @Override
    public void insert(IdentityLinkEntity entity, boolean fireCreateEvent) {
        setCurrentSubject(entity);

        setTaskPropertityToParticipant(entity.getTask(), entity);

        getDbSqlSession().insert(entity);

        ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, entity));
        }

        getHistoryManager().recordIdentityLinkCreated(entity);

        // The count is kept only for links that have a process instance, and only when counting is
        // enabled both globally and for that execution. For example, an instance with
        // identityLinkCount 3 goes to 4 here; deleteIdentityLink later takes it back to 3.
        if (entity.getProcessInstanceId() != null && isExecutionRelatedEntityCountEnabledGlobally()) {
            CountingExecutionEntity executionEntity = (CountingExecutionEntity) getExecutionEntityManager().findById(entity.getProcessInstanceId());
            if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
                executionEntity.setIdentityLinkCount(executionEntity.getIdentityLinkCount() + 1);
            }
        }
    }

    /**
     * Copies task data onto the participant row so that it holds a copy of the task's display and
     * business fields. The task is taken from the entity itself, or loaded by taskId when only the
     * id is set; if neither yields a task, nothing is copied and the fields stay as they were.
     */
    private void setTaskPropertityToParticipant(TaskEntity taskEntity, IdentityLinkEntity entity) {
        if (taskEntity == null && WfUtils.isNotEmpty(entity.getTaskId())) {
            taskEntity = getTaskEntityManager().findById(entity.getTaskId());
        }

        if (taskEntity != null) {
            entity.setName(taskEntity.getName());
            entity.setExecutionId(taskEntity.getExecutionId());
            entity.setTaskDefinitionKey(taskEntity.getTaskDefinitionKey());
            entity.setMobileFormKey(taskEntity.getMobileFormKey());
            entity.setCategory(taskEntity.getCategory());
            entity.setEntityNumber(taskEntity.getEntityNumber());
            entity.setEntityName(taskEntity.getEntityName());
            entity.setBusinessKey(taskEntity.getBusinessKey());
            // 移动和PC端表单
            entity.setProcessingMobilePage(taskEntity.getProcessingMobilePage());
            entity.setProcessingPage(taskEntity.getProcessingPage());

            entity.setSenderId(taskEntity.getSenderId());
            entity.setSenderName(taskEntity.getSenderName());
            entity.setStartName(taskEntity.getStartName());
            entity.setSenderNameFormat(taskEntity.getSenderNameFormat());
            entity.setStartNameFormat(taskEntity.getStartNameFormat());
            entity.setTaskState(taskEntity.getTaskState());
            entity.setBillNo(taskEntity.getBillNo());
            entity.setStarterId(taskEntity.getStarterId());
            entity.setEndType(taskEntity.getEndType());
            entity.setParticipantName(taskEntity.getParticipantName());
            entity.setGroupNumber(taskEntity.getGroupNumber());
            entity.setBillType(taskEntity.getBillType());
            entity.setBizTraceNo(taskEntity.getBizTraceNo());
            entity.setProcessType(taskEntity.getProcessType());
            entity.setBusinessDate(taskEntity.getBusinessDate());
            entity.setBusinessNumber(taskEntity.getBusinessNumber());
            entity.setBusinessFormat(taskEntity.getBusinessFormat());
            entity.setBusinessStr1(taskEntity.getBusinessStr1());
            entity.setBusinessStr2(taskEntity.getBusinessStr2());
            entity.setBusinessDate2(taskEntity.getBusinessDate2());
            entity.setBusinessNumber2(taskEntity.getBusinessNumber2());
            // 多文本字段
            entity.setBusinessMulStr1(taskEntity.getBusinessMulStr1());
            entity.setBusinessMulStr2(taskEntity.getBusinessMulStr2());
            //设置代办表自定义字段
            TaskExtendFieldUtil.setExtendTaskBusinessField(entity.getDynamicObject(), taskEntity.getDynamicObject());
            entity.setSource(taskEntity.getSource());
            entity.setSourceName(taskEntity.getSourceName());
            // The participant's bizType is filled from the task's YzjGroupId, not from a field of
            // the same name.
            entity.setBizType(taskEntity.getYzjGroupId());
            entity.setTaskDisplay(taskEntity.isDisplay());
        }
    }

    @Override
    public IdentityLinkEntity update(IdentityLinkEntity entity) {
        return update(entity, true);
    }

    /**
     * Writes the changed entity. ENTITY_UPDATED is dispatched only when fireCreateEvent is true
     * and the dispatcher is enabled; the one-argument update passes true.
     */
    @Override
    public IdentityLinkEntity update(IdentityLinkEntity entity, boolean fireCreateEvent) {
        getDbSqlSession().update(entity);

        ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
        if (fireCreateEvent && getEventDispatcher().isEnabled()) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_UPDATED, entity));
        }
        // Clearing the modify records after the write means that a later update of the same entity
        // starts from an empty change set.
        entity.clearAttributesModifyRecords();
        return entity;
    }

    /**
     * Propagates task state and display changes to all participant rows of one task. Only the
     * "taskstate" and "display" keys of records are read, and their new values must be a String
     * and a Boolean, since they are cast.
     */
    @Override
    public void updateIdentityLinksByTaskId(Map<String, AttributeModifyRecord> records, Long taskId) {
        // Example: if records holds only "display" with new value false, then taskState is null,
        // each link gets taskDisplay false, its task state is left untouched, and each link is
        // updated with its event. If neither key is present, no query runs at all.
        String taskState = records.get("taskstate") == null ? null : (String) records.get("taskstate").getNewValue();
        Boolean display = records.get("display") == null ? null : (Boolean) records.get("display").getNewValue();
        if (taskState != null || display != null) {
            List<IdentityLinkEntity> identityLinkEntities = findIdentityLinksByTaskId(taskId);
            for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
                if (taskState != null) {
                    identityLinkEntity.setTaskState(taskState);
                }
                if (display != null) {
                    identityLinkEntity.setTaskDisplay(display);
                }
                update(identityLinkEntity);
            }
        }
    }

    /**
     * A missing id is a no-op rather than an error, because findById returning null skips the
     * delete.
     */
    @Override
    public void delete(Long id) {
        IdentityLinkEntity entity = findById(id);
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    public void delete(IdentityLinkEntity entity) {
        delete(entity, true);
    }

    @Override
    public void delete(IdentityLinkEntity entity, boolean fireDeleteEvent) {
        if (entity == null) {
            return;
        }

        // isDeleted is read before the delete call, so ENTITY_DELETED is dispatched only for the
        // first delete of an entity; deleting the same entity twice writes again but does not fire
        // a second event.
        boolean isTwiceDelete = entity.isDeleted();
        getDbSqlSession().delete(entity);

        ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
        if (getEventDispatcher().isEnabled() && !isTwiceDelete) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, entity));
        }
    }

    /**
     * Fills currentSubject from the task's subject unless it is already set. The attached task is
     * preferred, then a lookup by taskId; if neither finds a task, the subject stays empty.
     */
    private void setCurrentSubject(IdentityLinkEntity entity) {
        if (WfUtils.isNotEmpty(entity.getCurrentSubject())) {
            return;
        }
        if (entity.getTask() != null) {
            entity.setCurrentSubject(entity.getTask().getSubject());
        } else if (WfUtils.isNotEmpty(entity.getTaskId())) {
            TaskEntity task = getTaskEntityManager().findById(entity.getTaskId());
            if (task != null) {
                entity.setCurrentSubject(task.getSubject());
            }
        }
    }

    /**
     * The bare form of deletion: it removes the row and, on request, its history, but it neither
     * touches the task's participant name nor decrements the instance's identity-link count.
     * deleteIdentityLinksByTask uses this form.
     */
    public void deleteDirectIdentityLink(IdentityLinkEntity identityLink, boolean cascadeHistory) {
        delete(identityLink, false);
        if (cascadeHistory) {
            getHistoryManager().deleteHistoricIdentityLink(identityLink.getId());
        }
    }

    /**
     * Full deletion of one link. No ENTITY_DELETED flag is passed here, and the participant-name
     * cleanup runs only for links of type participant that have both a user and a task.
     */
    @Override
    public void deleteIdentityLink(IdentityLinkEntity identityLink, boolean cascadeHistory) {
        delete(identityLink, false);
        if ("participant".equalsIgnoreCase(identityLink.getType())
                && WfUtils.isNotEmpty(identityLink.getUserId()) && WfUtils.isNotEmpty(identityLink.getTaskId())) {

            // The user's name is found first; if it is empty, the task and its history are left
            // unchanged, because there is no name to remove.
            ILocaleString name = WfUtils.findUserName(identityLink.getUserId());
            if (WfUtils.isNotEmpty(name)) {
                TaskEntity task = getTaskEntityManager().findById(identityLink.getTaskId());
                if (task != null) {
                    // With the display setting on, the task's participant name holds formatted
                    // names, so the formatted form from ParticipantHelper replaces the plain one;
                    // otherwise removeLocaleString would look for a string that is not there.
                    if (WfConfigurationUtil.isDisplaySetting()) {
                        Map<Long, ILocaleString> nameFormateMap = ParticipantHelper.getParticipantDisplayInfo(task, Collections.singletonList(identityLink.getUserId()));
                        name = nameFormateMap.get(identityLink.getUserId());
                    }

                    // The participant name is edited and written back to the task, and then the
                    // same value is copied to the historic task with the same id, so both show the
                    // same remaining participants.
                    ILocaleString participantName = task.getParticipantName();
                    WfUtils.removeLocaleString(participantName, name);
                    task.setParticipantName(participantName);
                    getTaskEntityManager().update(task);

                    HistoricTaskInstanceEntity his = getHistoricTaskInstanceEntityManager().findById(identityLink.getTaskId());
                    his.setParticipantName(task.getParticipantName());
                    getHistoricTaskInstanceEntityManager().update(his);
                }
            }
        }
        if (cascadeHistory) {
            getHistoryManager().deleteHistoricIdentityLink(identityLink.getId());
        }
        // This mirrors the increment in insert. It uses the same two enabled checks, so the count
        // changes here only when it was also counted on insert.
        if (identityLink.getProcessInstanceId()!=null&& isExecutionRelatedEntityCountEnabledGlobally()) {
            CountingExecutionEntity executionEntity = (CountingExecutionEntity) getExecutionEntityManager().findById(identityLink.getProcessInstanceId());
            if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
                executionEntity.setIdentityLinkCount(executionEntity.getIdentityLinkCount() - 1);
            }
        }
    }

    /**
     * Links a user to a process instance. If the given execution is itself the root,
     * getProcessInstance is null and the execution stands in as the process instance. The name
     * formatter is set to an empty LocaleString, and no task fields are copied, since no task is
     * set.
     */
    @Override
    public IdentityLinkEntity addIdentityLink(ExecutionEntity executionEntity, Long userId, String type) {
        IdentityLinkEntity identityLinkEntity = create();
        executionEntity.getIdentityLinks().add(identityLinkEntity);
        identityLinkEntity.setProcessInstance(executionEntity.getProcessInstance() != null ? executionEntity.getProcessInstance() : executionEntity);
        identityLinkEntity.setUserId(userId);
        identityLinkEntity.setUserName(WfUtils.findUserName(userId));
        identityLinkEntity.setUserNameFormatter(new LocaleString(""));
        identityLinkEntity.setProcessDefId(executionEntity.getProcessDefinitionId());
        identityLinkEntity.setType(type);
        insert(identityLinkEntity);

        return identityLinkEntity;
    }

    /**
     * Batch form of addIdentityLink for a task. Display info is fetched once for all userIds, and
     * each user then gets its own entity, its own insert (with events, history and count) and an
     * entry in the returned map.
     */
    @Override
    public Map<Long, IdentityLinkEntity> addIdentityLinks(TaskEntity taskEntity, List<Long> userIds, String type) {
        Map<Long, ILocaleString> participantFormat = ParticipantHelper.getParticipantDisplayInfo(taskEntity, userIds);
        // The result is keyed by userId, so a user listed twice gets two inserted rows but only
        // the second one is kept in the map.
        Map<Long, IdentityLinkEntity> identityLinkEntitys = new HashMap<>(userIds.size());
        for (Long userId : userIds) {
            ILocaleString participantDisplayInfo = participantFormat.get(userId);
            IdentityLinkEntity identityLinkEntity = create();
            taskEntity.getIdentityLinks().add(identityLinkEntity);
            identityLinkEntity.setTask(taskEntity);
            identityLinkEntity.setUserId(userId);
            identityLinkEntity.setUserName(WfUtils.findUserName(userId));
            // The formatter comes from the batch lookup; a user missing from participantFormat
            // gets a null formatter.
            identityLinkEntity.setUserNameFormatter(participantDisplayInfo);
            identityLinkEntity.setType(type);
            identityLinkEntity.setProcessInstanceId(taskEntity.getProcessInstanceId());
            identityLinkEntity.setProcessDefId(taskEntity.getProcessDefinitionId());
            identityLinkEntity.setTaskId(taskEntity.getId());
            identityLinkEntity.setParenttaskid(taskEntity.getParentTaskId());
            insert(identityLinkEntity);

            if (userId != null && taskEntity.getProcessInstanceId() != null) {
                involveUser(taskEntity.getProcessInstance(), userId, "participant");
            }
            identityLinkEntitys.put(userId, identityLinkEntity);
        }
        return identityLinkEntitys;
    }

    /**
     * Links one user to a task. setTask makes insert copy the task fields from this object without
     * a database lookup, and the ids are also set directly so that the row can be found by task,
     * parent task, instance and definition.
     */
    @Override
    public IdentityLinkEntity addIdentityLink(TaskEntity taskEntity, Long userId, String type) {
        Map<Long, ILocaleString> participantFormat = ParticipantHelper.getParticipantDisplayInfo(taskEntity, Collections.singletonList(userId));
        ILocaleString participantDisplayInfo = participantFormat.get(userId);

        IdentityLinkEntity identityLinkEntity = create();
        taskEntity.getIdentityLinks().add(identityLinkEntity);
        identityLinkEntity.setTask(taskEntity);
        identityLinkEntity.setUserId(userId);
        identityLinkEntity.setUserName(WfUtils.findUserName(userId));
        identityLinkEntity.setUserNameFormatter(participantDisplayInfo);
        identityLinkEntity.setType(type);
        identityLinkEntity.setProcessInstanceId(taskEntity.getProcessInstanceId());
        identityLinkEntity.setProcessDefId(taskEntity.getProcessDefinitionId());
        identityLinkEntity.setTaskId(taskEntity.getId());
        identityLinkEntity.setParenttaskid(taskEntity.getParentTaskId());
        insert(identityLinkEntity);

        if (userId != null && taskEntity.getProcessInstanceId() != null) {
            involveUser(taskEntity.getProcessInstance(), userId, "participant");
        }
        return identityLinkEntity;
    }

    /**
     * Links a user to a process definition with type participant. No task or process instance is
     * set, so insert copies no task fields and does not change any instance count.
     */
    @Override
    public IdentityLinkEntity addIdentityLink(ProcessDefinitionEntity processDefinitionEntity, Long userId) {
        IdentityLinkEntity identityLinkEntity = create();
        processDefinitionEntity.getIdentityLinks().add(identityLinkEntity);
        identityLinkEntity.setProcessDef(processDefinitionEntity);
        identityLinkEntity.setUserId(userId);
        identityLinkEntity.setUserName(WfUtils.findUserName(userId));
        identityLinkEntity.setType("participant");
        insert(identityLinkEntity);
        return identityLinkEntity;
    }

    @Override
    public IdentityLinkEntity involveUser(ExecutionEntity executionEntity, Long userId, String type) {
        return null;
    }

    /**
     * Candidate users are stored as ordinary participant links; there is no separate candidate
     * type.
     */
    @Override
    public void addCandidateUser(TaskEntity taskEntity, Long userId) {
        addIdentityLink(taskEntity, userId, "participant");
    }

    @Override
    public void addCandidateUsers(TaskEntity taskEntity, Collection<Long> candidateUsers) {
        // Each candidate is added on its own, so the display lookup runs once per user, unlike the
        // single lookup in addIdentityLinks.
        for (Long candidateUser : candidateUsers) {
            addCandidateUser(taskEntity, candidateUser);
        }
    }

    @Override
    public IdentityLinkEntity addUserIdentityLink(TaskEntity taskEntity, Long userId, String identityLinkType) {
        return addIdentityLink(taskEntity, userId, identityLinkType);
    }

    @Override
    @Deprecated
    public void deleteIdentityLink(ExecutionEntity executionEntity, Long userId, String type) {
        // Links are stored against the root process instance, so the root id is used when the
        // execution has one; otherwise the execution is the root and its own id is used.
        Long id = executionEntity.getProcessInstanceId() != null ? executionEntity.getProcessInstanceId() : executionEntity.getId();
        List<IdentityLinkEntity> identityLinks = findIdentityLinkByProcessInstanceUserAndType(id, userId, type);
        for (IdentityLinkEntity identityLink : identityLinks) {
            deleteIdentityLink(identityLink, true);
        }
        // The deleted entities are also taken out of the execution's collection, so that the
        // in-memory execution matches the database.
        executionEntity.getIdentityLinks().removeAll(identityLinks);
    }

    /**
     * Removes a user's links of one type from a task in two passes: first the rows found by query
     * are fully deleted with history, then the task's own collection is scanned for further
     * participant links of the same user.
     */
    @Override
    public void deleteIdentityLink(TaskEntity taskEntity, Long userId, String type) {
        List<IdentityLinkEntity> identityLinks = findIdentityLinkByTaskUserAndType(taskEntity.getId(), userId, type);
        List<Long> identityLinkIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity identityLink : identityLinks) {
            deleteIdentityLink(identityLink, Boolean.TRUE);
            identityLinkIds.add(identityLink.getId());
        }

        // 取到主服务需释放的代办参与者
        List<IdentityLinkEntity> removedIdentityLinkEntities = new ArrayList<IdentityLinkEntity>();
        // The second pass catches participant links held in the task's collection but not returned
        // by the query. The ids from the first pass are skipped so that no link is deleted twice,
        // and a null userId matches nothing here.
        for (IdentityLinkEntity identityLinkEntity : taskEntity.getIdentityLinks()) {
            if ("participant".equals(identityLinkEntity.getType()) && !identityLinkIds.contains(identityLinkEntity.getId())
                    && userId != null && userId.equals(identityLinkEntity.getUserId())) {
                deleteIdentityLink(identityLinkEntity, Boolean.TRUE);
                removedIdentityLinkEntities.add(identityLinkEntity);
            }
        }
        // 从任务上移除已释放的代办参与者
        taskEntity.getIdentityLinks().removeAll(removedIdentityLinkEntities);
    }

    /**
     * Process-definition links are deleted without cascading to history. The userId rule of
     * findIdentityLinkByProcessDefinitionUser applies, so a userId of zero or less removes the
     * links of every user on the definition.
     */
    @Override
    public void deleteIdentityLink(ProcessDefinitionEntity processDefinitionEntity, Long userId) {
        List<IdentityLinkEntity> identityLinks = findIdentityLinkByProcessDefinitionUser(processDefinitionEntity.getId(), userId);
        for (IdentityLinkEntity identityLink : identityLinks) {
            deleteIdentityLink(identityLink, false);
        }
    }

    /**
     * Clears every participant of a task. The bare delete is used, so history is kept and the
     * instance count is not decremented.
     */
    @Override
    public void deleteIdentityLinksByTask(TaskEntity taskEntity) {
        List<IdentityLinkEntity> identityLinks = findIdentityLinksByTaskId(taskEntity.getId());
        for (IdentityLinkEntity identityLink : identityLinks) {
            deleteDirectIdentityLink(identityLink, false);
        }
        taskEntity.getIdentityLinks().removeAll(identityLinks);
        // Instead of editing the name user by user, the participant name is reset in one step to a
        // multi-language value of a single space.
        taskEntity.setParticipantName(WfMultiLangUtils.getMultiLangValue(" "));
    }

    @Override
    public IdentityLinkEntity create() {
        return new IdentityLinkEntityImpl();
    }

    @Override
    public IdentityLinkEntity create(DynamicObject dynamicObject) {
        return new IdentityLinkEntityImpl(dynamicObject);
    }

    @Override
    public Class<? extends IdentityLinkEntity> getManagedEntityClass() {
        return IdentityLinkEntityImpl.class;
    }

    /**
     * These are the columns loaded when a finder is given no field list. findIdentityLinksByTaskId
     * and the parent-task finder replace this list with their fields argument when it is not
     * empty.
     */
    @Override
    public String getSelectFields() {
        return "id,type,userId,taskId,processInstanceId,processDefId,ownerId,transferOpinion," +
                "parenttaskid,priority,createdate,modifydate,username,ispublic,compositetaskid,"
                + "usernameformatter,delegateid,display,trustname,trustnameformat,currentsubject,readtime,"
                + "name,taskdefinitionkey,mobileformkey,category,sroucename,entitynumber,entityname,"
                + "businesskey,processingmobilepage,processingpage,senderid,sendername,startname,sendernameformat,"
                + "startnameformat,starterid,billno,endtype,priorityshow,participantname,groupnumber,"
                + "biztraceno,billtype,processtype,taskstate,executionId,source,biztype,taskdisplay,"
                + "biz_date,biz_number,bizformat,biz_str1,biz_str2,biz_date2,biz_number2,biz_strmul1,biz_strmul2";
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId) {
        return findIdentityLinksByTaskId(taskId, null);
    }

    /**
     * With null or empty fields the default select list is used. The task-id matcher is passed
     * with taskId as its parameter, and the final true sits where findIdentityLinksByFilters
     * passes its checkCache flag.
     */
    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId, String fields) {
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder().addFilter("taskid", taskId);
        if (WfUtils.isNotEmpty(fields))
            eb.setSelectFields(fields);
        return findByQueryBuilder(eb, identityLinkByTaskIdMatcher, taskId, true);
    }

    /**
     * Both filter values are also placed in a map under fixed keys, and this map is handed as the
     * parameter to the parent-task matcher.
     */
    @Override
    public List<IdentityLinkEntity> findIdentityLinksByParentTaskId(Long parentTaskId, Long processInstanceId, String fields) {
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder()
                .addFilter("processinstanceid", processInstanceId).addFilter("parenttaskid", parentTaskId);

        if (WfUtils.isNotEmpty(fields))
            eb.setSelectFields(fields);
        Map<String, Long> param = new HashMap<>(2);
        param.put("processInstanceId", processInstanceId);
        param.put("parentTaskId", parentTaskId);
        return findByQueryBuilder(eb, identityLinkByParentTaskIdMatcher, param, true);
    }

    /**
     * The caller supplies the filters and the matcher's parameter together, and chooses through
     * checkCache whether the cache is consulted.
     */
    @Override
    public List<IdentityLinkEntity> findIdentityLinksByFilters(QFilter[] filters, Object parameter, boolean checkCache) {
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder();
        eb.addFilters(filters);
        return getList(eb, identityLinkIdByFiltersMatcher, parameter, checkCache);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskIds(Long[] taskIds) {
        // A single "in" filter loads the links of all the tasks in one query. This finder passes
        // no matcher.
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder().addFilter("taskid", "in", taskIds);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByProcessInstanceId(Long processInstanceId) {
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder().addFilter("processinstanceid", processInstanceId);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByProcessDefinitionId(Long processDefinitionId) {
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder().addFilter("processdefid", processDefinitionId);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByTaskIdAndType(Long taskId, String type) {
        EntityQueryBuilder<IdentityLinkEntity> entityQueryBuilder = this.createQueryBuilder();
        entityQueryBuilder.addFilter("taskid", taskId);
        entityQueryBuilder.addFilter("type", type);
        return findByQueryBuilder(entityQueryBuilder);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type) {
        // userId must not be null, because the comparison unboxes it. A userId of zero or less
        // adds no user filter, and a null type adds no type filter. For example, (100, 0L, null)
        // returns every link of task 100.
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder().addFilter("taskid", taskId);

        if (userId > 0) {
            eb.addFilter("userid", userId);
        }
        if (null != type) {
            eb.addFilter("type", type);
        }
        return findByQueryBuilder(eb);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByTaskOwnerAndType(Long taskId, Long ownerId, String type) {
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder().addFilter("taskid", taskId);

        if (ownerId > 0) {
            eb.addFilter("ownerid", ownerId);
        }
        if (null != type) {
            eb.addFilter("type", type);
        }

        return findByQueryBuilder(eb);
    }

    /**
     * "Undelegated" means delegateid equals 0. The results are ordered by id, so the
     * earliest-created matching link comes first, and the same userId and type rules apply as in
     * findIdentityLinkByTaskUserAndType.
     */
    @Override
    public List<IdentityLinkEntity> findUnDelegateIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type) {
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder()
                .addFilter("taskid", taskId).orderBy("id");

        if (userId > 0) {
            eb.addFilter("userid", userId);
        }
        if (null != type) {
            eb.addFilter("type", type);
        }
        eb.addFilter("delegateid", 0L);

        return findByQueryBuilder(eb);
    }

    /**
     * This is the opposite of the undelegated finder: links with a non-zero delegateid. Here all
     * three values are always filtered, with no skipping for zero or null.
     */
    @Override
    public List<IdentityLinkEntity> findDelegateIdentityLinkByTaskOwnerAndType(Long taskId, Long ownerId, String type) {
        EntityQueryBuilder<IdentityLinkEntity> entityQueryBuilder = this.createQueryBuilder();
        entityQueryBuilder.addFilter("taskid", "=", taskId);
        entityQueryBuilder.addFilter("type", "=", type);
        entityQueryBuilder.addFilter("ownerid", "=", ownerId);
        entityQueryBuilder.addFilter("delegateid", "!=", 0L);
        return findByQueryBuilder(entityQueryBuilder);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByProcessInstanceUserAndType(Long processInstanceId, Long userId, String type) {
        // userId must not be null, since it is unboxed for the comparison. A value of zero or less
        // matches all users of the instance, and a null type matches all types.
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder().addFilter("processinstanceid", processInstanceId);

        if (userId > 0) {
            eb.addFilter("userid", userId);
        }
        if (null != type) {
            eb.addFilter("type", type);
        }
        return findByQueryBuilder(eb);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByProcessDefinitionUser(Long processDefinitionId, Long userId) {
        // A userId of zero or less returns every link of the definition, and a null userId cannot
        // be used because it is unboxed.
        EntityQueryBuilder<IdentityLinkEntity> eb = this.createQueryBuilder().addFilter("processdefid", processDefinitionId);

        if (userId > 0) {
            eb.addFilter("userid", userId);
        }
        return findByQueryBuilder(eb);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByParentTaskId(Long parentTaskId) {
        EntityQueryBuilder<IdentityLinkEntity> entityQueryBuilder = this.createQueryBuilder();
        entityQueryBuilder.addFilter("parenttaskid", "=", parentTaskId);
        return findByQueryBuilder(entityQueryBuilder);
    }

    /**
     * Deletion goes through deleteByFilters, so each row is loaded and deleted on its own and
     * fires its own event, instead of being removed by one bulk statement.
     */
    @Override
    public void deleteIdentityLinksByProcDef(Long processDefId) {
        QFilter q = new QFilter("processDefId", "=", processDefId);
        QFilter[] qFilters = {q};
        deleteByFilters(qFilters);
    }

    @Override
    public void deleteIdentityLinksByProcessInstanceId(Long processInstanceId) {
        QFilter q = new QFilter("processinstanceid", "=", processInstanceId);
        QFilter[] qFilters = {q};
        deleteByFilters(qFilters);
    }

    /**
     * Each matching link goes through delete(entity, true), which removes only the row: history,
     * the task participant names and the instance counts are left as they are.
     */
    @Override
    public void deleteByFilters(QFilter[] qFilters) {
        List<IdentityLinkEntity> identityLinks = findByQueryFilters(qFilters);
        for (IdentityLinkEntity identityLink : identityLinks) {
            delete(identityLink, Boolean.TRUE);
        }
    }

    /**
     * This is the name of the entity the manager reads and writes; the filter and field names used
     * above refer to its columns.
     */
    @Override
    public String getEntityName() {
        return "wf_participant";
    }

}
