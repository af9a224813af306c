/*
 * Resolves a task for a historic activity instance by trying several sources in turn. execute
 * first reads the activity row by its primary key. If that row is found, getTaskIfo prefers the
 * process instance's current task when needCurrentTask is set, then the runtime task for an
 * unfinished activity, then the historic task. If no row is found, the task id comes from the
 * constructor or, when absent, from the activity looked up by business key and activity instance
 * id, and the historic task with that id is returned. Null is returned whenever no source yields a
 * task.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 通过活动的编号获取任务:通过hi_activiti的主键id和以前版本,任务生成和删除时捕获的taskId 多种方式.
 */
public class FindTaskByActivityInstanceIdCmd implements Command<TaskInfo>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key of the historic activity instance; it also serves as the activity instance id in
     * the business key lookup.
     */
    protected Long activityId;

    /**
     * Optional task id. When it is given and the activity row is missing, it is used directly for
     * the historic lookup; when it is absent, it is filled from the activity found by business
     * key.
     */
    protected Long taskId;

    protected boolean needCurrentTask;

    protected String businessKey;

    private Log logger = LogFactory.getLog(getClass());

    public FindTaskByActivityInstanceIdCmd(Long activityId) {
        super();
        this.activityId = activityId;
    }

    public FindTaskByActivityInstanceIdCmd(Long activityId, Long taskId, boolean needCurrentTask) {
        super();
        this.activityId = activityId;
        this.taskId = taskId;
        this.needCurrentTask = needCurrentTask;
    }

    public FindTaskByActivityInstanceIdCmd(Long activityId, Long taskId, boolean needCurrentTask, String businessKey) {
        super();
        this.activityId = activityId;
        this.taskId = taskId;
        this.needCurrentTask = needCurrentTask;
        this.businessKey = businessKey;
    }

    @Override
    public TaskInfo execute(CommandContext commandContext) {

        logger.debug(String.format(
                "kd.bos.workflow.engine.impl.cmd.task.FindTaskByActivityInstanceIdCmd.execute(CommandContext) " +
                        "parameter activityId:%s, taskId:%s, needCurrentTask:%s, businessKey:%s",
                activityId, taskId, needCurrentTask, businessKey)
        );

        HistoricActivityInstanceEntity activityEntity = getActivityEntity(commandContext);

        if (null != activityEntity) {
            return getTaskIfo(commandContext, activityEntity);
        } else {
            if (WfUtils.isEmpty(taskId)) { // 参数中没有 taskId 时从历史表中查询
                activityEntity = commandContext.getHistoricActivityInstanceEntityManager().findByBusinessKeyAndActivityInstId(businessKey, activityId);
                if (null == activityEntity) {
                    logger.debug("kd.bos.workflow.engine.impl.cmd.task.FindTaskByActivityInstanceIdCmd.execute(CommandContext) activityEntity is null.");
                    return null;
                }
                // The task id found here replaces the field, so a second execute on the same
                // command skips the business key lookup.
                taskId = activityEntity.getTaskId();
                if (WfUtils.isEmpty(taskId)) {
                    logger.debug("kd.bos.workflow.engine.impl.cmd.task.FindTaskByActivityInstanceIdCmd.execute(CommandContext) taskId is null.");
                    return null;
                }
            }

            logger.debug("kd.bos.workflow.engine.impl.cmd.task.FindTaskByActivityInstanceIdCmd.execute(CommandContext) taskId:" + taskId);

            // On this path the historic task is returned whatever its delete reason.
            return commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        }
    }


    /**
     * 获取taskInfo
     */
    private TaskInfo getTaskIfo(CommandContext commandContext, HistoricActivityInstanceEntity activityEntity) {
        TaskInfo taskInfo = null;

        // With needCurrentTask set, the live task of the activity's process instance takes
        // precedence over the task recorded on the activity itself.
        if (needCurrentTask) {
            taskInfo = TaskUtils.getRealTaskInfo(activityEntity.getProcessInstanceId());
            if (null != taskInfo) {
                return taskInfo;
            }
        }

        Long taskId = activityEntity.getTaskId();
        // A null end time means the activity is still open, so its task may still be in the
        // runtime table.
        if (null == activityEntity.getEndTime()){
            taskInfo = commandContext.getTaskEntityManager().findById(taskId);
        }

        if (null == taskInfo) {
            HistoricTaskInstanceEntity entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            // Historic tasks deleted with the reason task withdraw are not accepted, so a
            // withdrawn task yields null here.
            if ((null != entity) && (!"task withdraw".equals(entity.getDeleteReason()))) {
                taskInfo = entity;
            }
        }
        return taskInfo;
    }

    /**
     * 获取HistoricActivityInstanceEntity
     */
    private HistoricActivityInstanceEntity getActivityEntity(CommandContext commandContext) {
        // Only the three columns read later are loaded.
        String fields = String.format("%s,%s,%s", "endTime", "taskId", "processInstanceId");
        List<HistoricActivityInstanceEntity> activityEntities = commandContext
                .getHistoricActivityInstanceEntityManager()
                .findByQueryFilters(
                        new QFilter[]{new QFilter("id", "=", activityId)},
                        fields, null, false);
        // Only the first matching row is used. A null or empty result makes execute fall back to
        // the task id path.
        if ((null != activityEntities) && (!activityEntities.isEmpty())) {
            return activityEntities.get(0);
        }
        return null;
    }

}
