/*
 * Fetches one page of task rows for a task-center folder: finished tasks when type is "handled" in
 * any letter case, pending tasks for every other value. Paging (start, limit), filter SQL with its
 * parameters and the ordering clause are passed unchanged to the task or history manager, which
 * builds the result collection.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *
 * @Description: 查询首页待办数据（自定义模式）
 */
public class GetTaskCenterCustomDataCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = -4587165254150884630L;
    // 获取数据的起始位置
    private int start;
    // 要获取数据的条数
    private int limit;
    // 文件夹ID
    private long folderId;
    // 任务类型
    private String type;

    private String filterSql;

    private List<Object> params;

    private String orderBy;

    public GetTaskCenterCustomDataCmd(int start, int limit, long folderId, String type, String filterSql, List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.folderId = folderId;
        this.type = type;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // A null type fails equalsIgnoreCase and falls through to the pending branch.
        if ("handled".equalsIgnoreCase(type)) {
            return commandContext.getHistoricTaskInstanceEntityManager().getHandledTaskByFolderId(folderId, start, limit, filterSql, params, orderBy);
        } else {
            return commandContext.getTaskEntityManager().getToHandleTaskByFolderId(folderId, start, limit, filterSql, params, orderBy);
        }
    }
}
