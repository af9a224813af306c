/*
 * Finds the task that a task-center entry points at, where the meaning of taskId depends on type.
 * For business tasks only the runtime and historic task tables are read by id. Otherwise, toHandle
 * and circulation look for a runtime task, or for the process instance's current task when the
 * entry is opened from a pushed link, and then fall back to the historic task; handled reads the
 * historic task directly. For applyed and toApply, and for the dynamic apply types, taskId is a
 * process instance id and a task of that instance is chosen.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 通过taskId 和 参数type 联合获取任务
 */
public class FindTaskByIdAndTypeCmd implements Command<TaskInfo>, Serializable {
    private static final long serialVersionUID = 1L;

    protected Long taskId;
    protected String type;
    /**
     * Set from any object whose string form parses as true, and a null argument leaves it false.
     * It marks entries opened by following a pushed message link.
     */
    protected boolean showByUrl;
    /**
     * When true, the plain id lookups of the business task branch are used and every other rule
     * below is skipped.
     */
    protected boolean bizTask = false;

    private Log logger = LogFactory.getLog(getClass());

    public FindTaskByIdAndTypeCmd(Long taskId, String type) {
        this.taskId = taskId;
        this.type = type;
    }

    public FindTaskByIdAndTypeCmd(Long taskId, String type, Object showByUrlObj) {
        this.taskId = taskId;
        this.type = type;
        this.showByUrl = (null != showByUrlObj) ? Boolean.parseBoolean(showByUrlObj.toString()) : false;
    }

    public FindTaskByIdAndTypeCmd(Long taskId, String type, Object showByUrlObj, boolean bizTask) {
        this.taskId = taskId;
        this.type = type;
        this.showByUrl = (null != showByUrlObj) ? Boolean.parseBoolean(showByUrlObj.toString()) : false;
        this.bizTask = bizTask;
    }

    @Override
    public TaskInfo execute(CommandContext commandContext) {
        return findTaskByIdAndType(commandContext);
    }

    private TaskInfo findTaskByIdAndType(CommandContext commandContext) {
        TaskInfo entity = null;

        logger.info("kd.bos.workflow.engine.impl.cmd.task.FindTaskByIdAndTypeCmd.findTaskByIdAndType type: " + type + "; taskId: " + taskId);

        if (bizTask) {//业务任务
            if ("toHandle".equals(type)) {
                entity = commandContext.getTaskEntityManager().findById(taskId);
                if (entity == null) {
                    // 待办中查不到时查历史任务
                    entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
                }
            } else if ("handled".equals(type)) {
                entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            } else {
                // Any type other than toHandle, including handled, reads only the historic table.
                entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            }
            return entity;
        }

        //在指定取任务实体时，由于策略原因，可能会兜底到取历史任务实体上。
        boolean queryTask = "toHandle".equals(type) || "circulation".equals(type);

        if (queryTask) {
            //非推送的要区分对待。
            if (!this.showByUrl) {
                entity = commandContext.getTaskEntityManager().findById(taskId);
            } else {
                //推送跳转的情况，取历史任务所在流程实例的当前任务
                List<HistoricTaskInstanceEntity> hiTaskEntities = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[]{new QFilter("id", "=", taskId), new QFilter("display", "=", "1")}, "processInstanceId", "createDate desc");
                if ((null != hiTaskEntities) && (!hiTaskEntities.isEmpty())) {
                    //可能有多条历史任务实体，按创建时间倒序取第一条。
                    entity = TaskUtils.getRealTaskInfo(hiTaskEntities.get(0).getProcessInstanceId());
                }
            }
        }


        // Reached for handled, or for toHandle and circulation when no runtime or current task was
        // found.
        if ("handled".equals(type) || (queryTask && (entity == null))) {
            entity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            if (this.showByUrl && null != entity) {
                // For link-opened entries, the configuration switch decides between the task found
                // here and the default historic task of its process instance.
                return WfConfigurationUtil.isOptimizeLogicForLinkMessage() ? TaskUtils.defaultHistoricTaskInstanceEntity(commandContext, entity.getProcessInstanceId()) : entity;
            }

            return entity;
        }
        // Here taskId is a process instance id. A task is returned only when the current user
        // created that instance; otherwise entity stays null and null is returned.
        if ("applyed".equals(type) || "toApply".equals(type)) {
            // The user id from the request context must parse as a long, or a
            // NumberFormatException ends the command.
            Long assignId = Long.parseLong(RequestContext.get().getUserId());
            Long processInstanceId = taskId;

            QFilter filterForProcInstId = new QFilter("id", "=", taskId);
            QFilter filterForCreateId = new QFilter("creatorid", "=", assignId);

            QFilter[] filters = {filterForProcInstId, filterForCreateId};
            boolean exists = QueryServiceHelper.exists(EntityNumberConstant.getHiProcInstEntityNumber(), filters);
            if (exists) {
                EntityQueryBuilder queryBuilder = commandContext.getHistoricTaskInstanceEntityManager()
                        .createQueryBuilder().addFilter("processInstanceId", processInstanceId).orderBy("createDate");
                List<HistoricTaskInstanceEntity> entities = commandContext.getHistoricTaskInstanceEntityManager()
                        .findByQueryBuilder(queryBuilder);
                // 取不到历史任务时按流程实例获取
                if (null == entities || 0 == entities.size()) {
                    return TaskUtils.getHiTaskEntityByProcessInstanceId(commandContext, processInstanceId);
                }
                entity = entities.get(0);
            }
        }
        /* dynApply、dynnApply 时 taskId 为流程实例id，
         * 取当前任务，取不到时取默认历史任务
         * */
        if (WorkflowTaskCenterTypes.DYNAPPLY.equals(type) || "dynnApply".equals(type)) {
            entity = TaskUtils.getRealTaskInfo(taskId);

            if (null == entity) {
                return TaskUtils.defaultHistoricTaskInstanceEntity(commandContext, taskId);
            }
        }

        // A type matching none of the branches returns null.
        return entity;
    }

}
