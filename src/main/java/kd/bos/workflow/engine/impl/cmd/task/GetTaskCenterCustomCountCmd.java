/*
 * Returns the number of tasks in one task-center folder under an extra filter. It counts finished
 * tasks when type is "handled" and pending tasks otherwise, passing the folder id, filter SQL and
 * its parameters straight to the matching entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *
 * @Description: 查询首页待办的任务数量（自定义模式）
 */
public class GetTaskCenterCustomCountCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 3661067292359136520L;

    // 文件夹ID
    private long folderId;

    // 任务类型
    private String type;

    private String filterSql;

    private List<Object> params;

    public GetTaskCenterCustomCountCmd(long folderId, String type, String filterSql, List<Object> params) {
        this.folderId = folderId;
        this.type = type;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // 若不是已办查询待办，否则查询已办
        if (!"handled".equalsIgnoreCase(type)) {
            // Any other type, null included, counts pending tasks, because equalsIgnoreCase
            // returns false for null.
            return commandContext.getTaskEntityManager().getToHandleTaskCountByFolderId(folderId, filterSql, params);
        } else {
            return commandContext.getHistoricTaskInstanceEntityManager().getHandledTaskCountByFolderId(folderId, filterSql, params);
        }
    }
}
