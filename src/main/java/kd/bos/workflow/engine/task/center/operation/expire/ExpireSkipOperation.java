/*
 * Skips a timed-out task by running ExpireSkipCmd on its process instance. Only tasks with no
 * parent task id are handled, so child tasks of a Yunzhijia countersign node are ignored. A
 * distributed lock keyed by the task id keeps two threads from skipping the same task at once; if
 * the lock is not obtained, the skip is only logged.
 */
package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cmd.management.ExpireSkipCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * @Description: 超时操作-跳过
 */
public class ExpireSkipOperation implements IExpireOperation {

    protected static Log logger = LogFactory.getLog(ExpireSkipOperation.class);

    @Override
    public void execute(OperationContext context, Map<String, Object> params) {

        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(context.getTaskId());
        // 子表单据 「云之家会审节点」例外处理
        if (null != task && task.getParentTaskId() == null) {
            // The lock name comes from LockConstants.EXPIREOPERATION with the task id. The
            // try-with-resources block releases the lock on every exit.
            DLock lock = DLock.create(String.format(LockConstants.EXPIREOPERATION, context.getTaskId()), String.format(ResManager.loadKDString("执行过期跳过[%s]", "ExpireSkipOperation_1", "bos-wf-engine"), context.getTaskId())).fastMode();
            try (DLock autoClosedLock = lock) {
                // Waits up to 60000 ms, i.e. 60 seconds, for the lock.
                boolean lockNotNeededOrSuccess = lock.tryLock(60000);
                if (lockNotNeededOrSuccess) {
                    // The command is built from the process instance id in the context, not from
                    // the task.
                    new ExpireSkipCmd(context.getProcessInstanceId()).execute(Context.getCommandContext());
                } else {
                    logger.debug("task Id 为：" + task.getId() + "的任务正在被其他线程处理。");
                }
            }
        } else {
            // A task that no longer exists also ends up here.
            logger.debug("task Id 为：" + context.getTaskId() + "的任务已经被处理，或者是云之家会审节点的子节点！不处理");
        }
    }

    @Override
    public Map<String, Object> getOperationMeta() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("value", "skipExpire");
        meta.put("name", ResManager.loadKDString("跳过", "ExpireSkipOperation_2", "bos-wf-engine"));
        return meta;
    }
}
