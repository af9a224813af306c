/*
 * Stores and queries suspension detail records of type wf_durationdetail. Both public insert
 * methods delegate to insertDurationDetailData. It walks the instance's non-root executions, skips
 * inactive ones and, when a task id is given, any whose current task differs. It inserts one
 * record per remaining execution, stamped with the current time and user. The lookup methods
 * filter records by process instance, task, activity or activity instance. The duration methods
 * sum stored suspendDuration values, and one also adds the time elapsed since the newest
 * unfinished suspension. The manual-suspension queries keep only MANUALSUSPEND records whose undo
 * time is null.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import static kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityConstants.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 	流程/任务时长明细表 Entity Manager
 */
public class DurationDetailEntityManagerImpl extends AbstractEntityManager<DurationDetailEntity>
        implements DurationDetailEntityManager {

    public DurationDetailEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DurationDetailEntity> getManagedEntityClass() {
        // Records this manager creates and loads are DurationDetailEntityImpl instances.
        return DurationDetailEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Matches the entity's properties, plus createdate and modifydate, which have no constants
        // and so are written as literals.
        return "id," +
                PROCESSNUMBER + "," +
                PROCESSNAME + "," +
                BUSINESSKEY + "," +
                PROCESSDEFINITIONID + "," +
                PROCESSINSTANCEID + "," +
                ACTIVITYID + "," +
                ACTIVITYNAME + "," +
                ACTIVITYINSTANCEID + "," +
                TASKID + "," +
                SUSPENDTIME + "," +
                UNDOSUSPENDTIME + "," +
                SUSPENDDURATION + "," +
                CALENDARDURATION + "," +
                REALDURATION + "," +
                SUSPENDREASON + "," +
                SUSPENDERID + "," +
                ERRORTYPE + "," +
                TYPE + "," +
                CREATORID + "," +
                "createdate" + "," +
                MODIFIERID + "," +
                "modifydate";
    }

    @Override
    public String getEntityName() {
        // Matches DurationDetailEntityImpl.getDynObjTypeName.
        return "wf_durationdetail";
    }

    @Override
    public void insertDurationDetailByTaskId(Long taskId, Long processInstanceId,ILocaleString suspendReason,String suspendType) {
        // Passing the task id limits insertion to the execution currently on that task; no error
        // type is recorded.
        this.insertDurationDetailData(processInstanceId,taskId,suspendReason,suspendType,null);
    }

    @Override
    public void insertDurationDetail(Long processInstanceId, ILocaleString suspendReason, String suspendType, String errorType) {
        // With a null task id, every active non-root execution of the instance gets its own
        // record.
        this.insertDurationDetailData(processInstanceId,null,suspendReason,suspendType,errorType);
    }

    /**
     * 插入数据
     * @param processInstanceId 流程实例ID
     * @param taskId 任务ID,如果是空的，则代表所有的节点都要插入数据，否则，只有节点和此 taskId一致才插入数据
     * @param suspendReason 挂起原因
     * @param suspendType 挂起类型
     * @param errorType 异常类型
     */
    private void insertDurationDetailData(Long processInstanceId, Long taskId,ILocaleString suspendReason,String suspendType,String errorType){
        // Every record in the loop is created and inserted through this manager reference.
        DurationDetailEntityManager durationDetailEntityManager = getDurationDetailEntityManager();

        QFilter filter1 = new QFilter("processInstanceId","=",processInstanceId);
        QFilter filter2 = new QFilter("parentId","!=",0L);
        QFilter[] filters = {filter1,filter2};
        //不取根节点
        List<ExecutionEntity> executions = getExecutionEntityManager().findByQueryFilters(filters);

        // An empty execution list inserts nothing; each execution that passes both checks gets
        // exactly one insert.
        for (ExecutionEntity executionEntity : executions) {
            if(!executionEntity.isActive()){
                //如果非active，说明已经结束了，不再继续往下执行
                continue;
            }

            // With a taskId, an active execution whose current task differs is skipped, and the
            // remaining executions are still checked.
            if(WfUtils.isNotEmpty(taskId)) {
                //如果taskId不是空的，那么仅当前活动和taskId一致的才插入数据,否则就跳过该节点
                if (!executionEntity.getCurrentTaskId().equals(taskId)) {
                    continue;
                }
            }

            DurationDetailEntity durationDetailEntity = durationDetailEntityManager.create();

            //流程信息
            Long processDefinitionId = executionEntity.getProcessDefinitionId();
            // Only key and name are loaded. If the definition is not found, number and name stay
            // unset and getPersistentState leaves them out.
            ProcessDefinitionEntity procDefEntity = getProcessDefinitionEntityManager().findById(processDefinitionId,"key,name");
            if (procDefEntity != null) {
                durationDetailEntity.setProcessNumber(procDefEntity.getKey());
                durationDetailEntity.setProcessName(procDefEntity.getName());
            }

            durationDetailEntity.setBusinessKey(executionEntity.getBusinessKey());
            durationDetailEntity.setProcessDefinitionId(processDefinitionId);
            // The argument is used here instead of the execution's own value; filter1 makes the
            // two equal.
            durationDetailEntity.setProcessInstanceId(processInstanceId);

            //节点信息
            durationDetailEntity.setActivityId(executionEntity.getActivityId());
            durationDetailEntity.setActivityName(executionEntity.getActivityName());
            // Activity instance and task come from the execution's current values, so the record
            // points at where the execution stood when suspended.
            durationDetailEntity.setActivityInstanceId(executionEntity.getCurrentActInstId());
            durationDetailEntity.setTaskId(executionEntity.getCurrentTaskId());

            //挂起时间
            durationDetailEntity.setSuspendTime(WfUtils.now());

            //挂起原因
            durationDetailEntity.setSuspendReason(suspendReason);
            // The same user id is recorded as suspender, creator and modifier.
            Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
            durationDetailEntity.setSuspenderId(currentUserId);

            //挂起类型
            durationDetailEntity.setType(suspendType);

            //异常类型
            durationDetailEntity.setErrorType(errorType);

            durationDetailEntity.setCreatorId(currentUserId);
            durationDetailEntity.setModifierId(currentUserId);

            // Undo time and the three durations are not set here. The new record therefore has a
            // null undoSuspendTime and counts as in force for the manual-suspension queries below.
            durationDetailEntityManager.insert(durationDetailEntity);
        }

    }

    @Override
    public List<DurationDetailEntity> getDurationDetailsByProcessInstanceId(Long processInstanceId) {
        EntityQueryBuilder<DurationDetailEntity> entityQueryBuilder = createQueryBuilder().addFilter("processInstanceId",processInstanceId);
        return findByQueryBuilder(entityQueryBuilder);
    }

    @Override
    public List<DurationDetailEntity> getDurationDetailsByTaskId(Long taskId) {
        // Returns every record for the task, whether its suspension has ended or not.
        EntityQueryBuilder<DurationDetailEntity> entityQueryBuilder = createQueryBuilder().addFilter("taskid",taskId);
        return findByQueryBuilder(entityQueryBuilder);
    }

    @Override
    public List<DurationDetailEntity> getDurationDetailByProcInstIdAndActId(Long processInstanceId, String activityId) {
        QFilter filterProcInstId = new QFilter(PROCESSINSTANCEID,"=",processInstanceId);
        QFilter filterActId = new QFilter(ACTIVITYID,"=",activityId);

        QFilter[] filters = {filterProcInstId,filterActId};

        EntityQueryBuilder<DurationDetailEntity> entityQueryBuilder = createQueryBuilder().addFilters(filters);
        return findByQueryBuilder(entityQueryBuilder);
    }

    @Override
    public long getSuspendDurationForUndoSuspendedByProcInstId(Long processInstanceId) {
        // Sums stored suspendDuration over every record of the instance, with no filter on undo
        // time.
        List<DurationDetailEntity> durationDetails = this.getDurationDetailsByProcessInstanceId(processInstanceId);
        return this.getTotalSuspendDuration(durationDetails);
    }

    @Override
    public long getSuspendDurationForSuspendedByProcInstId(Long processInstanceId) {
        long suspendDuration = this.getSuspendDurationForUndoSuspendedByProcInstId(processInstanceId);
        // Loads the same records again, newest first by createdate, so index 0 is the latest
        // suspension.
        EntityQueryBuilder<DurationDetailEntity> entityQueryBuilder = createQueryBuilder().addFilter("processInstanceId",processInstanceId).orderBy("createdate desc");
        List<DurationDetailEntity> durationDetails = findByQueryBuilder(entityQueryBuilder);

        if(durationDetails != null && !durationDetails.isEmpty()){
            DurationDetailEntity durationDetail = durationDetails.get(0);

            // Only the newest record is checked. An older record with no undo time adds only its
            // stored duration.
            if(durationDetail != null && durationDetail.getUndoSuspendTime() == null){
                //取最新的一条，且 undoSuspendTime 为空
                Date suspendTime = durationDetail.getSuspendTime();
                // With no suspend time, the elapsed part is skipped and the stored total is
                // returned.
                if (suspendTime != null) {
                    // For example, a stored total of 5000 ms and a newest open record suspended
                    // 60000 ms ago give 5000 + 60000 = 65000 ms.
                    suspendDuration += WfUtils.now().getTime() - suspendTime.getTime();
                }
            }
        }

        return suspendDuration;
    }

    @Override
    public long getSuspendDurationForUndoSuspendedByTaskId(Long taskId)
    {
        List<DurationDetailEntity> durationDetails = this.getDurationDetailsByTaskId(taskId);
        return this.getTotalSuspendDuration(durationDetails);
    }

    private long getTotalSuspendDuration(List<DurationDetailEntity> durationDetails){
        long totalSuspendDuration = 0L;
        // A null or empty list gives 0.
        if(durationDetails != null && !durationDetails.isEmpty()){
            for (DurationDetailEntity durationDetail : durationDetails) {
                Long suspendDuration = durationDetail.getSuspendDuration();
                // Each value is unboxed and added as a long; for example, 1200, 300 and 0 give
                // 1500.
                totalSuspendDuration += suspendDuration;
            }
        }

        return totalSuspendDuration;
    }

    @Override
    public Long getSuspendDurationForUndoSuspendedByActivityInstId(Long activityInstId) {
        // Covers every record of that activity instance, whatever task it names, and returns the
        // sum boxed as a Long.
        EntityQueryBuilder<DurationDetailEntity> entityQueryBuilder = createQueryBuilder().addFilter("activityinstanceid",activityInstId);
        List<DurationDetailEntity> durationDetails = findByQueryBuilder(entityQueryBuilder);

        return getTotalSuspendDuration(durationDetails);
    }

    @Override
    public Long getManualSuspendDurationsCountByTaskId(Long taskId) {
        // An empty task id returns 0 without querying.
        if (WfUtils.isEmpty(taskId)) {
            return 0L;
        }
        QFilter filter1 = new QFilter(TASKID,"=",taskId);
        // Together with the next filter, this counts the task's manual-suspension records that
        // still have no undo time.
        QFilter qFilter2 = new QFilter(TYPE,"=", SuspendType.MANUALSUSPEND.getCode());
        QFilter qFilter3 = new QFilter(UNDOSUSPENDTIME,"is null",null);
        QFilter[] filters = {filter1,qFilter2,qFilter3};

        return this.countByFilter("id",filters,true);
    }

    @Override
    public Map<String, String> getManualHangUpNodeIdsByProcInstId(Long processInstanceId) {
        QFilter filterProcInstId = new QFilter(PROCESSINSTANCEID,"=",processInstanceId);
        QFilter filterSuspendType = new QFilter(TYPE,"=",SuspendType.MANUALSUSPEND.getCode());
        QFilter filterTime = new QFilter(UNDOSUSPENDTIME,"is null",null);

        QFilter[] filters = {filterProcInstId,filterSuspendType,filterTime};

        EntityQueryBuilder<DurationDetailEntity> entityQueryBuilder = createQueryBuilder().addFilters(filters);
        List<DurationDetailEntity> durationDetails = findByQueryBuilder(entityQueryBuilder);
        // If several matching records share an activity id, the later one in the result overwrites
        // the earlier error type, so each activity id appears once.
        Map<String,String> manualHangUpNodeIds = new HashMap<>(durationDetails.size());
        for(DurationDetailEntity durationDetail : durationDetails){
            //返回一个Map集合，key:节点ID,value:异常类型
            manualHangUpNodeIds.put(durationDetail.getActivityId(),durationDetail.getErrorType());
        }

        return manualHangUpNodeIds;
    }

}
